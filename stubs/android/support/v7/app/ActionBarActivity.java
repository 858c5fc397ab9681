// Stand-in for the support library's android.support.v7.app.ActionBarActivity (appcompat-v7, served by no
// Maven registry): support-v4's FragmentActivity whose support action bar wraps the framework action bar
// (the activity needs a theme with an action bar). supportInvalidateOptionsMenu() comes from FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    public ActionBar getSupportActionBar() {
        // Never null here; appcompat's getSupportActionBar() gives null for a theme without an
        // action bar.
        if (supportActionBar == null) supportActionBar = new ActionBar(this);
        return supportActionBar;
    }
}
