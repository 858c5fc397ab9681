/*
 * Shows an about screen in the shared dialog_about layout: the about-only and support sections are
 * made visible, then filled with the app icon, name, HTML description and an optional license,
 * plus version and build rows from PackageManager. The content comes from resource IDs in mInfo,
 * which setAboutInfo sets and which is saved as four ints and restored in onCreateView. setView
 * and setVersionAndBuildView do nothing until getView() is non-null, so info set early is stored
 * and shown later from onViewCreated.
 */
package com.calsatra.lib.App;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

public class AboutFragment extends Fragment {

    /**
     * Bundle keys for the four resource IDs of mInfo; onSaveInstanceState writes them and
     * onCreateView reads them back.
     */
    private static final String RETAINED_ABOUT_RES_ID = "RETAINED_ABOUT_RES_ID";

    private static final String RETAINED_APP_NAME_RES_ID = "RETAINED_APP_NAME_RES_ID";

    private static final String RETAINED_ICON_RES_ID = "RETAINED_ICON_RES_ID";

    private static final String RETAINED_LICENSE_RES_ID = "RETAINED_LICENSE_RES_ID";

    /**
     * Holds the resource IDs for the icon, name, description and optional license. It is null
     * until setAboutInfo runs or a saved state is restored; while null, only the version and build
     * rows are filled.
     */
    private CalsatraFragmentActivity.AboutDialogInfo mInfo;

    private TextView mLicenceView;

    private TextView mVersionView;

    private TextView mBuildView;

    private ImageView mAboutAppIcon;

    private TextView mAboutAppName;

    private TextView mAppDescriptionView;

    private View mVersionLayout;

    private View mBuildLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the about key is tested because onSaveInstanceState writes all four keys together.
        // A license ID saved as 0 comes back as 0 and keeps the license hidden.
        if (savedInstanceState != null && savedInstanceState.containsKey(RETAINED_ABOUT_RES_ID)) {
            CalsatraFragmentActivity.AboutDialogInfo retainedInfo = new CalsatraFragmentActivity.AboutDialogInfo();
            retainedInfo.aboutResID  = savedInstanceState.getInt(RETAINED_ABOUT_RES_ID);
            retainedInfo.appNameResID = savedInstanceState.getInt(RETAINED_APP_NAME_RES_ID);
            retainedInfo.iconResID = savedInstanceState.getInt(RETAINED_ICON_RES_ID);
            retainedInfo.licenseResID = savedInstanceState.getInt(RETAINED_LICENSE_RES_ID);
            mInfo = retainedInfo;
        }
        View rootView = inflater.inflate(R.layout.dialog_about, container, false);
        // The layout is shared with the more-apps screen, so this fragment turns on the about-only
        // and support sections and hides the app list.
        rootView.findViewById(R.id.aboutAboutOnlyLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.aboutAboutMoreAppsLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.aboutSupport).setVisibility(View.VISIBLE);
        mVersionView = (TextView) rootView.findViewById(R.id.aboutVersionDetail);
        mVersionLayout = rootView.findViewById(R.id.aboutVersionRow);
        mBuildView = (TextView) rootView.findViewById(R.id.aboutBuildDetail);
        mBuildLayout = rootView.findViewById(R.id.aboutBuildRow);

        mAboutAppIcon = (ImageView) rootView.findViewById(R.id.aboutAppIcon);
        mAboutAppName = (TextView) rootView.findViewById(R.id.aboutAppName);
        mAppDescriptionView = (TextView) rootView.findViewById(R.id.aboutAppDesc);
        mLicenceView = (TextView) rootView.findViewById(R.id.aboutLicenseSheat);

        return rootView;

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies info that arrived before the view existed, for example from setAboutInfo called
        // right after the fragment was constructed.
        setView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Guarded by getView(), so this only refreshes the rows when a view already exists;
        // otherwise setView fills them from onViewCreated.
        setVersionAndBuildView();
    }

    /**
     * May be called before or after the view exists; before, the info is only stored and
     * onViewCreated shows it.
     */
    public void setAboutInfo(CalsatraFragmentActivity.AboutDialogInfo info) {
        mInfo = info;
        setView();
    }

    private void setView() {
        if (getView() != null) {
            setVersionAndBuildView();
            if (mInfo != null) {
                final Context context = getView().getContext();
                int iconId = mInfo.iconResID;
                String appName = context.getString(mInfo.appNameResID);
                String appDesc = context.getString(mInfo.aboutResID);
                // A license ID of 0 means no license; the license view then keeps the visibility
                // it already has.
                String licenseText = (mInfo.licenseResID != 0)
                        ? context.getString(mInfo.licenseResID)
                        : null;

                mAboutAppIcon.setImageResource(iconId);
                mAboutAppName.setText(appName);
                // The description resource is parsed as HTML, so markup in it is rendered rather
                // than shown as literal text.
                mAppDescriptionView.setText(Html.fromHtml(appDesc));
                if (licenseText != null) {
                    mLicenceView.setText(licenseText);
                    mLicenceView.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    private void setVersionAndBuildView() {
        if (getView() != null) {
            String version = null;
            int build = 0;
            if (getActivity() != null) {
                // The ComponentName takes its package from the activity, so the version and build
                // shown are those of the hosting app's package.
                ComponentName comp = new ComponentName(getActivity(), getClass());
                PackageInfo pinfo;
                try {
                    pinfo = getActivity().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
                    version = pinfo.versionName;
                    build = pinfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    // getPackageInfo throws before either field is read, so version is null and
                    // build stays 0, which hides both rows.
                    version = null;
                }
            }
            if (version != null) {
                mVersionView.setText(version);
                // Example: a versionName of "2.1-dev" is shown in red as "2.1-dev DEVELOPER
                // BUILD"; the match is a case-sensitive substring test.
                if (version.contains("dev")) {
                    mVersionView.setTextColor(Color.RED);
                    mVersionView.setText(version + " DEVELOPER BUILD");
                }
                mVersionLayout.setVisibility(View.VISIBLE);
            } else {
                mVersionLayout.setVisibility(View.GONE);
            }
            // A versionCode of 0 is treated as unknown and hides the build row.
            if (build != 0) {
                mBuildView.setText(Integer.toString(build));
                mBuildLayout.setVisibility(View.VISIBLE);
            } else {
                mBuildLayout.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when mInfo is null, so a recreated fragment restores no info and shows
        // only the version and build rows.
        if (mInfo != null) {
            outState.putInt(RETAINED_ABOUT_RES_ID, mInfo.aboutResID);
            outState.putInt(RETAINED_APP_NAME_RES_ID, mInfo.appNameResID);
            outState.putInt(RETAINED_ICON_RES_ID, mInfo.iconResID);
            outState.putInt(RETAINED_LICENSE_RES_ID, mInfo.licenseResID);
        }
    }
}
