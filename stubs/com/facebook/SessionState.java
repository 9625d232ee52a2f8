// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's OPENED_TOKEN_UPDATED and CLOSED.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED
}
