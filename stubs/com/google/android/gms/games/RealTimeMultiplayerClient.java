// Stand-in for Google Play Games services' real-time multiplayer client: only named as a field type.
package com.google.android.gms.games;

public final class RealTimeMultiplayerClient {

	private RealTimeMultiplayerClient() {
	}
}
