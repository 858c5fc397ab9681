package com.calsatra.lib.API;

import com.calsatra.lib.User.CalsatraUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of one request. formURL() joins them as "k1=v1&k2=v2" with URL-encoded values, which
 * ApiExec splits again into multipart parts.
 */
public class ApiRequestParams {
	
	/**
	 * Insertion order is kept; adding a name again replaces its value but keeps its place.
	 */
	private Map<String, String> mParams = new LinkedHashMap<String, String>();
	private CalsatraUser mUser;
	private String mReturnType;
	private String mAgent;
	private Object mExtras;
	
	public void addParam(String name, String value) {
		mParams.put(name, value);
	}
	
	public void addParams(Map<String, String> params) {
		mParams.putAll(params);
	}
	
	public void setUser(CalsatraUser user) {
		mUser = user;
	}
	
	public void setReturnType(String returnType) {
		mReturnType = returnType;
	}
	
	public void setAgent(String agent) {
		mAgent = agent;
	}
	
	public void setExtras(Object extras) {
		mExtras = extras;
	}
	
	public Object getExtras() {
		return mExtras;
	}
	
	/**
	 * The user's login and password are read here, when the request is formed, as
	 * "login=<login>&password=<pass>" (see API). A user without a username adds nothing, so
	 * registration sends only its own login and password.
	 */
	public String formURL() {
		// Working on a copy leaves mParams unchanged, so formURL() can be called again; type,
		// agent, login and password replace same-named params.
		Map<String, String> all = new LinkedHashMap<String, String>(mParams);
		if (mReturnType != null) {
			all.put("type", mReturnType);
		}
		if (mAgent != null) {
			all.put("agent", mAgent);
		}
		if (mUser != null && mUser.getUsername() != null && mUser.getUsername().length() > 0) {
			all.put("login", mUser.getUsername());
			// A null password is sent as an empty value.
			all.put("password", mUser.getPassword());
		}
		
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : all.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			// Only values are encoded, not names: "a b&c" becomes "a+b%26c".
			sb.append(param.getKey()).append("=").append(encode(param.getValue()));
		}
		return sb.toString();
	}
	
	private static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a required charset in Java, so this unencoded fallback is not expected to
			// run.
			return value;
		}
	}
	
}
