/*
 * Collects access numbers in two steps: onSuccess keeps the parsed result on the worker thread,
 * and apiDidLeaveBackground copies it into the caller's lists on the UI thread.
 */
package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.parsers.ApiAccNumsParser;

import java.util.List;

/**
 * Refills the given lists in place with the access, SMS and voice numbers received, on the UI
 * thread, then calls onAccessNumsUpdated.
 */
public abstract class AccessNumbersCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private List<String> _access;
	private List<String> _sms;
	private List<String> _voice;
	private ApiAccNumsParser.AccessNumbers _received;
	
	public AccessNumbersCommand(List<String> access, List<String> sms, List<String> voice) {
		_access = access;
		_sms = sms;
		_voice = voice;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		_received = (ApiAccNumsParser.AccessNumbers) data;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		// Without received data the lists are left as they were and the subclass is not notified.
		if (_received == null) return;
		refill(_access, _received.access);
		refill(_sms, _received.sms);
		refill(_voice, _received.voice);
		onAccessNumsUpdated();
	}
	
	/**
	 * The caller's list objects are kept and only their contents are replaced.
	 */
	private static void refill(List<String> target, List<String> numbers) {
		target.clear();
		target.addAll(numbers);
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
	}
	
	public abstract void onAccessNumsUpdated();
	
}
