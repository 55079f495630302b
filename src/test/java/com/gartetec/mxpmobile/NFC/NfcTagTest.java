package com.gartetec.mxpmobile.NFC;

import static com.gartetec.mxpmobile.AppRun.js;
import static org.junit.Assert.assertEquals;

import android.nfc.Tag;
import android.os.Bundle;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.gartetec.mxpmobile.Util.Helper;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** J12: NFC tags, played by a MIFARE Ultralight of 16 pages (an NfcV tag of 4-byte blocks over the same memory). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, ChipLink.SimUltralight.class, ChipLink.SimNfcV.class})
public class NfcTagTest {
    private static final byte[] ID = {0x04, 0x5A, 0x13, 0x7C, 0x21, 0x66, (byte) 0x80};
    // The serial is the ID in upper-case hex.
    private static final String SERIAL = "event:045A137C216680";
    private final byte[] memory = new byte[64];
    private WebActivity web;

    @Before
    public void start() throws Exception {
        // Filling with i * 7 makes every one of the 64 bytes (16 pages of 4) differ, so a wrong
        // offset shows up.
        for (int i = 0; i < memory.length; i++) memory[i] = (byte) (i * 7);
        ChipLink.nfcOn();
        web = AppRun.start("", "1");
    }

    private String pages(int from, int count) {
        // A page is 4 bytes. For example, pages(4, 4) is bytes 16 to 31 as hex.
        return Helper.bytesToHex(Arrays.copyOfRange(memory, from * 4, (from + count) * 4));
    }

    /** Taps the tag; gives the NFCTag event's data, else the newest toast. */
    private String tap() {
        int before = AppRun.scripts().size();
        // The techs are NfcA (1) and MIFARE Ultralight (9).
        Tag tag = Tag.createMockTag(ID, new int[]{1, 9}, new Bundle[]{new Bundle(), new Bundle()}, 1);
        ChipLink.tap(web, tag, c -> {
            int page = c[1] & 0xFF;
            if (c[0] == 0x30) {
                byte[] read = new byte[16];
                // A READ returns 4 pages and wraps past page 15 back to page 0.
                for (int i = 0; i < 16; i++) read[i] = memory[(page * 4 + i) % 64];
                return read;
            }
            System.arraycopy(c, 2, memory, page * 4, 4);
            // 0x0A is the WRITE acknowledgement.
            return new byte[]{0x0A};
        });
        List<String> scripts = AppRun.scripts();
        // No new script means the tap ended in a toast and not in an NFCTag event.
        if (scripts.size() == before) return ShadowToast.getTextOfLatestToast();
        String script = scripts.get(before);
        // 11 is the length of "'NFCTag', \"", so the cut starts at the data.
        return "event:" + script.substring(script.indexOf("'NFCTag', \"") + 11, script.indexOf("\")"));
    }

    @Test
    public void readsWritesAndSerials() {
        js(web, "ready", "{\"nfcType\":\"TAG\",\"RFIDSettings\":{\"Sectors\":[{\"offset\":4}],\"nfcTech\":\"mifareultralight\"}}");
        // Offset 4 with no length reads 4 pages, one READ's worth.
        assertEquals("event:" + pages(4, 4), tap());
        // Each block's data is zero-padded to whole pages, then to "length" pages at the front.
        js(web, "NFCTagWrite", "{\"payload\":[{\"block\":4,\"data\":\"0102030405\",\"length\":3},{\"block\":10,\"data\":\"AA\"}]}");
        // The pending write takes this tap, and its event carries no data.
        assertEquals("event:", tap());
        assertEquals("NFC Write Successful.", ShadowToast.getTextOfLatestToast());
        assertEquals("AA000000", pages(10, 1));
        js(web, "NFCTagStart", "");
        // Block 4's 5 bytes are padded to 2 pages and then to 3 pages at the front, giving 4 zero
        // bytes and 0102030405000000. Page 7 was never written.
        assertEquals("event:000000000102030405000000" + pages(7, 1), tap());
        js(web, "NFCSerialStart", "");
        assertEquals(SERIAL, tap());
        js(web, "NFCStop", "");
        assertEquals("event:" + pages(4, 4), tap());
    }

    @Test
    public void nfcVReadsTheBlocksAsked() {
        js(web, "ready", "{\"nfcType\":\"TAG\",\"RFIDSettings\":{\"Sectors\":[{\"offset\":2,\"length\":3}],\"nfcTech\":\"nfcv\"}}");
        Tag tag = Tag.createMockTag(new byte[]{0x12, 0x34, 0x56, 0x78, 0x01, 0x04, 0x02, (byte) 0xE0}, new int[]{5}, new Bundle[]{new Bundle()}, 1);
        // READ MULTIPLE BLOCKS (23): first block, number of blocks less one; the answer is a flags byte and the blocks
        ChipLink.tap(web, tag, c -> ArrayUtils.addAll(new byte[1], Arrays.copyOfRange(memory, c[10] * 4, (c[10] + c[11] + 1) * 4)));
        assertEquals("try{NativeEvent('NFCTag', \"" + pages(2, 3) + "\")}catch(e){console.log(e)}", AppRun.lastScript());
    }

    @Test
    public void modes() {
        js(web, "ready", "{}");
        assertEquals("No NFC Mode Selected", tap());
        // A pending write takes the tag with no mode selected.
        js(web, "NFCTagWrite", "{\"payload\":[{\"block\":8,\"data\":\"01020304\"}]}");
        assertEquals("event:", tap());
        assertEquals("01020304", pages(8, 1));

        String sectors = "\"Sectors\":[{\"offset\":1,\"mask\":\"1100\"},{\"offset\":2,\"length\":2}]";
        js(web, "ready", "{\"nfcType\":\"SERIAL\",\"RFIDSettings\":{" + sectors + "}}");
        assertEquals(SERIAL, tap());
        // An explicit mode wins over the default; a mask picks hex characters.
        js(web, "NFCTagStart", "");
        // Mask "1100" keeps the first two hex characters of page 1, and the sectors' results are
        // joined with a comma.
        assertEquals("event:" + pages(1, 1).substring(0, 2) + "," + pages(2, 4) + pages(3, 4), tap());
        // A named technology the tag lacks leaves the ID.
        js(web, "ready", "{\"nfcType\":\"NOPE\",\"RFIDSettings\":{" + sectors + ",\"nfcTech\":\"mifareclassic\"}}");
        assertEquals("Selected NFC mode not valid.", ShadowToast.getTextOfLatestToast());
        // After an unknown mode is refused, the tap falls back to the ID.
        assertEquals(SERIAL, tap());
    }
}
