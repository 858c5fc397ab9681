package com.calsatra.lib.API;

/**
 * Entity which holds base urls of API to avoid duplicate typing
 */
final class ApiBaseUrls {
	/**
	 * Not instantiable; it only holds constants. Every URL ends with "?" so that query parameters
	 * can be appended directly.
	 */
	private ApiBaseUrls() {}
	/** API for Callback management **/
	static final String CALLBACK = "https://api.voip-provider.example/scripts/api/callback.php?";
	/** API for Conference management **/
	static final String CONFERENCE = "https://api.voip-provider.example/scripts/api/cnf.php?";
	/** API to Get/buy DIDs management **/
	static final String DID = "https://api.voip-provider.example/scripts/api/dids.php?";
	/** API to Get/update user's profile **/
	static final String PASSPORT = "https://api.voip-provider.example/scripts_sd/api/passport.php?";
	/** API for Tariffs **/
	static final String TARIFFS = "https://api.voip-provider.example/scripts/api/tariffs.php?";
}
