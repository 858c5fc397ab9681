/*
 * Lets the user pick a default sender number and a send-via option, loaded from and saved to
 * SharedPreferences under "def_number" and "send_via". The constructor builds the view, runs the
 * subclass view hooks and fills the via spinner. It then calls refresh, which fills the number
 * spinner from the user and selects the stored values. Saving happens only on back press. The
 * hooks setSettingsCustom and saveSettingsCustom let subclasses read and write their own keys. The
 * main section's title shows or hides its sub-layout through setMinimise.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.User.ClickSpan;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;

/**
 * The preference window for call reservation services
 *
 */
public class CommonSettingsDialog extends Dialog {
	
	// Statement of variables
	private SharedPreferences m_settings;
	/**
	 * Also read by saveSettings to decide whether a number may be saved and to update the user's
	 * default number.
	 */
	protected CalsatraUser m_user;
	/**
	 * Built only for a registered, non-obsolete user. Otherwise it stays null until a later
	 * refresh builds it.
	 */
	private ArrayAdapter<PhoneNumber> m_from_adapter;
	/**
	 * Fixed at two slots. The index stored as send_via refers to these positions.
	 */
	private String[] via_options = new String[2];
	
	public CommonSettingsDialog(Context context, CalsatraUser user, SharedPreferences settings) {
		// API versions less than 11, does not support the holo/light/holo theme, and so we select Theme
		super(context,Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.style.Theme : android.R.style.Theme_Holo_Light);
	    setContentView(R.layout.dialog_settings);
	    setTitle(R.string.settings_title);
	    // These hooks run before m_settings and m_user are assigned. Because they are called from
	    // this constructor, a subclass override also runs before that subclass's own fields are
	    // initialised.
	    addCustomView((ViewStub) findViewById(R.id.settingsCustomView));
	    addCustomHeaderView((ViewStub) findViewById(R.id.settingsCustomHeaderView));
	    m_settings = settings;
	    m_user = user;
	    setMinimise(R.id.settingsMainTitle,R.id.settingsMainSubLayout);	    
	    // The via spinner needs its adapter before refresh, because setSettings selects the stored
	    // send_via index in it.
	    setViaSpinner(R.string.settings_via_calsatra, R.string.settings_via_gsm);
	    refresh(context, user, settings);
	 }

	/**
	 * Can be called again to reload the number list and the selections.
	 */
	public void refresh(Context context, CalsatraUser user, SharedPreferences settings){
		populateFromSpinner(context, user);
	    setSettings(settings);
	}
	
	// ===================================================================================
 
	// Spinner rempli & reglage de celui-ci
	private void populateFromSpinner(Context context, CalsatraUser user){
	    // There are three outcomes. An unregistered user gets the auth banner, and an obsolete
	    // user gets a message naming the default number. Otherwise the number list is shown, or a
	    // no-numbers note if the list is empty.
	    if (user.isRegistered()) {
	    	if (user.isObsolete()) {
	    		findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
	    		findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);
	    		((TextView) findViewById(R.id.settingsNoNumbers)).setText(
	    				String.format(getContext().getString(R.string.settings_user_obsolete),user.getDefaultNumber()));
	    	} else {
	    		ArrayList<PhoneNumber> spinnerItems = new ArrayList<PhoneNumber>();
			    // The adapter gets its own ArrayList, filled from the user's numbers.
			    spinnerItems.addAll(user.getNumbers().toList());
			    m_from_adapter = new ArrayAdapter<PhoneNumber>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
			    m_from_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    if (m_from_adapter.getCount() > 0) {
					((Spinner) findViewById(R.id.settingsFromSpinner)).setAdapter(m_from_adapter);
					findViewById(R.id.settingsFromSpinner).setVisibility(View.VISIBLE);
					findViewById(R.id.settingsNoNumbers).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.settingsNoNumbers)).setText(R.string.settings_no_numbers);
					findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
					findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);
				}
	    	}
	    } else {
			((TextView) findViewById(R.id.settingsNoNumbers)).setText(R.string.auth_banner);
			findViewById(R.id.settingsFromSpinner).setVisibility(View.GONE);
			findViewById(R.id.settingsNoNumbers).setVisibility(View.VISIBLE);
		}
	}
	

	// Reglage des preferences
	private void setSettings(SharedPreferences settings){
		ClickSpan.clickify((TextView)findViewById(R.id.settingsNumberHint), "www.telecom-service.example", new ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telecom-service.example/index/edit_personal2"));
			    getContext().startActivity(browserIntent);
			}
		});
		
		Spinner fromSpinner = ((Spinner) findViewById(R.id.settingsFromSpinner));
		// The count is above zero only when populateFromSpinner set a non-empty adapter, so
		// m_from_adapter is not null here.
		if ( fromSpinner.getCount() > 0 ){
			// A missing key gives an empty string, which is wrapped into a PhoneNumber like any
			// stored value.
			PhoneNumber def_number = new PhoneNumber(settings.getString("def_number", ""));
			// Any exception from the lookup or the selection is ignored, and the spinner keeps its
			// current item.
			try { fromSpinner.setSelection(m_from_adapter.getPosition(def_number));} catch(Exception e) {}
		}
		((Spinner) findViewById(R.id.settingsViaSpinner)).setSelection(settings.getInt("send_via", 0));
		setSettingsCustom(settings);
	}


	// Sauvegarde des preferences
	private void saveSettings(SharedPreferences settings){
		SharedPreferences.Editor editor = settings.edit();
		// The number is saved only under the same conditions that filled the spinner, so
		// m_from_adapter is non-null and non-empty here.
		if (m_user.isRegistered() && !m_user.isObsolete() && m_from_adapter != null && m_from_adapter.getCount() > 0) {
			int pos = ((Spinner) findViewById(R.id.settingsFromSpinner)).getSelectedItemPosition();
			// Stored in formatted form, which setSettings later reads back into a PhoneNumber.
			editor.putString("def_number", m_from_adapter.getItem(pos).getFormattedNumber());
			m_user.setDefaultNumber(m_from_adapter.getItem(pos));
		}
		// send_via is written in every case, even after removeViaSpinner has hidden the spinner.
		editor.putInt("send_via", ((Spinner) findViewById(R.id.settingsViaSpinner)).getSelectedItemPosition());
		saveSettingsCustom(editor);
		// The custom hook's edits are written in this same commit.
		editor.commit();
	}
	
	// Ecouteur pour cacher ou afficher une sous-section quand on clique sur son titre
	protected final void setMinimise(int resTitle, final int resSubLayout) {
		findViewById(resTitle).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View subLayout = findViewById(resSubLayout);
					// A visible sub-layout becomes gone and a gone one becomes visible. The
					// title's right icon then shows icon_minimise when open and icon_restore when
					// closed.
					subLayout.setVisibility(subLayout.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0,0,
							subLayout.getVisibility() == View.VISIBLE? R.drawable.icon_minimise : R.drawable.icon_restore, 0);
				}
			});
	}

	// Pour afficher le spinner du moyen d'envoi
	public void addViaSpinner(String title) {
		((TextView) findViewById(R.id.settingsViaLabel)).setText(title);
		findViewById(R.id.settingsViaLabel).setVisibility(View.VISIBLE);
		findViewById(R.id.settingsViaSpinner).setVisibility(View.VISIBLE);
	}
	
	// Pour remplir le spinner du moyen d'envoi
	public void setViaSpinner(int resStringViaCalsatra, int resStringViaGSM){
		// A resource id of 0 falls back to the built-in label for that slot, so setViaSpinner(0,
		// id) keeps the default first label.
		setViaSpinner(resStringViaCalsatra!=0? getContext().getString(resStringViaCalsatra) : getContext().getString(R.string.settings_via_calsatra),
				resStringViaGSM!=0?getContext().getString(resStringViaGSM) : getContext().getString(R.string.settings_via_gsm));
	}
	
	/**
	 * The same two-element array is reused, so the option order is fixed: index 0 is via Calsatra
	 * and index 1 is via GSM. That matches the stored send_via value.
	 */
	public void setViaSpinner(String stringViaCalsatra, String stringViaGSM){
		via_options[0] = stringViaCalsatra;
		via_options[1] = stringViaGSM;
		((Spinner) findViewById(R.id.settingsViaSpinner)).setAdapter(
				new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, via_options){
						{setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					}
				});
	}
	
	public void setSenderLabel(int resIdSenderLabel) {
		setSenderLabel(getContext().getString(resIdSenderLabel));
	}
	
	public void setSenderLabel(String senderLabel) {
		((TextView) findViewById(R.id.settingsFromLabel)).setText(senderLabel);
	}
	
	/**
	 * Hides the controls only. saveSettings still stores the spinner's position.
	 */
	public void removeViaSpinner() {
		findViewById(R.id.settingsViaLabel).setVisibility(View.GONE);
		findViewById(R.id.settingsViaSpinner).setVisibility(View.GONE);
	}
	
	// Saves the settings when the dialog is closed; the protected hooks below let subclasses add their own
	@Override final public void onBackPressed() {
		// saveSettings is private and is called only here, so other ways of closing the dialog
		// leave the preferences unchanged.
		saveSettings(m_settings);
		super.onBackPressed();
	}
	
	/**
	 * setSettingsCustom runs at the end of every setSettings, and saveSettingsCustom runs just
	 * before the commit.
	 */
	protected void setSettingsCustom(SharedPreferences settings) {}
	protected void saveSettingsCustom(SharedPreferences.Editor editor) {}
	protected void addCustomView(ViewStub viewstub) {}
	protected void addCustomHeaderView(ViewStub viewstub) {}
}
