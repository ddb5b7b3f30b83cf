package com.nordanix.plugins.aads;

/**
 * Maps a placement name to the network's value for it, or null.
 */
public interface IPlacementMapper {
    Object mapPlacement(String name);
}
