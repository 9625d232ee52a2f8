// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/** Follows the screen's lifecycle; here there is nothing for it to do. */
public class UiLifecycleHelper {

	/**
	 * Ignores the callback; the SDK calls it on changes.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
