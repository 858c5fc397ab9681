/*
 * Runs a full-screen login form. It passes the trimmed username and password to the activity's
 * doLogin, or closes itself and asks the activity to show the registration dialog.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.R;

public class LoginDialog extends Dialog {

	@SuppressWarnings("deprecation")
	public LoginDialog(final Context context, final CalsatraFragmentActivity app)
    {
        // The built-in full-screen Theme replaces the default dialog frame.
        super(context, android.R.style.Theme);
        setContentView(R.layout.dialog_login);
        setTitle(R.string.auth_dologin);
        
        // The keyboard is requested visible while the dialog is being built, and pan mode keeps
        // the focused field above the keyboard.
        getWindow().setSoftInputMode(
        	    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 

        ((EditText)findViewById(R.id.loginLoginEdit)).setInputType(
                android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
 
        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				final String username = ((EditText)findViewById(R.id.loginLoginEdit)).getText().toString();
				final String password = ((EditText)findViewById(R.id.loginPassEdit)).getText().toString();
				// The null third argument is passed to doLogin exactly as shown.
				app.doLogin(username.trim(), password.trim(), null);
			}
        });
        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                // Dismisses itself first so that the dialog with id 7402, which the activity
                // manages, is not stacked on top of the login form.
                LoginDialog.this.dismiss();
        		app.showDialog(7402);
			}
        });
    }
	@Override
	public void show() {
        super.show();    
        // Runs after super.show(). It swaps the window's mode for always-hidden and keeps pan
        // adjustment.
        getWindow().setSoftInputMode(
        	    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
	}
}
