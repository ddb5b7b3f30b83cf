// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the members the project uses. start plays the SDK's part by recording the session and
// handing back a credential token derived from the app id and the user id.
package com.sponsorpay;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts SponsorPay sessions. Tests read the started sessions through getSessions.
 */
public class SponsorPay {

    /**
     * One call to start.
     */
    public static final class Session {
        public final String appId;
        public final String userId;
        public final String securityToken;
        public final String credentialToken;

        public Session(String appId, String userId, String securityToken, String credentialToken) {
            this.appId = appId;
            this.userId = userId;
            this.securityToken = securityToken;
            this.credentialToken = credentialToken;
        }
    }

    private static final List<Session> sSessions = new ArrayList<Session>();

    /**
     * Returns the credential token "appId:userId" (a null user id gives "appId:"), so the same app
     * and user share one currency account.
     */
    public static synchronized String start(String appId, String userId, String securityToken,
                                            Activity activity) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is empty");
        }
        final String token = credentialToken(appId, userId);
        sSessions.add(new Session(appId, userId, securityToken, token));
        return token;
    }

    /**
     * Test hook: the token start returns for this app and user.
     */
    public static String credentialToken(String appId, String userId) {
        return appId + ":" + (userId != null ? userId : "");
    }

    /**
     * Test hook: the sessions started so far, oldest first.
     */
    public static synchronized List<Session> getSessions() {
        return Collections.unmodifiableList(new ArrayList<Session>(sSessions));
    }

    /**
     * Test hook: forgets every session.
     */
    public static synchronized void reset() {
        sSessions.clear();
    }
}
