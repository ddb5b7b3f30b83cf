/*
 * Checks the Common helpers: joining values with a separator, map lookup with a default, splitting
 * a list into chunks, and turning any Throwable into something that can be thrown unchecked.
 */
package com.nordanix.plugins.aads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonTest {
    @Test public void stringJoinSeparatesAndWritesNullsAsEmpty() {
        // A null is written as an empty field between separators, and a number is written as its
        // text.
        assertEquals("a,,3", Common.stringJoin(',', "a", null, 3));
        // A null iterable gives an empty string instead of throwing.
        assertEquals("", Common.stringJoin(',', (Iterable<Object>) null));
    }

    @Test public void getTellsANullMappingFromAMissingKey() {
        final Map<String, String> map = new HashMap<String, String>();
        map.put("null", null);
        map.put("k", "v");
        // A key mapped to null returns null; the default is used only when the key is absent.
        assertNull(Common.get(map, "null", "default"));
        assertEquals("default", Common.get(map, "missing", "default"));
        assertEquals("v", Common.get(map, "k", "default"));
    }

    @Test public void partitionChunksAndRefusesNonPositiveSizes() {
        final List<Integer> list = Arrays.asList(1, 2, 3, 4, 5);
        // Five items in chunks of 2 give [1, 2], [3, 4], [5]; the last chunk holds what is left.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Collections.singletonList(5)),
                Common.partition(list, 2));
        // A size of 0 gives an empty result instead of throwing.
        assertTrue(Common.partition(list, 0).isEmpty());
    }

    @Test public void propagateWrapsCheckedAndRethrowsUnchecked() {
        final IOException checked = new IOException();
        try {
            // The result is meant to be thrown: a checked exception comes back wrapped as the
            // cause of a RuntimeException.
            throw Common.propagate(checked);
        } catch (RuntimeException e) {
            assertSame(checked, e.getCause());
        }
        final IllegalStateException unchecked = new IllegalStateException();
        try {
            // An unchecked exception comes back as the same object, not wrapped.
            throw Common.propagate(unchecked);
        } catch (IllegalStateException e) {
            assertSame(unchecked, e);
        }
    }
}
