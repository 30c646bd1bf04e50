/*
 * Checks that ArrayJsonAdapter.FACTORY, added to a Moshi builder, reads and writes int and String
 * arrays as compact JSON arrays. It also checks that JSON null reads as a null int array and that
 * a null String array writes as null.
 */
package com.squareup.moshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArrayJsonAdapterTest {
    private final Moshi moshi = new Moshi.Builder().add(ArrayJsonAdapter.FACTORY).build();

    @Test
    public void readsAndWritesPrimitiveAndObjectArrays() throws Exception {
        JsonAdapter<int[]> ints = moshi.adapter(int[].class);
        // The order 3, 1, 2 shows that elements are kept in their order, not sorted.
        assertArrayEquals(new int[] {3, 1, 2}, ints.fromJson("[3,1,2]"));
        assertEquals("[3,1,2]", ints.toJson(new int[] {3, 1, 2}));

        JsonAdapter<String[]> strings = moshi.adapter(String[].class);
        assertArrayEquals(new String[] {"a", "b"}, strings.fromJson("[\"a\",\"b\"]"));
        assertEquals("[\"a\",\"b\"]", strings.toJson(new String[] {"a", "b"}));
    }

    @Test
    public void jsonNullIsNullArray() throws Exception {
        assertNull(moshi.adapter(int[].class).fromJson("null"));
        assertEquals("null", moshi.adapter(String[].class).toJson(null));
    }
}
