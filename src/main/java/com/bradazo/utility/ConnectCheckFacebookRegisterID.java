/*
 * Runs the CheckFacebookID call off the main thread, posting only the first user's id through
 * CallAPI; an answered email is written back into that user.
 */
package com.bradazo.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.bradazo.listener.CallAPI;
import com.bradazo.model.BradazoUser;
import com.bradazo.model.ReturnResult;

/**
 * Asks the vendor server whether the user's Facebook id is registered: 200 answers with its email,
 * -405 and -406 say the server needs one.
 */
public class ConnectCheckFacebookRegisterID extends AsyncTask<BradazoUser, Void, ReturnResult> {

	/**
	 * The context is not kept.
	 */
	public ConnectCheckFacebookRegisterID(Context context) {
	}

	@Override
	protected ReturnResult doInBackground(BradazoUser... users) {
		return new CallAPI().post("/api/CheckFacebookID", users[0], "id", users[0].getUserID());
	}
}
