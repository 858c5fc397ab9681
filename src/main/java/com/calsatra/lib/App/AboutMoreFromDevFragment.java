/*
 * Shows the shared dialog_about layout in "more apps" mode: the about-only, support and license
 * sections are hidden and a list of other apps is shown, each row with a download link. The only
 * part of mInfo that is read is the app name, which decides which row to hide. mInfo is saved and
 * restored as four ints in the same way as in AboutFragment. onViewCreated first runs setView and
 * then setDownloadLinks, which gives every link a listener that builds an ACTION_VIEW intent with
 * a market: URI and hands it to openMarketLink.
 */
package com.calsatra.lib.App;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsatra.lib.R;

public class AboutMoreFromDevFragment extends Fragment {

    /**
     * These use the same key strings as AboutFragment, so both fragments store their info under
     * identical Bundle entries.
     */
    private static final String RETAINED_ABOUT_RES_ID = "RETAINED_ABOUT_RES_ID";

    private static final String RETAINED_APP_NAME_RES_ID = "RETAINED_APP_NAME_RES_ID";

    private static final String RETAINED_ICON_RES_ID = "RETAINED_ICON_RES_ID";

    private static final String RETAINED_LICENSE_RES_ID = "RETAINED_LICENSE_RES_ID";

    /**
     * Only appNameResID is read here. The other three IDs are kept so that saving and restoring
     * carries the whole info unchanged.
     */
    private CalsatraFragmentActivity.AboutDialogInfo mInfo;

    private View mCalsatraLink;

    /**
     * Each listed app has a row, a delimiter and a download link. setView hides the row and
     * delimiter together for the current app, and setDownloadLinks attaches a listener to the
     * link.
     */
    private View mIPPhoneView;

    private View mIPPhoneDelimiter;

    private View mIPPhoneLink;

    private View mIPSMSView;

    private View mIPSMSDelimiter;

    private View mIPSMSLink;

    private View mIPCallbackView;

    private View mIPCallbackDelimiter;

    private View mIPCallbackLink;

    private View mIPConferenceView;

    private View mIPConferenceDelimiter;

    private View mIPConferenceLink;

    /**
     * The virtual-number entry has a row and a link but no delimiter field of its own.
     */
    private View mVirtualNumberView;

    private View mVirtualNumberLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        // The restore works the same way as in AboutFragment: the presence of the about key
        // implies all four keys, because they are written together.
        if (savedInstanceState != null && savedInstanceState.containsKey(RETAINED_ABOUT_RES_ID)) {
            CalsatraFragmentActivity.AboutDialogInfo retainedInfo = new CalsatraFragmentActivity.AboutDialogInfo();
            retainedInfo.aboutResID  = savedInstanceState.getInt(RETAINED_ABOUT_RES_ID);
            retainedInfo.appNameResID = savedInstanceState.getInt(RETAINED_APP_NAME_RES_ID);
            retainedInfo.iconResID = savedInstanceState.getInt(RETAINED_ICON_RES_ID);
            retainedInfo.licenseResID = savedInstanceState.getInt(RETAINED_LICENSE_RES_ID);
            mInfo = retainedInfo;
        }
        View rootView = inflater.inflate(R.layout.dialog_about, container, false);
        // Besides the app list, the license view is hidden here as well, because setView in this
        // class never fills it.
        rootView.findViewById(R.id.aboutAboutOnlyLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.aboutAboutMoreAppsLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.aboutSupport).setVisibility(View.GONE);
        rootView.findViewById(R.id.aboutLicenseSheat).setVisibility(View.GONE);

        // The title view acts as a link to a store search for the publisher's listings instead of
        // one app's page.
        mCalsatraLink = rootView.findViewById(R.id.aboutMoarFromCalsatraTitle);

        mIPPhoneView = rootView.findViewById(R.id.aboutMoarIPPhoneRow);
        mIPPhoneDelimiter = rootView.findViewById(R.id.aboutMoarIPPhoneDelimiter);
        mIPPhoneLink = rootView.findViewById(R.id.aboutMoarIPPhoneDownload);

        mIPSMSView = rootView.findViewById(R.id.aboutMoarIPSMSRow);
        mIPSMSDelimiter = rootView.findViewById(R.id.aboutMoarIPSMSDelimiter);
        mIPSMSLink = rootView.findViewById(R.id.aboutMoarIPSMSDownload);

        mIPCallbackView = rootView.findViewById(R.id.aboutMoarIPCallbackRow);
        mIPCallbackDelimiter = rootView.findViewById(R.id.aboutMoarIPCallbackDelimiter);
        mIPCallbackLink = rootView.findViewById(R.id.aboutMoarIPCallbackDownload);

        mIPConferenceView = rootView.findViewById(R.id.aboutMoarIPConferenceRow);
        mIPConferenceDelimiter = rootView.findViewById(R.id.aboutMoarIPConferenceDelimiter);
        mIPConferenceLink = rootView.findViewById(R.id.aboutMoarIPConferenceDownload);

        mVirtualNumberView = rootView.findViewById(R.id.aboutMoarVirtualNumberRow);
        mVirtualNumberLink = rootView.findViewById(R.id.aboutMoarVirtualNumberDownload);

        return rootView;

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setView runs before setDownloadLinks, but the order does not matter: listeners are
        // attached to every link, including links inside rows that were just hidden.
        setView();
        setDownloadLinks();
    }

    /**
     * If this is called before the view exists, the info is only stored and onViewCreated applies
     * it. setView only ever sets rows to GONE, so rows hidden by earlier info stay hidden.
     */
    public void setAboutInfo(CalsatraFragmentActivity.AboutDialogInfo info) {
        mInfo = info;
        setView();
    }

    private void setView() {
        if (getView() != null && mInfo != null) {
            final Context context = getView().getContext();
            String appName = context.getString(mInfo.appNameResID);
            // The tests are case-sensitive substring matches, and the chain stops at the first one
            // that matches, so at most one app's row is hidden. For example, a name containing
            // both "Phone" and "SMS" hides only the phone row.
            if (appName.contains("Phone")) {
                mIPPhoneView.setVisibility(View.GONE);
                mIPPhoneDelimiter.setVisibility(View.GONE);
            } else if (appName.contains("SMS")) {
                mIPSMSView.setVisibility(View.GONE);
                mIPSMSDelimiter.setVisibility(View.GONE);
            } else if (appName.contains("Callback")) {
                mIPCallbackView.setVisibility(View.GONE);
                mIPCallbackDelimiter.setVisibility(View.GONE);
            } else if (appName.contains("Conference")) {
                mIPConferenceView.setVisibility(View.GONE);
                mIPConferenceDelimiter.setVisibility(View.GONE);
            } else if (appName.contains("Number")
                    || appName.contains("\u0420\u0405\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402")
                    || appName.contains("\u0420\u045c\u0420\u0455\u0420\u0458\u0420\u00b5\u0421\u0402")) {
                mVirtualNumberView.setVisibility(View.GONE);
                mIPConferenceDelimiter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each link opens a market: URI; if no installed app handles that scheme, the tap does
     * nothing. getActivity() is null once the fragment is detached, so a click after detaching
     * would fail.
     */
    private void setDownloadLinks() {
        if (getView() != null) {
            mCalsatraLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:Example Studio"));
                    openMarketLink(intent);
                }
            });

            // Each details URI names the store package ID of the app in the matching row; the IDs
            // differ in capitalization and are passed exactly as written.
            mIPPhoneLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=calsatra.ipphone.sipua"));
                    openMarketLink(intent);
                }
            });

            mIPSMSLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=Calsatra.SMSSender"));
                    openMarketLink(intent);
                }
            });

            mIPCallbackLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=Calsatra.IPCallback"));
                    openMarketLink(intent);
                }
            });

            mIPConferenceLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.calsatra.IPConference"));
                    openMarketLink(intent);
                }
            });

            mVirtualNumberLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.calsatra.service"));
                    openMarketLink(intent);
                }
            });
        }
    }

    /** Opens a store link; if no installed app handles the market scheme, nothing happens. */
    private void openMarketLink(Intent intent) {
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app here opens market links: the tap does nothing
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same four keys as in onCreateView are written together here, and only when mInfo is
        // set.
        if (mInfo != null) {
            outState.putInt(RETAINED_ABOUT_RES_ID, mInfo.aboutResID);
            outState.putInt(RETAINED_APP_NAME_RES_ID, mInfo.appNameResID);
            outState.putInt(RETAINED_ICON_RES_ID, mInfo.iconResID);
            outState.putInt(RETAINED_LICENSE_RES_ID, mInfo.licenseResID);
        }
    }
}
