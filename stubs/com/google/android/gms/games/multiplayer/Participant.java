// Stand-in for Google Play Games services' room member.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public interface Participant {
	int STATUS_INVITED = 1;
	int STATUS_JOINED = 2;
	int STATUS_DECLINED = 3;
	int STATUS_LEFT = 4;
	int STATUS_UNRESPONSIVE = 6;

	String getParticipantId();

	String getDisplayName();

	Uri getIconImageUri();

	int getStatus();

	boolean isConnectedToRoom();
}
