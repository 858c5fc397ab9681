// Stand-in for android.net.sip.SipProfile (the SDK 35 framework no longer has android.net.sip): a SIP
// account (user, domain, port, password, display name) made by its Builder.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private int port = 5060;
    private String password;
    private String displayName;

    private SipProfile() {
    }

    /** Parses "sip:user@domain[:port]" or "user@domain" (a peer address given as a string). */
    static Builder parse(String uri) throws ParseException {
        String s = uri == null ? "" : uri.trim();
        if (s.startsWith("sip:")) s = s.substring(4);
        int at = s.indexOf('@');
        if (at <= 0 || at == s.length() - 1) throw new ParseException("not a SIP URI: " + uri, 0);
        return new Builder(s.substring(0, at), s.substring(at + 1));
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain + (port == 5060 ? "" : ":" + port);
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    String getPassword() {
        return password;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) throws ParseException {
            // A null user name or domain gives ParseException in this stub, unlike Android's
            // SipProfile.Builder, which throws NullPointerException when either is null.
            if (userName == null || serverDomain == null || userName.isEmpty() || serverDomain.isEmpty())
                throw new ParseException("empty user name or domain", 0);
            profile.userName = userName;
            int colon = serverDomain.lastIndexOf(':');
            if (colon > 0) {
                try {
                    profile.port = Integer.parseInt(serverDomain.substring(colon + 1));
                    serverDomain = serverDomain.substring(0, colon);
                } catch (NumberFormatException e) {
                    throw new ParseException("bad port in " + serverDomain, colon + 1);
                }
            }
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setPort(int port) {
            if (port > 65535 || port < 1000) throw new IllegalArgumentException("incorrect port number: " + port);
            profile.port = port;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        public SipProfile build() {
            SipProfile p = new SipProfile();
            p.userName = profile.userName;
            p.domain = profile.domain;
            p.port = profile.port;
            p.password = profile.password;
            p.displayName = profile.displayName;
            return p;
        }
    }
}
