/*
 * Shows the logged-in user's profile: username, account, plan, balance, SIP-based identifiers, and
 * lists of access, voice and SMS numbers. It also offers logout, recharge, plan change and SMS
 * authorization of the phone number. The constructor wires the buttons to the owning
 * CalsatraFragmentActivity and its API, then fills every field through refresh. As a user-info and
 * access-numbers listener, it redraws the user fields or the number lists when new data is passed
 * in, and it dismisses itself on logout. The options menu's refresh item asks the owner activity
 * to request user info again.
 */
package com.calsatra.lib.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

import java.util.ArrayList;
import java.util.List;

public class UserinfoDialog extends Dialog implements
		CalsatraFragmentActivity.UserinfoListener, CalsatraFragmentActivity.AccessNumbersListener {

	private static final int MENU_REFRESH = 1400;
	/**
	 * Receives the tariff list when the plan change button is pressed. It is passed as both
	 * callback arguments of listTariffs.
	 */
	private TariffChanger mTariffChanger;
	private CalsatraApi mCalsatraApi;
	// Fallback number for SMS authorization when no SMS numbers are known
	private static final String sPreNumber = "+79990000001";
	
	@SuppressLint("InlinedApi")
	public UserinfoDialog(Context context, final CalsatraFragmentActivity app,
			final CalsatraUser user, final ArrayList<String>  access_numbers,
			final ArrayList<String>  voice_numbers, final ArrayList<String>  sms_numbers) {
		// Devices before Honeycomb get the plain platform theme and later ones get Holo Light. The
		// lint suppression covers the newer constant used here.
		super(context, 
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? android.R.style.Theme
						: android.R.style.Theme_Holo_Light);
		setContentView(R.layout.dialog_userinfo);
		setTitle(R.string.ui_profile_info);
		mTariffChanger = new TariffChanger(app);
		mCalsatraApi = app.getApi();
		findViewById(R.id.uiLogout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						app.onLogout();
					}
				});
		findViewById(R.id.uiRechargeBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						app.onRecharge();
					}
				});
		findViewById(R.id.uiTPlanChange).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCalsatraApi.listTariffs(mTariffChanger,
								mTariffChanger);
					}
				});
		// Hands each touch on the plan text to its parent's onTouchEvent. It then returns false,
		// so the text view's own touch handling still runs.
		findViewById(R.id.uiTPlanDetail).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						((View) v.getParent()).onTouchEvent(event);
						return false;
					}
				});
		
		findViewById(R.id.uiAuthNumberButton).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String number;
						// Uses the first SMS number with everything from its first comma onward
						// removed, so "+1234, sms: @name" becomes "+1234". With no SMS numbers it
						// falls back to sPreNumber. The list is the one captured by the
						// constructor, so later refreshes and the stub lists do not change it.
						if(!sms_numbers.isEmpty()) {
							number = sms_numbers.get(0).replaceFirst(",.*", "");
						}
						else {
							number = sPreNumber;
						}
						AlertDialog.Builder builder = 
								DialogHelper.getAlertDialogBuidler(getContext());
						final String authNumber = number;
						builder
							.setTitle(R.string.settings_authorize_number_title_2)
							.setMessage(getContext().getString(R.string.settings_authorize_number_confirmation, number))
							.setPositiveButton(R.string.settings_confirm, 
									new DialogInterface.OnClickListener() {
										// On confirm, texts "#addnum", the username and the
										// password to the chosen number. The sent and delivered
										// intents both carry the text and the number as the "msg"
										// and "num" extras.
										public void onClick(DialogInterface dialog, int whichButton) {
											// SMS send
											final String msgText = String.format("#addnum %s %s", user.getUsername(), user.getPassword());
											
											//SMS is successfully sended intent/reciever
											Intent SMSInfoSent = new Intent(app.getSmsAuthSendIntentId());
											// Limits the broadcast to this app's own package.
											SMSInfoSent.setPackage(getContext().getPackageName());
											// store info in a message for BroadcastReceiver
											SMSInfoSent.putExtra("msg", msgText);
											SMSInfoSent.putExtra("num", authNumber); 
											// The two PendingIntents share request code 0 but have
											// different actions, so they stay separate.
											// FLAG_CANCEL_CURRENT cancels an earlier one with the
											// same action, so only the latest send's extras are
											// delivered. FLAG_IMMUTABLE keeps the extras from
											// being changed.
											PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0, SMSInfoSent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

											//SMS is received by the phone intent/reciever
											Intent SMSInfoDelivered = new Intent(app.getSmsAuthDeliveredIntentId());
											SMSInfoDelivered.setPackage(getContext().getPackageName());
											// store info in a message for BroadcastReceiver
											SMSInfoDelivered.putExtra("msg", msgText);
											SMSInfoDelivered.putExtra("num", authNumber); 
											PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0, SMSInfoDelivered, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

											
											// A null service-centre address makes SmsManager use
											// the device default.
											SmsManager.getDefault().sendTextMessage(authNumber, null, msgText, sentPI, deliveredPI);
										}
									})
							.setNegativeButton(android.R.string.cancel, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									});
						builder.create().show();
					}
				});
		
		refresh(user, access_numbers, voice_numbers, sms_numbers);
	}
	
	public void refresh(CalsatraUser mUser, ArrayList<String> mAccessNumbers, ArrayList<String> mVoiceNumbers, ArrayList<String> mSMSNumbers) {
		refreshUserData(mUser);
		// Both steps write uiVirtDetail, and the number lists are drawn second. After refresh the
		// field therefore holds the first access number or its stub, not the value refreshUserData
		// set.
		refreshAccessNumbersData(mUser, mAccessNumbers, mVoiceNumbers, mSMSNumbers);
	}

    @Override
    public void onNewUserInfo(CalsatraUser user) {
        refreshUserData(user);
    }

    @Override
    public void onUserLoggedOut() {
        dismiss();
    }

    private void refreshUserData(CalsatraUser mUser) {
		((TextView) findViewById(R.id.uiUsername)).setText(mUser.getUsername());
		((TextView) findViewById(R.id.uiAccDetail)).setText(mUser.getAccount());
		((TextView) findViewById(R.id.uiTPlanDetail)).setText(mUser.getTariffPlan());
		((TextView) findViewById(R.id.uiBalDetail)).setText(mUser.getBalance().getCurrentFormated());
		((TextView) findViewById(R.id.uiCritBalDetail)).setText(mUser.getBalance().getCriticalFormated());
		((TextView) findViewById(R.id.uiVirtDetail)).setText(getContext().getString(R.string.ui_virt_prefix) + mUser.getSip());
		((TextView) findViewById(R.id.uiSipDetail)).setText(mUser.getSip() + getContext().getString(R.string.ui_sip_postfix));
		((TextView) findViewById(R.id.uiIntDetail)).setText(mUser.getSip());
		// The image view is shown only when the user has a bitmap, and it is hidden otherwise.
		if (mUser.getUserImage() != null) {
			((ImageView) findViewById(R.id.uiUserImage)).setImageBitmap(mUser.getUserImage());
			findViewById(R.id.uiUserImage).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.uiUserImage).setVisibility(View.GONE);
		// A critical balance is drawn in red.
		if (mUser.getBalance().isCritical())
			((TextView) findViewById(R.id.uiBalDetail)).setTextColor(Color.RED);
		else // the layout's colour, which the critical balance's field keeps
			((TextView) findViewById(R.id.uiBalDetail)).setTextColor(((TextView) findViewById(R.id.uiCritBalDetail)).getTextColors());
	}

    @Override
	public void onNewAccessNumbers(CalsatraUser user, List<String> mAccessNumbers, List<String> mVoiceNumbers, List<String> mSMSNumbers) {
		refreshAccessNumbersData(user, mAccessNumbers, mVoiceNumbers, mSMSNumbers);
	}

	// Helper function: fills the number sections, using stub numbers for empty lists
	private void refreshAccessNumbersData(CalsatraUser mUser, List<String> mAccessNumbers, List<String> mVoiceNumbers, List<String> mSMSNumbers) {

		// Because empty or null lists are replaced by one-item stubs, every list passed to
		// setNumbers has at least one entry, so no section is hidden from here. The access and
		// voice stubs end in "p" plus the SIP, and the SMS stub ends in "@" plus the username.
		ArrayList<String> access_stubs = null, voice_stubs = null, sms_stubs = null;
		if (mAccessNumbers == null || mAccessNumbers.size() == 0) {
			access_stubs = new ArrayList<String>();
			access_stubs.add(String.format("+74950000002p%s",
					mUser.getSip()));
		}
		if (mVoiceNumbers == null || mVoiceNumbers.size() == 0) {
			voice_stubs = new ArrayList<String>();
			voice_stubs.add(String
					.format("+7495000003p%s",
							mUser.getSip()));
		}
		if (mSMSNumbers == null || mSMSNumbers.size() == 0) {
			sms_stubs = new ArrayList<String>();
			sms_stubs.add(String.format("+79990000004, sms: @%s",
					mUser.getUsername()));
		}
		setNumbers(R.id.uiVirtLabel, R.id.uiVirtLayout, R.id.uiVirtDetail,
				R.id.uiVirtBtnMoar, R.id.uiVirtLayoutMoar,
				access_stubs == null ? mAccessNumbers : access_stubs);
		setNumbers(R.id.uiVoiceLabel, R.id.uiVoiceLayout, R.id.uiVoiceDetail,
				R.id.uiVoiceBtnMoar, R.id.uiVoiceLayoutMoar,
				voice_stubs == null ? mVoiceNumbers : voice_stubs);
		setNumbers(R.id.uiSMSLabel, R.id.uiSMSLayout, R.id.uiSMSDetail,
				R.id.uiSMSBtnMoar, R.id.uiSMSLayoutMoar,
				sms_stubs == null ? mSMSNumbers : sms_stubs);
	}

	/**
	 * Puts the first number in the fixed firstResId view and appends the others as new TextViews
	 * in the expandable moarResId layout. That layout is cleared first so repeated refreshes do
	 * not stack rows. The label, the layout and the first view are shown only for a non-empty
	 * list, and the expand button only for two or more numbers. A null list is treated as empty.
	 */
	private void setNumbers(int labelResId, int layoutResId, int firstResId,
			int btnResId, final int moarResId, List<String> numbers) {
		if (numbers == null)
			numbers = new ArrayList<String>();
		((LinearLayout) findViewById(moarResId)).removeAllViews();
		for (int i = 0; i < numbers.size(); i++) {
			if (i == 0) {
				TextView tv = (TextView) findViewById(firstResId);
				tv.setText(numbers.get(0));
			} else {
				// Extra rows take textAppearanceMedium as their default style attribute and a
				// fixed opaque near-black colour.
				TextView ntv = new TextView(getContext(), null,
						android.R.attr.textAppearanceMedium);
				ntv.setText(numbers.get(i));
				ntv.setTextColor(0xff131313);
				((LinearLayout) findViewById(moarResId)).addView(ntv);
			}
		}
		findViewById(labelResId).setVisibility(
				numbers.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(layoutResId).setVisibility(
				numbers.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(firstResId).setVisibility(
				numbers.size() > 0 ? View.VISIBLE : View.GONE);
		findViewById(btnResId).setVisibility(
				numbers.size() > 1 ? View.VISIBLE : View.GONE);
		// Each call sets a new click listener on the button, replacing the old one. A click
		// toggles the extra rows and sets the arrow to up while they are shown and down while they
		// are hidden. A refresh does not reset this expanded state.
		findViewById(btnResId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(moarResId).setVisibility(
						findViewById(moarResId).getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
				((ImageButton) v)
						.setImageResource(findViewById(moarResId)
								.getVisibility() == View.VISIBLE ? R.drawable.arrow_up
								: R.drawable.arrow_down);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the single refresh item. Returning true makes the menu show.
		menu.add(0, MENU_REFRESH, 0, R.string.app_common_refresh_details);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// getOwnerActivity is null unless an owner activity was set on this dialog. In that
			// case, or with any other activity type, the refresh only logs an error.
			if (getOwnerActivity() instanceof CalsatraFragmentActivity)
				((CalsatraFragmentActivity) getOwnerActivity())
						.doRequestUserInfo(false, null);
			else
				Log.e("UserInfoDialog", "wrong parent probably");
			return true;
		}
		// Items other than refresh are reported as not handled.
		return false;
	}
}
