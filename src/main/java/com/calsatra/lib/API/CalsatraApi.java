/*
 * Builds and sends the app's server requests and routes each reply to a caller's listener. Each
 * public method fills a string parameter map and picks a result command and UI delegate. It then
 * calls one of the performRequest overloads, which take the exec and request params from
 * ApiFactory for either an int id or an API constant. They attach the stored user, agent, "xml"
 * return type and optional "ulang", then call execute. The getDataFromApi and getListFromApi
 * helpers wrap an ApiDataReceiver or ApiListReceiver in one handler that serves as both command
 * and UI delegate. Several methods show dialogs on success or error.
 */
package com.calsatra.lib.API;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;

import com.calsatra.lib.API.commands.ApiSimpleListResultHandler;
import com.calsatra.lib.API.commands.ApiSimpleObjectResultHandler;
import com.calsatra.lib.API.commands.DIDAllPricesHandler;
import com.calsatra.lib.API.commands.DIDCountriesHandler;
import com.calsatra.lib.API.commands.SMSStatusCommand;
import com.calsatra.lib.API.commands.SendSMSCommand;
import com.calsatra.lib.API.commands.SessionHandler;
import com.calsatra.lib.API.commands.TariffCommand;
import com.calsatra.lib.Billing.CountryPrice;
import com.calsatra.lib.Billing.ExtraConfMemberPrice;
import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.CalsatraNotification;
import com.calsatra.lib.common.Passport;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.conference.ConferenceMember;
import com.calsatra.lib.conference.ConferenceTemplate;
import com.calsatra.lib.dids.CountryDIDPrice;
import com.calsatra.lib.dids.DIDForwardingSettings;
import com.calsatra.lib.dids.DIDInfo;
import com.calsatra.lib.dids.DIDStat;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalsatraApi {
	/**
	 * Callback for listPrices, given the tariff plan the caller passed in (possibly null) along
	 * with the price collection from the reply.
	 */
	public static interface ListPricesReceiver {
		public void onListOfPricesReceived(TariffPlan plan, Collection<CountryPrice> prices);
	}
	
	/**
	 * Callback for getActiveTariffPlan, given the first plan of the reply or null when the reply
	 * list is empty.
	 */
	public static interface ActiveTariffPlanReceiver {
		public void onTariffReceived(TariffPlan plan);
	}
	
	/**
	 * Callback for listTariffs, given the reply list as it came back.
	 */
	public static interface AvailableTariffPlansReceiver {
		public void onTariffsReceived(List<TariffPlan> plans);
	}
	
	/**
	 * Attached to every request by performRequest; getUsername and isRegistered allow it to be
	 * null, but getSession, getTariff and register call it without a check.
	 */
	private CalsatraUser _user;
	/**
	 * Passed to every request through params.setAgent.
	 */
	private String _agent;   
	/**
	 * While non-null, each request carries it as the "ulang" parameter; null leaves "ulang" out.
	 */
	private String mLang = null;
	
	public CalsatraApi(CalsatraUser user, String agent) {
		_user = user;
		_agent = agent;
	}
	
	public void setLang(String lang) {
		mLang = lang;
	}
	
	/**
	 * Returns "" rather than null both when there is no user and when the user has no username.
	 */
	public String getUsername() {
		String name = "";
		
		if (_user == null) { 
			return name;
		}
		
		if (_user.getUsername() != null) {
			name = _user.getUsername();
		}
		
		return name;
	}
	
	public boolean isRegistered() {
		if (_user == null) {
			return false;
		}
		
		return _user.isRegistered();
	}
	
	/**
	 * Shortcut for int-id requests that carry no byte payloads.
	 */
	private void performRequest(int apiID, Map<String, String> parameters, Object extras, ApiPostCommand command, ApiUIdelegate uiDelegate, boolean omittingLock) {
		performRequest(apiID, parameters, null, extras, command, uiDelegate, omittingLock);
	}
	
	/**
	 * Builds one request for an int API id. The order is fixed: user, "xml", agent and the
	 * parameter map go into params, then extras; byteloads go into exec, and only then does
	 * execute run. When mLang is set, "ulang" is put into the caller's own map, which is changed
	 * in place, or into a new map when none was given. The last argument is passed to execute
	 * unchanged.
	 */
	private void performRequest(int apiID, Map<String, String> parameters, Collection<ByteLoad> byteloads, Object extras, ApiPostCommand command, ApiUIdelegate uiDelegate, boolean omittingLock) {
		ApiExec exec = ApiFactory.getExecForApi(apiID);
		ApiRequestParams params = ApiFactory.getParamsForApi(apiID);
		params.setUser(_user);
		params.setReturnType("xml");
		params.setAgent(_agent);
		
		if (mLang != null) {
			if (parameters == null) {
				parameters = new HashMap<String, String>();
			}
			parameters.put("ulang", mLang);
		}
		
		if (parameters != null) {
			params.addParams(parameters);
		}
		if (extras != null) {
			params.setExtras(extras);
		}
		if (byteloads != null) {
			for (ByteLoad byteload : byteloads) {
				exec.addByteLoad(byteload);
			}
		}
		
		exec.execute(params, command, uiDelegate, omittingLock);
	}
	
	/**
	 * Same steps as the int-id overload, but the exec and params come from ApiFactory for an API
	 * constant. Every API-constant request in this class goes through here.
	 */
	private void performRequest(API calsatraApi, Map<String, String> parameters, Collection<ByteLoad> byteloads, Object extras, ApiPostCommand command, ApiUIdelegate uiDelegate, boolean omittingLock) {
		ApiExec exec = ApiFactory.getExecForApi(calsatraApi);
		ApiRequestParams params = ApiFactory.getParamsForApi(calsatraApi);
		params.setUser(_user);
		params.setReturnType("xml");
		params.setAgent(_agent);
		
		if (mLang != null) {
			if (parameters == null) {
				parameters = new HashMap<String, String>();
			}
			parameters.put("ulang", mLang);
		}
		
		if (parameters != null) {
			params.addParams(parameters);
		}
		if (extras != null) {
			params.setExtras(extras);
		}
		if (byteloads != null) {
			for (ByteLoad byteload : byteloads) {
				exec.addByteLoad(byteload);
			}
		}
		
		exec.execute(params, command, uiDelegate, omittingLock);
	}
	
	/**
	 * Convenience form with no parameters and no byte payloads.
	 */
	private <T> void getDataFromApi(API calsatraApi, final ApiDataReceiver<T> receiver) {
		getDataFromApi(calsatraApi, null, receiver); 
	}
	
	/**
	 * Convenience form with parameters but no byte payloads.
	 */
	private <T> void getDataFromApi(API calsatraApi, Map<String, String> parameters, final ApiDataReceiver<T> receiver) {
		getDataFromApi(calsatraApi, parameters, null, receiver);
	}
	
	/**
	 * Turns the handler's four callbacks into receiver calls tagged with calsatraApi. A plain
	 * finish reports success true, code 0 and a null description; an error reports false with the
	 * server's code and text. The handler is passed as both command and UI delegate, with no
	 * extras and false as the last execute argument.
	 */
	private <T> void getDataFromApi(final API calsatraApi, Map<String, String> parameters, Collection<ByteLoad> byteloads, final ApiDataReceiver<T> receiver) {
		if(receiver == null)
			throw new NullPointerException("empty receiver. what the fuck are you doing?");
		
		ApiSimpleObjectResultHandler<T> handler = new ApiSimpleObjectResultHandler<T>() {

			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread(calsatraApi);
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(calsatraApi, true, 0, null);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID,
					int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(calsatraApi, false, errorCode, errorDesc);
			}

			@Override
			protected void onData(T receivedData) {
				receiver.onDataReceived(calsatraApi, receivedData);
			}
			
		};
		performRequest(calsatraApi, parameters, byteloads, null, handler, handler, false);
	}
	
	/**
	 * Convenience form with no parameters.
	 */
	private <T> void getListFromApi(final API calsatraApi, final ApiListReceiver<T> receiver) {
		getListFromApi(calsatraApi, null, receiver);
	}
	
	/**
	 * List counterpart of getDataFromApi with the same callback mapping, but it never sends byte
	 * payloads.
	 */
	private <T> void getListFromApi(final API calsatraApi, Map<String, String> parameters, final ApiListReceiver<T> receiver) {
		if(receiver == null)
			throw new NullPointerException("empty receiver. what the fuck are you doing?");
		
		ApiSimpleListResultHandler<T> handler = new ApiSimpleListResultHandler<T>() {
			
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread(calsatraApi);
			}

			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(calsatraApi, true, 0, null);
			}

			@Override
			public void apiDidLeaveBackgroundWithError(int apiID,
					int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(calsatraApi, false, errorCode, errorDesc);
			}

			@Override
			protected void onList(List<T> data) {
				receiver.onListDataReceived(calsatraApi, data);
			}
			
		};
		performRequest(calsatraApi, parameters, null, null, handler, handler, false);
	}
	
	/**
	 * With a session already held, its hash is sent as "session" to the touch request; otherwise
	 * an open request is sent with no parameters. Either way SessionHandler gets this user and
	 * this object and serves as command and delegate, while the caller's delegate is attached as
	 * its external UI delegate.
	 */
	public void getSession(ApiUIdelegate delegate) {
		SessionHandler sh = new SessionHandler(_user, this);
		sh.setExternalUIDelegate(delegate);
		
		if (_user.hasSession()) {
			boolean lock = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("session", _user.getSession().getHash());
			performRequest(APIs.SESSION_TOUCH, params, null, sh, sh, lock);
		} else {
			boolean lock = true;
			performRequest(APIs.SESSION_OPEN, null, null, sh, sh, lock);
		}
	}
	
	/**
	 * allowedPhoneTypes goes in as the request extras, not as a parameter, so it reaches the
	 * server side only through params.setExtras.
	 */
	public void getUserinfo(Collection<Integer> allowedPhoneTypes, ApiPostCommand command, ApiUIdelegate delegate) {
		performRequest(APIs.USERINFO, null, allowedPhoneTypes, command, delegate, true);
	}
	
	/**
	 * With a null receiver no command is built and a null command is passed on, so the request
	 * still runs with only the delegate.
	 */
	public void getActiveTariffPlan(final ActiveTariffPlanReceiver tariffPlanReceiver, ApiUIdelegate delegate) {
		ApiPostCommand activeTariffPlanCommand = null;   
		
		if (tariffPlanReceiver != null) {
			activeTariffPlanCommand = new ApiPostCommand() {
				private ActiveTariffPlanReceiver mReceiver = tariffPlanReceiver;

				public void onSuccess(int apiID, Object data) {
					@SuppressWarnings("unchecked")
					List<TariffPlan> plans = (List<TariffPlan>)data;
					// For example, a reply of [basic, premium] yields basic, and [] yields null.
					TariffPlan tp = plans.isEmpty() ? null : plans.get(0);
					if (mReceiver != null) {
						mReceiver.onTariffReceived(tp);
					}
				}
			};
		}
		
		performRequest(APIs.ACTIVE_TARIFF_PLAN, null, null, activeTariffPlanCommand, delegate, true);
	}
	
	/**
	 * Both filters are optional: "tplan" is added only for a plan whose ID is above 0, and
	 * "country_code" is the alpha-2 code when a country is given. With neither, params stays null,
	 * and a map is then created only if mLang is set.
	 */
	public void listPrices(final ListPricesReceiver receiver, final TariffPlan tariffPlan, CountryInfo countryInfo, ApiUIdelegate delegate) {   
		Map<String, String> params = null;
		ApiPostCommand listPricesCommand = null;
		
		if (tariffPlan != null && tariffPlan.getID() > 0) {
			params = new HashMap<String, String>();
			params.put("tplan", Long.toString(tariffPlan.getID()));
		}
		
		if (countryInfo != null) {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			
			params.put("country_code", countryInfo.getAlpha2());
		}
		
		if (receiver != null) {
			listPricesCommand = new ApiPostCommand() {

				private ListPricesReceiver mReceiver = receiver;

				@SuppressWarnings("unchecked")
				public void onSuccess(int apiID, Object data) {
					Collection<CountryPrice> prices = (Collection<CountryPrice>)data;
					if (mReceiver != null) {
						// Hands back the tariffPlan argument captured at call time, not a plan
						// read from the reply.
						mReceiver.onListOfPricesReceived(tariffPlan, prices);
					}
				}
			};
		}
		
		performRequest(APIs.LIST_PRICES, params, null, listPricesCommand, delegate, true);
	}
	
	public void getSenderIDs(ApiPostCommand command, ApiUIdelegate delegate) {
		performRequest(APIs.SMS_SENDER, null, null, command, delegate, true);
	}
	
	/**
	 * The image size is always requested as 64 by 64.
	 */
	public void getUserImg(ApiPostCommand command, ApiUIdelegate delegate) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("width", "64");
		params.put("height", "64");
		performRequest(APIs.USERIMG, params, null, command, delegate, true);
	}
	
	/**
	 * The id is sent as its decimal text, e.g. 42 becomes "42".
	 */
	public void switchTariff(long tariffID, ApiPostCommand command, ApiUIdelegate delegate) {
		switchTariff(Long.toString(tariffID), command, delegate);
	}
	
	public void switchTariff(String tariffID, ApiPostCommand command, ApiUIdelegate delegate) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tplan", tariffID);
		performRequest(APIs.SWITCH_TARIFF, params, null, command, delegate, true);
	}
	
	/**
	 * With a null receiver the request still runs with a null command.
	 */
	public void listTariffs(final AvailableTariffPlansReceiver receiver, ApiUIdelegate delegate) {   
		ApiPostCommand listTariffsCommand = null;
		
		if (receiver != null) {
			listTariffsCommand = new ApiPostCommand() {

				private AvailableTariffPlansReceiver mReceiver = receiver;

				@SuppressWarnings("unchecked")
				public void onSuccess(int apiID, Object data) {
					List<TariffPlan> tariffPlans = (List<TariffPlan>)data;
					if (mReceiver != null) {
						mReceiver.onTariffsReceived(tariffPlans);
					}
				}
			};
		}
		
		performRequest(APIs.LIST_TARIFFS, null, null, listTariffsCommand, delegate, true);
	}
	
	/**
	 * Joins the numbers with PhoneNumber.collectionToStringTruncatingSuffix before the shared
	 * private overload.
	 */
	public void getTariff(Context context, Collection<PhoneNumber> numbers, String srvCode, int totalDescResId) {
		getTariff(context, PhoneNumber.collectionToStringTruncatingSuffix(numbers), srvCode, totalDescResId);
	}
	
	/**
	 * Varargs form; the array is wrapped as a list and joined the same way as the collection form.
	 */
	public void getTariff(Context context, String srvCode, int totalDescResId, PhoneNumber... numbers) {
		getTariff(context, Arrays.asList(numbers), srvCode, totalDescResId);
	}
	
	/**
	 * Single-number form; it uses the number's formatted text without its suffix.
	 */
	public void getTariff(Context context, PhoneNumber number, String srvCode, int totalDescResId) {
		getTariff(context, number.getFormattedNumberWithoutSuffix(), srvCode, totalDescResId);
	}
	
	/**
	 * "srv_code" is optional, but "number" is always sent. The user's tariff plan, read only when
	 * registered, goes to TariffCommand and is not a request parameter. TariffCommand serves as
	 * both command and delegate.
	 */
	private void getTariff(Context context, String numbers, String srvCode, int totalDescResId) {
		Map<String, String> params = new HashMap<String, String>();
		
		if (srvCode != null) {
			params.put("srv_code", srvCode);
		}
		
		params.put("number", numbers);
		String tariffPlan = null;
		if (_user.isRegistered()) {
			tariffPlan = _user.getTariffPlan();
		}
		
		TariffCommand tc = new TariffCommand(context, totalDescResId, tariffPlan);
		performRequest(APIs.TARIFF, params, null, tc, tc, true);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void sendSMS(Context context, Collection<PhoneNumber> numbers, String from, String message, Map<String, Long> mapNumberId, long when, SendSMSCommand.ExtraAction extraAction) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("number", PhoneNumber.collectionToString(numbers));
		params.put("message", message);
		if (when > 0) {
			Date date = new Date(when);
			// "HH" is the 0-23 hour field and the seconds are fixed at 00. For example, 2024-03-05
			// 00:30 local time is sent as "2024-03-05 00:30:00". A value of when that is 0 or less
			// leaves out "when" entirely.
			params.put("when", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(date));
		}
		params.put("senderid", from);
		params.put("charset", "utf-8");
		
		SendSMSCommand sc = new SendSMSCommand(context, mapNumberId);
		if (extraAction != null) {
			sc.setExtraAction(extraAction);
		}
		performRequest(APIs.SMS_SEND, params, null, sc, sc, false);
	}
	
	/**
	 * The number goes as its full formatted text in both the "number" parameter and the command,
	 * and task_id goes as "uid".
	 */
	public void getSMSStatus(
			Context context,
			PhoneNumber number,
			String task_id,
			int titleResID,
			int iconResID,
			long id,
			long timestamp,
			boolean silent,
			SMSStatusCommand.ExtraAction extraAction) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("number", number.getFormattedNumber());
		params.put("uid", task_id);
		
		SMSStatusCommand ssc = new SMSStatusCommand(
				context, titleResID, iconResID, number.getFormattedNumber(), id, timestamp, silent);
		if (extraAction != null) {
			ssc.setExtraAction(extraAction);
		}
		// The last execute argument is the inverse of silent: a silent check passes false, a
		// visible one true.
		performRequest(APIs.SMS_STATUS, params, null, ssc, ssc, !silent);
	}
	
	public void getAccessNumbers(ApiPostCommand command, ApiUIdelegate delegate) {
		performRequest(APIs.ACC_NUMS, null, null, command, delegate, false);
	}
	
	/**
	 * mobile must be non-null because its length is read; an empty string leaves "mobile" out. The
	 * login and password sent are read from the user before it is cleared.
	 */
	public void register(String mobile, ApiPostCommand command, ApiUIdelegate delegate) {
		String newLogin = _user.getUsername();
		String newPassword = _user.getPassword();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("password", newPassword);
		params.put("login", newLogin);
		
		// the registration request is issued with empty credentials, which are restored afterwards
		_user.setUserInfo("", "", null);
		
		if (mobile.length() > 0) {
			params.put("mobile", mobile);
		}
		
		performRequest(APIs.REGISTER, params, null, command, delegate, true);
		
		_user.setUserInfo(newLogin, newPassword, null);
	}
	
	/**
	 * A null or empty mobile is left out. "phone_model" is always sent in the form "MODEL
	 * (MANUFACTURER)", and String.valueOf turns a null model into "null".
	 */
	public void notifyFirstStart(String mobile, ApiPostCommand command, ApiUIdelegate delegate) {
		Map<String, String> params = new HashMap<String, String>();
		
		if (mobile != null && mobile.length() > 0) {
			params.put("mobile", mobile);
		}
		
		params.put("phone_model", 
				new StringBuilder(String.valueOf(Build.MODEL))
				.append(" (")
				.append(Build.MANUFACTURER)
				.append(")").toString());

		performRequest(APIs.FIRST_START, params, null, command, delegate, true);
	}
	
	/**
	 * Sent with no command and no delegate, so nothing is reported back to the caller. "direction"
	 * is "in" for incoming and "out" otherwise.
	 */
	public void forwardToEmail(String forwardEmail, String from, String message, boolean incoming) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("to", forwardEmail);
		params.put("number", from);
		params.put("message", message);
		params.put("charset", "utf-8");
		if (incoming) {
			params.put("direction", "in");
		} else {
			params.put("direction", "out");
		}

		performRequest(APIs.FWD_TO_EMAIL, params, null, null, null, true);
	}
	
	/**
	 * Each number is sent only when it is non-null with non-empty formatted text, so zero, one or
	 * two numbers may go out. On success the dialog's negative button calls terminateCallback with
	 * the id the server returned. On error a warning dialog is shown.
	 */
	public void orderCallback(final Context context, PhoneNumber number1, PhoneNumber number2) {
		Map<String, String> params = new HashMap<String, String>();
		
		if (number1 != null && number1.getFormattedNumber().length() > 0) {
			params.put("number1", number1.getFormattedNumber());
		}
		if (number2 != null && number2.getFormattedNumber().length() > 0) {
			params.put("number2", number2.getFormattedNumber());
		}
		
		ApiDataReceiver<String> receiver = new DefaultApiDataReceiver<String>(context) {
			@Override
			protected void onSuccess(API calsatraApi, final String callbackId) {
				AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(context);
				adb.setMessage(R.string.api_callback_success)
					.setNegativeButton(R.string.msg_callback_term_req, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							terminateCallback(context, callbackId);
						}})
					.setPositiveButton(android.R.string.ok, null);
				
				adb.create().show();
			}
			
			@Override
			protected void onError(API calsatraApi, int errorCode, String errorDesc) {
				DialogHelper.getWarningDialog(context, R.string.msg_callback_start_err).show();
			}
		};
		
		getDataFromApi(API.CALLBACK_START, params, receiver);
	}
	
	/**
	 * Uses the int-id-free overload directly with no command, and a DefaultApiUIDelegate on the
	 * given context handles the UI.
	 */
	public void terminateCallback(Context context, String uid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		
		ApiUIdelegate uiDelegate = new DefaultApiUIDelegate(context);
		performRequest(API.CALLBACK_TERMINATE, params, null, null, null, uiDelegate, true);
	}
	
	/**
	 * Uses DIDCountriesHandler instead of getListFromApi, so the handler turns the country ids
	 * into countries with the Context. receiver must not be null, as it is used without a
	 * check.
	 */
	public void didListAllCountries(final Context context, final ApiListReceiver<CountryInfo> receiver) {
		DIDCountriesHandler handler = new DIDCountriesHandler(context) {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread(API.DID_LIST_COUNTRIES);
			}
			
			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(API.DID_LIST_COUNTRIES, true, 0, null);
			}
			
			@Override
			public void apiDidLeaveBackgroundWithError(int apiID,
					int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(API.DID_LIST_COUNTRIES, false, errorCode, errorDesc);
			}
			
			@Override
			protected void onList(List<CountryInfo> list) {
				receiver.onListDataReceived(API.DID_LIST_COUNTRIES, list);
			}
		};
		performRequest(API.DID_LIST_COUNTRIES, null, null, null, handler, handler, true);
	}
	
	/**
	 * The country id is sent as decimal text under "country_id".
	 */
	public void didListPrefixesForCountry(long countryID, final ApiListReceiver<PrefixDIDPrice> receiver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("country_id", Long.toString(countryID));
		
		getListFromApi(API.DID_LIST_PREFICES, params, receiver);
	}
	
	/**
	 * Built the same way as didListAllCountries, with DIDAllPricesHandler given the Context.
	 * receiver must not be null.
	 */
	public void didListAllPrices(final Context context, final ApiListReceiver<CountryDIDPrice> receiver) {
		DIDAllPricesHandler handler = new DIDAllPricesHandler(context) {
			@Override
			public void apiWillEnterBackground(int apiID) {
				receiver.onLeftMainThread(API.DID_LIST_PRICES);
			}
			
			@Override
			public void apiDidLeaveBackground(int apiID) {
				receiver.onReturnedToMainThread(API.DID_LIST_PRICES, true, 0, null);
			}
			
			@Override
			public void apiDidLeaveBackgroundWithError(int apiID,
					int errorCode, String errorDesc) {
				receiver.onReturnedToMainThread(API.DID_LIST_PRICES, false, errorCode, errorDesc);
			}
			
			@Override
			protected void onList(List<CountryDIDPrice> list) {
				receiver.onListDataReceived(API.DID_LIST_PRICES, list);
			}
		};
		performRequest(API.DID_LIST_PRICES, null, null, null, handler, handler, true);
	}
	
	/**
	 * Takes no parameters beyond the common ones added by performRequest.
	 */
	public void listDIDs(final ApiListReceiver<DIDInfo> receiver) {
		getListFromApi(API.DID_LIST, receiver);
	}
	
	public void getCallStats(final ApiListReceiver<DIDStat> receiver) {
		// "untildttm" is now, not the time the default parameters were made
		Map<String, String> params = new HashMap<String, String>();
		params.put("untildttm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		getListFromApi(API.DID_GET_STATISTICS, params, receiver);
	}
	
	public void getPassportData(final ApiDataReceiver<Passport> receiver) {
		getDataFromApi(API.PASSPORT_GET, receiver);
	}
	
	/**
	 * which is sent as decimal text under "page".
	 */
	public void getPassportScan(int which, final ApiDataReceiver<Bitmap> receiver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("page", Integer.toString(which));
		
		getDataFromApi(API.PASSPORT_GET_SCAN, params, receiver);
	}
	
	/**
	 * Each given page is named "page_one" or "page_two" and sent as a byte payload, and its
	 * "..._id" key is removed from data so the id field does not go out with the new scan. data
	 * must be non-null whenever a page is given. The byteload list is always passed, possibly
	 * empty.
	 */
	public void updatePassport(Map<String, String> data, ByteLoad pageOne, ByteLoad pageTwo, ApiUIdelegate delegate) {
		Collection<ByteLoad> byteLoad = new ArrayList<ByteLoad>();
		if (pageOne != null) {
			pageOne.setName("page_one");
			byteLoad.add(pageOne);
			data.remove("page_one_id");
		}
		
		if (pageTwo != null) {
			pageTwo.setName("page_two");
			byteLoad.add(pageTwo);
			data.remove("page_two_id");
		}
		
		performRequest(API.PASSPORT_UPDATE, data, byteLoad, null, null, delegate, false);
	}
	
	public void buyNumber(String prefix, ApiUIdelegate delegate) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("prefix", prefix);
		performRequest(API.DID_BUY, params, null, null, null, delegate, false);
	}
	
	/**
	 * Every non-digit is removed before sending, e.g. "+1 (555) 010-0000" becomes "15550100000".
	 * did must be non-null.
	 */
	public void getForwardingSettingsForDID(String did, final ApiDataReceiver<DIDForwardingSettings> receiver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("did", did.replaceAll("[^\\d]", ""));
		getDataFromApi(API.DID_GET_SETTINGS, params, receiver);
	}
	
	public void getConferenceTemplates(final ApiListReceiver<ConferenceTemplate> receiver) {
		getListFromApi(API.CONFERENCE_GET_TEMPLATES, receiver);
	}
	
	/**
	 * template must be non-null; its id is sent as "cnftplid".
	 */
	public void getConferenceMembers(ConferenceTemplate template, final ApiListReceiver<ConferenceMember> receiver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cnftplid", Long.toString(template.getId()));
		getListFromApi(API.CONFERENCE_GET_MEMBERS, params, receiver);
	}
	
	/**
	 * The ad_id argument is sent under the key "ad_type".
	 */
	public void getCalsatraNotification(int ad_id, final ApiDataReceiver<CalsatraNotification> receiver) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("ad_type", Integer.toString(ad_id));
		getDataFromApi(API.NOTIFICATIONS, params, receiver);
	}
	
	/**
	 * Starts a conference from a saved template. The success dialog offers to end it by calling
	 * terminateConference with the id the server returned; an error shows a warning dialog.
	 */
	public void startConference(final Context context, ConferenceTemplate template) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cnftplid", Long.toString(template.getId()));
		
		ApiDataReceiver<Long> receiver = new DefaultApiDataReceiver<Long>(context) {
			@Override
			protected void onSuccess(API calsatraApi, final Long confId) {
				AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(context);
				adb.setMessage(R.string.api_conference_success)
					.setNegativeButton(R.string.msg_conf_term_req, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							terminateConference(context, confId);
						}})
					.setPositiveButton(android.R.string.ok, null);
				
				adb.create().show();
			}
			
			@Override
			protected void onError(API calsatraApi, int errorCode, String errorDesc) {
				DialogHelper.getWarningDialog(context, R.string.msg_conf_start_err).show();
			}
		};
		getDataFromApi(API.CONFERENCE_START, params, receiver);
	}
	
	/**
	 * "numbers" lists the master first, then each member, comma-separated, e.g. "A,B,C". An empty
	 * members collection sends just "A". master and members must be non-null.
	 */
	public void startConference(final Context context, PhoneNumber master, Collection<PhoneNumber> members) {
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		sb.append(master.getFormattedNumber());
		Iterator<PhoneNumber> numbersIterator = members.iterator();
		while (numbersIterator.hasNext()) {
			sb.append(",").append(numbersIterator.next().getFormattedNumber());
		}
		
		params.put("numbers", sb.toString());
		
		ApiDataReceiver<Long> receiver = new DefaultApiDataReceiver<Long>(context) {
			@Override
			protected void onSuccess(API calsatraApi, final Long confId) {
				AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(context);
				adb.setMessage(R.string.msg_conf_start_success)
					.setNegativeButton(R.string.msg_conf_term_req, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							terminateConference(context, confId);
						}})
					.setPositiveButton(android.R.string.ok, null);
				
				adb.create().show();
			}
			
			@Override
			protected void onError(API calsatraApi, int errorCode, String errorDesc) {
				DialogHelper.getWarningDialog(context, R.string.msg_conf_start_err).show();
			}
		};
		getDataFromApi(API.CONFERENCE_START, params, receiver);
	}
	
	/**
	 * The numbers are joined the same way as startConference, with the master first, and sent with
	 * "name". The delegate itself shows the success or error dialog, since no command is passed.
	 */
	public void saveConference(final Context context, String name, PhoneNumber master, Collection<PhoneNumber> members) {
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder sb = new StringBuilder();
		sb.append(master.getFormattedNumber());
		Iterator<PhoneNumber> numbersIterator = members.iterator();
		while (numbersIterator.hasNext()) {
			sb.append(",").append(numbersIterator.next().getFormattedNumber());
		}
		
		params.put("numbers", sb.toString());
		params.put("name", name);
		
		ApiUIdelegate delegate = new DefaultApiUIDelegate(context) {
			@Override
			protected void onSuccess(int apiID) {
				AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(context);
				adb.setMessage(R.string.msg_conf_save_success)
					.setPositiveButton(android.R.string.ok, null);
				
				adb.create().show();
			}
			
			@Override
			protected void onError(int apiID, int errorCode, String errorDesc) {
				DialogHelper.getWarningDialog(context, R.string.msg_conf_save_err).show();
			}
		};
		
		performRequest(API.CONFERENCE_SAVE, params, null, null, null, delegate, false);
	}
	
	/**
	 * The given id is sent as "cnftplid" and only the default UI delegate reacts to the result.
	 */
	public void terminateConference(Context context, long templateId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cnftplid", Long.toString(templateId));
		
		ApiUIdelegate uiDelegate = new DefaultApiUIDelegate(context);
		performRequest(API.CONFERENCE_TERMINATE, params, null, null, null, uiDelegate, false);
	}
	
	/**
	 * A null reply shows nothing. Otherwise the prices for 7, 12 and 17 are formatted and filled,
	 * in that order, into the three placeholders of the message.
	 */
	public void getExtraConfMemberPrice(final Context context) {
		ApiDataReceiver<ExtraConfMemberPrice> receiver = new DefaultApiDataReceiver<ExtraConfMemberPrice>(context) {
			@Override
			protected void onSuccess(API calsatraApi, ExtraConfMemberPrice data) {
				if (data != null) {
					String price7 = data.getFormattedPrice(context, 7);
					String price12 = data.getFormattedPrice(context, 12);
					String price17 = data.getFormattedPrice(context, 17);
					String message = context.getString(R.string.tariff_extra_conf_member, price7, price12, price17);
					AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(context);
					adb.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.create()
						.show();
				}
			}
		};
		
		getDataFromApi(API.TARIFF_EXTRA_CONF_MEMBER, receiver);
	}
}
