// Stand-in for Google sign-in's client: only constructed (sign-in goes through GoogleApiClient).
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInClient {

	GoogleSignInClient() {
	}
}
