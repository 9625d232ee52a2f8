/*
 * Runs a full-screen landscape web login for a game and hands a token back to the calling activity
 * through setResult. onCreate reads the GameID extra, prepares a Facebook session and loads a
 * start page built from the device's Google account name and the game id. The WebViewClient checks
 * every loaded resource: a vendor-host URL carrying "code=" finishes the activity with that code
 * as the token, and a URL containing prefix starts Facebook login. Once the session opens, the
 * Graph user is read, a missing email is asked for in a dialog, and ConnectAsync exchanges the
 * user for a token. The threadstop flag gates startConnectAPI, so a new exchange starts only after
 * a failure or an email confirmation clears it.
 */
package com.bradazo.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bradazo.listener.CallAPI;
import com.bradazo.model.BradazoUser;
import com.bradazo.model.ReturnResult;
import com.bradazo.utility.ConnectAsync;
import com.bradazo.utility.ConnectCheckFacebookRegisterID;
import com.bradazo.utility.GPSservice;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class WebAuthentication extends Activity {

	/***** Content is for Social *******/
	public static final boolean IS_SOCIAL = true;
	private UiLifecycleHelper uiHelper;
	/**
	 * Forwards every Facebook session state change to onSessionStateChange, which acts only when
	 * the session is open.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private WebView webView;
	/**
	 * Default game id, replaced in onCreate from the intent extra.
	 */
	private String GameID = "3";
	private String Urlmain = "";
    private CallAPI callApi;
    private GPSservice gpsService;
	private ProgressDialog dialog;
	private Context context = this;
	private Activity activity = this;
	private Handler mHandler;
	/**
	 * Base address used to build the start page and also stored as the user URL on bradazoUser.
	 */
	private String mWebUrl = "https://mobile.vendor.example";
	/**
	 * Fragment that, once it appears in any loaded resource URL, starts Facebook login.
	 */
	private String prefix = "/Home/?facebook=authen";

	private BradazoUser bradazoUser;
	private Dialog eDialog;
	/**
	 * True while a token exchange is running or once a token has been returned; while it is true,
	 * startConnectAPI does nothing.
	 */
	private boolean threadstop = false;

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.web_authentication);
		Intent getDataformgame = getIntent();
		// Without an intent the caller gets RESULT_CANCELED and an "Error" extra instead of a
		// token.
		if (getDataformgame == null) {
			Intent resultdata = new Intent();
			resultdata.putExtra("Error", "GameID not found");
			setResult(RESULT_CANCELED, resultdata);
			finish();

		} else {

			// Kept as a string because it is joined into the page URL and passed to BradazoUser.
			// It defaults to 3 when the extra is absent.
			GameID = getDataformgame.getIntExtra("GameID", 3) + "";
			// The spinner is shown by onPageStarted and hidden by onPageFinished, onPause, onStop,
			// onDestroy and before the email dialog.
			dialog = new ProgressDialog(context);
			dialog.setMessage("Loading..");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			eDialog = new Dialog(context);
			mHandler = new Handler();
			callApi = new CallAPI();
			bradazoUser = new BradazoUser();

			/**** Content is for Social *********/
			uiHelper = new UiLifecycleHelper(this, callback);
			uiHelper.onCreate(savedInstanceState);
			// An already active session is reused; otherwise one is restored from saved state or
			// created fresh, then made active. A session whose token is already cached
			// (CREATED_TOKEN_LOADED) is opened at once, so a returning user skips the login
			// screen.
			Session session = Session.getActiveSession();
			if (session == null) {
				if (savedInstanceState != null) {
					session = Session.restoreSession(this, null, callback,
							savedInstanceState);
				}
				if (session == null) {
					session = new Session(this);
				}
				Session.setActiveSession(session);
				session.addCallback(callback);
				if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					session.openForRead(new Session.OpenRequest(this)
							.setCallback(callback).setPermissions(
									Arrays.asList("public_profile", "email")));
				}
			}

			// Example: with GameID 3 and no Google account found, the query ends in
			// "email=&game=3".
			Urlmain = mWebUrl
					+ "/Home/?redirectURI=mobile&email="
					+ getGoogleplayAccount() + "&game="
					+ GameID;

			webView = findViewById(R.id.webview1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					dialog.show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					dismissProgress();
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
					// Every subresource is checked, not only page navigations, so a code delivered
					// through a redirect or script load is also caught; the host check limits this
					// to the vendor domain and its subdomains.
					if (url.contains("code=") && isVendorHost(url)) {
						sendTokenResult(url);
					}

					if (url.contains(prefix)) {
						openFacebook();
					}

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}

			});
			webView.loadUrl(Urlmain);
		}
	}

	/**
	 * Returns the name of the last account of type "com.google" in the list, or "" when there is
	 * none or the lookup throws.
	 */
	private String getGoogleplayAccount() {
		String googleaccount = "";
		try {
			AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
			Account[] list = manager.getAccounts();
			if (list != null) {
				for (Account account : list) {
					if (account.type.equals("com.google"))
						googleaccount = account.name;
				}
			} else {
				googleaccount = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return googleaccount;
	}

	/**
	 * Case-insensitive match: the base domain itself or any subdomain passes, while a host that
	 * merely ends in the same letters without the leading dot fails.
	 */
	private boolean isVendorHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("vendor.example") || host.endsWith(".vendor.example");
	}

	/**
	 * The token is the text after the last "code="; for "...?code=abc" it is "abc". Input with no
	 * "code=", such as the raw token from startConnectAPI, comes back whole from split, so it
	 * passes through unchanged. Setting threadstop blocks further exchanges before the activity
	 * finishes.
	 */
	private void sendTokenResult(String url) {
		try{
			dismissProgress();
		}catch(Exception e){
			e.printStackTrace();
		}
		threadstop = true;
		String[] arrayurl = url.split("code=");
		String Token = arrayurl[arrayurl.length - 1];
		Intent resultdata = new Intent();
		resultdata.putExtra("Token", Token);
		setResult(RESULT_OK, resultdata);
		finish();
	}

	private void dismissProgress() {
		if (dialog != null)
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
	}

	/**
	 * When the session is open, fetches the current Graph user asynchronously and copies its id
	 * and email into the shared bradazoUser together with the base URL and game id. If the email
	 * field is absent, getString throws and Email stays "", so ConnectCheckFacebookRegisterID
	 * checks the id first; otherwise the exchange starts at once.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		if (session != null && session.isOpened()) {

			Request.executeMeRequestAsync(session,
					new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {

							if (response != null && user != null) {
								GraphObject graphObject = response
										.getGraphObject();
								JSONObject json = graphObject
										.getInnerJSONObject();
								String FacebookID = "";
								String Email = "";
								try {
									FacebookID = json.getString("id");
									Email = json.getString("email");
								} catch (Exception e) {
									e.printStackTrace();
								}
								bradazoUser.setUserID(FacebookID);
								bradazoUser.setUserEmail(Email);
								bradazoUser.setUserUrl(mWebUrl);
								bradazoUser.setUserGameID(GameID);
								
								if (bradazoUser.getUserEmail().equals("")) {
									new ConnectCheckFacebookRegisterID(context) {
										@Override
										protected void onPostExecute(ReturnResult result) {
											BradazoUser user = result.getUserData();
											
											super.onPostExecute(result);
											// Code 0 is shown as a connection failure; -406 and
											// -405 ask the user for an email, 200 goes on to the
											// exchange, and any other code does nothing.
											int resultCode = result.getResultCode();
											if (result.getResultCode() == 0) {
												Toast.makeText(
														context,
														"Connection problems please try again , code "
																+ resultCode,
														Toast.LENGTH_SHORT)
														.show();
											} else {
												if (resultCode == -406) {
													Log.d("-406", "*********************************");
													confrimEmail(user);

												} else if (resultCode == -405) {
													Log.d("-405", "*********************************");
													confrimEmail(user);
												} else if (resultCode == 200) {									
													startConnectAPI(user);
												}
											}
										}
									}.execute(bradazoUser);
								} else {								
									startConnectAPI(bradazoUser);
								}

							}
						}
					});
		}
	}

	/**
	 * Sets threadstop before starting ConnectAsync so repeated session callbacks cannot launch
	 * parallel requests. On 200 the returned user token goes to sendTokenResult; -208, -207 and
	 * every other code show a toast and clear threadstop so the user can retry.
	 */
	private void  startConnectAPI(BradazoUser user) {
		if (!threadstop) {
			threadstop = true;
			try {

				new ConnectAsync(context) {
					@Override
					protected void onPostExecute(ReturnResult result) {
						super.onPostExecute(result);
						Log.d("onPostExecute", "ResultCode = "
								+ result.getResultCode());
						BradazoUser user = result.getUserData();
						if (result.getResultCode() == 200) {
							sendTokenResult(user.getUserToken());
						} else if (result.getResultCode() == -208) {
							Toast.makeText(context,
									"Email is already in use. please try again.",
									Toast.LENGTH_SHORT).show();
							threadstop = false;
						} else if (result.getResultCode() == -207) {
							Toast.makeText(context,
									"Email is already in use. please try again.",
									Toast.LENGTH_SHORT).show();
							threadstop = false;
						} else {
							Toast.makeText(
									context,
									"Connection problems please try again , code : "
											+ result.getResultCode(),
									Toast.LENGTH_SHORT).show();
							threadstop = false;
						}

					}
				}.execute(user);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds and shows the email dialog through mHandler, created in onCreate on the UI thread, so
	 * it can be called from async callbacks. A valid address is stored on the user, threadstop is
	 * cleared so startConnectAPI will run, and the exchange restarts; an invalid one leaves the
	 * dialog open and shows a toast.
	 */
	private void confrimEmail(final BradazoUser user) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				eDialog.setContentView(R.layout.alert_email);
				eDialog.setTitle("Please confirm email");
				final EditText eEmail = eDialog
						.findViewById(R.id.editEmail);
				Button btnSubmit = eDialog
						.findViewById(R.id.btnSubmit);
				btnSubmit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String strEmail = eEmail.getText().toString();

						if (isEmailValid(strEmail)) {
							user.setUserEmail(strEmail);
							Log.d("In Email Confirm", "*****Call API ");
							eDialog.dismiss();
							threadstop = false;
							startConnectAPI(user);

						} 
						else {							
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "Please input your email again.",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

				});

				dismissProgress();
				eDialog.show();

			}

		});
	}

	/**
	 * Opens the active session, or a new one, for read with the public_profile and email
	 * permissions; a session that is already open goes through openActiveSession instead, whose
	 * callback again drives onSessionStateChange.
	 */
	private void openFacebook() {
		Session session = Session.getActiveSession();

		if (session == null) {
			session = new Session(this);
		}
		if (!session.isOpened()) {
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(callback).setPermissions(
							Arrays.asList("public_profile", "email")));
		} else {
			Session.openActiveSession(activity, true, callback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes login results back to the Facebook session so its status callback fires after the
		// login activity returns.
		if (IS_SOCIAL) {
			Session.getActiveSession().onActivityResult(activity, requestCode,
					resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public UiLifecycleHelper getFbUiLifecycleHelper() {
		return uiHelper;
	}

	/**
	 * onPause, onStop and onDestroy each hide the spinner and forward the lifecycle event to
	 * uiHelper.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		dismissProgress();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgress();
		uiHelper.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissProgress();
		uiHelper.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Matches the whole input against the platform email pattern, so "" or an address with extra
	 * text around it fails.
	 */
	boolean isEmailValid(CharSequence email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
