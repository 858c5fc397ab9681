/*
 * Hands a successful API result to the subclass as one typed value. onSuccess casts the raw object
 * to T and forwards it to onData.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

public abstract class ApiSimpleObjectResultHandler<T> extends ApiPostCommand implements ApiUIdelegate {
	protected static final String TAG = "ApiListResultHandler";
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int apiID, Object data) {
		// The cast to T is erased at runtime, so a wrong type only fails later, where the subclass
		// uses the value as T.
		T receivedData = (T) data;
		onData(receivedData);
	}
	
	protected abstract void onData(T data);
}
