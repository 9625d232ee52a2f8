// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook;

import org.json.JSONObject;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Answers with the open session's profile ("id", and "email" when Facebook gave one). */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
		// Calls back synchronously, unlike the SDK's asynchronous Graph request.
		JSONObject json = new JSONObject(session.profile.getAll());
		GraphUser user = () -> json;
		callback.onCompleted(user, new Response(user));
	}
}
