package com.nordanix.plugins.aads;

/**
 * An amount of an item granted by a source.
 */
public interface Reward {
    String getSource();

    int getAmount();

    String getItem();
}
