/*
 * Sends one API request as a multipart/form-data POST on an AsyncTask and reports the outcome to a
 * post command and a UI delegate. A caller configures the instance with an id or an API object, a
 * URL, an XML parser, an optional stream-to-object delegate and any byte loads, then calls
 * execute. execute picks the URL, where an API object's base URL wins over the set URL, and starts
 * a BackgroundTask unless a locking task already holds that URL. The task writes each param and
 * byte load as a multipart part, parses an XML or JPEG reply, and returns an ApiResult that
 * onPostExecute passes to the delegate on the main thread.
 */
package com.calsatra.lib.API;

import android.os.AsyncTask;
import android.util.Log;

import com.calsatra.lib.API.parsers.ApiS2Odelegate;
import com.calsatra.lib.API.parsers.ApiXMLparser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ApiExec {
	
	/**
	 * When set, this object supplies the base URL and its toString appears in error logs, while
	 * callbacks still receive _apiID.
	 */
	private API mCalsatraApi = null;
	/**
	 * Id handed to every command and delegate callback; the factory sets -1 when an API object is
	 * used instead.
	 */
	private int _apiID;
	private String _baseURL;
	/**
	 * One parser serves every task started by this instance; tasks read its success flag, data and
	 * error fields after parse.
	 */
	private ApiXMLparser _parser;
	/**
	 * Turns a JPEG reply stream into a result object; when null, an image reply still counts as
	 * success but no data reaches the command.
	 */
	private ApiS2Odelegate _stream2object;
	/**
	 * The list is kept across calls, so every request from this instance sends all byte loads
	 * added so far as file parts.
	 */
	private Collection<ByteLoad> mByteLoad = new ArrayList<ByteLoad>();
	
	/**
	 * Static, so the URL lock is shared by every ApiExec instance in the process; synchronized, as
	 * the main thread reads it while worker threads change it.
	 */
	private static Set<String> _lockedTasks = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Multipart lines must end in CRLF; HYPHEN prefixes each boundary line and also ends the
	 * closing one.
	 */
	private static final String CRLF = "\r\n";
    private static final String HYPHEN = "--";
    /**
     * Read timeout in milliseconds (15 s), applied unless execute is asked for no timeout; no
     * connect timeout is set here.
     */
    private static final int API_TIMEOUT = 15000;
	
	protected final static boolean DEBUG = false;
	protected static String TAG = ApiExec.class.getSimpleName();
	
	public void setApiID(int apiID) {
		_apiID = apiID;
	}
	
	/**
	 * This overload stores the API object that overrides the set URL and leaves _apiID as it was.
	 */
	public void setApiID(API calsatraApi) {
		mCalsatraApi = calsatraApi;
	}
	
	public void setURL(String url) {
		_baseURL = url;
	}
	
	public void setParser(ApiXMLparser parser) {
		_parser = parser;
	}
	
	public void setS2O(ApiS2Odelegate stream2object) {
		_stream2object = stream2object;
	}
	
	public void addByteLoad(ByteLoad byteload) {
	    mByteLoad.add(byteload);
	}
	
	/**
	 * Same as the full overload with the read timeout kept on.
	 */
	public void execute(ApiRequestParams params, ApiPostCommand command, ApiUIdelegate delegate, boolean omittingLock) {
	    execute(params, command, delegate, omittingLock, false);
	}
	
	/**
	 * With omittingLock false, the call does nothing while a locking task holds the same URL, and
	 * then no callback of any kind fires. doInBackground expects the param string as name=value
	 * pairs joined by '&'.
	 */
	public void execute(ApiRequestParams params, ApiPostCommand command, ApiUIdelegate delegate, boolean omittingLock, boolean noTimeOut) {
		String paramsString = params.formURL();
		String requestURL;
		if(mCalsatraApi != null) {
		    requestURL = mCalsatraApi.getBaseUrl();
		} else {
		    requestURL = _baseURL;
		}
		// The URL is added to the set only once doInBackground starts, not here.
		if(omittingLock || !_lockedTasks.contains(requestURL)) {
			// The parser is shared by this instance's tasks, so its extras are set for this
			// request before the task starts.
			_parser.setExtras(params.getExtras());
			BackgroundTask bgTask = new BackgroundTask(delegate, _parser, command, omittingLock, noTimeOut);
			// Index 0 is the URL and index 1 the param string, as doInBackground reads them.
			bgTask.execute(new String[]{requestURL, paramsString});
		}
	}
	
	// internal class implementation
	
	private class ApiResult {
		
		/**
		 * False until setSuccess, so a new result counts as a failure with no description.
		 */
		private boolean _success;
		private String _desc;
		/**
		 * HTTP_OK on success; on failure a local negative code (-1 non-200 reply, -2 wrong content
		 * type, -12 to -14 connection problems, -21 and -22 XML errors) or the parser's own code.
		 */
		private int _code;
		
		public boolean isSuccessfull() { return _success; }
		public String errorDescription() { return _desc; }
		public int errorCode() { return _code; }
		
		public void setSuccess() {
			_success = true;
			_code = HttpURLConnection.HTTP_OK;
		}
		
		public void setError(int code, String desc) {
			_success = false;
			_code = code;
			_desc = desc;
		}
		
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and call the UI delegate, while
	 * doInBackground does the network work and calls the post command on the worker thread.
	 */
	private class BackgroundTask extends AsyncTask<String, Void, ApiResult> {
		
		private ApiUIdelegate _delegate;
		private ApiPostCommand _command;
		private ApiXMLparser _parser;
		private boolean _shouldLock;
		private boolean mUseTimeOut = true;
		
		public BackgroundTask(ApiUIdelegate delegate, ApiXMLparser parser, ApiPostCommand command, boolean omittingLock, boolean noTimeOut) {
			super();
			_delegate = delegate;
			_parser = parser;
			_command = command;
			// Stored inverted so doInBackground takes and frees the URL lock only when the caller
			// did not omit it.
			_shouldLock = !omittingLock;
			mUseTimeOut = !noTimeOut;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Delegate exceptions are printed and swallowed so a throwing delegate does not stop
			// the task.
			if(_delegate != null) {
				try {
					_delegate.apiWillEnterBackground(_apiID);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Every handled path ends in one ApiResult: each caught exception maps to a negative code,
		 * and the finally block frees the URL lock whether the request succeeded or failed.
		 */
		@Override
		protected ApiResult doInBackground(String... urlAndParams) {
			
			ApiResult result = new ApiResult();
			
			String requestURL = urlAndParams[0];
			String postString = urlAndParams[1];
			
			// Taken here on the worker thread and released in finally.
			if(_shouldLock) {
				_lockedTasks.add(requestURL);
			}
			
			try {
				
			    URL url = new URL(requestURL);
			    
			    // The current time in hex serves as the multipart boundary, e.g. 1700000000000 ms
			    // gives 18bcfe56800.
			    String boundary = Long.toHexString(System.currentTimeMillis());
			    String charset = "utf-8";
			    
			    HttpURLConnection conn;
			    conn = (HttpURLConnection) url.openConnection();
			    // Without a read timeout the read can wait indefinitely.
			    if(mUseTimeOut) {
			        conn.setReadTimeout(API_TIMEOUT);
			    }
			    // Tweak HttpURLConnection to enable sending of binary data
			    conn.setDoInput(true);
			    // Enabling output makes the connection send a POST with a body.
			    conn.setDoOutput(true);
			    conn.setUseCaches(false);
			    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			    
			    OutputStream output = conn.getOutputStream();
			    // Text goes through this writer and file bytes straight to output, so the writer
			    // is flushed before raw bytes are written to keep their order in the body.
			    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output), true); // autoflush = true
			    
			    
			    // Send simple text key-value pairs
			    
			    for(String paramSegment : postString.split("&")) {
			        String[] paramSegmentSplit = paramSegment.split("=");
			        String paramName = paramSegmentSplit[0];
			        // A segment without '=' becomes a part with an empty value, e.g. "flag" gives
			        // name flag and value "".
			        String paramValue = paramSegmentSplit.length > 1 ? paramSegmentSplit[1] : "";
			        
			        paramValue = paramValue.replaceAll("%2A", "*");
			        
			        // Values are URL-decoded as UTF-8 so each part carries plain text; for example
			        // "a%20b" becomes "a b" and '+' becomes a space.
			        paramValue = URLDecoder.decode(paramValue, "UTF8");
			        
			        // Each text part is a boundary line, two headers, a blank line, then the value
			        // and CRLF.
			        writer.append(HYPHEN + boundary).append(CRLF);
	                writer.append("Content-Disposition: form-data; name=\"" + paramName + "\"").append(CRLF);
	                writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
	                writer.append(CRLF);
	                
	                writer.append(paramValue).append(CRLF).flush();
			    }
			    
			    
			    // Send binary file.
			    
			    for(ByteLoad byteload : mByteLoad) {
                    
                    writer.append(HYPHEN + boundary).append(CRLF);
                    // Each byte load becomes a file part named by getName, carrying its filename,
                    // sent as generic binary data.
                    writer.append("Content-Disposition: form-data; name=\"" + byteload.getName() + "\"; filename=\"" + byteload.getFilename() + "\"").append(CRLF);
                    writer.append("Content-Type: " + "application/octet-stream").append(CRLF);
                    writer.append(CRLF).flush();
                    output.write(byteload.getBytes());
                    output.flush(); // Important before continuing with writer!
                    writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
                    
                }
			    
			    // End of multipart/form-data.
	            writer.append(HYPHEN + boundary + HYPHEN).append(CRLF).flush();
	            // Closing the writer also closes output, which ends the request body.
	            writer.close();
			    
			    
	            
			    // Request is lazily fired whenever you need to obtain information about response.
			    if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			    	
			    	// success
			    	
			    	InputStream is = conn.getInputStream();
			    	
			    	// The media type is compared apart from case and parameters such as
			    	// "; charset=..."; a reply without a Content-Type header ends in error -2.
			    	String contentType = String.valueOf(conn.getContentType()).split(";")[0].trim();
			    	// An XML reply is parsed into a DOM and handed to the parser, whose success
			    	// flag decides the result; on success the command receives the parser's data
			    	// before the result is marked.
			    	if(contentType.equalsIgnoreCase("text/xml")) {
			    		
			    		// xml response
			    		
			    		DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();
			    		// Entity references stay as reference nodes instead of being replaced by
			    		// their text.
			    		dBF.setExpandEntityReferences(false);
			    		DocumentBuilder dBuilder;
			    		
		    			dBuilder = dBF.newDocumentBuilder();
			    		Element rootElement = dBuilder.parse(is).getDocumentElement();
						
			    		_parser.parse(rootElement);
			    		
						if(_parser.isSuccessfull()) {
						    if(_command != null) {
						        _command.onSuccess(_apiID, _parser.getData());
						    }
						    result.setSuccess();
						} else {
					        // The parser's own error code and description pass through unchanged
					        // to the delegate.
					        result.setError(_parser.getErrorCode(), _parser.getErrorDesc());
						}
			    		
					} else if(contentType.equalsIgnoreCase("image/jpeg") ||
							contentType.equalsIgnoreCase("image/jpg")) {
						
						// byte-stream image
						
						if(_command != null && _stream2object != null) {
						    // The image path needs both a command and a stream delegate; with
						    // either missing the stream is not read, yet the result is still
						    // success.
						    _stream2object.processStream(is);
						    _command.onSuccess(_apiID, _stream2object.getResult());
						}
						result.setSuccess();
					} else {
				        result.setError(-2, "unexpected content type");
					}
			    	is.close();
			    } else {
				    // Any status other than 200, including other 2xx codes, becomes error -1 and
				    // the body is not read.
				    result.setError(-1, "server error");
			    }
			      
			} catch (MalformedURLException e) {
				result.setError(-13, "malformed url");
			} catch (SocketTimeoutException e) {
			    result.setError(-14, "timeout exception");
			} catch (IOException e) {
				// MalformedURLException and SocketTimeoutException are IOException subclasses, so
				// they must be caught before this clause to keep codes -13 and -14.
				result.setError(-12, "connection failed");
			} catch (ParserConfigurationException e) {
				result.setError(-21, "parser error");
			} catch (SAXException e) {
				result.setError(-22, "SAX error");
			} finally {
				if(_shouldLock) {
					_lockedTasks.remove(requestURL);
				}
			}
			
			// onError runs here on the worker thread, before onPostExecute reports the same
			// failure to the delegate on the main thread.
			if(!result.isSuccessfull() && _command != null) {
				_command.onError(_apiID);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(ApiResult result) {
			// Success reaches the delegate only as apiDidLeaveBackground; a failure is logged with
			// its description and the API object or id, then passed on with code and description.
			if(result.isSuccessfull()) {
				if(_delegate != null) {
					try {
						_delegate.apiDidLeaveBackground(_apiID);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else {
			    Log.e(TAG, result.errorDescription());
			    if(mCalsatraApi != null) {
			        Log.e(TAG, "api: " + mCalsatraApi.toString());
			    } else {
			        Log.e(TAG, "api: " + _apiID);
			    }
				try {
					if(_delegate != null) {
						_delegate.apiDidLeaveBackgroundWithError(_apiID, result.errorCode(), result.errorDescription());
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
