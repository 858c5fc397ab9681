// Stand-in for android.net.sip.SipManager (the SDK 35 framework no longer has android.net.sip): a plain
// in-process SIP stack that lets the code run without a SIP server. Opening a profile registers it
// (onRegistering, then onRegistrationDone, or onRegistrationFailed without a password); makeAudioCall
// dials a peer that answers (see SipAudioCall); incomingCall(...) plays a call from a peer to the open
// profiles by sending their incoming-call PendingIntent with the call id and offer extras, as the device
// stack does. Callbacks arrive on the main Looper. The stack is device-wide, so its state is static; a
// new application (a new test) starts it afresh.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SipManager {
    public static final String EXTRA_CALL_ID = "android:sipCallID";
    public static final String EXTRA_OFFER_SD = "android:sipOffer";
    public static final int INCOMING_CALL_RESULT_CODE = 101;
    /** SipErrorCode.INVALID_CREDENTIALS of the platform. */
    private static final int INVALID_CREDENTIALS = -8;
    private static final long REGISTRATION_SECONDS = 3600;

    private static class Opened {
        SipProfile profile;
        PendingIntent incomingCallIntent;
    }

    private static final Map<String, Opened> OPEN = new LinkedHashMap<>();
    private static final Map<String, SipSession> SESSIONS = new HashMap<>();
    private static Context device;
    private static int lastCallId;

    private final Handler main = new Handler(Looper.getMainLooper());

    private SipManager() {
    }

    public static SipManager newInstance(Context context) {
        if (!isApiSupported(context)) return null;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (SipManager.class) {
            if (device != app) {
                device = app;
                OPEN.clear();
                SESSIONS.clear();
            }
        }
        return new SipManager();
    }

    /**
     * This is always true in this stub. The platform answers from the device's SIP feature, and
     * newInstance then gives null where that feature is missing.
     */
    public static boolean isApiSupported(Context context) {
        return true;
    }

    /**
     * This is always true here, unlike the platform, which checks the device's SIP VoIP feature.
     */
    public static boolean isVoipSupported(Context context) {
        return true;
    }

    public static boolean isIncomingCallIntent(Intent intent) {
        return intent != null && intent.getStringExtra(EXTRA_CALL_ID) != null
                && intent.getStringExtra(EXTRA_OFFER_SD) != null;
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        if (localProfile == null) throw new SipException("no local profile");
        final String uri = localProfile.getUriString();
        Opened o = new Opened();
        o.profile = localProfile;
        o.incomingCallIntent = incomingCallPendingIntent;
        synchronized (SipManager.class) {
            OPEN.put(uri, o);
        }
        if (listener == null) return;
        main.post(() -> listener.onRegistering(uri));
        main.post(() -> {
            synchronized (SipManager.class) {
                if (OPEN.get(uri) != o) return;
            }
            String password = localProfile.getPassword();
            if (password == null || password.isEmpty())
                listener.onRegistrationFailed(uri, INVALID_CREDENTIALS, "no password for " + uri);
            else
                listener.onRegistrationDone(uri, System.currentTimeMillis() + REGISTRATION_SECONDS * 1000);
        });
    }

    public void close(String localProfileUri) throws SipException {
        synchronized (SipManager.class) {
            OPEN.remove(localProfileUri);
        }
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        SipProfile local, peer;
        try {
            synchronized (SipManager.class) {
                Opened o = OPEN.get(localProfileUri);
                local = o != null ? o.profile : SipProfile.parse(localProfileUri).build();
            }
            peer = SipProfile.parse(peerProfileUri).build();
        } catch (ParseException e) {
            throw new SipException("bad SIP URI", e);
        }
        SipAudioCall call = new SipAudioCall(newSession(local, peer), false);
        call.setListener(listener);
        call.dial();
        return call;
    }

    public SipSession getSessionFor(Intent incomingCallIntent) throws SipException {
        String callId = incomingCallIntent == null ? null : incomingCallIntent.getStringExtra(EXTRA_CALL_ID);
        synchronized (SipManager.class) {
            SipSession s = callId == null ? null : SESSIONS.get(callId);
            if (s == null) throw new SipException("no session for call " + callId);
            return s;
        }
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        if (!isIncomingCallIntent(incomingCallIntent)) throw new SipException("not an incoming call intent");
        SipSession session = getSessionFor(incomingCallIntent);
        SipAudioCall call;
        synchronized (SipManager.class) {
            call = session.call != null ? session.call : new SipAudioCall(session, true);
        }
        call.setListener(listener);
        return call;
    }

    /**
     * A peer calls in: every open profile that gave an incoming-call PendingIntent gets a new session,
     * and its PendingIntent is sent with EXTRA_CALL_ID and EXTRA_OFFER_SD. Returns the last call id sent,
     * or null when no profile takes incoming calls.
     */
    public static String incomingCall(String peerProfileUri, String peerDisplayName) throws SipException {
        SipProfile peer;
        try {
            peer = SipProfile.parse(peerProfileUri).setDisplayName(peerDisplayName).build();
        } catch (ParseException e) {
            throw new SipException("bad SIP URI", e);
        }
        List<Opened> targets;
        Context context;
        synchronized (SipManager.class) {
            targets = new ArrayList<>(OPEN.values());
            context = device;
        }
        String sent = null;
        for (Opened o : targets) {
            if (o.incomingCallIntent == null) continue;
            SipSession session = newSession(o.profile, peer);
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_CALL_ID, session.getCallId());
            fillIn.putExtra(EXTRA_OFFER_SD, "v=0\r\no=" + peer.getUserName() + " 0 0 IN IP4 127.0.0.1\r\ns=-\r\n"
                    + "c=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 0 RTP/AVP 0 8\r\n");
            try {
                o.incomingCallIntent.send(context, INCOMING_CALL_RESULT_CODE, fillIn);
                sent = session.getCallId();
            } catch (PendingIntent.CanceledException e) {
                forget(session);
            }
        }
        return sent;
    }

    private static synchronized SipSession newSession(SipProfile local, SipProfile peer) {
        SipSession s = new SipSession("call-" + (++lastCallId), local, peer);
        SESSIONS.put(s.getCallId(), s);
        return s;
    }

    static synchronized void forget(SipSession session) {
        SESSIONS.remove(session.getCallId());
    }
}
