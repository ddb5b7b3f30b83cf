/*
 * Builds analytics and attribution objects from a string property map, leaving out any backend
 * whose required properties are missing or blank. createAnalytics merges default device data with
 * the caller's data and normalizes its boolean entries. It then collects the backends: the
 * AWS-backed one if configured, and the shared-preferences one unless disabled. It hands them to
 * Analytics and starts a session before returning. createAdjust either builds and initializes the
 * real client or returns a proxy whose methods do nothing and return null, false or zero. Each
 * factory creates one application context, event bus and single-thread executor, and all the
 * objects it makes share them.
 */
package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.astats.adjust.GluAdjust;
import com.nordanix.plugins.astats.adjust.GluAdjustImpl;
import com.nordanix.plugins.astats.gluanalytics.AWSProperties;
import com.nordanix.plugins.astats.gluanalytics.GluAnalytics;
import com.nordanix.plugins.astats.util.Common;
import com.nordanix.plugins.astats.util.EventBus;
import com.nordanix.plugins.astats.util.LocalBroadcastManagerEventBus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AStatsFactory {
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final Context mApplicationContext;
    private final EventBus mEventBus;
    /**
     * Handed to the analytics backend so that its submissions run one at a time, in the order they
     * are queued.
     */
    private final ExecutorService mExecutor;
    private final long mMaxCallDurationMillis;
    /**
     * Shared by every no-op proxy; the handler keeps no state, so one instance can serve any
     * interface.
     */
    private static final InvocationHandler NULL_INVOCATION_HANDLER = new NullInvocationHandler();

    public AStatsFactory(Context context) {
        this(context, 0L);
    }

    public AStatsFactory(Context context, long maxCallDurationMillis) {
        Common.require(context != null, "context == null");
        // Holding the application context means the factory and everything it builds don't keep
        // the caller's Activity reachable.
        mApplicationContext = context.getApplicationContext();
        mEventBus = LocalBroadcastManagerEventBus.getInstance(mApplicationContext);

        // all data is submitted from a single thread / queue
        mExecutor = Executors.newSingleThreadExecutor();
        mMaxCallDurationMillis = maxCallDurationMillis;
        mLog.info("AStats Version: {}", "2.16.4");
    }

    /**
     * entrySep and kvSep are regular expressions passed to String.split, which is why createAdjust
     * escapes the pipe. For example, "a;1|b;2" gives {a=1, b=2}. An entry that doesn't split into
     * exactly two parts throws, such as "a" or "a;1;2". Because split drops trailing empty
     * strings, "a;" throws too. A null or blank input gives an empty map, and a later duplicate
     * key overwrites an earlier one.
     */
    public static Map<String, String> parseMap(String s, String entrySep, String kvSep) {
        Map<String, String> ret = new ArrayMap<>();

        if (s != null) {
            String trimmed = s.trim();
            if (trimmed.length() > 0) {

                String[] pairs = trimmed.split(entrySep);
                for (String pair : pairs) {
                    String[] kv = pair.split(kvSep);
                    if (kv.length != 2) {
                        throw new IllegalArgumentException(String.format("Failed to parse entry %s", pair));
                    }
                    ret.put(kv[0], kv[1]);
                }
            }
        }

        return ret;
    }

    public Analytics createAnalytics(Map<String, String> map, boolean debug, Map<Integer, String> extraData) {

        Map<Integer, String> data = AnalyticsData.buildDefault(mApplicationContext);
        // Caller entries replace defaults with the same key, and normalization runs afterwards so
        // that overridden values are checked as well.
        data.putAll(extraData);
        validateData(data);
        List<AnalyticsImpl> ans = new ArrayList<>();
        AnalyticsDataGetterImpl ag = null;

        {
            AnalyticsImpl gluAnalytics = createGluAnalyticsImpl(map, debug, data);
            if (gluAnalytics != null) {
                ans.add(gluAnalytics);
                // The AWS backend doubles as the data getter only when it implements that
                // interface; otherwise the empty getter below is used.
                if (gluAnalytics instanceof AnalyticsDataGetterImpl) {
                    ag = (AnalyticsDataGetterImpl) gluAnalytics;
                }
            }
        }

        {
            // On by default. Boolean.parseBoolean is true only for "true", ignoring case, so any
            // other value, "yes" included, disables this backend.
            String sharedAnalyticsEnabled = getPropertyWithDefault(map, "ASTATS_SHARED_PREFERENCES_ANALYTICS_ENABLED", "true");
            if (Boolean.parseBoolean(sharedAnalyticsEnabled)) {
                SharedPreferences prefs = mApplicationContext.getSharedPreferences("glushared", Context.MODE_PRIVATE);
                AnalyticsImpl sharedAnalytics = new SharedPreferencesAnalytics(mApplicationContext, prefs);
                ans.add(sharedAnalytics);
            }
        }

        // Replaces each entry in place with wrapObject's result, keeping the list order.
        for (int i = 0; i < ans.size(); i++) {
            AnalyticsImpl impl = ans.get(i);
            ans.set(i, wrapObject(impl, AnalyticsImpl.class));
        }

        // With no backend acting as data getter, Analytics receives one that returns empty strings
        // for device id, game name and environment.
        if (ag == null) {
            ag = new AnalyticsDataGetterImpl() {
                @Override
                public String getDeviceId() {
                    return "";
                }

                @Override
                public String getGameName() {
                    return "";
                }

                @Override
                public String getEnvironment() {
                    return "";
                }
            };
        }
        Analytics ret = new Analytics(ans, ag, mEventBus, data);
        // Callers therefore receive an Analytics already in a session.
        ret.startSession();
        return ret;
    }

    public GluAdjust createAdjust(Map<String, String> map, boolean isDebug) {
        String appToken = getProperty(map, "ASTATS_ADJUST_APP_TOKEN");
        String adjustEventMapping = getProperty(map, "ASTATS_ADJUST_EVENT_MAPPING");
        GluAdjust adjust;
        // getProperty trims values, so a whitespace-only token or mapping counts as missing and
        // yields the no-op proxy instead of an error.
        if (TextUtils.isEmpty(appToken) || TextUtils.isEmpty(adjustEventMapping)) {
            adjust = nullProxy(GluAdjust.class);
        }
        else {
            // The mapping lists name;token pairs separated by '|', e.g.
            // "purchase;abc1|level;xyz2". A malformed entry throws IllegalArgumentException out of
            // createAdjust.
            Map<String, String> eventNameToToken = parseMap(adjustEventMapping, "\\|", ";");
            GluAdjustImpl ret = new GluAdjustImpl(mApplicationContext, isDebug, appToken, eventNameToToken);
            // Initialized before wrapping, so the caller only ever gets an initialized client.
            ret.init();
            adjust = wrapObject(ret, GluAdjust.class);
        }
        return adjust;
    }

    /**
     * The unchecked cast holds because the proxy implements exactly c. c must be an interface, or
     * newProxyInstance throws IllegalArgumentException.
     */
    private static <T> T nullProxy(Class<T> c) {
        ClassLoader loader = c.getClassLoader();
        Class<?>[] intfs = new Class<?>[]{c};
        return (T) Proxy.newProxyInstance(loader, intfs, NULL_INVOCATION_HANDLER);
    }

    private static String getProperty(Map<String, String> map, String key) {
        // A null map throws here. A missing key or a value that is blank after trimming is treated
        // as absent by every caller.
        String val = map.get(key);
        return val != null ? Common.emptyToNull(val.trim()) : null;
    }

    private static String getPropertyWithDefault(Map<String, String> map, String key, String defaultValue) {
        String val = getProperty(map, key);
        return or(val, defaultValue);
    }

    private static <T> T or(T v1, T o) {
        return (v1 == null) ? o : v1;
    }

    private AnalyticsImpl createGluAnalyticsImpl(Map<String, String> map, boolean debug, Map<Integer, String> extraData) {
        AWSProperties awsProps = new AWSProperties(getProperty(map, "ASTATS_AWS_ACCOUNT_ID"), getProperty(map, "ASTATS_AWS_IDENTITY_POOL_ID"),
                getProperty(map, "ASTATS_AWS_UNAUTHENTICATED_ROLE_ARN"), getProperty(map, "ASTATS_AWS_AUTHENTICATED_ROLE_ARN"),
                getProperty(map, "ASTATS_AWS_REGION"));
        String appName = getProperty(map, "ASTATS_GLUANALYTICS_APP_NAME");
        boolean canInitialize = false;
        // The authenticated role ARN is read but not required. Every other AWS field and the app
        // name must be non-blank, or null is returned and createAnalytics skips this backend.
        if (!TextUtils.isEmpty(awsProps.accountId) && !TextUtils.isEmpty(awsProps.identityPoolId) && !TextUtils.isEmpty(awsProps.unauthenticatedRoleArn)
                && !TextUtils.isEmpty(awsProps.region) && !TextUtils.isEmpty(appName)) {
            canInitialize = true;
        }

        GluAnalytics analytics;
        if (!canInitialize) {
            analytics = null;
        }
        else {
            String geoLookUp = getPropertyWithDefault(map, "ASTATS_GLUON_GEOLOOKUP", "http://geo.service.example/geoservice/v1/location");
            // The default stream follows the debug flag, but env below always does. An explicitly
            // set stream in a debug build therefore still reports env QA.
            String streamName = getPropertyWithDefault(map, "ASTATS_GLUANALYTICS_STREAM", debug ? "glu_mobile_kinesis_qa" : "glu_mobile_kinesis_prod");
            String cleanJsonDataProp = getPropertyWithDefault(map, "ASTATS_GLUANALYTICS_CLEAN_JSON_DATA", "true");
            // Boolean.valueOf is true only for "true", ignoring case, so a value such as "1" turns
            // these flags off.
            boolean cleanJsonData = Boolean.valueOf(cleanJsonDataProp);
            String sendSequenceNumberProp = getPropertyWithDefault(map, "ASTATS_GLUANALYTICS_SEND_SEQUENCE_NUMBER", "true");
            boolean sendSequenceNumber = Boolean.valueOf(sendSequenceNumberProp);
            String sharedPrefsName = getPropertyWithDefault(map, "ASTATS_GLUANALYTICS_SHAREDPREFS_NAME", "glu-analytics");
            String kinesisDirectory = getPropertyWithDefault(map, "ASTATS_GLUANALYTICS_KINESIS_DIR", "glukinesis");

            String env;
            if (debug) {
                env = "QA";
            }
            else {
                env = "PROD";
            }

            URL geoLookUpUrl;
            // A malformed geo URL, whether the default or one from the map, aborts creation with
            // IllegalArgumentException rather than falling back.
            try {
                geoLookUpUrl = new URL(geoLookUp);
            }
            catch (MalformedURLException e) {
                throw new IllegalArgumentException("Failed to parse geo url", e);
            }

            analytics = new GluAnalytics(mApplicationContext, mExecutor, appName, streamName, env, extraData, geoLookUpUrl, cleanJsonData, sendSequenceNumber, mApplicationContext.getSharedPreferences(
                    sharedPrefsName, Context.MODE_PRIVATE), kinesisDirectory, awsProps);
        }

        return analytics;
    }

    private <T> T wrapObject(T o, Class<T> c) {
        return o;
    }

    // Normalizes the boolean-valued analytics properties to "1" / "0".
    private void validateData(Map<Integer, String> map) {
        fixBoolean(map, 0);
        fixBoolean(map, 40);
        fixBoolean(map, 92);
        fixBoolean(map, 170);
    }

    /**
     * Only the exact strings "1"/"true" and "0"/"false" are kept, rewritten as "1" or "0". A value
     * such as "TRUE" or "yes" is logged and removed, and an absent or empty value is removed
     * silently, so the key ends up holding "1", "0" or nothing.
     */
    private void fixBoolean(Map<Integer, String> map, int property) {
        String val = map.get(property);
        if (TextUtils.equals(val, "1") || TextUtils.equals(val, "true")) {
            map.put(property, "1");
        }
        else if (TextUtils.equals(val, "0") || TextUtils.equals(val, "false")) {
            map.put(property, "0");
        }
        else {
            if (!TextUtils.isEmpty(val)) {
                mLog.warn("Unsupported value for {} - {}", property, val);
            }
            map.remove(property);
        }
    }

    /**
     * Forwards each proxy call to the wrapped object and warns when the call takes at least the
     * limit. The check sits in finally, so calls that throw are timed too, and a limit of 0 makes
     * every call log.
     */
    private static class StopwatchInvocationHandler implements InvocationHandler {
        private final Object mObj;
        private final long mMaxTimeNano;
        private final Logger mLog = LoggerFactory.getLogger(getClass());

        public StopwatchInvocationHandler(Object obj, long maxTimeMillis) {
            mObj = obj;
            // Milliseconds to nanoseconds: 250 ms becomes 250,000,000 ns.
            mMaxTimeNano = 1000000 * maxTimeMillis;
        }

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            long start = System.nanoTime();
            try {
                return method.invoke(mObj, objects);
            }
            finally {
                long end = System.nanoTime();
                long duration = end - start;
                if (duration >= mMaxTimeNano && mLog.isWarnEnabled()) {
                    // Nanoseconds times 1e-6 gives milliseconds to three decimals, e.g. 1234567 ns
                    // prints as 1.235.
                    String sDuration = String.format("%.3f", duration * 1e-6);
                    mLog.warn("Method {}.{}({}) blocked for {}ms", mObj.getClass(), method.getName(), objects, sDuration);
                }
            }
        }
    }

    /**
     * Answers every call without doing anything. Primitive return types get a boxed zero or false
     * so the proxy can unbox the result, while void and every reference type get null. An
     * interface method returning a number therefore reads 0, and a boolean reads false.
     */
    private static class NullInvocationHandler implements InvocationHandler {

        @Override
        public Object invoke(Object o, Method method, Object[] objects) throws Throwable {
            Object result = null;
            Class<?> retType = method.getReturnType();
            if (retType.isPrimitive()) {
                if (retType.isArray()) {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType.toString()));
                }
                if (retType.equals(int.class)) {
                    result = Integer.valueOf(0);
                }
                else if (retType.equals(short.class)) {
                    result = Short.valueOf((short) 0);
                }
                else if (retType.equals(byte.class)) {
                    result = Byte.valueOf((byte) 0);
                }
                else if (retType.equals(long.class)) {
                    result = Long.valueOf(0L);
                }
                else if (retType.equals(char.class)) {
                    result = Character.valueOf((char) 0);
                }
                else if (retType.equals(float.class)) {
                    result = Float.valueOf(0.0f);
                }
                else if (retType.equals(double.class)) {
                    result = Double.valueOf(0.0);
                }
                else if (retType.equals(boolean.class)) {
                    result = Boolean.valueOf(false);
                }
                else if (retType.equals(void.class)) {
                    result = null;
                }
                else {
                    throw new UnsupportedOperationException(String.format("Unsupported return type %s", retType.toString()));
                }
            }

            return result;
        }
    }
}
