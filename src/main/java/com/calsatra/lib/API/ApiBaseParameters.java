/*
 * Builds the fixed default query parameter maps that API entries attach to requests. Each map is
 * filled once in a static initializer and then wrapped as unmodifiable.
 */
package com.calsatra.lib.API;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Entity which holds all default API parameters
 */
public final class ApiBaseParameters {
	
	//required for date formatting
	private static final SimpleDateFormat sDateFormatter =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	
	//========================================================================
	//========================================================================
    /** Actual date-to = today's date **/
    public static final Map<String, String> DID_STATS;
    
    static {
    	Map<String, String> tmp = new HashMap<String, String>();
    	tmp.put("fromdttm", "2008-01-01 00:00:00");
    	// The end of the range is formatted once, when the class loads, in the "yyyy-MM-dd
    	// HH:mm:ss" pattern with the default locale, so later requests in the same process reuse
    	// that moment.
    	tmp.put("untildttm", sDateFormatter.format(new Date()));
    	// Wrapped as unmodifiable because the map is a shared constant; API copies it before
    	// handing parameters out.
    	DID_STATS = Collections.unmodifiableMap(tmp);
    }
    
    
	//========================================================================
	//========================================================================
    public static final Map<String, String> TARIFF_EXTRA_CONF_MEMBER;
    
    static {
    	Map<String, String> tmp = new HashMap<String, String>();
    	// Selects which service price the tariffs getprice action returns.
    	tmp.put("srv_code", "EXTRA_CONFMEMBER");
    	TARIFF_EXTRA_CONF_MEMBER = Collections.unmodifiableMap(tmp);
    }
}
