/*
 * Lists the remote API calls the library can make. Each entry pairs a base URL with an optional
 * action name, an optional response parser class and optional default query parameters. The
 * shorter constructors chain to the four-argument one, passing null for the parts they omit.
 * Callers read getBaseUrl, getAction and getDefaultParams to build a request, and call getParser
 * for a fresh response parser. The plain ApiXMLparser is used when no parser class is given or the
 * class cannot be instantiated.
 */
package com.calsatra.lib.API;

import com.calsatra.lib.API.parsers.ApiCallbackParser;
import com.calsatra.lib.API.parsers.ApiConferenceMembersParser;
import com.calsatra.lib.API.parsers.ApiConferenceParser;
import com.calsatra.lib.API.parsers.ApiConferenceTemplatesParser;
import com.calsatra.lib.API.parsers.ApiDIDAllPricesParser;
import com.calsatra.lib.API.parsers.ApiDIDCountriesParser;
import com.calsatra.lib.API.parsers.ApiDIDCountryPricesParser;
import com.calsatra.lib.API.parsers.ApiDIDForwardingSettingsParser;
import com.calsatra.lib.API.parsers.ApiDIDListDIDsParser;
import com.calsatra.lib.API.parsers.ApiDIDStatsParser;
import com.calsatra.lib.API.parsers.ApiExtraConfMemberParser;
import com.calsatra.lib.API.parsers.ApiNotificationsParser;
import com.calsatra.lib.API.parsers.ApiPassportParser;
import com.calsatra.lib.API.parsers.ApiProfImgParser;
import com.calsatra.lib.API.parsers.ApiXMLparser;

import java.util.HashMap;
import java.util.Map;

public enum API {
	
    /** callback - https://api.voip-provider.example/scripts/api/callback.php?action=<act>
     *  &login=<login>&password=<pass>&from=<number_from>&to=<number_to>
     */
    CALLBACK_START(ApiBaseUrls.CALLBACK,
    		ApiCallbackParser.class, "call"),
    /**
     * A null parser class makes getParser return the generic ApiXMLparser for this call's
     * response.
     */
    CALLBACK_TERMINATE(ApiBaseUrls.CALLBACK,
    		null, "terminate"),
    
    /** Conference - https://api.voip-provider.example/scripts/api/cnf.php?action=<act>
     *  &login=<login>&password=<pass>&<other_params>
     */
    CONFERENCE_GET_TEMPLATES(ApiBaseUrls.CONFERENCE,
    		ApiConferenceTemplatesParser.class, "gettpls"),
    CONFERENCE_GET_MEMBERS(ApiBaseUrls.CONFERENCE, ApiConferenceMembersParser.class,
    		"getmembers"),
    CONFERENCE_START(ApiBaseUrls.CONFERENCE, ApiConferenceParser.class, "start"),
    CONFERENCE_SAVE(ApiBaseUrls.CONFERENCE, null, "create"),
    CONFERENCE_TERMINATE(ApiBaseUrls.CONFERENCE, null, "close"),
    
    /** DIDs - https://api.voip-provider.example/scripts/api/dids.php?action=<act>
     *  &login=<login>&password=<pass>&<other_params>
     */
    DID_BUY(ApiBaseUrls.DID, null, "buy"),
    /**
     * These two entries pass literal base URLs instead of ApiBaseUrls constants; like all the
     * others they end in '?', so query parameters can be appended directly.
     */
    DID_GET_SETTINGS("https://api.voip-provider.example/scripts_sd/api/callfwd.php?",
    		ApiDIDForwardingSettingsParser.class, "callfwd_list"),
    /**
     * The default parameters give a fixed date range, computed once when ApiBaseParameters loads.
     */
    DID_GET_STATISTICS("https://api.voip-provider.example/scripts/api/calls.php?", ApiDIDStatsParser.class, "statistics",
    		ApiBaseParameters.DID_STATS),
    DID_LIST(ApiBaseUrls.DID, ApiDIDListDIDsParser.class, "list"),
    DID_LIST_COUNTRIES(ApiBaseUrls.DID, ApiDIDCountriesParser.class, "countries"),
    DID_LIST_PREFICES(ApiBaseUrls.DID, ApiDIDCountryPricesParser.class, "prices_country"),
    DID_LIST_PRICES(ApiBaseUrls.DID, ApiDIDAllPricesParser.class, "prices_all"),
    
    /** Notifications - https://api.voip-provider.example/scripts/api/ads.php?action=<act>
     *  &login=<login>&password=<pass>&<other_params>
     */
    NOTIFICATIONS("https://api.voip-provider.example/scripts/api/ads.php?", ApiNotificationsParser.class, "actual"),
    
    /** Passport - https://api.voip-provider.example/scripts_sd/api/passport.php?action=<act>
     *  &login=<login>&password=<pass>&<other_params>
     */
    PASSPORT_GET(ApiBaseUrls.PASSPORT, ApiPassportParser.class, "get"),
    PASSPORT_GET_SCAN(ApiBaseUrls.PASSPORT, ApiProfImgParser.class, "show"),
    PASSPORT_UPDATE(ApiBaseUrls.PASSPORT, null, "update"),
    
    /** Tariff - https://api.voip-provider.example/scripts/api/tariffs.php?action=<act>
     *  &login=<login>&password=<pass>&<other_params>
     */
    TARIFF_EXTRA_CONF_MEMBER(ApiBaseUrls.TARIFFS, ApiExtraConfMemberParser.class,
    		"getprice", ApiBaseParameters.TARIFF_EXTRA_CONF_MEMBER);
    
    
    private String mBaseUrl = null;
    private String mAction = null;
    private Map<String, String> mDefaultParams = null;
    /**
     * Only the class is stored, so each getParser call creates a separate parser instance.
     */
    private Class<? extends ApiXMLparser> mXmlParserClass;
    
    private API(String baseUrl,
    		Class<? extends ApiXMLparser> xmlParserClass,
    		String action,
    		Map<String, String> defaultParams) {
    	mBaseUrl = baseUrl;
    	mXmlParserClass = xmlParserClass;
    	mAction = action;
    	// The source map is copied so the enum holds its own map; null stays null, and
    	// hasDefaultParams treats both null and an empty map as having no defaults.
    	if (defaultParams != null) {
    		mDefaultParams = new HashMap<String, String>(defaultParams);
    	}
    }
    
    private API(String baseUrl,
    		Class<? extends ApiXMLparser> xmlParserClass) {
    	// Passes a null action, so hasAction returns false for entries built this way.
    	this(baseUrl, xmlParserClass, (String) null);
    }
    
    private API(String baseUrl,
    		Class<? extends ApiXMLparser> xmlParserClass,
    		String action) {
    	this(baseUrl, xmlParserClass, action, (Map<String, String>) null);
    }
    
	/**
	 * @return the baseUrl
	 */
	public String getBaseUrl() {
		return mBaseUrl;
	}
    
    public boolean hasAction() {
    	return mAction != null;
    }
    
	/**
	 * @return the action
	 */
	public String getAction() {
		return mAction;
	}
    
    public boolean hasDefaultParams() {
    	return mDefaultParams != null && mDefaultParams.size() > 0;
    }
	
	public ApiXMLparser getParser() {
		ApiXMLparser ret = null;
		if (mXmlParserClass == null) {
			// no parser = generic data access
			ret = new ApiXMLparser();
		} else {
			//specific call = get class instance
			try {
				// newInstance needs an accessible no-argument constructor; if it throws, ret is
				// set to null and the generic parser is used below, so this method never returns
				// null.
				ret = mXmlParserClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				ret = null;
			}
			if (ret == null) {
				//error trying to create specific XML parser = fall back
				ret = new ApiXMLparser();
			}
		}
		return ret;
	}
	
	/**
	 * @return the defaultParams
	 */
	public Map<String, String> getDefaultParams() {
		// Returns a new map each time, empty when there are no defaults, so callers can add
		// request parameters without changing the enum's own copy.
		return mDefaultParams == null ? new HashMap<String, String>() : new HashMap<String, String>(mDefaultParams);
	}
}
