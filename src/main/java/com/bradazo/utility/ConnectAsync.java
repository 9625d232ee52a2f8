/*
 * Runs the Connect call off the main thread: the first user's id, email and game id go through
 * CallAPI, and its result comes back unchanged.
 */
package com.bradazo.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.bradazo.listener.CallAPI;
import com.bradazo.model.BradazoUser;
import com.bradazo.model.ReturnResult;

/**
 * Registers the user's Facebook id and email at the vendor server, or logs in: 200 answers with a
 * token, -207 and -208 say the email is already in use.
 */
public class ConnectAsync extends AsyncTask<BradazoUser, Void, ReturnResult> {

	/**
	 * The context is not kept.
	 */
	public ConnectAsync(Context context) {
	}

	@Override
	protected ReturnResult doInBackground(BradazoUser... users) {
		// Only the first user is used; executing with none throws.
		BradazoUser user = users[0];
		return new CallAPI().post("/api/Connect", user, "id", user.getUserID(), "email",
				user.getUserEmail(), "game", user.getUserGameID());
	}
}
