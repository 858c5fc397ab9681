// Stand-in for android.net.sip.SipException (the SDK 35 framework no longer has android.net.sip).
package android.net.sip;

public class SipException extends Exception {
    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
