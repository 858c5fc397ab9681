/*
 * Turns a successful API result into a typed list. onSuccess casts the raw result object to
 * List<T> without a runtime check and passes it to the subclass's onList.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

import java.util.List;

public abstract class ApiSimpleListResultHandler<T> extends ApiPostCommand implements ApiUIdelegate {
	protected static final String TAG = "ApiListResultHandler";
	
	@Override
	public void onSuccess(int apiID, Object data) {
		@SuppressWarnings("unchecked")
		List<T> listData = (List<T>) data;
		onList(listData);
	}
	
	protected abstract void onList(List<T> data);
}
