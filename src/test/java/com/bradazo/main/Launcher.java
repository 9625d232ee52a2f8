/*
 * Drives the WebAuthentication screen under Robolectric from system properties, acting as the game
 * that launches it. start may first register a player through ConnectAsync and add a Google
 * account, then opens the screen once per run and prints each result. play feeds page events and
 * resource URLs to the screen's WebViewClient, answers a Facebook login screen it starts and fills
 * in the email dialog. settle drains background tasks and the main looper between these steps, and
 * the tests call play and settle as well.
 */
package com.bradazo.main;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.bradazo.model.BradazoUser;
import com.bradazo.utility.ConnectAsync;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import example.vendor.VendorServer;

/** The start (see README): the game's and the device's part, from -D properties; not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * The toast count seen at the last settle; it is static, so it carries over between runs and a
	 * toast is printed only when the count grows.
	 */
	private static int toastsShown;

	@Test
	public void start() throws Exception {
		// A given bradazo.api is used as it is; else the vendor stand-in runs.
		HttpServer server = System.getProperty("bradazo.api") == null ? VendorServer.start() : null;
		if (System.getProperty("registered") != null) {
			// A player registered earlier on another device, given as id:email.
			String[] player = System.getProperty("registered").split(":");
			// The game id is always 3 here, whatever GameID says.
			BradazoUser user = new BradazoUser();
			user.setUserID(player[0]);
			user.setUserEmail(player[1]);
			user.setUserGameID("3");
			// get() blocks until the answer arrives, so the id and email are stored on the server
			// before the screen starts; the result itself is dropped.
			new ConnectAsync(null).execute(user).get();
		}
		String account = System.getProperty("account");
		if (account != null) {
			// WebAuthenticationTest expects the name of the last com.google account as the email
			// in the page URL.
			shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
					.addAccount(new Account(account, "com.google"));
		}
		Intent intent = new Intent();
		// Integer.getInteger reads a system property; without GameID the intent has no extra, and
		// the test then expects game 3 in the URL.
		if (Integer.getInteger("GameID") != null) {
			intent.putExtra("GameID", Integer.getInteger("GameID"));
		}
		// Each run is a new start of the game: the Facebook login stays cached on the device.
		for (int run = 1; run <= Integer.getInteger("runs", 1); run++) {
			// With no active session the screen makes a new Session, which opens from the cached
			// profile instead of starting Facebook's login again.
			Session.setActiveSession(null);
			WebAuthentication activity = play(intent, System.getProperty("resources", ""),
					System.getProperty("facebook.id"), System.getProperty("facebook.email"),
					System.getProperty("email"));
			ShadowActivity result = shadowOf(activity);
			// A finishing screen has set its result; otherwise it is still waiting, for example on
			// the email dialog.
			System.out.println(activity.isFinishing() ? "Result: " + result.getResultCode() + " "
					+ result.getResultIntent().getExtras() : "Result: none, the screen is open");
		}
		// Only a server that this method started is stopped.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Launches the screen and plays its page, answers Facebook's login screen when it is started,
	 * and types typedEmail into the confirm dialog when it shows.
	 */
	static WebAuthentication play(Intent intent, String resources, String facebookId,
			String facebookEmail, String typedEmail) throws Exception {
		// setup() takes the screen through create, start and resume, so its page URL is already
		// loaded.
		WebAuthentication activity = Robolectric.buildActivity(WebAuthentication.class, intent)
				.setup().get();
		WebView web = activity.findViewById(R.id.webview1);
		String page = shadowOf(web).getLastLoadedUrl();
		System.out.println("Loaded: " + page);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client is called by hand because the WebView loads nothing here; onPageStarted comes
		// first so that the progress dialog is showing before resources arrive.
		client.onPageStarted(web, page, null);
		// "".split("\\s+") gives one empty string, which is skipped, so even an empty list still
		// goes once through the login check below.
		for (String url : resources.split("\\s+")) {
			if (!url.isEmpty()) {
				client.onLoadResource(web, url);
			}
			// This is checked after every resource, since loading the Facebook URL may start the
			// login screen; with no facebookId a started login stays unanswered.
			ShadowActivity.IntentForResult login = facebookId == null ? null
					: shadowOf(activity).getNextStartedActivityForResult();
			if (login != null) {
				System.out.println("Facebook login screen answered");
				// These extras become the cached profile that the Session stub stores.
				shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
						new Intent().putExtra("id", facebookId).putExtra("email", facebookEmail));
			}
		}
		client.onPageFinished(web, page);
		// Lets the check and Connect tasks finish and their callbacks run before the dialog is
		// looked at.
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing dialog with an editEmail field counts; any other dialog gives null.
		EditText email = dialog == null || !dialog.isShowing() ? null
				: dialog.findViewById(R.id.editEmail);
		if (email != null) {
			System.out.println("Confirm email dialog shown");
			// Without typedEmail the dialog stays open for the caller to handle.
			if (typedEmail != null) {
				email.setText(typedEmail);
				dialog.findViewById(R.id.btnSubmit).performClick();
				settle();
			}
		}
		return activity;
	}

	/** Waits for the AsyncTasks and runs what they post to the main thread; prints new toasts. */
	static void settle() throws Exception {
		// More than one round lets a task started from a posted callback run too and post its own
		// answer.
		for (int round = 0; round < 3; round++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs tasks one at a time, so this marker runs only after every task
			// queued before it; after 30 seconds the wait gives up and the round goes on.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			done.await(30, TimeUnit.SECONDS);
			// Runs the callbacks that finished tasks posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			int shown = ShadowToast.shownToastCount();
			// Only the latest text is printed, so two toasts in one round show as one line.
			if (shown > toastsShown) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			toastsShown = shown;
		}
	}
}
