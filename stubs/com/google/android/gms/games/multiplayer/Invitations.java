// Stand-in for Google Play Games services' invitations API.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.internal.GamesService;

public final class Invitations {

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		GamesService.registerInvitationListener(client, listener);
	}

	// Play Games' own inbox screen: it answers with the chosen invitation in Multiplayer.EXTRA_INVITATION.
	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		GamesService.player(client);
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
	}
}
