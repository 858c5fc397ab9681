package com.calsatra.lib.API.commands;

import android.content.SharedPreferences;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;

/**
 * Reports the first start of the application. Once the server has accepted it, "first_start" is
 * stored as false so it is not sent again.
 */
public abstract class FirstStartCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private SharedPreferences _settings;
	
	public FirstStartCommand(SharedPreferences settings) {
		_settings = settings;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		// The flag is committed before onFSSuccess runs, so it stays saved whatever the callback
		// does.
		_settings.edit().putBoolean("first_start", false).commit();
		onFSSuccess();
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		// A failure leaves "first_start" unchanged.
		onFSFail();
	}
	
	public abstract void onFSFail();
	
	public abstract void onFSSuccess();
	
}
