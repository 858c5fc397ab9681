package com.calsatra.lib.API.commands;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiPostCommand;
import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.ErrorResolver;
import com.calsatra.lib.API.parsers.ApiUserInfoParser;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.User.UserBalance;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fills the user from user info (USERINFO) or sets its picture (USERIMG), on the UI thread, then
 * calls onLeaveBackground. User info is saved to the settings and clears the user's "obsolete"
 * flag; a user without numbers of his own gets onNoNumbers, a default number that is no longer
 * among them onObsoleteNumber. With showResult a progress dialog and errors are shown; refused
 * credentials (401) clear the user.
 */
public abstract class UserinfoCommand extends ApiPostCommand implements ApiUIdelegate {
	
	private Context _context;
	private boolean _showResult;
	private CalsatraUser _user;
	private SharedPreferences _settings;
	private ProgressDialog _progressDialog;
	private Object _data;
	
	public UserinfoCommand(Context context, boolean showResult, CalsatraUser user, SharedPreferences settings) {
		_context = context;
		_showResult = showResult;
		_user = user;
		_settings = settings;
	}
	
	@Override
	public void onSuccess(int apiID, Object data) {
		// For USERINFO this holds a UserInfo and for USERIMG a Bitmap; each is cast later on the
		// UI thread.
		_data = data;
	}
	
	@Override
	public void apiWillEnterBackground(int apiID) {
		if (_showResult) {
			_progressDialog = DialogHelper.getProgressDialog(_context);
			_progressDialog.show();
		}
	}
	
	@Override
	public void apiDidLeaveBackground(int apiID) {
		dismissProgress();
		if (apiID == APIs.USERINFO) {
			ApiUserInfoParser.UserInfo userInfo = (ApiUserInfoParser.UserInfo) _data;
			fillUser(userInfo);
			// Read after fillUser, so these are the server's numbers only, before any app numbers
			// are merged.
			List<PhoneNumber> ownNumbers = _user.getNumbers().toList();
			// A copy, so merging leaves userInfo.numbers unchanged.
			List<PhoneNumber> numbers = new ArrayList<PhoneNumber>(userInfo.numbers);
			Collection<PhoneNumber> appNumbers = getAppNumbers();
			if (appNumbers != null) {
				for (PhoneNumber appNumber : appNumbers) {
					// App numbers follow the server's, and equal ones are skipped: server [A, B]
					// and app [B, C] give [A, B, C].
					if (!numbers.contains(appNumber)) numbers.add(appNumber);
				}
			}
			// This replaces the numbers set in fillUser.
			_user.getNumbers().setNumbers(numbers);
			_user.setObsolete(false);
			// Saved before the callbacks run, so they see the stored state.
			_user.saveToPreferences(_settings);
			
			// onNoNumbers wins over onObsoleteNumber; the default is checked against the merged
			// list, so a default that is only an app number is not obsolete.
			PhoneNumber defaultNumber = _user.getDefaultNumber();
			if (ownNumbers.isEmpty()) {
				onNoNumbers();
			} else if (defaultNumber != null && !_user.getNumbers().toList().contains(defaultNumber)) {
				onObsoleteNumber();
			}
		} else if (apiID == APIs.USERIMG) {
			_user.setUserImage((Bitmap) _data);
		}
		// Called for every apiID, including those not handled above.
		onLeaveBackground(apiID);
	}
	
	private void fillUser(ApiUserInfoParser.UserInfo userInfo) {
		// The login stays as the user typed it.
		_user.setAccount(userInfo.account);
		_user.setSip(userInfo.sip);
		_user.setBalance(new UserBalance(userInfo.balance, userInfo.criticalBalance, userInfo.currency));
		_user.setTariffPlan(userInfo.tariffPlanID, userInfo.tariffPlan);
		// A country id of 0 keeps the user's current country.
		if (userInfo.countryID != 0) {
			_user.setCountryInfo(CountriesInfo.getCountryWithID(_context, userInfo.countryID));
		}
		_user.getNumbers().setNumbers(userInfo.numbers);
	}
	
	@Override
	public void apiDidLeaveBackgroundWithError(int apiID, int errorCode, String errorDesc) {
		dismissProgress();
		// Credentials the server refuses do not stay signed in.
		if (apiID == APIs.USERINFO && errorCode == 401) {
			// The user is cleared even when showResult is false.
			_user.clear();
		}
		if (_showResult) {
			int descStrId = ErrorResolver.codeToDescRes(errorCode);
			if (descStrId == 0) DialogHelper.getWarningDialog(_context, errorDesc).show();
			else DialogHelper.getWarningDialog(_context, descStrId).show();
		}
	}
	
	private void dismissProgress() {
		if (_progressDialog != null) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}
	
	protected void onObsoleteNumber() {
	}
	
	protected void onNoNumbers() {
	}
	
	/**
	 * Null means there are no app numbers to merge.
	 */
	protected Collection<PhoneNumber> getAppNumbers() {
		return null;
	}
	
	protected abstract void onLeaveBackground(int apiID);
	
}
