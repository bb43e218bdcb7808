// Stand-in for Google Play Games services' players API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;

public final class Players {

	public Player getCurrentPlayer(GoogleApiClient client) {
		return GamesService.player(client);
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return GamesService.player(client).getPlayerId();
	}
}
