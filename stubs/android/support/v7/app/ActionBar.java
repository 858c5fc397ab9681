// Stand-in for the support library's android.support.v7.app.ActionBar (appcompat-v7, served by no Maven
// registry): the members the app calls, passed on to the framework action bar of the activity's theme.
package android.support.v7.app;

import android.app.Activity;

public class ActionBar {
    private final Activity activity;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    private android.app.ActionBar bar() {
        return activity.getActionBar();
    }

    public void setTitle(CharSequence title) {
        if (bar() != null) bar().setTitle(title);
    }

    public void setTitle(int resId) {
        if (bar() != null) bar().setTitle(resId);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        if (bar() != null) bar().setHomeButtonEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        if (bar() != null) bar().setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
