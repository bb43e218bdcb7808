// Stand-in for Google Play Games services' leaderboard entry.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

public interface LeaderboardScore {
	String getScoreHolderDisplayName();

	String getDisplayScore();

	Uri getScoreHolderHiResImageUri();
}
