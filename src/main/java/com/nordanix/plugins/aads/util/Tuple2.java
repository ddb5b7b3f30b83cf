/*
 * Pairs two values in final public fields, read as _1 and _2.
 */
package com.nordanix.plugins.aads.util;

/**
 * A pair of values.
 */
public class Tuple2<T1, T2> {
    public final T1 _1;
    public final T2 _2;

    public Tuple2(T1 _1, T2 _2) {
        this._1 = _1;
        this._2 = _2;
    }
}
