// Stand-in for android.net.sip.SipSession (the SDK 35 framework no longer has android.net.sip): one SIP
// dialog between a local and a peer profile, known by its call id.
package android.net.sip;

public class SipSession {
    private final String callId;
    private final SipProfile localProfile;
    private final SipProfile peerProfile;
    SipAudioCall call;

    SipSession(String callId, SipProfile localProfile, SipProfile peerProfile) {
        this.callId = callId;
        this.localProfile = localProfile;
        this.peerProfile = peerProfile;
    }

    public String getCallId() {
        return callId;
    }

    public SipProfile getLocalProfile() {
        return localProfile;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }
}
