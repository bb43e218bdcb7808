// Stand-in for Google Play Games services' game metadata API: the current game is the app's package.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;

public final class GamesMetadata {

	public String getCurrentGame(GoogleApiClient client) {
		GamesService.player(client);
		return client.getContext().getPackageName();
	}
}
