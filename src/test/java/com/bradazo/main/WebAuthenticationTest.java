/*
 * Exercises the WebAuthentication screen under Robolectric against the in-memory vendor server.
 * Before each test a new server starts, which repoints bradazo.api, and the active Facebook
 * session is cleared. Most tests drive the screen through Launcher.play and settle, then read the
 * outcome from toasts, dialogs or the finished screen's result intent. newDevice also drops the
 * cached Facebook profile, so a second Facebook id can log in within the same test.
 */
package com.bradazo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import example.vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class WebAuthenticationTest {
	/**
	 * Loading this URL as a resource is what starts the Facebook login in these tests.
	 */
	private static final String FACEBOOK = "https://mobile.vendor.example/Home/?facebook=authen";
	/**
	 * The page URL up to the email and game query that the screen appends.
	 */
	private static final String PAGE = "https://mobile.vendor.example/Home/?redirectURI=mobile";
	private static final Intent GAME = new Intent().putExtra("GameID", 1);
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = VendorServer.start();
		// Only the active session is cleared here; the cached profile is cleared by newDevice.
		Session.setActiveSession(null);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Another device: no active session and no cached Facebook login. */
	private static void newDevice() {
		Session.setActiveSession(null);
		// Without the cached id the next Session starts the login screen again.
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook", 0).edit().clear().commit();
	}

	/**
	 * Fails the test unless the screen finished with RESULT_OK, and returns its Token extra.
	 */
	private static String token(Activity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("Token");
	}

	@Test
	public void opensTheLoginPageFullScreenInLandscape() {
		WebAuthentication activity = Robolectric.buildActivity(WebAuthentication.class, new Intent())
				.setup().get();
		WebView web = activity.findViewById(R.id.webview1);
		// With no Google account and no GameID the URL has an empty email and game 3.
		assertEquals(PAGE + "&email=&game=3", shadowOf(web).getLastLoadedUrl());

		ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
		accounts.addAccount(new Account("first@gmail.com", "com.google"));
		// The later com.google account is expected in the URL, and the com.other account never is.
		accounts.addAccount(new Account("last@gmail.com", "com.google"));
		accounts.addAccount(new Account("other@mail.example", "com.other"));
		ActivityController<WebAuthentication> controller = Robolectric.buildActivity(
				WebAuthentication.class, new Intent().putExtra("GameID", 7)).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.webview1);
		assertEquals(PAGE + "&email=last@gmail.com&game=7", shadowOf(web).getLastLoadedUrl());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The progress dialog shows on page start and hides on finish; a pause in the middle of a
		// load also dismisses it.
		client.onPageStarted(web, "page", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client.onPageFinished(web, "page");
		assertFalse(progress.isShowing());
		client.onPageStarted(web, "page", null);
		controller.pause();
		assertFalse(progress.isShowing());
	}

	@Test
	public void cancelsWithoutALaunchingIntent() {
		ActivityController<WebAuthentication> controller = Robolectric.buildActivity(WebAuthentication.class);
		// The intent is nulled before create, so the screen cancels with an Error extra instead of
		// loading.
		controller.get().setIntent(null);
		WebAuthentication activity = controller.create().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("GameID not found", shadowOf(activity).getResultIntent().getStringExtra("Error"));
	}

	@Test
	public void takesTheTokenFromVendorHostsOnly() throws Exception {
		// Neither URL is accepted, so no token is set and the screen stays open.
		assertFalse(Launcher.play(GAME, "https://vendor.example.org/cb?code=x https://evilvendor.example/cb?code=y",
				null, null, null).isFinishing());
		// With the code parameter given twice, the last value, tok, is the token.
		assertEquals("tok", token(Launcher.play(GAME, "https://m.vendor.example/cb?code=old&code=tok",
				null, null, null)));
	}

	@Test
	public void logsInThroughFacebook() throws Exception {
		// A Facebook profile that has an email goes straight to Connect and finishes with a token.
		assertFalse(token(Launcher.play(GAME, FACEBOOK, "fb1", "one@mail.example", null)).isEmpty());
	}

	@Test
	public void asksForTheEmailFacebookDidNotGive() throws Exception {
		// fb2 has no email, so the dialog shows; "not an email" is refused with a toast and the
		// dialog stays open.
		WebAuthentication activity = Launcher.play(GAME, FACEBOOK, "fb2", null, "not an email");
		assertEquals("Please input your email again.", ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.editEmail)).setText("two@mail.example");
		dialog.findViewById(R.id.btnSubmit).performClick();
		Launcher.settle();
		String first = token(activity);

		// The id is registered now: the next start checks it and goes on with the server's email.
		Session.setActiveSession(null);
		// The server makes a random token for each Connect, so a new token shows that a second
		// Connect took place.
		assertNotEquals(first, token(Launcher.play(GAME, "", null, null, null)));
	}

	@Test
	public void refusesAnEmailInUseAndLetsTheUserTryAgain() throws Exception {
		// fb1 takes the email first; on a new device fb2 with the same email is refused and the
		// screen stays open.
		token(Launcher.play(GAME, FACEBOOK, "fb1", "taken@mail.example", null));
		newDevice();
		WebAuthentication activity = Launcher.play(GAME, FACEBOOK, "fb2", "taken@mail.example", null);
		assertEquals("Email is already in use. please try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		WebView web = activity.findViewById(R.id.webview1);
		// Loading the Facebook URL again retries the login, and its refusal makes the second
		// toast.
		shadowOf(web).getWebViewClient().onLoadResource(web, FACEBOOK);
		Launcher.settle();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void reportsConnectionProblemsWithoutAServer() throws Exception {
		// With the server stopped CallAPI gives code 0; after a profile with an email the toast
		// reads "code : 0", and after one without an email it reads "code 0".
		server.stop(0);
		Launcher.play(GAME, FACEBOOK, "fb1", "one@mail.example", null);
		assertEquals("Connection problems please try again , code : 0", ShadowToast.getTextOfLatestToast());
		newDevice();
		Launcher.play(GAME, FACEBOOK, "fb2", null, null);
		assertEquals("Connection problems please try again , code 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reopensACachedFacebookLogin() throws Exception {
		String first = token(Launcher.play(GAME, FACEBOOK, "fb1", "one@mail.example", null));
		Session.setActiveSession(null);
		WebAuthentication activity = Launcher.play(GAME, "", null, null, null);
		// No login screen is started, because the cached profile opens the session at once.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNotEquals(first, token(activity));
	}

	@Test
	public void handsOutTheLifecycleHelper() {
		ActivityController<WebAuthentication> controller = Robolectric.buildActivity(
				WebAuthentication.class, GAME).setup();
		assertNotNull(controller.get().getFbUiLifecycleHelper());
		// Takes the screen through the rest of its lifecycle to show that none of these steps
		// throws.
		controller.saveInstanceState(new Bundle()).pause().stop().destroy();
	}
}
