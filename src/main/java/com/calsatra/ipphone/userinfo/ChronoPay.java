/*
 * Requests a prepayment from the payments API in the background and, on success, opens the
 * returned checkout page in a browser. onPreExecute shows a modal progress dialog. doInBackground
 * signs a query built from the stored login, password and currency plus the amount passed as the
 * first argument. It stores the checkout address in urlChronopay and returns "true", which
 * onPostExecute checks after closing the dialog and before launching the browser intent.
 */
package com.calsatra.ipphone.userinfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONParser;

import calsatra.ipphone.sipua.R;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChronoPay extends AsyncTask<String, String, String> {

	private Context context;
	Resources res;
	ProgressDialog progressDialog;

	JSONObject userinfo = null;
	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();
	IpPhonePreferences pref = IpPhonePreferences.getInstance();
	private static final String TAG_CODE = "code";
	private static String URL_PAYMENTS = "https://api.payments-host.example/scripts/api/payments.php?";
	
	private String urlChronopay = "";
	
	public ChronoPay(Context context) {
		this.context = context;
		res = context.getApplicationContext().getResources();
	}
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(res.getString(R.string.wait));
		progressDialog.setTitle(res.getString(R.string.authorization));

		// With cancelling off, the dialog stays up until onPostExecute cancels it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... args) {
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String chronoUrl = null;
		// getting JSON from URL
		JSONObject json = jParser.makeHttpRequest(URL_PAYMENTS + getUrl(args[0]),
				"GET", params);
		try {
			// Checking for SUCCESS TAG
			if (json.getInt(TAG_CODE) == 200) {
				chronoUrl = "true";
				// Every one of these response fields must be present for the checkout address to
				// be assembled.
				urlChronopay = json.getString("url")+"?product_id=" + json.getString("product_id")+"&product_price="
						+ json.getString("product_price")+"&order_id="+json.getString("order_id")+"&sign="
						+ json.getString("sign")+"&decline_url="+json.getString("decline_url")+"&language="
						+json.getString("language")+"&payment_type_group_id="+json.getString("payment_type_group_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chronoUrl;
	}

	// sum: the amount typed on the payment screen, in the account's currency
	private String getUrl(String sum) {
		String action = "prepay";
		String payment_method = "chronopay";
		String type = "json";
		String username = pref.getSettings(context, "Login", "");
		String crcy;
		// Only the stored currency "RUB" maps to 1, and any other value, including an unset one,
		// maps to 2.
		if (pref.getSettings(context, "Crcy", "").equals("RUB")) {
			crcy = "1";
		} else {
			crcy = "2";
		}
		String password = pref.getSettings(context, "Password", "");
		password = URLEncoder.encode(password);
		username = URLEncoder.encode(username);

		String preParam = "action=" + action + "&crcy=" + crcy
				+ "&payment_method=" + payment_method + "&sum=" + sum
				+ "&type=" + type + "&username=" + username + "&";

		// the signature covers the parameters plus the password, which is not sent itself
		String parametrs = preParam + "&password=" + password;
		// For example, a preParam ending "&username=user&" is hashed as
		// "...&username=user&&password=" plus the encoded password, and the hex digest is then
		// appended as the signature parameter.
		String md5Param = md5(parametrs);

		String Url = preParam + "signature=" + md5Param;
		return Url;
	}

	/**
	 * Hashes the string's bytes in the platform default charset with MD5 and returns lowercase
	 * hex, or null when MD5 is unavailable.
	 */
	private String md5(String mdparam) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(mdparam.getBytes());
			byte[] messageDigest = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {

			    // Masking with 0xFF maps a negative byte into 0 to 255, and the padding loop keeps
			    // each byte at two digits, so 0x0A becomes "0a" rather than "a".
			    String h = Integer.toHexString(0xFF & aMessageDigest);
			    while (h.length() < 2)
			        h = "0" + h;
			    sb.append(h);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String auth) {
		progressDialog.cancel();
		// Putting the literal first means a null result from a failed request just skips the
		// browser launch.
		if ("true".equals(auth)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(urlChronopay));
			context.startActivity(browserIntent);
		}
		super.onPostExecute(auth);
	}

}
