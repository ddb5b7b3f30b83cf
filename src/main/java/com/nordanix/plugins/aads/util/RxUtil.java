package com.nordanix.plugins.aads.util;

import rx.functions.Func2;

/**
 * RxJava helpers.
 */
public class RxUtil {
    /**
     * A combiner that keeps its first argument.
     */
    public static <T> Func2<T, Object, T> first() {
        return new Func2<T, Object, T>() {
            @Override public T call(T t, Object o) {
                return t;
            }
        };
    }
}
