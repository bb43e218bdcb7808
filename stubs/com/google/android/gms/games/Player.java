// Stand-in for Google Play Games services' signed-in player.
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
	String getPlayerId();

	String getDisplayName();

	Uri getIconImageUri();
}
