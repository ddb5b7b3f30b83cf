// Stand-in for the SponsorPay SDK, which no registry serves at the version this project calls:
// only the member the project uses. It records each reported action instead of sending it.
package com.sponsorpay.advertiser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reports completed actions. Tests read them through getReportedActions.
 */
public class SponsorPayAdvertiser {
    private static final List<String> sReportedActions = new ArrayList<String>();

    public static synchronized void reportActionCompletion(String actionId) {
        if (actionId == null || actionId.isEmpty()) {
            throw new IllegalArgumentException("actionId is empty");
        }
        sReportedActions.add(actionId);
    }

    /**
     * Test hook: the action ids reported so far, oldest first.
     */
    public static synchronized List<String> getReportedActions() {
        return Collections.unmodifiableList(new ArrayList<String>(sReportedActions));
    }

    /**
     * Test hook: forgets every reported action.
     */
    public static synchronized void reset() {
        sReportedActions.clear();
    }
}
