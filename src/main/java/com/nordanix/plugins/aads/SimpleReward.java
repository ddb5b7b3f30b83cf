/*
 * Holds a source, an amount and an item that are fixed at construction. The getters return them as
 * given, with no check on null strings or on the sign of the amount.
 */
package com.nordanix.plugins.aads;

/**
 * Immutable Reward.
 */
public class SimpleReward implements Reward {
    private final String mSource;
    private final int mAmount;
    private final String mItem;

    public SimpleReward(String source, int amount, String item) {
        mSource = source;
        mAmount = amount;
        mItem = item;
    }

    @Override public String getSource() {
        return mSource;
    }

    @Override public int getAmount() {
        return mAmount;
    }

    @Override public String getItem() {
        return mItem;
    }
}
