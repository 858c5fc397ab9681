/*
 * Builds an about screen for one app, showing its icon, name, version, build number, description
 * and an optional licence text. Inputs with no value hide their rows: a null version, a zero build
 * or a null licence. A section of store links to related apps is wired to market intents, and the
 * row of the app being described is hidden, judged from words in its name. Every link goes through
 * openMarketLink, which ignores the case where no app can open it.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

public class AboutDialog extends Dialog {
	public AboutDialog(final Context context, int app_icon, int app_name, int app_desc, String app_version, int app_build, int app_licence) {
		// Resolves the resource ids into strings. A licence id of 0 becomes null, so the licence
		// text stays unset. The name and description ids are resolved in every case, so they must
		// be real resources.
		this(context, app_icon, context.getString(app_name), context.getString(app_desc), app_version, app_build, (app_licence != 0)? context.getString(app_licence) : null);
	}
	
	public AboutDialog(final Context context, int app_icon, String app_name, String app_desc, String app_version, int app_build, String app_licence) {
		super(context, android.R.style.Theme);
        setContentView(R.layout.dialog_about);
		
        // The title is the about_title string, a space, then the app name.
        setTitle(context.getString(R.string.about_title) + " " + app_name);
        ((ImageView) findViewById(R.id.aboutAppIcon)).setImageResource(app_icon);
        ((TextView) findViewById(R.id.aboutAppName)).setText(app_name);
        if (app_version != null) {
	        ((TextView) findViewById(R.id.aboutVersionDetail)).setText(app_version);
	        // A version containing "dev", for example "2.1-dev", is shown in red as "2.1-dev
	        // DEVELOPER BUILD".
	        if (app_version.contains("dev")){
				((TextView) findViewById(R.id.aboutVersionDetail)).setTextColor(Color.RED);
				((TextView) findViewById(R.id.aboutVersionDetail)).setText(app_version + " DEVELOPER BUILD");	        
	        }
        }
        else {
        	findViewById(R.id.aboutVersionRow).setVisibility(View.GONE);
        }
        // A build of zero counts as no build number and hides the row.
        if (app_build != 0) {
			((TextView) findViewById(R.id.aboutBuildDetail)).setText(Integer.toString(app_build));
        }
        else {
        	findViewById(R.id.aboutBuildRow).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.aboutAppDesc)).setText(app_desc);
        
        
        // Hide this application from the moar products pane
        if (app_name.contains("Phone")) {
        	// The checks form an else-if chain, so only the first matching word counts: a name
        	// containing both "Phone" and "SMS" hides only the phone row. Matching is
        	// case-sensitive, so "phone" matches nothing.
        	findViewById(R.id.aboutMoarIPPhoneRow).setVisibility(View.GONE);
        	findViewById(R.id.aboutMoarIPPhoneDelimiter).setVisibility(View.GONE);
        }
        else if (app_name.contains("SMS")) {
        	findViewById(R.id.aboutMoarIPSMSRow).setVisibility(View.GONE);
        	findViewById(R.id.aboutMoarIPSMSDelimiter).setVisibility(View.GONE);
        }
        else if (app_name.contains("Callback")) {
        	findViewById(R.id.aboutMoarIPCallbackRow).setVisibility(View.GONE);
        	findViewById(R.id.aboutMoarIPCallbackDelimiter).setVisibility(View.GONE);
        }
        else if (app_name.contains("Conference")) {
        	findViewById(R.id.aboutMoarIPConferenceRow).setVisibility(View.GONE);
        	findViewById(R.id.aboutMoarIPConferenceDelimiter).setVisibility(View.GONE);
        }
        else if (app_name.contains("Number") || app_name.contains("\u0420\u045c\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402")) {
        	// This case hides only the row. Unlike the other cases, it has no delimiter view to
        	// hide.
        	findViewById(R.id.aboutMoarVirtualNumberRow).setVisibility(View.GONE);
        }
        
        // Sous-menus pour rediriger l'utilisateur vers les autres page
        findViewById(R.id.aboutMoarFromCalsatraTitle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each store link opens through ACTION_VIEW on the given context. If no activity
				// can handle the scheme, the tap does nothing.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:Calsatra Ltd."));
				openMarketLink(context, intent);
			}
		});
        
        findViewById(R.id.aboutMoarIPPhoneDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=calsatra.ipphone.sipua"));
				openMarketLink(context, intent);
			}
		});
        
        findViewById(R.id.aboutMoarIPSMSDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=Calsatra.SMSSender"));
				openMarketLink(context, intent);
			}
		}); 
        
        findViewById(R.id.aboutMoarIPCallbackDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=Calsatra.IPCallback"));
				openMarketLink(context, intent);
			}
		}); 
        
        findViewById(R.id.aboutMoarIPConferenceDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.calsatra.IPConference"));
				openMarketLink(context, intent);
			}
		}); 
        findViewById(R.id.aboutMoarVirtualNumberDownload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.calsatra.service"));
				openMarketLink(context, intent);
			}
		}); 
		
        // Disclaimer
		if (app_licence != null){
			((TextView) findViewById(R.id.aboutLicenseSheat)).setText(app_licence);
			// The licence view is made visible only here, so without a licence it keeps the
			// visibility set in the layout.
			findViewById(R.id.aboutLicenseSheat).setVisibility(View.VISIBLE);
		}
	}

	/** Opens a store link; if no installed app handles the market scheme, nothing happens. */
	private static void openMarketLink(Context context, Intent intent) {
		try {
			// Only ActivityNotFoundException is caught. Any other exception from startActivity
			// still propagates.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app here opens market links: the tap does nothing
		}
	}
}
