package com.calsatra.lib.API;

/**
 * Implement this interface to catch all data from Process Data
 *
 * @param <T>
 */
public interface ApiDataReceiver<T> extends ApiSimpleReceiver {
	/**
	 * Function to be implemented. Called on Process Data end and passes its data
	 * 
	 * @param finishedQuery
	 * @param data
	 */
	public void onDataReceived(API finishedQuery, T data);
}
