/*
 * Runs the screen for a single SIP call, chosen by the "typeCall" extra as incoming or outgoing,
 * with the peer number in "number". onCreate saves the current audio state and the shared context,
 * builds the views, and then branches. An outgoing call checks registration and dials through
 * callOutgoingListener. An incoming call shows answer and decline buttons, plays a ringtone and
 * takes the pending call. Answering, or connecting an outgoing call, starts timerRunnable, which
 * keeps seconds current. Hang-up, busy, error, remote end and failed starts all go through
 * endCalling, which passes the number, type and seconds to ServiceCallLog, releases the players
 * and the call, restores audio and closes the activity.
 */
package com.calsatra.ipphone.sip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.ServiceCallLog;

import calsatra.ipphone.sipua.R;

public class ActCall extends Activity {

	private SipApplication mApplication;
	Intent intent;

	private TextView tvStatus;
	Resources res;
	/**
	 * Static application context, set in initServives; it is also read from the logging thread in
	 * endCalling.
	 */
	static Context context;
	Contact contact;

	LinearLayout lockScreen, llIncomming, callBtnEnd, callIncStart, callIncEnd,
			DTMFDialpad;
	Typeface typeface;
	Typeface typefaceLite;

	private TextView nameContactOutCall, timeCalling;

	private String mNumber;
	private boolean isSpeakeron = false;
	private static String mName;
	private ImageView incallUserImage;
	private Button btnDtmfDialpad, btnSpeaker, btnMicrofone;

	NumberSettings numberSet = NumberSettings.getInstance();
	AudioManager audioManager;

	public SipAudioCall call = null;
	public InComingCallReceiver callReceiver;

	final Handler timerHandler = new Handler();
	long startTime = 0, millis = 0;
	/**
	 * seconds is written by timerRunnable and read by endCalling as the logged duration; it stays
	 * 0 if the timer never started.
	 */
	int oldAudioMode, oldRingerMode, mType = -1, seconds = 0;
	/**
	 * Holds the speakerphone flag captured in initServives and written back in endCalling.
	 */
	Boolean oldIsSpeakerPhoneOn;

	SensorManager mSensorManager;

	Sensor mproximity;
	SensorEventListener listener;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_call);

		// finish only schedules the close, so the rest of onCreate still runs; with mType -1 the
		// switch below starts no call.
		if (getIntent().getIntExtra("typeCall", -1) == -1)
			finish();

		mType = getIntent().getIntExtra("typeCall", -1);

		// Must run before the contact lookup below, which reads the static context it sets.
		initServives();

		initViews();

		if (getIntent().getStringExtra("number") != null) {
			mNumber = getIntent().getStringExtra("number");
			contact = ContactList.get(context).getContactByNumber(mNumber);
		}

		switch (mType) {
		case IpPhonePreferences.INCOMMING_CALL:
			// The incoming branch keeps the launch intent because the SIP manager reads the
			// pending session from it when taking the call.
			intent = getIntent();
			StartIncommingCall();
			break;
		case IpPhonePreferences.OUTGOING_CALL:
			StartOutgoingCall(contact != null);
			break;
		default:
			break;
		}
	}

	/**
	 * Registers the proximity listener and shows the contact's name and photo, or the unknown
	 * label, before dialling.
	 */
	private void StartOutgoingCall(Boolean issetContact) {

		setOnOffScreen();

		if (issetContact) {
			if (contact.getImageContact() != null)
				incallUserImage.setImageBitmap(contact.getImageContact());
			mName = contact.getName();
		} else {
			mName = res.getString(R.string.unknown);
		}

		updateStatus(mNumber);

		nameContactOutCall.setText(mName);
		llIncomming.setVisibility(View.GONE);

		startOutgoingCalling(mNumber);
	}

	private void startOutgoingCalling(String number) {

		final String sipUri = number + "@sip.provider.example";

		// Without registration no call is placed. Cancelling the dialog closes the activity
		// directly, so nothing is logged.
		if (!mApplication.isRegistered()) {

			final AlertDialog.Builder dialog = new AlertDialog.Builder(ActCall.this);
			dialog.setMessage(res.getString(R.string.error_reg_sip_message));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					ActCall.this.finish();
				}
			});
			dialog.show();

		} else {

			try {
				call = mApplication.sipStartCalling(sipUri, callOutgoingListener);
				timeCalling.setText(res.getString(R.string.start_calling));

				// The call is forced to start unmuted.
				if (call.isMuted())
					call.toggleMute();

			} catch (final SipException e) {
				// A failed start goes through the usual teardown, so it is still logged as
				// outgoing with duration 0.
				endCalling();
			}

		}

	}

	/**
	 * Shared teardown for hang-up, busy, error and remote end. It logs the call, stops the call
	 * timer and both ring players, ends the SIP call, and restores the audio state saved in
	 * initServives.
	 */
	private void endCalling() {

		// Only the two real call types are logged. The service is started from a new thread with
		// the values as they are now. Because mType never changes after onCreate, a declined
		// incoming call is logged as incoming.
		if (mType == IpPhonePreferences.OUTGOING_CALL || mType == IpPhonePreferences.INCOMMING_CALL) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Intent serviceCallLog = new Intent(context, ServiceCallLog.class);

					serviceCallLog.putExtra("number", mNumber);
					serviceCallLog.putExtra("typeCall", mType);
					serviceCallLog.putExtra("typeEvent", DatabaseHelper.TYPE_EVENT_CALL_SIP);
					serviceCallLog.putExtra("duration", seconds);

					context.startService(serviceCallLog);
				}
			}).start();
		}

		timerHandler.removeCallbacks(timerRunnable);
		PlayRing.stop();
		PlayRingIncoming.stop();
		mApplication.sipEndCalling(call);

		// Restoring after the call ends undoes the speakerphone switch made while an incoming call
		// rings.
		audioManager.setSpeakerphoneOn(oldIsSpeakerPhoneOn);
		audioManager.setMode(oldAudioMode);
		audioManager.setRingerMode(oldRingerMode);

		finish();
	}

	/**
	 * Shows the answer/decline panel, turns the speakerphone on for ringing, identifies the caller
	 * by the SIP session's peer user name, and plays the ringtone before taking the call.
	 */
	private void StartIncommingCall() {
		String prePhone = "";

		llIncomming.setVisibility(View.VISIBLE);
		callBtnEnd.setVisibility(View.GONE);
		audioManager.setSpeakerphoneOn(true);

		try {
			prePhone = mApplication.getSipManager().getSessionFor(intent)
					.getPeerProfile().getUserName();
			updateStatus(prePhone);
		} catch (SipException e) {
			e.printStackTrace();
		}
		mNumber = prePhone; // the number the call log keeps

		Contact contactIncomming = ContactList.get(context).getContactByNumber(
				prePhone);

		if (contactIncomming != null) {
			mName = contactIncomming.getName();
			if (contactIncomming.getImageContact() != null)
				incallUserImage
						.setImageBitmap(contactIncomming.getImageContact());
		} else {
			mName = res.getString(R.string.unknown);
		}

		nameContactOutCall.setText(mName);

		PlayRingIncoming.play(this);

		beforeAnswerIncomingCall();
	}

	/**
	 * Takes the pending call with a listener that only handles a remote hang-up, so a caller who
	 * gives up before an answer still triggers the teardown and the log.
	 */
	private void beforeAnswerIncomingCall() {
		SipAudioCall.Listener incList = new SipAudioCall.Listener() {
			@Override
			public void onCallEnded(SipAudioCall call) {
				endCalling();
			}
		};

		try {
			call = mApplication.getSipManager().takeAudioCall(intent, incList);
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the call again from the same intent with a full listener, replacing call. It then
	 * answers with a 30-second timeout, starts audio through the earpiece and unmutes. Any
	 * SipException ends and logs the call.
	 */
	private void answerIncomingCall() {

		if (!SipManager.isVoipSupported(this)) {
			updateStatus(res.getString(R.string.no_support_sip));
		} else {
			try {

				SipAudioCall.Listener listener = new SipAudioCall.Listener() {
					@Override
					public void onCallEstablished(SipAudioCall call) {

						// Once connected, the proximity handling starts and the ringtone stops.
						setOnOffScreen();
						PlayRingIncoming.stop();
						super.onCallEstablished(call);
					}

					@Override
					public void onRinging(SipAudioCall call, SipProfile caller) {
						try {
							call.answerCall(30);
						} catch (Exception failedToTakeCallLol) {
							failedToTakeCallLol.printStackTrace();
						}
					}

					@Override
					public void onCallEnded(SipAudioCall call) {
						endCalling();
					}
				};

				call = mApplication.getSipManager().takeAudioCall(intent, listener);
				call.answerCall(30);
				call.startAudio();
				call.setSpeakerMode(false);

				if (call.isMuted())
					call.toggleMute();

				updateStatus(call);

			} catch (final SipException e) {
				endCalling();
			}
		}

	}

	/**
	 * Posts the text to the UI thread, so listener callbacks can call it as well as UI code.
	 */
	public void updateStatus(final String status) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				tvStatus.setText(status);
			}
		});
	}

	/**
	 * Shows the peer's display name, or its user name when no display name is set.
	 */
	public void updateStatus(final SipAudioCall call) {
		String useName = call.getPeerProfile().getDisplayName();
		if (useName == null) {
			useName = call.getPeerProfile().getUserName();
		}
		updateStatus(useName);
	}

	private void initViews() {
		lockScreen = (LinearLayout) findViewById(R.id.lockScreen);
		DTMFDialpad = (LinearLayout) findViewById(R.id.DTMFDialpad);

		tvStatus = (TextView) findViewById(R.id.call_tv_status);
		tvStatus.setTypeface(typefaceLite);
		llIncomming = (LinearLayout) findViewById(R.id.ll_incomming);
		callBtnEnd = (LinearLayout) findViewById(R.id.call_btn_end);
		callIncEnd = (LinearLayout) findViewById(R.id.call_end);
		callIncStart = (LinearLayout) findViewById(R.id.call_start);
		timeCalling = (TextView) findViewById(R.id.time_calling);

		nameContactOutCall = (TextView) findViewById(R.id.nameContactIncCall);
		incallUserImage = (ImageView) findViewById(R.id.incall_user_image);
		btnDtmfDialpad = (Button) findViewById(R.id.btn_dtmf_dialpad);

		typeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
				"RobotoCondRegular.ttf");
		typefaceLite = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "RobotoCondLight.ttf");
		timeCalling.setTypeface(typefaceLite);
		timeCalling.setTextSize(20.0f);
		nameContactOutCall.setTypeface(typeface);

		// Returning false lets the touch still reach the layout after the dialpad is hidden.
		lockScreen.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DTMFDialpad.setVisibility(View.GONE);
				return false;
			}
		});

		btnDtmfDialpad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DTMFDialpad.setVisibility(View.VISIBLE);
			}
		});

		callBtnEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				endCalling();
				PlayRing.stop();
				PlayRingIncoming.stop();
			}
		});

		callIncStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				llIncomming.setVisibility(View.GONE);
				callBtnEnd.setVisibility(View.VISIBLE);
				// The timer starts from the answer tap, so the logged duration counts from there.
				startTime = System.currentTimeMillis();
				timerHandler.postDelayed(timerRunnable, 0);
				PlayRing.stop();
				PlayRingIncoming.stop();
				answerIncomingCall();
			}
		});

		callIncEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				endCalling();
				timerHandler.removeCallbacks(timerRunnable);
				PlayRing.stop();
				PlayRingIncoming.stop();
			}
		});

		btnSpeaker = (Button) findViewById(R.id.call_btn_speaker);
		btnSpeaker.setBackgroundResource(R.drawable.speaker_off);
		btnSpeaker.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// isSpeakeron tracks the speaker state; each tap switches the call's speaker mode
				// and then flips the flag.
				if (!isSpeakeron) {
					call.setSpeakerMode(true);
					btnSpeaker.setBackgroundResource(R.drawable.speaker);

				} else {
					call.setSpeakerMode(false);
					btnSpeaker.setBackgroundResource(R.drawable.speaker_off);
				}
				isSpeakeron = !isSpeakeron ? true : false;
			}
		});

		btnMicrofone = (Button) findViewById(R.id.call_btn_microfone);
		btnMicrofone.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Each tap toggles mute, and the icon shows the new state: microphone_off after
				// muting, microphone_on after unmuting.
				if (call.isMuted()) {
					call.toggleMute();
					btnMicrofone.setBackgroundResource(R.drawable.microphone_on);
				} else {
					call.toggleMute();
					btnMicrofone.setBackgroundResource(R.drawable.microphone_off);
				}
			}
		});

		LinearLayout numberOne = (LinearLayout) findViewById(R.id.dialpadNumOne);
		LinearLayout numberTwo = (LinearLayout) findViewById(R.id.dialpadNumTwo);
		LinearLayout numberThree = (LinearLayout) findViewById(R.id.dialpadNumThree);
		LinearLayout numberFour = (LinearLayout) findViewById(R.id.dialpadNumFour);
		LinearLayout numberFive = (LinearLayout) findViewById(R.id.dialpadNumFive);
		LinearLayout numberSix = (LinearLayout) findViewById(R.id.dialpadNumSix);
		LinearLayout numberSeven = (LinearLayout) findViewById(R.id.dialpadNumSeven);
		LinearLayout numberEight = (LinearLayout) findViewById(R.id.dialpadNumEight);
		LinearLayout numberNine = (LinearLayout) findViewById(R.id.dialpadNumNine);
		LinearLayout numberStar = (LinearLayout) findViewById(R.id.dialpadNumStar);
		LinearLayout numberZero = (LinearLayout) findViewById(R.id.dialpadNumZero);
		LinearLayout numberGrate = (LinearLayout) findViewById(R.id.dialpadNumGrate);

		// sendDtmf takes tone codes: 0 to 9 for the digits, 10 for star and 11 for the pound key,
		// which numberGrate sends.
		numberOne.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(1);
			}
		});

		numberTwo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(2);
			}
		});

		numberThree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(3);
			}
		});

		numberFour.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(4);
			}
		});

		numberFive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(5);
			}
		});

		numberSix.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(6);
			}
		});

		numberSeven.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(7);
			}
		});

		numberEight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(8);
			}
		});

		numberNine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(9);
			}
		});

		numberStar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(10);
			}
		});

		numberZero.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(0);
			}
		});

		numberGrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				call.sendDtmf(11);
			}
		});

	}

	/**
	 * 
	 * Initiate all needed servives
	 **/
	private void initServives() {

		// The mode, ringer mode and speakerphone flag are saved here, before any call changes
		// them, so endCalling can restore them.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		oldAudioMode = audioManager.getMode();
		oldRingerMode = audioManager.getRingerMode();

		oldIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

		context = getApplicationContext();
		res = getResources();
		mApplication = (SipApplication) getApplication();

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mproximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

	}

	/**
	 * Recomputes elapsed time from startTime rather than counting ticks, and reschedules itself
	 * every 500 ms until it is removed. For example, 125,400 ms gives 125 seconds and 2 minutes,
	 * shown as 2:05.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			millis = System.currentTimeMillis() - startTime;
			// total call duration in seconds, also stored in the call log
			seconds = (int) (millis / 1000);
			int minutes = seconds / 60;

			timeCalling.setText(String.format("%d:%02d", minutes, seconds % 60));
			timeCalling.setTextSize(40.0f);

			timerHandler.postDelayed(this, 500);
		}
	};

	/**
	 * Listener for the dialled call; busy, error and remote end all run endCalling.
	 */
	private SipAudioCall.Listener callOutgoingListener = new SipAudioCall.Listener() {

		@Override
		public void onCallBusy(SipAudioCall call) {
			endCalling();
		}

		@Override
		public void onCallEnded(SipAudioCall call) {
			timerHandler.removeCallbacks(timerRunnable);
			endCalling();
		}

		@Override
		@SuppressLint("NewApi")
		public void onCallEstablished(final SipAudioCall call) {
			// On connect, the ringback stops and the timer starts from zero, with audio through
			// the earpiece and the microphone unmuted.
			PlayRing.stop();
			startTime = System.currentTimeMillis();
			timerHandler.postDelayed(timerRunnable, 0);
			call.setSpeakerMode(false);
			call.startAudio();
			if (call.isMuted())
				call.toggleMute();

			updateStatus(call);
		};

		@Override
		public void onRingingBack(SipAudioCall call) {
			// Plays the ringback tone while the far end rings.
			PlayRing.play(getApplicationContext());
		}

		@Override
		public void onError(SipAudioCall call, int errorCode, String errorMessage) {
			endCalling();
		}

		@Override
		public void onCalling(SipAudioCall call) {
			updateStatus(call);
			try {
				// Keeps the call attempt going with a 30-second timeout.
				call.continueCall(30);
			} catch (SipException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRinging(SipAudioCall call, SipProfile caller) {
			try {
				// A SipException from answering here is dropped without any status change.
				call.answerCall(30);
			} catch (SipException e) {
			}
		}
	};

	/**
	 * Back is consumed without calling super, so it only hides the dialpad and never leaves the
	 * call screen.
	 */
	@Override
	public void onBackPressed() {
		DTMFDialpad.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		// Releases the proximity listener whenever the screen is paused.
		mSensorManager.unregisterListener(listener);
		super.onPause();
	}

	/**
	 * Called when an outgoing call is placed or an incoming one connects. A reading of 0 (object
	 * near) hides lockScreen and the dialpad; any other value shows lockScreen again.
	 */
	private void setOnOffScreen() {
		listener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.values[0] == 0)
					lockedScreen();
				else
					unlockedScreen();

			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			private void unlockedScreen() {
				lockScreen.setVisibility(View.VISIBLE);
			}

			private void lockedScreen() {
				lockScreen.setVisibility(View.GONE);
				DTMFDialpad.setVisibility(View.GONE);
			}
		};

		mSensorManager.registerListener(listener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_UI);
	}

}
