/*
 * Stateless static helpers for argument checks, null-tolerant lookups, string building, list
 * chunking and posting work to the Android main thread. The single-object str is the base the
 * other string helpers use, so a null anywhere in their input becomes an empty string.
 */
package com.nordanix.plugins.aads.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Utility methods.
 */
public class Common {
    public static void require(boolean requirement) {
        if (!requirement) {
            throw new IllegalArgumentException();
        }
    }

    public static void require(boolean requirement, String message) {
        if (!requirement) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns; the return type lets a caller write throw propagate(t) to
     * end a branch. Errors and unchecked exceptions pass through unchanged, while checked ones are
     * wrapped in a RuntimeException.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error)throwable;
        } else if (throwable instanceof RuntimeException) {
            throw (RuntimeException)throwable;
        } else {
            throw new RuntimeException(throwable);
        }
    }

    /**
     * The runnable is queued on the main looper even when this is called from the UI thread, so it
     * always runs later. A false result from post becomes an IllegalStateException.
     */
    public static void runOnUIThread(Runnable runnable) {
        require(runnable != null, "runnable == null");
        Handler h = new Handler(Looper.getMainLooper());
        if (!h.post(runnable)) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static <T> T or(T a, T o) {
        return a != null ? a : o;
    }

    public static String str(Object o) {
        return o != null ? o.toString() : "";
    }

    public static String str(Object ...objs) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objs) {
            sb.append(str(obj));
        }
        return sb.toString();
    }

    public static Class cls(Object obj) {
        return obj != null ? obj.getClass() : null;
    }

    public static <T, V> V get(Map<T, V> map, T o) {
        return get(map, o, null);
    }

    /**
     * containsKey is consulted only when get yields null. So a key stored with a null value
     * returns null, while a missing key, a null map or a null key returns defaultValue.
     */
    public static <T, V> V get(Map<? extends T, ? extends V> map, T o, V defaultValue) {
        V ret = defaultValue;
        if (map != null && o != null) {
            V v = map.get(o);
            if (v != null || map.containsKey(o)) {
                ret = v;
            }
        }

        return ret;
    }

    public static <T> T get(T[] os, int index) {
        return (os != null && index >= 0 && index < os.length) ? os[index] : null;
    }

    /**
     * The first flag puts the separator only between items: joining [a, null, b] with "," gives
     * "a,,b". A null iterable gives an empty string.
     */
    public static <T> String stringJoin(Object sep, Iterable<T> iterable) {
        String s;

        if (iterable != null) {
            StringBuilder sb = new StringBuilder();
            String strSep = str(sep);
            boolean first = true;
            for (T e : iterable) {
                if (!first) {
                    sb.append(strSep);
                }
                first = false;
                sb.append(str(e));
            }
            s = sb.toString();
        } else {
            s = "";
        }

        return s;
    }

    @SafeVarargs
    public static <T> String stringJoin(Object sep, T ...os) {
        return stringJoin(sep, Arrays.asList(os));
    }

    /**
     * Chunks are subList views of the input, not copies; 5 items with n = 2 give [0,2), [2,4) and
     * [4,5). A null or empty list, or n <= 0, gives an immutable empty list.
     */
    public static <T> List<List<T>> partition(List<T> list, int n) {
        List<List<T>> partitions;

        if (list != null && !list.isEmpty() && n > 0) {
            partitions = new ArrayList<>();
            for (int i = 0; i < list.size(); i += n) {
                partitions.add(list.subList(i, Math.min(i + n, list.size())));
            }
        } else {
            partitions = Collections.emptyList();
        }

        return partitions;
    }
}
