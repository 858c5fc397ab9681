/*
 * Presents a sign-up form for login, password and phone number, checks field lengths and network
 * access, then registers the account through a background task. The register button starts
 * TaskRegistr. Its onPreExecute builds the GET URL and shows a modal progress dialog.
 * doInBackground sends the request and turns the JSON reply into a message. onPostExecute closes
 * the dialog, shows the message and, on success, opens LoginWindow and finishes this screen. The
 * task shares the activity's res and progressDialog fields: progressDialog is created in
 * onPreExecute and closed in onPostExecute.
 */
package com.calsatra.ipphone.userinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONParser;

import calsatra.ipphone.sipua.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends Activity {

	EditText etLogin, etPassword, etNumber;
	Button btnReg, btnIssetAccount, btnLogin;
	ProgressDialog progressDialog;
	Context context;
	LinearLayout dialogRegistrationRoot;
	IpPhonePreferences pref = IpPhonePreferences.getInstance();
	Resources res;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_windows);
		context = getApplicationContext();
		res = this.getResources();
		// Starts with the keyboard hidden and resizes the layout when it opens, so the layout
		// shrinks and the global layout listener below can notice the keyboard from the height
		// change.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		etLogin = (EditText) findViewById(R.id.etRegLogin);
		etPassword = (EditText) findViewById(R.id.etRegPassword);
		etNumber = (EditText) findViewById(R.id.etRegNumber);

		btnReg = (Button) findViewById(R.id.btnRegNow);
		btnReg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnection()) {
					// Minimum lengths are 3 for login and password and 6 for the number, so a
					// login of "ab" is rejected here before any network call.
					if ((etLogin.length() >= 3) && (etPassword.length() >= 3)
							&& (etNumber.length() >= 6)) {
						// the answer is handled in onPostExecute, so the UI thread never waits for it
						new TaskRegistr(etLogin
								.getText().toString(), etNumber.getText()
								.toString(), etPassword.getText()
								.toString()).execute();
					} else {
						String errorReg = res.getString(R.string.error);
						// Only the first short field is reported, checked in the order login,
						// password, number; one of them must be short to reach this branch, so the
						// generic error text is always replaced.
						if (etLogin.length() < 3) {
							errorReg = res.getString(R.string.error_low_login);
						} else if (etPassword.length() < 3) {
							errorReg = res.getString(R.string.error_low_password);
						} else if (etNumber.length() < 6) {
							errorReg = res.getString(R.string.error_low_number);
						}

						Toast.makeText(getApplicationContext(), errorReg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context,
							res.getString(R.string.disable_internet_connection), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		btnIssetAccount = (Button) findViewById(R.id.btnIssetAccount);
		btnIssetAccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistrationActivity.this.onBackPressed();
			}
		});

		final ImageView ivRegLogo = (ImageView) findViewById(R.id.ivRegLogo);

		dialogRegistrationRoot = (LinearLayout) findViewById(R.id.dialogRegistrationRoot);
		dialogRegistrationRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// The root view keeps the full window height while this layout shrinks
						// under ADJUST_RESIZE, so a 1920 pixel root over a 1100 pixel layout gives
						// 820 and hides the logo.
						int heightDiff = dialogRegistrationRoot.getRootView()
								.getHeight()
								- dialogRegistrationRoot.getHeight();
						if (heightDiff > 100) { // if more than 100 pixels,
												// its probably a keyboard...
							ivRegLogo.setVisibility(View.GONE);
						} else {
							ivRegLogo.setVisibility(View.VISIBLE);
						}
					}
				});

	}

	// функция проверяет, подключение к сети
	public boolean isConnection() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which is checked first so
		// isConnected is only called on a real network.
		return nInfo != null && nInfo.isConnected();
	}

	public class TaskRegistr extends AsyncTask<String, String, String> {
		private static final String URL_REGISTR = "https://api.voip-provider.example/scripts/api/user.php?action=register&agent=YOUR_AGENT_ID&login=";

		/**
		 * Hold the raw input until onPreExecute URL-encodes login and password in place; number is
		 * encoded only inside the URL.
		 */
		String login = "", number = "", password = "";
		
		JSONParser jParsertv = new JSONParser();
		
		String url = "";
		

		public TaskRegistr(String login, String number, String password) {
			this.login = login;
			this.number = number;
			this.password = password;

		}
		@Override
		protected void onPreExecute() {
			// The single-argument URLEncoder.encode uses the platform default charset; encoding
			// happens here on the UI thread because doInBackground only reads the finished url.
			login = URLEncoder.encode(this.login);
			password = URLEncoder.encode(password);
			url = URL_REGISTR + login + "&mobile=" + URLEncoder.encode(number) + "&password=" + password + "&type=json";
			progressDialog = new ProgressDialog(RegistrationActivity.this);
			progressDialog.setMessage(res.getString(R.string.wait));
			progressDialog.setTitle(res.getString(R.string.registration));
			// Not cancelable, so the user cannot dismiss it; only onPostExecute closes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			String result = "";
			// The list stays empty because every parameter is already in the query string of url.
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			
			// взвращаем данные
			JSONObject json = jParsertv.makeHttpRequest(url, "GET", paramsList);
			try {
				// Code 200 yields the fixed success message; any other code yields the server's
				// desc text; a missing key throws JSONException and leaves the result empty, so an
				// empty toast shows and the screen stays open.
				if (json.getInt("code") == 200) {
					result = "Регистрация прошла успешно";
				} else {
					result = json.getString("desc"); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String resultReg) {
			// закрываем progress dialog после обработки
			progressDialog.cancel();

			Toast.makeText(getApplicationContext(), resultReg,
					Toast.LENGTH_SHORT).show();
			// Success is recognised only by an exact match with the message set in doInBackground,
			// so both strings must change together.
			if (resultReg.equals("Регистрация прошла успешно")) {
				Intent intent = new Intent(
						RegistrationActivity.this,
						LoginWindow.class);
				startActivity(intent);
				// Finishing removes the registration screen from the back stack, so back from
				// LoginWindow does not return here.
				finish();
			}
		}
	}
}
