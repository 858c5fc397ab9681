/*
 * Abstract subclass of UserinfoCommand that adds no behaviour. Its constructor only passes the
 * context, the show-result flag, the user and the settings to the parent.
 */
package com.calsatra.lib.App;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsatra.lib.API.commands.UserinfoCommand;
import com.calsatra.lib.User.CalsatraUser;

/**
 * The user info command as the activity uses it.
 */
public abstract class UserinfoCommandExtended extends UserinfoCommand {

	public UserinfoCommandExtended(Context context, boolean showResult, CalsatraUser user, SharedPreferences settings) {
		super(context, showResult, user, settings);
	}
}
