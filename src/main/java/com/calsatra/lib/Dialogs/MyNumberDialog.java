/*
 * Lets the user choose or type their own phone number, then hands the text to a NumberReceiver
 * when OK is pressed. The field can be filled from a preset, from the user's default number, from
 * a drop-down of the user's numbers, from a country's dialling code, or through setNumber on the
 * showing instance after the contact picker. onCreate wires the views and subscribes to user info,
 * and every change to the field updates the country button. A static field tracks the instance
 * that is currently shown.
 */
package com.calsatra.lib.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Contacts.ContactPicker;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class MyNumberDialog extends AlertDialog implements DialogInterface.OnClickListener, CalsatraFragmentActivity.UserinfoListener,
        CountryButton.OnCountrySelectedListener, View.OnClickListener {

    /**
     * Set in show() and cleared in dismiss() and cancel(), so recentInstance() is null whenever no
     * dialog of this type is showing.
     */
    private static MyNumberDialog sRecentInstance;
    private EditText mNumberEdit;
    private CountryButton mCountryButton;
    private View mDropDownButton;
    private View mContactsButton;
    private TextView mLabelView;
    /**
     * Stays null until onNewUserInfo arrives. Until then the drop-down button does nothing.
     */
    private List<PhoneNumber> mUserNumbers;
    private CalsatraFragmentActivity mParentActivity;
    private NumberReceiver mReceiver;
    /**
     * Used once in setNumberEdit and then set to null, so a later onCreate does not overwrite what
     * the user typed.
     */
    private String mPresetNumber = null;

    public MyNumberDialog(CalsatraFragmentActivity context, NumberReceiver receiver, String currentNumber) {
		super(context);
        mParentActivity = context;
        mPresetNumber = currentNumber;
        mReceiver = receiver;
	}

    // AlertDialog methods overrides

    @Override
    public void show() {
        super.show();
        sRecentInstance = this;
    }

    @Override
    public void dismiss() {
        sRecentInstance = null;
        super.dismiss();
    }

    @Override
    public void cancel() {
        sRecentInstance = null;
        super.cancel();
    }

    public static MyNumberDialog recentInstance() {
        return sRecentInstance;
    }

    /**
     * mNumberEdit is only assigned in onCreate, which runs on the first show(). Calling this
     * earlier throws IllegalStateException.
     */
    public void setNumber(String number) {
        if (mNumberEdit == null) {
            throw new IllegalStateException("Dialog should already be showing when calling this method");
        }
        setNumberEditText(number);
    }

    /**
     * setView, setTitle and setButton must come before super.onCreate, because AlertDialog builds
     * its content there. findViewById only works after that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = li.inflate(R.layout.dialog_my_number, null);

        setInverseBackgroundForced(true);
        setView(root); 
		setTitle(R.string.my_number_title);
		setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), this);
		setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), this);

        super.onCreate(savedInstanceState);

        mCountryButton = (CountryButton) findViewById(R.id.customNumberCountryButton);
        mNumberEdit = (EditText) findViewById(android.R.id.edit);
        mDropDownButton = findViewById(android.R.id.button1);
        mContactsButton = findViewById(android.R.id.button2);
        mLabelView = (TextView) root.findViewById(android.R.id.text1);

        mParentActivity.addUserinfoListener(this);

        setCountryButton(); 

        setNumberEdit();

        setDropDownButton();

        setContactsButton();

    }

    private void setCountryButton() {
        mCountryButton.setOnCountrySelectedListener(this);
    }

    @Override
    public void onCountrySelected(CountryInfo selectedCountry) {
    	// Replaces the whole field with "+" and the dialling code, so a code of 44 gives "+44".
    	// That text change then runs the watcher below.
    	setNumberEditText("+" + selectedCountry.getPhoneCode());
    }
    
    public String getNumberEditText() {
    	return mNumberEdit.getText().toString();
    }
    
    /**
     * Moves the cursor to the end so the user can keep typing after the inserted text.
     */
    private void setNumberEditText(String text) {
        mNumberEdit.setText(text);
        mNumberEdit.setSelection(mNumberEdit.length());
    }
    
    private void setNumberEdit() {

        // change country button if necesary
        mNumberEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// On every edit, the text is run through PhoneNumber formatting and the country
				// button is set to the matching country.
				mCountryButton.setCountry(CountriesInfo.getCountryInfo(getContext(), new PhoneNumber(s.toString()).getFormattedNumber()));
			}});

        // Applied after the watcher is attached, so the preset number also updates the country
        // button.
        if (mPresetNumber != null) {
            setNumberEditText(mPresetNumber);
            mPresetNumber = null;
        }
    }

    private void setDropDownButton() {
        mDropDownButton.setOnClickListener(this);
    }

    private void setContactsButton() {
        mContactsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == android.R.id.button1) { // DropDown
            showDropDownList();
        } else if (view.getId() == android.R.id.button2) { // Contacts
            showContactsList();
        }
    }

    private void showDropDownList() {
        // Does nothing before the user's numbers have loaded.
        if (mUserNumbers != null) {
            AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(mParentActivity);
            ListAdapter la = new ArrayAdapter<>(mParentActivity,
                    android.R.layout.select_dialog_singlechoice,
                    android.R.id.text1,
                    mUserNumbers);
            // Passing -1 means no item is preselected. Passing this routes a pick to
            // onClick(DialogInterface, int), where "which" is the list index.
            adb.setSingleChoiceItems(la, -1, this);
            adb.setNegativeButton(android.R.string.cancel, null);
            adb.create().show();
        }
    }

    private void showContactsList() {
        Intent contactsPickerIntent = new Intent(mParentActivity, ContactPicker.class);
        // The picked contact comes back through the activity's result handling under this request
        // code, not through this dialog.
        mParentActivity.startActivityForResult(contactsPickerIntent, CalsatraFragmentActivity.MY_NUMBER_PICKER_CONTACT_RESULT);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clicks on this dialog are its own OK or Cancel buttons. Anything else comes from the
        // number list, which does not close itself when an item is picked, so it is dismissed
        // here.
        if (dialog == this) onDialogButtonClick(which);
        else {
            onPhoneNumberSelected(which);
            dialog.dismiss();
        }
    }

    private void onDialogButtonClick(int which) {
        if (which == BUTTON_POSITIVE) {
            // Only OK reports a number, and it passes the raw text without trimming.
            mReceiver.onNumberSelected(mNumberEdit.getText().toString());
        }
    }

    private void onPhoneNumberSelected(int which) {
        // which is the position in mUserNumbers of the picked row.
        PhoneNumber number = mUserNumbers.get(which);
        setNumberEditText(number.getFormattedNumber());
    }

    @Override
    public void onNewUserInfo(CalsatraUser user) {
        mLabelView.setText(getContext().getString(R.string.my_number_your_sip, user.getSip()));
        // Copies the user's numbers into a new list that the drop-down adapter then uses.
        mUserNumbers = new ArrayList<>(user.getNumbers().toList());
        // The default number only fills an empty field, so a preset or typed number is kept.
        if (user.getDefaultNumber() != null
                && mNumberEdit.getText().length() == 0) {
            setNumberEditText(user.getDefaultNumber().toString());
        }
    }

    @Override
    public void onUserLoggedOut() {
        // Going through dismiss() also clears sRecentInstance.
        dismiss();
    }

    public interface NumberReceiver {
        public void onNumberSelected(String number);
    }
}
