/*
 * Signs a user in: the click handler checks the fields and the connection on the UI thread, then a
 * TaskLogin checks the credentials in the background. The task runs in order: onPreExecute shows
 * the dialog and keeps a context; doInBackground stores the credentials, sends the profile
 * request, then either saves the profile or puts the old credentials back; onPostExecute shows the
 * error or starts the SIP service and the main screen. Both threads share the preferences
 * singleton and the stored login and password.
 */
package com.calsatra.ipphone.userinfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calsatra.ipphone.navigationdrawer.MainActivity;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONGetter;
import com.calsatra.ipphone.sip.ServiceConnection;

import calsatra.ipphone.sipua.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form. The login and password are checked with the signed user.php "profile" request that
 * the balance screen uses; on success the account is stored (auth_mode 1) and the SIP service and
 * the main screen are started.
 */
public class LoginWindow extends Activity {

	private static final String URL_USER_INFO = "https://api.phone-provider.example/scripts/api/user.php";

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	EditText etLogin, etPassword;
	Button btnLogin, btnRegistration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_window);

		etLogin = (EditText) findViewById(R.id.loginWindowEtLogin);
		etPassword = (EditText) findViewById(R.id.loginWindowEtPassword);

		btnLogin = (Button) findViewById(R.id.loginWindowBtnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the login is trimmed, so "  bob " is sent as "bob" and a login of spaces
				// counts as empty, while spaces in the password are kept.
				String login = etLogin.getText().toString().trim();
				String password = etPassword.getText().toString();
				if (login.length() == 0 || password.length() == 0) {
					Toast.makeText(LoginWindow.this, R.string.login_window_error_empty,
							Toast.LENGTH_SHORT).show();
				} else if (!ipPref.isConnection(LoginWindow.this)) {
					Toast.makeText(LoginWindow.this, R.string.login_window_error_connection,
							Toast.LENGTH_SHORT).show();
				} else {
					// A new task is made for each click, since an AsyncTask can be executed only
					// once.
					new TaskLogin(login, password).execute();
				}
			}
		});

		btnRegistration = (Button) findViewById(R.id.loginWindowBtnRegistration);
		btnRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginWindow.this, RegistrationActivity.class));
			}
		});
	}

	/**
	 * JSONGetter signs with the stored password, so the typed login and password are stored for the
	 * request and put back as they were when the check fails. Returns null on success, otherwise
	 * the error to show.
	 */
	public class TaskLogin extends AsyncTask<String, String, String> {
		private final String login, password;
		private ProgressDialog progressDialog;
		private Context context;

		public TaskLogin(String login, String password) {
			this.login = login;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			// The application context is kept for the background work and the final toast; the
			// dialog itself needs the activity.
			context = getApplicationContext();
			progressDialog = new ProgressDialog(LoginWindow.this);
			progressDialog.setMessage(getString(R.string.login_window_wait));
			progressDialog.setTitle(getString(R.string.login_window_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			SharedPreferences prefs = context.getSharedPreferences(IpPhonePreferences.PREFERENCES,
					Context.MODE_PRIVATE);
			// The previous values are read before being overwritten so the failure path can
			// restore them; null here means the key was absent.
			String oldLogin = prefs.getString(IpPhonePreferences.LOGIN, null);
			String oldPassword = prefs.getString(IpPhonePreferences.PASSWORD, null);
			ipPref.setSettings(context, IpPhonePreferences.LOGIN, login);
			ipPref.setSettings(context, IpPhonePreferences.PASSWORD, password);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "profile"));
			params.add(new BasicNameValuePair("type", "json"));
			params.add(new BasicNameValuePair("username", login));
			JSONObject json = new JSONGetter(context, URL_USER_INFO, params).getJson();

			// This connection error stays the result when the response is null, has no "code" or
			// throws a JSONException.
			String error = getString(R.string.login_window_error_connection);
			if (json != null && json.has("code")) {
				try {
					// Only code 200 is success; any other code returns the response's "desc", or
					// the authentication error when it has none.
					if (json.getInt("code") == 200) {
						JSONObject userinfo = json.getJSONObject("userinfo");
						// Each pair is a preference key and a userinfo field; the first loop
						// replaces the field name with its value, so a missing field throws before
						// any setting is written.
						String[][] keys = { { IpPhonePreferences.USERNAME, "username" },
								{ IpPhonePreferences.COMTUBESIP, "sip_number" },
								{ IpPhonePreferences.BALANCE, "balance" },
								{ IpPhonePreferences.ACCOUNT, "account" },
								{ IpPhonePreferences.CRCY, "crcy" },
								{ IpPhonePreferences.CRCY_NAME, "crcy_name" },
								{ IpPhonePreferences.TPLAN_ID, "tplan_id" },
								{ IpPhonePreferences.TPLAN, "tplan" } };
						// every field is read before anything is stored
						for (String[] key : keys)
							key[1] = userinfo.getString(key[1]);
						for (String[] key : keys)
							ipPref.setSettings(context, key[0], key[1]);
						// Time of this balance in the device's zone, such as "14:05".
						ipPref.setSettings(context, IpPhonePreferences.BALANCE_TIME,
								new SimpleDateFormat("HH:mm").format(new Date()));
						ipPref.setSettings(context, IpPhonePreferences.AUTH_MODE, 1);
						return null;
					}
					error = json.optString("desc", getString(R.string.login_window_error_auth));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Reached on every failure: keys that were absent are removed, the others get their
			// old values, and commit writes them before the task returns.
			SharedPreferences.Editor editor = prefs.edit();
			if (oldLogin == null)
				editor.remove(IpPhonePreferences.LOGIN);
			else
				editor.putString(IpPhonePreferences.LOGIN, oldLogin);
			if (oldPassword == null)
				editor.remove(IpPhonePreferences.PASSWORD);
			else
				editor.putString(IpPhonePreferences.PASSWORD, oldPassword);
			editor.commit();
			return error;
		}

		@Override
		protected void onPostExecute(String error) {
			progressDialog.cancel();
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				return;
			}
			// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing MainActivity, and
			// finish drops the login screen from the back stack.
			startService(new Intent(context, ServiceConnection.class));
			Intent intent = new Intent(LoginWindow.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
