package com.calsatra.ipphone.preferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends one request to a server script and reads its JSON reply. POST sends the parameters as an
 * url-encoded form; GET appends them to the url. Any failure (network, HTTP, bad JSON) gives an
 * empty JSONObject.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			String query = encodeParams(params);
			boolean post = "POST".equalsIgnoreCase(method);
			// For GET, the query is joined with "?" or "&" as the url needs: "a.php" gives
			// "a.php?x=1", and "a.php?k=v" gives "a.php?k=v&x=1".
			if (!post && query.length() > 0) {
				if (!url.contains("?"))
					url += "?";
				else if (!url.endsWith("?") && !url.endsWith("&"))
					url += "&";
				url += query;
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (post) {
				// The body is encoded first because fixed-length streaming needs its byte count
				// before the output stream is opened.
				byte[] body = query.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			InputStream in = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are put back; they do not change the parsed JSON.
				sb.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Callers can tell a failure only by the keys that are missing.
			return new JSONObject();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private String encodeParams(List<NameValuePair> params) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair p : params) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
