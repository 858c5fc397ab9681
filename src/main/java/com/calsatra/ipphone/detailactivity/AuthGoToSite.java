/*
 * Opens a web address in an external browser, adding session identifiers for logged-in users. The
 * address defaults to URL_GET and is replaced by the intent's "url" extra when extras are present.
 * With auth_mode 0 the address opens directly. Otherwise GotoSiteAuth requests a session in the
 * background and stores its hash and pass key in preferences; onPostExecute then reads them back
 * to build the final link. The activity sets no layout and finishes after launching the browser or
 * after a failed request.
 */
package com.calsatra.ipphone.detailactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONParser;

import calsatra.ipphone.sipua.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthGoToSite extends ActionBarActivity{
	String URL_GET = "https://my.telapp.example/";
	Context context;
	Resources res;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		context = getApplicationContext();		
		if(getIntent().getExtras()!=null){
			URL_GET = getIntent().getExtras().getString("url"); 
		}
		
		if(ipPref.getSettings(context, "auth_mode", 0)==0)
			gotoSiteNoAuth();
		else
			new GotoSiteAuth().execute();
		
	}
	
	private void gotoSiteNoAuth(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(URL_GET));
		startActivity(browserIntent);
		finish();
	}
		
	public class GotoSiteAuth extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;
		JSONObject userinfo = null;
		private static final String URL_USER_INFO = "https://api.telapp.example/scripts/api/session.php?";	
		private static final String TAG_CODE = "code"; 
		JSONParser jParser = new JSONParser();
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AuthGoToSite.this);
			progressDialog.setMessage(res.getString(R.string.wait));
			// The non-cancelable dialog blocks the screen until onPostExecute cancels it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... args){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Boolean result = false;			
			// All request data travels in the query string built by getUrl, so the params list
			// stays empty.
			JSONObject json = jParser.makeHttpRequest(URL_USER_INFO+getUrl(), "GET", params);			
			try {
				// Only a response code of 200 sets result to true and stores the session hash and
				// pass key for onPostExecute.
				if (json.getInt(TAG_CODE) == 200) {
					result = true;
					ipPref.setSettings(context, "SessionHash", json.getString("hash"));
					ipPref.setSettings(context, "SessionPassKey", json.getString("pass_key"));
					
				}else
					result = false;
			} catch (JSONException e) {e.printStackTrace();}
			return result;
		}
		
		// The password is only used for the md5 signature and is not sent itself
		private String getUrl(){
			String username = ipPref.getSettings(context, "Login", "");
			String password = ipPref.getSettings(context, "Password", "");
			// Encoding keeps characters such as "&" or "=" in credentials from splitting the
			// query.
			username = URLEncoder.encode(username);
			password = URLEncoder.encode(password);
			String preParam = "action=open&type=json&username=";	
			preParam += username+"&";		
			// The signed string is the prefix plus the password. Because the prefix already ends
			// in "&", for user u1 it reads "action=open&type=json&username=u1&&password=...". The
			// returned query is "action=open&type=json&username=u1&signature=<md5>".
			String parametrs = preParam+"&password="+password;
			String md5Param = ipPref.md5(parametrs);
			return preParam+"signature="+md5Param;			
		}	

		@Override
		protected void onPostExecute(Boolean auth) {
			progressDialog.cancel();
			if(auth){
				// The pass key goes into SID and the hash into SID_public. Both are appended after
				// "?" directly onto URL_GET.
				String URL = URL_GET+"?SID="+ipPref.getSettings(context, "SessionPassKey", "")
						+"&SID_public="+ipPref.getSettings(context, "SessionHash", "");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(URL));
				startActivity(browserIntent);	
				finish();	
			}else
				finish();	
			super.onPostExecute(auth);
		}	
		
	}


}
