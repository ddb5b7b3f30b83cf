package com.nordanix.plugins.aads;

/**
 * Something that holds resources until destroy() releases them.
 */
public interface IDestroyable {
    void destroy();
}
