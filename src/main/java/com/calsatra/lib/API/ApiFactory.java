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
	
	/**
	 * The id is set to -1 so callbacks from API-based execs carry -1 instead of a real numeric id.
	 */
	public static ApiExec getExecForApi(API calsatraApi) {
	    ApiExec ret = new ApiExec();
        ret.setApiID(-1);
        ret.setApiID(calsatraApi);
		ret.setParser(getParserForApi(calsatraApi));
		ret.setS2O(getS2OForApi(calsatraApi));
		return ret;
	}
	
	public static ApiExec getExecForApi(int apiID) {
		ApiExec ret = new ApiExec();
		ret.setApiID(apiID);
		// An unknown id leaves the URL empty. new URL("") then throws MalformedURLException, which
		// is reported as error -13.
		String url = "";
		switch (apiID) {
		// Each id must also be listed in the params and parser factories below. The URL chooses
		// the script, and the params choose the action.
		case 1:
		case 11:
			url = "https://api.calsatra.com/scripts/api/user.php?";
			break;
		case 2:
			url = "https://api.calsatra.com/scripts/api/profimg.php?";
			break;
        case 3:
            url = "https://api.calsatra.com/scripts/api/accessnums.php?";
            break;
		case 12:
			url = "https://api.calsatra.com/scripts/userinfo_api/firststart.php?";
			break;
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
            url = "https://api.calsatra.com/scripts/api/tariffs.php?";
            break;
        case 31:
        case 32:
        case 33:
            url = "https://api.calsatra.com/scripts/api/sms.php?";
            break;
        case 42:
            url = "https://api.calsatra.com/scripts/api/fwd2email.php?";
            break;
        case 60:
        case 61:
            url = "https://api.calsatra.com/scripts/api/session.php?";
            break;
		default:
			Log.e(TAG, "unknown api");
			break;
		}
		ret.setURL(url);
		ret.setParser(getParserForApi(apiID));
		ret.setS2O(getS2OForApi(apiID));
		return ret;
	}
	
	public static ApiRequestParams getParamsForApi(API calsatraApi) {
		ApiRequestParams ret = new ApiRequestParams();
		if(calsatraApi.hasAction()) {
			ret.addParam("action", calsatraApi.getAction());
		}
		if(calsatraApi.hasDefaultParams()) {
		    ret.addParams(calsatraApi.getDefaultParams());
		}
		return ret;
	}
	
	/**
	 * Ids 2, 3, 12 and 42 add no params, so their requests carry only what the caller adds.
	 */
	public static ApiRequestParams getParamsForApi(int apiID) {
		ApiRequestParams ret = new ApiRequestParams();
		switch (apiID) {
		case 1:
			ret.addParam("geo", "1");
			break;
		case 11:
			ret.addParam("action", "register");
			break;
        case 21:
            ret.addParam("action", "getprice");
            break;
        case 22:
            ret.addParam("action", "update");
            break;
        case 23:
            ret.addParam("action", "list");
            break;
        case 24:
            ret.addParam("action", "allprices");
            break;
        case 25:
            ret.addParam("action", "gettplan");
            break;
		case 31:
	        ret.addParam("action", "send");
	        break;
        case 32:
            ret.addParam("action", "state");
            break;
        case 33:
            ret.addParam("action", "listsenderids");
            break;
        case 60:
            ret.addParam("action", "open");
            // Open-session flags are sent as the string "1".
            ret.addParam("life_time", "1");
            ret.addParam("allow_multi_ip", "1");
            break;
        case 61:
            ret.addParam("action", "touch");
            break;
		}
		return ret;
	}
	
	public static ApiXMLparser getParserForApi(API calsatraApi) { // use own parser instead of dispatching
	    return calsatraApi.getParser();
	}
	
	public static ApiXMLparser getParserForApi(int apiID) {
		ApiXMLparser ret;
		switch (apiID) {
		case 1:
			ret = new ApiUserInfoParser();
			break;
		case 2:
			ret = new ApiProfImgParser();
			break;
        case 3:
            ret = new ApiAccNumsParser();
            break;
        case 21:
            ret = new ApiTariffParser();
            break;
        case 23:
        case 25:
            ret = new ApiListTariffsParser();
            break;
        case 24:
            ret = new ApiListPricesParser();
            break;
		case 31:
            ret = new ApiSendSMSParser();
            break;
        case 32:
            ret = new ApiSMSStatusParser();
            break;
        case 33:
            ret = new ApiSenderIDParser();
            break;
        case 60:
        case 61:
            ret = new ApiSessionParser();
            break;
		// Ids without their own parser, such as 11, 12, 22 and 42, use the base parser.
		default:
			ret = new ApiXMLparser();
			break;
		}
		return ret;
	}
	
	public static ApiS2Odelegate getS2OForApi(int apiID) {
		ApiS2Odelegate ret;
		switch (apiID) {
		// Only the profile-image id gets a stream parser. It is the only id whose image/jpeg
		// responses produce data. For every other id the image is discarded.
		case 2:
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
        
        if (calsatraApi == API.PASSPORT_GET_SCAN) {
            ret = new ApiProfImgParser();
        }
        return ret;
    }
	
}
