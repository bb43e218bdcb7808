// Stand-in for Google Play Games services' invitations client: only named as a field type.
package com.google.android.gms.games;

public final class InvitationsClient {

	private InvitationsClient() {
	}
}
