/*
 * Posts a URL-encoded form to the vendor base address plus a path and parses the JSON answer,
 * updating the given BradazoUser in place from its userData so callers see the new email and
 * token.
 */
package com.bradazo.listener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

import com.bradazo.model.BradazoUser;
import com.bradazo.model.ReturnResult;

/**
 * The one HTTP call to the vendor API, shared by ConnectAsync and ConnectCheckFacebookRegisterID.
 */
public class CallAPI {

	/**
	 * Posts the form (name, value, …) to the user's url plus path. The result has the server's code
	 * and the user, with the email and token it answered; no readable answer gives code 0. The
	 * system property "bradazo.api", when set, replaces the user's url.
	 */
	public ReturnResult post(String path, BradazoUser user, String... form) {
		try {
			String body = "";
			for (int i = 0; i < form.length; i += 2) {
				// Only values are encoded, not names: ("id","fb1","email","a b") gives
				// id=fb1&email=a+b.
				body += (i == 0 ? "" : "&") + form[i] + "=" + URLEncoder.encode(form[i + 1], "UTF-8");
			}
			URL url = new URL(System.getProperty("bradazo.api", user.getUserUrl()) + path);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			// With output enabled, writing the body makes HttpURLConnection send a POST.
			http.setDoOutput(true);
			http.getOutputStream().write(body.getBytes("UTF-8"));
			JSONObject json = new JSONObject(new Scanner(http.getInputStream(), "UTF-8")
					.useDelimiter("\\A").next());
			// A missing userData or resultCode throws and ends in the empty result; a missing
			// email or token keeps the user's current value.
			JSONObject data = json.getJSONObject("userData");
			user.setUserEmail(data.optString("userEmail", user.getUserEmail()));
			user.setUserToken(data.optString("userToken", user.getUserToken()));
			return new ReturnResult(json.optString("resultMessge"), json.getInt("resultCode"),
					json.optBoolean("result"), user);
		} catch (Exception e) {
			e.printStackTrace();
			return new ReturnResult();
		}
	}
}
