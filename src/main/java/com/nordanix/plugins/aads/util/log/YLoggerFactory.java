package com.nordanix.plugins.aads.util.log;

/**
 * Makes a YLogger tagged with a class's name.
 */
public class YLoggerFactory {
    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }
}
