/*
 * Builds ApiExec instances, request params, XML parsers and stream delegates, keyed either by an
 * int id from APIs or by an API object. The int path maps each id to an endpoint URL, fixed params
 * (mostly an action name) and a parser class; ids that share a script share a URL and differ only
 * in their action param. The object path asks the object for its parser, action and default
 * params, and sets no URL, so ApiExec takes the base URL from the object.
 */
package com.calsatra.lib.API;

import android.util.Log;

import com.calsatra.lib.API.parsers.ApiAccNumsParser;
import com.calsatra.lib.API.parsers.ApiListPricesParser;
import com.calsatra.lib.API.parsers.ApiListTariffsParser;
import com.calsatra.lib.API.parsers.ApiProfImgParser;
import com.calsatra.lib.API.parsers.ApiS2Odelegate;
import com.calsatra.lib.API.parsers.ApiSMSStatusParser;
import com.calsatra.lib.API.parsers.ApiSendSMSParser;
import com.calsatra.lib.API.parsers.ApiSenderIDParser;
import com.calsatra.lib.API.parsers.ApiSessionParser;
import com.calsatra.lib.API.parsers.ApiTariffParser;
import com.calsatra.lib.API.parsers.ApiUserInfoParser;
import com.calsatra.lib.API.parsers.ApiXMLparser;

public class ApiFactory {
	
	private final static String TAG = "Calsatra ApiFactory";
	
	public static ApiExec getExecForApi(API calsatraApi) {
	    ApiExec ret = new ApiExec();
        // Callbacks from this exec receive -1, with the API object identifying the request; the
        // next call stores that object.
        ret.setApiID(-1);
        ret.setApiID(calsatraApi);
		ret.setParser(getParserForApi(calsatraApi));
		ret.setS2O(getS2OForApi(calsatraApi));
		return ret;
	}
	
	/**
	 * An unknown id logs an error and leaves the URL empty, so the request later fails inside
	 * ApiExec with the malformed-URL code -13.
	 */
	public static ApiExec getExecForApi(int apiID) {
		ApiExec ret = new ApiExec();
		ret.setApiID(apiID);
		String url = "";
		switch (apiID) {
		// USERINFO and REGISTER share one script; getParamsForApi tells them apart by geo=1 versus
		// action=register.
		case APIs.USERINFO:
		case APIs.REGISTER:
			// The trailing '?' stays in the POST URL, since params go in the multipart body rather
			// than being appended.
			url = "https://api.calsatra.com/scripts/api/user.php?";
			break;
		case APIs.USERIMG:
			url = "https://api.calsatra.com/scripts/api/profimg.php?";
			break;
        case APIs.ACC_NUMS:
            url = "https://api.calsatra.com/scripts/api/accessnums.php?";
            break;
		case APIs.FIRST_START:
			url = "https://api.calsatra.com/scripts/userinfo_api/firststart.php?";
			break;
        // Five tariff ids share one script and differ only in the action param, e.g. LIST_PRICES
        // sends action=allprices.
        case APIs.TARIFF:
        case APIs.SWITCH_TARIFF:
        case APIs.LIST_TARIFFS:
        case APIs.LIST_PRICES:
        case APIs.ACTIVE_TARIFF_PLAN:
            url = "https://api.calsatra.com/scripts/api/tariffs.php?";
            break;
        // The three SMS ids share one script and are told apart by their action param.
        case APIs.SMS_SEND:
        case APIs.SMS_STATUS:
        case APIs.SMS_SENDER:
            url = "https://api.calsatra.com/scripts/api/sms.php?";
            break;
        case APIs.FWD_TO_EMAIL:
            url = "https://api.calsatra.com/scripts/api/fwd2email.php?";
            break;
        case APIs.SESSION_OPEN:
        case APIs.SESSION_TOUCH:
            url = "https://api.calsatra.com/scripts/api/session.php?";
            break;
		default:
			Log.e(TAG, "unknown api");
			break;
		}
		// Set even when empty, as in the default case.
		ret.setURL(url);
		ret.setParser(getParserForApi(apiID));
		ret.setS2O(getS2OForApi(apiID));
		return ret;
	}
	
	public static ApiRequestParams getParamsForApi(API calsatraApi) {
		ApiRequestParams ret = new ApiRequestParams();
		// Action and default params are each optional, so an object with neither yields empty
		// params.
		if(calsatraApi.hasAction()) {
			ret.addParam("action", calsatraApi.getAction());
		}
		if(calsatraApi.hasDefaultParams()) {
		    ret.addParams(calsatraApi.getDefaultParams());
		}
		return ret;
	}
	
	/**
	 * USERIMG, ACC_NUMS, FIRST_START and FWD_TO_EMAIL add no params, so their requests carry
	 * only what the caller adds.
	 */
	public static ApiRequestParams getParamsForApi(int apiID) {
		ApiRequestParams ret = new ApiRequestParams();
		// Ids not listed fall through with no params, since the switch has no default.
		switch (apiID) {
		case APIs.USERINFO:
			ret.addParam("geo", "1");
			break;
		case APIs.REGISTER:
			ret.addParam("action", "register");
			break;
        case APIs.TARIFF:
            ret.addParam("action", "getprice");
            break;
        case APIs.SWITCH_TARIFF:
            ret.addParam("action", "update");
            break;
        case APIs.LIST_TARIFFS:
            ret.addParam("action", "list");
            break;
        case APIs.LIST_PRICES:
            ret.addParam("action", "allprices");
            break;
        case APIs.ACTIVE_TARIFF_PLAN:
            ret.addParam("action", "gettplan");
            break;
		case APIs.SMS_SEND:
	        ret.addParam("action", "send");
	        break;
        case APIs.SMS_STATUS:
            ret.addParam("action", "state");
            break;
        case APIs.SMS_SENDER:
            ret.addParam("action", "listsenderids");
            break;
        case APIs.SESSION_OPEN:
            ret.addParam("action", "open");
            ret.addParam("life_time", "1");
            ret.addParam("allow_multi_ip", "1");
            break;
        case APIs.SESSION_TOUCH:
            ret.addParam("action", "touch");
            break;
		}
		return ret;
	}
	
	/**
	 * getExecForApi(API) passes this parser to the exec, which hands it to every task it starts.
	 */
	public static ApiXMLparser getParserForApi(API calsatraApi) { // use own parser instead of dispatching
	    return calsatraApi.getParser();
	}
	
	/**
	 * A new parser is made on each call, so each exec from getExecForApi(int) gets its own.
	 */
	public static ApiXMLparser getParserForApi(int apiID) {
		ApiXMLparser ret;
		switch (apiID) {
		case APIs.USERINFO:
			ret = new ApiUserInfoParser();
			break;
		case APIs.USERIMG:
			ret = new ApiProfImgParser();
			break;
        case APIs.ACC_NUMS:
            ret = new ApiAccNumsParser();
            break;
        case APIs.TARIFF:
            ret = new ApiTariffParser();
            break;
        case APIs.LIST_TARIFFS:
        // ACTIVE_TARIFF_PLAN replies are read with the list parser too.
        case APIs.ACTIVE_TARIFF_PLAN:
            ret = new ApiListTariffsParser();
            break;
        case APIs.LIST_PRICES:
            ret = new ApiListPricesParser();
            break;
		case APIs.SMS_SEND:
            ret = new ApiSendSMSParser();
            break;
        case APIs.SMS_STATUS:
            ret = new ApiSMSStatusParser();
            break;
        case APIs.SMS_SENDER:
            ret = new ApiSenderIDParser();
            break;
        case APIs.SESSION_OPEN:
        case APIs.SESSION_TOUCH:
            ret = new ApiSessionParser();
            break;
		// Ids without their own parser, such as REGISTER, FIRST_START, SWITCH_TARIFF and
		// FWD_TO_EMAIL, use the base parser.
		default:
			ret = new ApiXMLparser();
			break;
		}
		return ret;
	}
	
	/**
	 * Only USERIMG gets a stream delegate, the same parser class used for its XML, so a JPEG reply
	 * can become data; every other id gets null and an image reply then yields no data.
	 */
	public static ApiS2Odelegate getS2OForApi(int apiID) {
		ApiS2Odelegate ret;
		switch (apiID) {
		case APIs.USERIMG:
			ret = new ApiProfImgParser();
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}

	public static ApiS2Odelegate getS2OForApi(API calsatraApi) { // use own parser instead of dispatching
        ApiS2Odelegate ret = null;
        
        // Among API objects only PASSPORT_GET_SCAN gets a stream delegate, matched by identity.
        if (calsatraApi == API.PASSPORT_GET_SCAN) {
            ret = new ApiProfImgParser();
        }
        return ret;
    }
	
}
