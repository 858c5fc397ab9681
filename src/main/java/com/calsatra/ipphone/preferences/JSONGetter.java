/*
 * Sends a signed POST request and returns the parsed JSON reply. getJson appends a signature
 * parameter built from the caller's parameters and the stored password, then hands the whole list
 * to JSONParser.makeHttpRequest.
 */
package com.calsatra.ipphone.preferences;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class JSONGetter {
	JSONParser jParser = new JSONParser();
	JSONObject json;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	Context context;
	private String URL = "";
	
	public JSONGetter(Context ctx, String url, List<NameValuePair> parametrs){
		this.URL = url;
		// The caller's list is stored rather than copied, so the signature parameter that getJson
		// adds appears in that list afterwards.
		this.params=parametrs;
		this.context=ctx;
	}
	
	public JSONObject getJson(){
		params.add(new BasicNameValuePair("signature", getSignature()));
		json = jParser.makeHttpRequest(URL, "POST", params);
		return json;
	}
	//получение сигнатуры для запроса
	private String getSignature(){
		StringBuilder preParam = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			// Each pair becomes name, equals sign, URL-encoded value and an ampersand, and the
			// password pair follows with its own leading ampersand. For example, a=1 gives
			// a=1&&password= followed by the encoded password. The MD5 of that string is the
			// signature.
			preParam.append(params.get(i).getName() + "=" + URLEncoder.encode(params.get(i).getValue()) + "&");
	    }
		preParam.append("&password="+URLEncoder.encode(ipPref.getSettings(context,
				IpPhonePreferences.PASSWORD, "")));
	
		return ipPref.md5(preParam.toString());
	}
}
