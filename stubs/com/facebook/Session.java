// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The profile of the last login ("id", "email") stays cached in SharedPreferences. */
public class Session {
	private static Session activeSession;
	final SharedPreferences profile;
	private SessionState state;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity activity;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Permissions are dropped, unlike the SDK, which keeps them.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
		profile = context.getSharedPreferences("facebook", Context.MODE_PRIVATE);
		state = profile.contains("id") ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** UiLifecycleHelper saves nothing, so there is nothing to restore. */
	public static Session restoreSession(Context context, Object cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	/**
	 * allowLoginUI is ignored: a session is always made active and opened, while the SDK returns
	 * null without a cached token unless login UI is allowed.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** Opens at once from a cached profile, else starts Facebook's login screen for a result. */
	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		if (profile.contains("id")) {
			setState(SessionState.OPENED);
		} else {
			state = SessionState.OPENING;
			request.activity.startActivityForResult(new Intent("com.facebook.LOGIN"), 0);
		}
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// requestCode is ignored; the SDK checks it against its login request.
		if (state != SessionState.OPENING) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			profile.edit().putString("id", data.getStringExtra("id"))
					.putString("email", data.getStringExtra("email")).commit();
			setState(SessionState.OPENED);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED);
		}
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}
}
