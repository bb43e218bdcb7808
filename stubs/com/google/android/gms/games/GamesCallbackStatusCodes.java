// Stand-in for Google Play Games services' callback status codes.
package com.google.android.gms.games;

public final class GamesCallbackStatusCodes {

	public static final int OK = 0;
	public static final int INVALID_INVITATION = 6002;
	public static final int REAL_TIME_MESSAGE_SEND_FAILED = 7001;

	private GamesCallbackStatusCodes() {
	}
}
