package com.calsatra.lib.API;

/**
 * Data side of a request. ApiExec calls these on the worker thread: onSuccess with the parsed
 * data, onError for a failed request. Both do nothing by default.
 */
public abstract class ApiPostCommand {
	
	/**
	 * data is whatever the request's parser produced; subclasses cast it.
	 */
	public void onSuccess(int apiID, Object data) {
	}
	
	public void onError(int apiID) {
	}
	
}
