/*
 * Looks a placement name up in the given map and falls back to the default when the name has no
 * entry. The map is kept by reference, so later changes to it are seen. With a null default,
 * unmapped names come back as null.
 */
package com.nordanix.plugins.aads.util;

import com.nordanix.plugins.aads.IPlacementMapper;

import java.util.Map;

/**
 * Maps a placement to its configured value, else to the default value.
 */
public class PlacementMapper implements IPlacementMapper {
    private final Map<String, String> mPlacementToValue;
    private final String mDefaultValue;

    public PlacementMapper(Map<String, String> placementToValue, String defaultValue) {
        Common.require(placementToValue != null, "placementToValue == null");
        mPlacementToValue = placementToValue;
        mDefaultValue = defaultValue;
    }

    @Override public Object mapPlacement(String name) {
        return Common.get(mPlacementToValue, name, mDefaultValue);
    }
}
