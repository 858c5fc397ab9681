/*
 * Android fragment that switches one inflated layout between three panels (profile info, login and
 * registration) by toggling the visibility of their root views. onAttach registers it with the
 * host activity for user-info, access-number and logout callbacks; these store the user and number
 * lists and redraw the profile panel once the user is registered. onViewCreated wires every button
 * handler, then shows the login panel unless a registered user is already known. Login,
 * registration, logout, recharge and tariff actions are handed to the host activity or its API,
 * and results come back through the listener callbacks. The static setNumbers helper fills each
 * number group, putting the first entry in a detail view and the rest in an expandable list.
 */
package com.calsatra.lib.App;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity.LoginCommand;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.TariffChanger;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class UserinfoFragment extends Fragment implements
		CalsatraFragmentActivity.UserinfoListener,
		CalsatraFragmentActivity.AccessNumbersListener,
		CalsatraFragmentSliderMenuActivity.OnBackPressedReceiver, Convinience.SliderActivityGetter {

	/**
	 * Host set in onAttach; every click handler and panel switch goes through it, so it must be
	 * set before the view is built.
	 */
	private CalsatraFragmentActivity mParentActivity;
	/**
	 * Stays null unless the host is a slider-menu activity; each use in the set*View methods
	 * checks for null first, and getParentSliderActivity can return null.
	 */
	private CalsatraFragmentSliderMenuActivity mParentSliderMenuActivity;

	private TextView mUsernameView, mAccountView, mTariffPlanView,
			mBalanceView, mUserSipView, mUserInternalView;
	private ImageView mUserImage;
	private CalsatraApi mApi;
	private CalsatraUser mUser = null;
	/**
	 * mAccessNumbers and mVoiceNumbers are replaced by reference on update. mSmsNumbers is one
	 * list object shared with the auth-mobile button, so it is only ever cleared and refilled,
	 * never reassigned.
	 */
	private List<String> mAccessNumbers = new ArrayList<>();
	private List<String> mVoiceNumbers = new ArrayList<>();
	private List<String> mSmsNumbers = new ArrayList<>();
	/**
	 * Handed to doLogin when the login button is pressed; null unless setLoginCommand was called.
	 */
	private LoginCommand mLoginCommand = null;

	private TariffChanger mTariffChanger;

	/**
	 * The command is read at click time, not at wiring time, so calling this after the view exists
	 * still affects the next login.
	 */
	public void setLoginCommand(LoginCommand cmd) {
		mLoginCommand = cmd;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_userinfo, container,
				false);

		mUsernameView = (TextView) view.findViewById(R.id.uiUsername);
		mAccountView = (TextView) view.findViewById(R.id.uiAccDetail);
		mTariffPlanView = (TextView) view.findViewById(R.id.uiTPlanDetail);
		mBalanceView = (TextView) view.findViewById(R.id.uiBalDetail);

		mUserImage = (ImageView) view.findViewById(R.id.uiUserImage);

		mUserSipView = (TextView) view.findViewById(R.id.uiSipDetail);
		mUserInternalView = (TextView) view.findViewById(R.id.uiIntDetail);

		// Tapping the user image only shows a toast; no picker is opened here.
		mUserImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), "Выберите изображение",
						Toast.LENGTH_LONG).show();

			}
		});

		return view;
	}

	/**
	 * getView() is first non-null here, which the control-wiring methods below need. mUser may
	 * already have been set by a listener callback that arrived before the view existed.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setUserinfoControls();
		setRegisterAndLoginControls();

		if(mUser==null || !mUser.isRegistered()){
			setLoginView();
		}else{
			setUserInfoView();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Initial keyboard mode; each set*View method later overrides it for the panel it shows.
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// The host must be a CalsatraFragmentActivity, or this cast throws. Listeners are
		// registered here, before the view exists, so updates arriving early only store the user
		// and lists; the set*View methods do nothing while getView() is null.
		CalsatraFragmentActivity parent = (CalsatraFragmentActivity) activity;
		parent.addUserinfoListener(this);
		parent.addAccessNumbersListener(this);
		mParentActivity = parent;

		// Only a slider-menu host gets titles and back-press handling from the panel switches.
		if (parent instanceof CalsatraFragmentSliderMenuActivity)
			mParentSliderMenuActivity = (CalsatraFragmentSliderMenuActivity) parent;

		mApi = parent.getApi();
		// The same TariffChanger is passed as both arguments of listTariffs when the tariff-change
		// control is tapped.
		mTariffChanger = new TariffChanger(parent);
	}

	/**
	 * Relies on getView(), so it may only run from onViewCreated or later.
	 */
	private void setUserinfoControls() {
		getView().findViewById(R.id.uiLogout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mParentActivity.onLogout();
					}
				});
		getView().findViewById(R.id.uiRechargeBtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mParentActivity.onRecharge();
					}
				});
		getView().findViewById(R.id.uiTPlanChange).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mApi.listTariffs(mTariffChanger, mTariffChanger);
					}
				});

		getView().findViewById(R.id.uiTPlanDetail).setOnTouchListener(
				new OnTouchListener() {

					// Forwards each touch on the tariff text to its parent view, so the enclosing
					// row reacts too. Returning false leaves the event unconsumed, so the text
					// view's own handling still runs.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						((View) v.getParent()).onTouchEvent(event);
						return false;
					}
				});
		// The phone-number auth section is only shown on devices with telephony. mSmsNumbers is
		// refilled in place by onNewAccessNumbers, so the button sees numbers that arrive later.
		if (Convinience.hasTelephony(getView().getContext())) {
			getView().findViewById(R.id.uiAuthNumberLayout).setVisibility(
					View.VISIBLE);
			Convinience.setAuthMobileButton(this, getView()
					.findViewById(R.id.uiAuthNumberButton), mSmsNumbers);
		} else
			getView().findViewById(R.id.uiAuthNumberLayout).setVisibility(
					View.GONE);
	}

	private void setRegisterAndLoginControls() {
		((CheckBox) getView().findViewById(R.id.regShowPassword))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton buttonView,   boolean isChecked) {
						// Both branches keep TYPE_CLASS_TEXT with the no-suggestions flag and swap
						// only the variation, visible-password versus password.
						if (isChecked)
							((EditText) getView().findViewById(
									R.id.regPasswordEdit))
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
											| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						else
							((EditText) getView().findViewById(
									R.id.regPasswordEdit))
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}

				});
		((EditText) getView().findViewById(R.id.regLoginEdit))
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		final EditText mobileEdit = (EditText) getView().findViewById(
				R.id.regMobileEdit);
		final CountryButton countryButton = (CountryButton) getView()
				.findViewById(R.id.regCountryButton);

		countryButton
				.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {

					@Override
					public void onCountrySelected(CountryInfo c) {
						// Choosing a country replaces whatever was typed with "+" and the dial
						// code (code 44 gives "+44"), then moves the cursor to the end.
						mobileEdit.setText("+" + c.getPhoneCode());
						mobileEdit.setSelection(mobileEdit.length());
					}
				});

		mobileEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// After every edit the country is looked up again from the formatted number, so typing
			// a dial code by hand updates the country button.
			public void afterTextChanged(Editable s) {
				countryButton.setCountry(CountriesInfo.getCountryInfo(
						mParentActivity, new PhoneNumber(s.toString())
								.getFormattedNumber()));
			}
		});

		getView().findViewById(R.id.regBtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String username = ((EditText) getView().findViewById(
								R.id.regLoginEdit)).getText().toString();
						String password = ((EditText) getView().findViewById(
								R.id.regPasswordEdit)).getText().toString();
						String new_mobileNumber = mobileEdit.getText()
								.toString();

						// Username and password are trimmed; the mobile number is passed exactly
						// as typed.
						mParentActivity.doRegister(username.trim(),
								password.trim(), new_mobileNumber);
					}
				});

		getView().findViewById(R.id.registerButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						setRegisterView();
					}
				});
		getView().findViewById(R.id.loginBtn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String username = ((EditText) getView().findViewById(
								R.id.loginLoginEdit)).getText().toString();
						String password = ((EditText) getView().findViewById(
								R.id.loginPassEdit)).getText().toString();

						// mLoginCommand is passed through unchanged and may be null.
						mParentActivity.doLogin(username.trim(),
								password.trim(), mLoginCommand);
					}
				});
		TextView licenseView = (TextView) getView().findViewById(
				R.id.regLicenseOBEY);
		// The license string resource is parsed as HTML, so markup in it is rendered rather than
		// shown literally.
		licenseView.setText(
				Html.fromHtml(getString(R.string.calsatra_license_obey)));

		licenseView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String agreement = getString(R.string.calsatra_license_agreement);
				// The agreement text is wrapped in a pre element before Html.fromHtml renders it
				// into the dialog message.
				String calsatra_license_agreement = "<pre>" + agreement + "</pre>";
				AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(getActivity());
				adb.setTitle(R.string.calsatra_license_title)
					.setMessage(Html.fromHtml(
						calsatra_license_agreement))
						.setPositiveButton(android.R.string.ok, null);
				TextView tv = new TextView(getActivity());
				tv.setText(R.string.calsatra_license_agreement);
				adb.create().show();
			}
		});
	}

	/**
	 * For an unregistered user only the user is stored and the old lists stay. sms must be
	 * non-null because addAll reads it; access and voice may be null, which setUserInfoView
	 * handles.
	 */
	@Override
	public void onNewAccessNumbers(CalsatraUser user, List<String> access,
			List<String> voice, List<String> sms) {
		mUser = user;
		if(mUser.isRegistered()){
			mAccessNumbers = access;
			mVoiceNumbers = voice;
			mSmsNumbers.clear();
			mSmsNumbers.addAll(sms);
			setUserInfoView();
		}
	}

	@Override
	public void onNewUserInfo(CalsatraUser user) {
		// The user is stored even when unregistered, but the profile panel is redrawn only for a
		// registered user. user must be non-null.
		mUser = user;
		if(mUser.isRegistered()){
			setUserInfoView();
		}
	}

	/**
	 * Only the panel changes; mUser and the stored number lists are kept until the next update
	 * replaces them.
	 */
	@Override
	public void onUserLoggedOut() {
		setLoginView();
	}

	/**
	 * Does nothing before the view exists and needs mUser to be non-null. It resets the back-press
	 * receiver so that back is no longer caught once the profile panel is shown.
	 */
	private void setUserInfoView() {
		View view = getView();
		if (view != null) {
			if (mParentSliderMenuActivity != null) {
				mParentSliderMenuActivity.resetOnBackPressedReceiver();
				mParentSliderMenuActivity.requestTitle(R.string.ui_profile_info);
			}

			mParentActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			view.findViewById(R.id.dialogUserinfoRoot).setVisibility(
					View.VISIBLE);
			view.findViewById(R.id.dialogLoginRoot).setVisibility(View.GONE);
			view.findViewById(R.id.dialogRegistrationRoot).setVisibility(
					View.GONE);

			mUsernameView.setText(mUser.getUsername());
			mAccountView.setText(mUser.getAccount());
			mTariffPlanView.setText(mUser.getTariffPlan());
			mBalanceView.setText(mUser.getBalance().getCurrentFormated());
			((TextView) view.findViewById(R.id.uiCritBalDetail)).setText(mUser.getBalance().getCriticalFormated());

			if (mUser.getUserImage() != null) {
				mUserImage.setImageBitmap(mUser.getUserImage());
				mUserImage.setVisibility(View.VISIBLE);
			} else {
				mUserImage.setVisibility(View.GONE);
			}

			// The SIP detail shows the SIP with a string-resource suffix; the internal-number view
			// shows the bare SIP.
			mUserSipView.setText(mUser.getSip()
					+ mParentActivity.getString(R.string.ui_sip_postfix));
			mUserInternalView.setText(mUser.getSip());

			// Fallback numbers when the server sent none
			List<String> stubAccess = null;
			List<String> stubVoice = null;
			List<String> stubSMS = null;

			// An empty or null list gives a one-element list built from the user's SIP; SIP "1234"
			// yields "+70000000001p1234". The stored list is left untouched, so numbers that
			// arrive later replace this entry on the next redraw.
			if (mAccessNumbers == null || mAccessNumbers.size() == 0) {
				stubAccess = new ArrayList<>();
				stubAccess.add(String
						.format("+70000000001p%s", mUser.getSip()));
			}

			if (mVoiceNumbers == null || mVoiceNumbers.size() == 0) {
				stubVoice = new ArrayList<>();
				stubVoice.add(String.format("+70000000002p%s", mUser.getSip()));
			}

			if (mSmsNumbers == null || mSmsNumbers.size() == 0) {
				stubSMS = new ArrayList<>();
				stubSMS.add(String.format("+70000000003, sms: @%s",
						mUser.getUsername()));
			}

			// Each group gets its own label, layout, detail, toggle button and overflow-layout
			// ids; the same helper fills all three.
			setNumbers(getView(), R.id.uiVirtLabel, R.id.uiVirtLayout,
					R.id.uiVirtDetail, R.id.uiVirtBtnMoar, R.id.uiVirtLayoutMoar,
					stubAccess == null ? mAccessNumbers : stubAccess);
			setNumbers(getView(), R.id.uiVoiceLabel, R.id.uiVoiceLayout,
					R.id.uiVoiceDetail, R.id.uiVoiceBtnMoar, R.id.uiVoiceLayoutMoar,
					stubVoice == null ? mVoiceNumbers : stubVoice);
			setNumbers(getView(), R.id.uiSMSLabel, R.id.uiSMSLayout,
					R.id.uiSMSDetail, R.id.uiSMSBtnMoar, R.id.uiSMSLayoutMoar,
					stubSMS == null ? mSmsNumbers : stubSMS);
		}
	}

	/**
	 * Resets the back-press receiver and shows only the login root. When the host reports an
	 * authenticator, it asks the host to log in through it each time this panel is shown,
	 * including after a logout or a back press from registration.
	 */
	private void setLoginView() {
		View view = getView();
		if (view != null) {
			if (mParentSliderMenuActivity != null) {
				mParentSliderMenuActivity.resetOnBackPressedReceiver();
				mParentSliderMenuActivity.requestTitle(R.string.auth_dologin);
			}
			mParentActivity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			view.findViewById(R.id.dialogUserinfoRoot).setVisibility(View.GONE);
			view.findViewById(R.id.dialogLoginRoot).setVisibility(View.VISIBLE);
			view.findViewById(R.id.dialogRegistrationRoot).setVisibility(
					View.GONE);

			if (mParentActivity.isAuthenticatorAvailable()) {
				mParentActivity.onRequestLoginViaAuthenticator();
			}

		}
	}

	/**
	 * The receiver is registered only by setRegisterView, so back from the registration panel
	 * returns to login, and setLoginView then unregisters it.
	 */
	@Override
	public void onBackPressed() {
		setLoginView();
	}

	/**
	 * With a slider host the inline registration panel is shown and back is routed to
	 * onBackPressed. Any other host gets its register dialog instead, and the panels are left as
	 * they are.
	 */
	private void setRegisterView() {
		View view = getView();
		if (view != null) {
			if (mParentSliderMenuActivity != null) {
				mParentSliderMenuActivity.addOnBackPressedReceiver(this);
				mParentSliderMenuActivity.requestTitle(R.string.auth_registratrion);
				mParentActivity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
								| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				view.findViewById(R.id.dialogUserinfoRoot)
						.setVisibility(View.GONE);
				view.findViewById(R.id.dialogLoginRoot).setVisibility(View.GONE);
				view.findViewById(R.id.dialogRegistrationRoot)
						.setVisibility(View.VISIBLE);

				// Setting the device's mobile number triggers the text watcher, so the country
				// button follows the prefilled number.
				String mobile = Convinience.getMobileNumber(getView().getContext());
				((EditText) getView().findViewById(R.id.regMobileEdit))
						.setText(mobile);
			} else {
				mParentActivity.showDialog(CalsatraFragmentActivity.DIALOG_ID_REGISTER);
			}
		}
	}

	/**
	 * A null list counts as empty. The overflow layout is cleared first, so repeated redraws do
	 * not stack duplicates. With three numbers the first goes to the detail view, two TextViews go
	 * into the overflow layout and the toggle is shown; with one the toggle is hidden; with none
	 * the label, layout and detail are hidden too.
	 */
	private static void setNumbers(final View rootView, final int idLabel, final int idLayout,
			final int idDetail, int btnMoar,
			final int idLayoutMoar, List<String> numbers) {
		if (numbers == null) {
			numbers = new ArrayList<>();
		}

		((LinearLayout) rootView
				.findViewById(idLayoutMoar)).removeAllViews();

		for (int i = 0; i < numbers.size(); i++) {
			if (i == 0) {
				TextView tv = ((TextView) rootView
						.findViewById(idDetail));
				tv.setText(numbers.get(0));
			} else {
				TextView ntv = new TextView(rootView.getContext(), null,
						android.R.attr.textAppearanceMedium);
				ntv.setText(numbers.get(i));
				// Fixed opaque dark text color for the added rows.
				ntv.setTextColor(0xff131313);
				((LinearLayout) rootView.findViewById(idLayoutMoar)).addView(ntv);
			}
		}

		// The overflow layout's own visibility is never set here, so an expanded group stays
		// expanded across redraws.
		rootView.findViewById(idLabel).setVisibility(numbers.size() > 0 ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(idLayout).setVisibility(numbers.size() > 0 ? View.VISIBLE
				: View.GONE);
		rootView.findViewById(idDetail).setVisibility(
				numbers.size() > 0 ? View.VISIBLE : View.GONE);
		rootView.findViewById(btnMoar).setVisibility(
				numbers.size() > 1 ? View.VISIBLE : View.GONE);

		// Each call replaces the previous listener. A click flips the overflow layout's visibility
		// and then reads the new state to pick the arrow: up when expanded, down when collapsed.
		rootView.findViewById(btnMoar).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						rootView.findViewById(idLayoutMoar)
								.setVisibility(
										rootView.findViewById(idLayoutMoar)
												.getVisibility() == View.VISIBLE ? View.GONE
												: View.VISIBLE);

						((ImageButton) v)
								.setImageResource((rootView
										.findViewById(idLayoutMoar)
										.getVisibility() == View.VISIBLE ? R.drawable.arrow_up
										: R.drawable.arrow_down));
					}
				});
	}

	/**
	 * Returns the host stored in onAttach; null before the fragment is attached.
	 */
	@Override
	public CalsatraFragmentActivity getParentActivity() {
		return mParentActivity;
	}

	/**
	 * Returns null when the host is not a slider-menu activity.
	 */
	@Override
	public CalsatraFragmentSliderMenuActivity getParentSliderActivity() {
		return mParentSliderMenuActivity;
	}
}
