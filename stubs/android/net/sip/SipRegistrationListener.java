// Stand-in for android.net.sip.SipRegistrationListener (the SDK 35 framework no longer has android.net.sip).
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
