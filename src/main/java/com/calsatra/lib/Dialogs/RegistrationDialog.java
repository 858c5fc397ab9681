/*
 * Runs a full-screen registration form with a login, a password that can be shown or hidden, and a
 * mobile number linked to a country button. The submit button passes the values to the activity's
 * doRegister. When the device reports its own line number, the mobile field starts with it.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;

public class RegistrationDialog extends Dialog {

	public RegistrationDialog(final CalsatraFragmentActivity app)
    {
        // The built-in full-screen Theme replaces the default dialog frame.
        super(app, android.R.style.Theme);
        setContentView(R.layout.dialog_registration);
        setTitle(R.string.auth_registratrion);
        
        // Requests the keyboard while building, and show() later swaps this for always-hidden, as
        // the login dialog does.
        getWindow().setSoftInputMode(
        	    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
        
        ((CheckBox)findViewById(R.id.regShowPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the input type switches between masked and plain password text.
				// Suggestions are off in both modes, so the keyboard does not learn the password.
				if (isChecked) {
					((EditText)findViewById(R.id.regPasswordEdit)).setInputType(
							android.text.InputType.TYPE_CLASS_TEXT | 
				            android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
				            android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					((EditText)findViewById(R.id.regPasswordEdit)).setInputType(
							android.text.InputType.TYPE_CLASS_TEXT | 
							android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
				            android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
				}
			}});
        
        ((EditText)findViewById(R.id.regLoginEdit)).setInputType(
                android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 

        final EditText mobileEdit = (EditText)findViewById(R.id.regMobileEdit);
        
        final CountryButton countryButton = (CountryButton) findViewById(R.id.regCountryButton);
        // Picking a country replaces the mobile field with "+" and the dialling code and puts the
        // cursor at the end. For example, code 49 gives "+49".
        countryButton.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(CountryInfo selectedCountry) {
                mobileEdit.setText("+" + selectedCountry.getPhoneCode());
                mobileEdit.setSelection(mobileEdit.length());
            }
        });

        // change country button if necesary
        mobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit formats the number and selects the matching country on the button, so
                // typed and picked values stay in step.
                countryButton.setCountry(CountriesInfo.getCountryInfo(getContext(), new PhoneNumber(s.toString()).getFormattedNumber()));
            }});
 
        findViewById(R.id.regBtn).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// The username and password are trimmed before doRegister, but the mobile number
				// is passed as typed.
				final String username = ((EditText)findViewById(R.id.regLoginEdit)).getText().toString();
				final String password = ((EditText)findViewById(R.id.regPasswordEdit)).getText().toString();
                final String new_mobileNumber = mobileEdit.getText().toString();
				app.doRegister(username.trim(), password.trim(), new_mobileNumber);
			}
        });
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null when the SIM does not expose its number. In that case the
        // field is left empty.
        String mobile = telephonyManager.getLine1Number();
         
        // The text watcher is already attached, so a prefilled number also sets the country
        // button.
        if (mobile != null)	((EditText)findViewById(R.id.regMobileEdit)).setText(mobile);
    }

	

	@Override
	public void show() {
        // After the dialog is showing, the window switches to always-hidden keyboard mode and
        // keeps pan adjustment.
        super.show();    
        getWindow().setSoftInputMode(
        	    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
	}
	
}
