package com.calsatra.lib.API;

/**
 * UI side of a request. ApiExec calls these on the UI thread: before the request starts and after
 * it ends. Requests made through the API enum pass -1 as apiID.
 */
public interface ApiUIdelegate {
	public void apiWillEnterBackground(int apiID);
	
	/**
	 * Called for a request that succeeded, after the command's onSuccess has stored the data.
	 */
	public void apiDidLeaveBackground(int apiID);
	
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc);
}
