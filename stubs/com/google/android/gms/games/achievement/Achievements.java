// Stand-in for Google Play Games services' achievements API: records them in GamesService.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;

public final class Achievements {

	public void increment(GoogleApiClient client, String id, int numSteps) {
		GamesService.incrementAchievement(client, id, numSteps);
	}

	public void unlock(GoogleApiClient client, String id) {
		GamesService.unlockAchievement(client, id);
	}
}
