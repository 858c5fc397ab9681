package com.calsatra.ipphone.sip;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Build;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.text.ParseException;

import stubserver.CrashReportSender;

/**
 * Holds the SIP manager and the registered local profile for the whole process. Crash reports are
 * collected by ACRA and handed to CrashReportSender: no form or mail address is configured.
 */
@ReportsCrashes(formKey = "")
public class SipApplication extends Application {

	private static final String SIP_DOMAIN = "sip.provider.example";

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	private SipManager manager;
	private SipProfile localProfile;
	private InComingCallReceiver callReceiver;
	/**
	 * Only changed through setRegistered; this class never sets it itself.
	 */
	private boolean registered = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		// reports go to the stand-in of the report server, which keeps them on this machine
		ACRA.getErrorReporter().setReportSender(new CrashReportSender(this));

		// In auth mode 1 the connection service starts with the process.
		if (ipPref.getSettings(this, IpPhonePreferences.AUTH_MODE, 0) == 1) {
			try {
				startService(new Intent(this, ServiceConnection.class));
			} catch (IllegalStateException e) {
				// the process was started in the background (API 26+): the next launch starts it
				e.printStackTrace();
			}
		}
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public SipManager getSipManager() {
		// Created on first use. SipManager.newInstance returns null where SIP is unsupported, so
		// isSipAvailable checks for that too.
		if (manager == null)
			manager = SipManager.newInstance(this);
		return manager;
	}

	public boolean isSipAvailable() {
		return SipManager.isApiSupported(this) && SipManager.isVoipSupported(this)
				&& getSipManager() != null;
	}

	/**
	 * Opens the user's SIP account (user CalsatraSip, password Password, port by the SipPort index)
	 * and registers it. Incoming calls reach InComingCallReceiver only when ReceiveIncomingCall is
	 * "1".
	 */
	public void sipRegister(SipRegistrationListener listener) {
		String sipUser = ipPref.getSettings(this, IpPhonePreferences.COMTUBESIP, "");
		// SIP_PORT stores an index into portArray, not a port. A bad index or number throws to the
		// caller here and is not reported through the listener.
		int port = Integer.parseInt(IpPhonePreferences.portArray[Integer.parseInt(ipPref
				.getSettings(this, IpPhonePreferences.SIP_PORT, "0"))]);

		// Removes the receiver of the previous registration, so re-registering never leaves two.
		unRegisterCallReceiver();
		try {
			// The previous profile is closed before the new one is opened.
			if (localProfile != null) {
				getSipManager().close(localProfile.getUriString());
				localProfile = null;
			}
			SipProfile profile = new SipProfile.Builder(sipUser, SIP_DOMAIN)
					.setPassword(ipPref.getSettings(this, IpPhonePreferences.PASSWORD, ""))
					.setPort(port)
					.setDisplayName(ipPref.getSettings(this, IpPhonePreferences.LOGIN, ""))
					.build();

			// The action is prefixed with the package name, and the broadcast is limited to this
			// package.
			String action = getPackageName() + ".INCOMING_CALL";
			if ("1".equals(ipPref.getSettings(this, IpPhonePreferences.RECEIVE_INCOMING_CALL, "0"))) {
				callReceiver = new InComingCallReceiver();
				// registered on the Application itself: the receiver casts its context to it
				if (Build.VERSION.SDK_INT >= 33)
					registerReceiver(callReceiver, new IntentFilter(action), RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(callReceiver, new IntentFilter(action));
			}
			// the SIP service fills the call extras in, so the PendingIntent must stay mutable
			Intent incoming = new Intent(action).setPackage(getPackageName());
			// Request code 0 with FLAG_UPDATE_CURRENT: every registration reuses the same
			// PendingIntent.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, incoming,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			getSipManager().open(profile, pi, listener);
			// Stored only after open succeeds, so sipStartCalling refuses calls after a failed
			// registration.
			localProfile = profile;
		} catch (ParseException e) {
			// Builder and open errors are reported as code -1, through the same listener as the
			// SIP stack's own failures.
			listener.onRegistrationFailed(sipUser + "@" + SIP_DOMAIN, -1, e.getMessage());
		} catch (SipException e) {
			listener.onRegistrationFailed(sipUser + "@" + SIP_DOMAIN, -1, e.getMessage());
		}
	}

	public SipAudioCall sipStartCalling(String peerUri, SipAudioCall.Listener listener)
			throws SipException {
		// No call is attempted before a successful sipRegister.
		if (localProfile == null)
			throw new SipException("no registered SIP profile");
		// The call attempt times out after 30 s.
		return getSipManager().makeAudioCall(localProfile.getUriString(), peerUri, listener, 30);
	}

	public void sipEndCalling(SipAudioCall call) {
		// A null call is ignored. close() runs even when endCall fails.
		if (call == null)
			return;
		try {
			call.endCall();
		} catch (SipException e) {
			e.printStackTrace();
		}
		call.close();
	}

	/** Opens the call screen for an incoming call, handing on the SIP service's extras. */
	public void sipAnswerIncomingCall(Intent incoming) {
		Intent intent = new Intent(this, ActCall.class);
		// NEW_TASK is required to start an activity from the Application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(incoming);
		// Marks the call as incoming for the call screen.
		intent.putExtra("typeCall", IpPhonePreferences.INCOMMING_CALL);
		startActivity(intent);
	}

	public void unRegisterCallReceiver() {
		// Safe to call when no receiver is registered: the field is null then.
		if (callReceiver != null) {
			unregisterReceiver(callReceiver);
			callReceiver = null;
		}
	}
}
