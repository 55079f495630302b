package com.gartetec.mxpmobile.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Helper's rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    @Test
    public void argsGettersGiveDefaultsForAbsentKeysAndNullObjects() throws Exception {
        JSONObject args = new JSONObject("{\"s\":\"x\",\"n\":\"7\",\"d\":0.5,\"b\":true,\"o\":{\"k\":1},\"nil\":null}");
        assertNull(Helper.getArgsString(null, "s"));
        assertNull(Helper.getArgsString(args, "missing"));
        assertNull(Helper.getArgsString(args, "nil"));
        assertEquals("x", Helper.getArgsString(args, "s"));
        assertEquals("def", Helper.getArgsString(args, "missing", "def"));
        assertEquals(7, Helper.getArgsInt(args, "n", -1));
        assertEquals(-1, Helper.getArgsInt(null, "n", -1));
        assertEquals(9L, Helper.getArgsLong(args, "missing", 9L));
        assertEquals(0.5, Helper.getArgsDouble(args, "d", 0.3), 0);
        assertEquals(0.3, Helper.getArgsDouble(null, "d", 0.3), 0);
        assertTrue(Helper.getArgsBoolean(args, "b"));
        assertFalse(Helper.getArgsBoolean(args, "missing"));
        assertTrue(Helper.getArgsBoolean(null, "b", true));
        assertEquals(1, Helper.getArgsJSON(args, "o").getInt("k"));
        assertNull(Helper.getArgsJSON(args, "missing"));
        assertNull(Helper.getArgsJSON(null, "o"));
        assertNull(Helper.getJSONObject(""));
        assertNull(Helper.getJSONObject("[1,2]"));
        assertEquals(2, Helper.getJSONObject("{\"a\":2}").getInt("a"));
    }

    @Test
    public void objectToStringRoundTrip() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("name,http://a", "second"));
        String stored = Helper.objectToString(list);
        assertFalse(stored.contains("\n"));
        assertEquals(list, Helper.stringToObject(stored));
        assertNull(Helper.stringToObject(""));
    }

    @Test
    public void hexAndBase64() {
        byte[] bytes = {0x00, 0x1f, (byte) 0xAB, (byte) 0xFF};
        assertEquals("001FABFF", Helper.bytesToHex(bytes));
        assertArrayEquals(bytes, Helper.hexToBytes("001fabff"));
        byte[] long100 = new byte[100];
        Arrays.fill(long100, (byte) 0xA5);
        String base64 = Helper.byteToBase64(long100);
        assertFalse(base64.contains("\n"));
        assertArrayEquals(long100, java.util.Base64.getDecoder().decode(base64));
    }
}
