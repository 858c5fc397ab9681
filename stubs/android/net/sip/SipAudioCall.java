// Stand-in for android.net.sip.SipAudioCall (the SDK 35 framework no longer has android.net.sip): one
// audio call of the stand-in SIP stack (see SipManager). It keeps the call's state (answered, ended,
// muted, speaker, audio, DTMF digits sent) and tells its Listener about each step on the main Looper.
package android.net.sip;

import android.os.Handler;
import android.os.Looper;

public class SipAudioCall {

    /** Callbacks of a call; every method does nothing unless overridden. */
    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private interface Step {
        void run(Listener l);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final SipSession session;
    private final boolean incoming;
    private Listener listener;
    private boolean inCall, ended, muted, speaker, audioStarted, onHold;
    private final StringBuilder dtmf = new StringBuilder();

    SipAudioCall(SipSession session, boolean incoming) {
        this.session = session;
        this.incoming = incoming;
        session.call = this;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SipProfile getLocalProfile() {
        return session.getLocalProfile();
    }

    public SipProfile getPeerProfile() {
        return session.getPeerProfile();
    }

    public synchronized boolean isInCall() {
        return inCall;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void toggleMute() {
        muted = !muted;
    }

    public synchronized void setSpeakerMode(boolean speakerMode) {
        speaker = speakerMode;
    }

    /**
     * This only sets a flag and no audio flows, unlike the platform, which starts the call's audio
     * stream.
     */
    public synchronized void startAudio() {
        if (inCall) audioStarted = true;
    }

    /** code 0-9 are the digits, 10 is '*', 11 is '#', 12-15 are 'A'-'D'. */
    public synchronized void sendDtmf(int code) {
        // This only records the digit, while the platform sends it to the peer.
        if (inCall && code >= 0 && code < 16) dtmf.append("0123456789*#ABCD".charAt(code));
    }

    public synchronized void answerCall(int timeout) throws SipException {
        if (ended) throw new SipException("call already ended");
        if (!incoming) throw new SipException("not an incoming call");
        if (inCall) return;
        inCall = true;
        post(l -> l.onCallEstablished(this), false);
    }

    public synchronized void continueCall(int timeout) throws SipException {
        if (ended) throw new SipException("call already ended");
        onHold = false;
    }

    public synchronized void endCall() throws SipException {
        if (ended) return;
        release();
        post(l -> l.onCallEnded(this), true);
    }

    /** Releases the call and drops its listener, which hears nothing more (as on the device). */
    public synchronized void close() {
        listener = null;
        release();
    }

    private void release() {
        ended = true;
        inCall = false;
        audioStarted = false;
        SipManager.forget(session);
    }

    /** Outgoing call: the peer answers at once (calling, ringing back, established). */
    void dial() {
        post(l -> l.onCalling(this), false);
        post(l -> l.onRingingBack(this), false);
        post(l -> {
            synchronized (this) {
                if (ended) return;
                inCall = true;
            }
            l.onCallEstablished(this);
        }, false);
    }

    private void post(Step step, boolean evenIfEnded) {
        main.post(() -> {
            Listener l = listener;
            synchronized (this) {
                if (l == null || (ended && !evenIfEnded)) return;
            }
            step.run(l);
        });
    }
}
