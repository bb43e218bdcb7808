// Stand-in for Google Play Games services' leaderboards API: scores are kept in GamesService.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.internal.GamesService;

public final class Leaderboards {

	public interface LoadScoresResult extends Result {
		LeaderboardScoreBuffer getScores();
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		GamesService.submitScore(client, leaderboardId, score);
	}

	// Best score of each player, best first; the span and collection are not told apart here.
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
			int span, int leaderboardCollection, int maxResults) {
		return GamesService.loadTopScores(client, leaderboardId, maxResults);
	}

	// Play Games' own leaderboard screen.
	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		GamesService.player(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
	}
}
