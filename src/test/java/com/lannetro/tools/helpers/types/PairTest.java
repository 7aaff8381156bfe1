/*
 * Checks that Pair serves as a HashMap key when either member is null, and that a null member does
 * not equal an empty string.
 */
package com.lannetro.tools.helpers.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

public class PairTest {

    @Test
    public void pairsWithANullMemberAreKeysAndCompare() {
        // Lookups use new Pair objects, so they succeed only if equals and hashCode compare
        // members rather than identity.
        final HashMap<Pair<String, Integer>, String> map = new HashMap<>();
        map.put(new Pair<String, Integer>(null, 7), "no name");
        map.put(new Pair<String, Integer>("bus", null), "no number");

        assertEquals("no name", map.get(new Pair<String, Integer>(null, 7)));
        assertEquals("no number", map.get(new Pair<String, Integer>("bus", null)));
        // "" hashes as 0, as null does
        assertFalse(new Pair<String, Integer>(null, 7).equals(new Pair<String, Integer>("", 7)));
    }
}
