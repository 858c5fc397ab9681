package com.calsatra.lib.API.commands;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.User.CalsatraUser;

/**
 * Stores the session received in the user and passes the UI callbacks on to the external
 * delegate. When the user's session can no longer be touched, it is dropped and a new one is
 * opened for the same delegate.
 */
public class SessionHandler extends ApiPostCommand implements ApiUIdelegate {
	
	private CalsatraUser _user;
	private CalsatraApi _api;
	private ApiUIdelegate _externalDelegate;
	
	public SessionHandler(CalsatraUser user, CalsatraApi api) {
		_user = user;
		_api = api;
	}
	
	public void setExternalUIDelegate(ApiUIdelegate delegate) {
		_externalDelegate = delegate;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		CalsatraUser.Session session = (CalsatraUser.Session) data;
		// Runs on the worker thread, before the UI callbacks of the same request.
		_user.setSession(session.getHash(), session.getPassKey());
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
		if (_externalDelegate != null) _externalDelegate.apiWillEnterBackground(apiID);
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		if (_externalDelegate != null) _externalDelegate.apiDidLeaveBackground(apiID);
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		// Only a failed SESSION_TOUCH opens a new session; every other failure goes straight to
		// the external delegate.
		if (apiID == APIs.SESSION_TOUCH) {
			// The old session is dropped before the new one is requested.
			_user.setSession(null, null);
			// The external delegate has already been told that the request started.
			final ApiUIdelegate external = _externalDelegate;
			// If getSession also fails, that error goes to the external delegate and nothing is
			// retried; the apiID passed on is that of getSession.
			_api.getSession(new ApiUIdelegate() {
				@Override
				public void apiWillEnterBackground(int apiID) {
				}
				
				@Override
				public void apiDidLeaveBackground(int apiID) {
					if (external != null) external.apiDidLeaveBackground(apiID);
				}
				
				@Override
				public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
					if (external != null) external.apiDidLeaveBackgroundWithError(apiID, errorCode, errorDesc);
				}
			});
		} else if (_externalDelegate != null) {
			_externalDelegate.apiDidLeaveBackgroundWithError(apiID, errorCode, errorDesc);
		}
	}
	
}
