/*
 * Asks for a phone number, either typed by hand with a country picker or taken from the system
 * contacts. Typing updates the country button to match the number, and choosing a country replaces
 * the text with its dialling prefix. OK passes any non-empty text to the listener. The contacts
 * button instead starts the picker through the owning fragment or activity, whose result arrives
 * there under CONTACT_PICKER_RESULT.
 */
package com.calsatra.lib.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;

public class ContactPickerDialog extends Dialog {
	public interface OnCustomNumberListener {
		void onCustomNumber(String number);
	}
	
	/**
	 * The owner's onActivityResult receives this as the requestCode of the contacts pick.
	 */
	public static final int CONTACT_PICKER_RESULT = 2517; 
	private CountryButton mCountryButton;
	private EditText mCustomDialogEdit;
	private OnCustomNumberListener mReceiver;
	/**
	 * At most one owner is set, by whichever public constructor was used.
	 */
	private Activity mOwningActivity = null;
	private Fragment mOwningFragment = null;
	
	private ContactPickerDialog(Context context, String defaultCountryCode, OnCustomNumberListener myReceiver) {
		super(context);
		mReceiver = myReceiver;
		setContentView(R.layout.dialog_custom_number);

		mCountryButton = (CountryButton) findViewById(R.id.customNumberCountryButton);
		mCustomDialogEdit = (EditText) findViewById(R.id.customNumberEdit);
		mCountryButton.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {
			@Override
			public void onCountrySelected(CountryInfo selectedCountry) {
				// Choosing a country discards any typed digits: the text becomes "+" plus the
				// code, for example "+44", and the cursor moves to the end.
				mCustomDialogEdit.setText("+" + selectedCountry.getPhoneCode());
				mCustomDialogEdit.setSelection(mCustomDialogEdit.length());
			}
		});
		mCustomDialogEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit is normalised through PhoneNumber and mapped back to a country, so the
				// button follows a typed prefix.
				mCountryButton.setCountry(CountriesInfo.getCountryInfo(getContext(), new PhoneNumber(s.toString()).getFormattedNumber()));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		
		findViewById(R.id.customNumberContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The dialog closes before the picker starts. The chosen contact goes to the
            	// owner's activity result, not to mReceiver.
            	dismiss();
            	Intent contactsPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	            // A fragment owner is used first. If neither owner is set, the button only closes
	            // the dialog.
	            if ( mOwningFragment != null )
	            	mOwningFragment.startActivityForResult(contactsPickerIntent, CONTACT_PICKER_RESULT);
	            else if (mOwningActivity != null)
	            	mOwningActivity.startActivityForResult(contactsPickerIntent, CONTACT_PICKER_RESULT);
            }
        });
		
		findViewById(R.id.customNumberOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String number = mCustomDialogEdit.getText().toString();
            	// Empty text is not reported, and the dialog closes either way.
            	if (number.length() > 0)
            		mReceiver.onCustomNumber(number);
            	dismiss();
            }
        });
	}
	
	public ContactPickerDialog(Context context, Fragment owner, OnCustomNumberListener myReceiver) {
		this(context, "", myReceiver);
		// The owner is set after the private constructor. The click listeners read it only when
		// clicked, so it is in place by then.
		mOwningFragment = owner;
	}
	
	public ContactPickerDialog(Activity activity, OnCustomNumberListener myReceiver) {
		this(activity, "", myReceiver);
		mOwningActivity = activity;
	}
}
