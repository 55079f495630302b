/*
 * Reads or writes generic NFC tags for the handler and reports through the shared delegate.
 * Callers set the public Sectors list of read ranges and nfcTech, a lowercase technology name that
 * limits which branch runs, and may queue one write command. handleTag then picks a reader for
 * Mifare Classic, Mifare Ultralight, NfcV or NfcA. Each reader returns the hex of the selected
 * data for each Sectors entry, joined by commas, or the tag ID in hex when Sectors is null. Only
 * Mifare Ultralight is written to, and the queued command is cleared when a tag run gives an empty
 * result.
 */
package com.gartetec.mxpmobile.NFC;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.text.TextUtils;

import com.gartetec.mxpmobile.Util.Helper;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagNFC {

    private static final String LOG_TAG = "MXP Mobile TagNFC";
    private final NFCHandler.NFCHandlerDelegate delegate;
    /**
     * Holds JSON objects with optional offset, length and mask fields, plus number and key for
     * Mifare Classic; each object yields one comma-separated field of the result.
     */
    public JSONArray Sectors;
    public String nfcTech;
    /**
     * Null when no write is queued; it is set through the handler and cleared in handleTag.
     */
    private WriteCommand nextWriteCommand;

    TagNFC(NFCHandler.NFCHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    void setNextWriteCommand(JSONArray writeCommand) {
        this.nextWriteCommand = new WriteCommand(writeCommand);
    }

    boolean hasNextWriteCommand() { return this.nextWriteCommand != null; }

    void handleTag(Tag tag) {
        // Starts as the hex ID. It stays the result when neither Sectors nor a write command is
        // set, or when no branch matches the tag.
        String result = getTagId(tag);

        this.delegate.nfcStart();

        if (this.Sectors != null || this.nextWriteCommand != null) {
            // With nfcTech null, the first supported technology in this order wins. Otherwise only
            // the named technology is tried, and a tag lacking it keeps its ID as the result.
            if ((this.nfcTech == null && is(tag, MifareClassic.class))||(this.nfcTech != null && this.nfcTech.equals("mifareclassic") && is(tag, MifareClassic.class))) {
                result = handleMifareClassic(tag);
            } else if ((this.nfcTech == null && is(tag, MifareUltralight.class))||(this.nfcTech != null && this.nfcTech.equals("mifareultralight") && is(tag, MifareUltralight.class))) {
                result = handleMifareUltralight(tag);
            } else if ((this.nfcTech == null && is(tag, NfcV.class))|| (this.nfcTech != null && this.nfcTech.equals("nfcv") && is(tag, NfcV.class))) {
                result = handleNfcV(tag);
            } else if ((this.nfcTech == null && is(tag, NfcA.class))|| (this.nfcTech != null &&  this.nfcTech.equals("nfca") && is(tag, NfcA.class))) {
                result = handleNfcA(tag);
            }
        }

        this.delegate.nfcEnd();

        // An empty result, from a write or an empty Sectors list, sends nothing unless a write was
        // queued. In that case the command is dropped and an empty TAG result is sent.
        if (!result.equals("")) {
            this.delegate.nfcResult(NFCHandler.NFCResultType.TAG, result);
        } else if (this.nextWriteCommand != null) {
            this.nextWriteCommand = null;
            this.delegate.nfcResult(NFCHandler.NFCResultType.TAG, "");
        }
    }
    /**
     * Skips nfcStart, nfcEnd and any read, and sends the hex ID straight away.
     */
    void handleSerial(Tag tag) {
        this.delegate.nfcResult(NFCHandler.NFCResultType.TAG, Helper.bytesToHex(tag.getId()));
    }

    private String handleMifareClassic(Tag tag) {
        MifareClassic mfc = MifareClassic.get(tag);
        // Writes are refused for this technology; the empty return makes handleTag drop the queued
        // command.
        if (this.nextWriteCommand != null) {
            this.delegate.nfcError("NFC Write for Mifare Classic not supported.");
            return "";
        }
        if (this.Sectors != null) {
            String[] responses = new String[this.Sectors.length()];
            try {
                mfc.connect();
                int maxSector = mfc.getSectorCount();

                for (int s = 0; s < this.Sectors.length(); s++) {
                    JSONObject sector = (JSONObject) this.Sectors.get(s);
                    StringBuilder sb = new StringBuilder();
                    int number = 0;
                    int offset = 0;
                    int length = 3;
                    String mask = null;
                    // Fallback key for an entry that has none. The entry's key is parsed from hex
                    // and used as key A.
                    String key = "FFFFFFFFFFFF";

                    if (sector.has("number")) {
                        number = sector.getInt("number");
                    }
                    if (sector.has("offset")) {
                        offset = sector.getInt("offset");
                    }
                    if (sector.has("length")) {
                        length = sector.getInt("length");
                    }
                    if (sector.has("mask")) {
                        mask = sector.getString("mask");
                    }
                    if (sector.has("key")) {
                        key = sector.getString("key");
                    }

                    byte[] keyA = Helper.hexToBytes(key);

                    // A sector number beyond the card's count, or a failed authentication, leaves
                    // sb empty, so that entry yields an empty field.
                    if (number < maxSector) {
                        if (mfc.authenticateSectorWithKeyA(number, keyA)) {
                            int blocksInSector = mfc.getBlockCountInSector(number);
                            int firstBlockIndex = mfc.sectorToBlock(number);

                            // Reads at most the blocks left after offset. For example, with 4
                            // blocks, offset 1 and the default length 3, it reads blocks 1 to 3 of
                            // the sector, while offset 2 reads only blocks 2 and 3.
                            for (int bIndex = 0; bIndex < Math.min(blocksInSector - offset, length); bIndex++) {
                                byte[] data = mfc.readBlock(firstBlockIndex + bIndex + offset);
                                sb.append(Helper.bytesToHex(data));
                            }
                        }
                    }

                    // Keeps each hex character whose mask position is '1' and drops the rest,
                    // including any past the mask's end. For example, data A1B2 with mask 1010
                    // gives AB.
                    if (mask != null && !mask.equals("")) {
                        StringBuilder sbmask = new StringBuilder();
                        for (int i = 0; i < Math.min(mask.length(), sb.length()); i++) {
                            if (mask.charAt(i) == '1') {
                                sbmask.append(sb.substring(i, i + 1));
                            }
                        }
                        sb = sbmask;
                    }
                    responses[s] = sb.toString();
                }
            } catch (IOException ie) {
                this.delegate.nfcError(ie.getMessage());
            } catch (Exception e) {
                // Other exceptions, such as a JSON error, stop the loop without notifying the
                // delegate, and the entries after it stay unset.
                e.printStackTrace();
            } finally {
                // Closing is attempted even after a failure, and a close error is ignored.
                try { mfc.close(); } catch (IOException ignored) { }
            }

            return TextUtils.join(",", responses);
        }

        return getTagId(tag);
    }

    private String handleMifareUltralight(Tag tag) {
        MifareUltralight mfu = MifareUltralight.get(tag);
        if (this.nextWriteCommand != null) {
            try {
                mfu.connect();
                // Each command entry gives a start page and its data, written four bytes per page
                // into consecutive pages.
                for (int i = 0; i < this.nextWriteCommand.getNumberOfBlocks(); i++) {
                    int pageSize = 4;
                    byte[] outBytes = this.nextWriteCommand.getDataForBlockSize(i, pageSize);
                    int startBlock = this.nextWriteCommand.getBlockIndex(i);
                    // getDataForBlockSize returns a multiple of pageSize, so this integer division
                    // loses no bytes.
                    int pageCount = outBytes.length / pageSize;
                    for (int pIndex = 0; pIndex < pageCount; pIndex++) {
                        mfu.writePage(pIndex + startBlock, Arrays.copyOfRange(outBytes, pIndex * pageSize, (pIndex + 1) * pageSize));
                    }
                }
                this.delegate.nfcError("NFC Write Successful.");
            } catch (Exception ie) {
                this.delegate.nfcError(ie.getMessage());
            } finally {
                try { mfu.close(); } catch (IOException ignored) { }
            }
            // Returning empty, on success or failure, makes handleTag clear the queued command.
            return "";
        }

        if (this.Sectors != null) {
            String[] responses = new String[this.Sectors.length()];
            try {
                mfu.connect();

                for (int s = 0; s < this.Sectors.length(); s++) {
                    JSONObject sector = (JSONObject) this.Sectors.get(s);
                    StringBuilder sb = new StringBuilder();
                    int offset = 0;
                    // Page numbers here are absolute: offset is the first page and length is the
                    // number of readPages calls.
                    int length = 1;
                    String mask = null;

                    if (sector.has("offset")) {
                        offset = sector.getInt("offset");
                    }
                    if (sector.has("length")) {
                        length = sector.getInt("length");
                    }
                    if (sector.has("mask")) {
                        mask = sector.getString("mask");
                    }

                    for (int pIndex = offset; pIndex < offset + length; pIndex++) {
                        // readPages returns four pages starting at pIndex, so each call adds 16
                        // bytes. With offset 4 and length 2, the text covers pages 4 to 7 and then
                        // pages 5 to 8.
                        byte[] data = mfu.readPages(pIndex);
                        sb.append(Helper.bytesToHex(data));
                    }

                    if (mask != null && !mask.equals("")) {
                        StringBuilder sbmask = new StringBuilder();
                        for (int i = 0; i < Math.min(mask.length(), sb.length()); i++) {
                            if (mask.charAt(i) == '1') {
                                sbmask.append(sb.substring(i, i + 1));
                            }
                        }
                        sb = sbmask;
                    }
                    responses[s] = sb.toString();
                }
            } catch (IOException ie) {
                this.delegate.nfcError(ie.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                try { mfu.close(); } catch (IOException ignored) { }
            }
            return TextUtils.join(",", responses);
        }

        return getTagId(tag);
    }

    private String handleNfcV(Tag tag) {
        NfcV nfcv = NfcV.get(tag);
        // The UID goes into each command, and its first eight bytes are copied, so a shorter ID
        // makes building the command throw.
        byte[] uid = tag.getId();
        if (this.Sectors != null) {
            String[] responses = new String[this.Sectors.length()];
            try {
                nfcv.connect();

                for (int s = 0; s < this.Sectors.length(); s++) {
                    JSONObject sector = (JSONObject) this.Sectors.get(s);
                    int offset = 0;
                    int length = 1;
                    String mask = null;

                    if (sector.has("offset")) {
                        offset = sector.getInt("offset");
                    }
                    if (sector.has("length")) {
                        length = sector.getInt("length");
                    }
                    if (sector.has("mask")) {
                        mask = sector.getString("mask");
                    }

                    StringBuilder sb = new StringBuilder();
                    // One request reads length blocks starting at offset; the first response byte
                    // is dropped before hex encoding.
                    byte[] response = nfcv.transceive(NfcVReadMultipleBlocks(offset, length, uid));
                    sb.append(Helper.bytesToHex(Arrays.copyOfRange(response, 1, response.length)));

                    if (mask != null && !mask.equals("")) {
                        StringBuilder sbmask = new StringBuilder();
                        for (int i = 0; i < Math.min(mask.length(), sb.length()); i++) {
                            if (mask.charAt(i) == '1') {
                                sbmask.append(sb.substring(i, i + 1));
                            }
                        }
                        sb = sbmask;
                    }
                    responses[s] = sb.toString();
                }
            } catch (IOException ie) {
                this.delegate.nfcError(ie.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                try { nfcv.close(); } catch (IOException ignored) { }
            }
            return TextUtils.join(",", responses);
        }

        // Without Sectors, the hex UID is returned and the tag is never connected.
        return getTagId(uid);
    }

    private String handleNfcA(Tag tag) {
        NfcA nfca = NfcA.get(tag);
        byte[] uid = tag.getId();
        if (this.Sectors != null) {
            String[] responses = new String[this.Sectors.length()];
            try {
                nfca.connect();

                for (int s = 0; s < this.Sectors.length(); s++) {
                    JSONObject sector = (JSONObject) this.Sectors.get(s);
                    int offset = 0;
                    int length = 1;
                    String mask = null;

                    if (sector.has("offset")) {
                        offset = sector.getInt("offset");
                    }
                    if (sector.has("length")) {
                        length = sector.getInt("length");
                    }
                    if (sector.has("mask")) {
                        mask = sector.getString("mask");
                    }

                    StringBuilder sb = new StringBuilder();

                    // Sends one read command per block, from offset through offset plus length
                    // minus one, and appends each raw response in hex.
                    for (int i = 0; i < length; i++) {
                        byte[] response = nfca.transceive(NfcAReadSingleBlock(offset + i));
                        sb.append(Helper.bytesToHex(response));
                    }

                    if (mask != null && !mask.equals("")) {
                        StringBuilder sbmask = new StringBuilder();
                        for (int i = 0; i < Math.min(mask.length(), sb.length()); i++) {
                            if (mask.charAt(i) == '1') {
                                sbmask.append(sb.substring(i, i + 1));
                            }
                        }
                        sb = sbmask;
                    }
                    responses[s] = sb.toString();
                }
            } catch (IOException ie) {
                this.delegate.nfcError(ie.getMessage());
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                try { nfca.close(); } catch (IOException ignored) { }
            }
            return TextUtils.join(",", responses);
        }

        return getTagId(uid);
    }

    /**
     * Matches by fully qualified class name, which is how Tag reports its technologies.
     */
    private static boolean is(Tag tag, Class c) {
        String ts[] = tag.getTechList();
        for (String t : ts) {
            if (t.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private String getTagId(Tag tag) { return getTagId(tag.getId()); }
    private String getTagId(byte[] tagId) { return Helper.bytesToHex(tagId); }

    private static byte[] NfcVReadSingleBlock(int sector, byte[] uid) {
        byte[] cmd = new byte[] {
                (byte) 0x20, //Flag
                (byte) 0x20, //Command
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, //UID
                (byte) (sector & 0xFF) //Sector/Block
        };
        // Bytes 2 to 9 receive the tag UID, which leaves flag and command in front and the block
        // number last.
        System.arraycopy(uid, 0, cmd, 2, 8);
        return cmd;
    }

    private static byte[] NfcVReadMultipleBlocks(int offset, int length, byte[] uid) {
        byte[] cmd = new byte[] {
                (byte) 0x20, //Flag
                (byte) 0x23, //Command
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, //UID
                (byte) (offset & 0xFF), //Offset
                (byte) ((length - 1) & 0xFF) //Number of blocks less one
        };
        // The UID fills bytes 2 to 9. The last byte stores length minus one, so lengths 1 to 256
        // map to 0 to 255.
        System.arraycopy(uid, 0, cmd, 2, 8);
        return cmd;
    }

    private static byte[] NfcAReadSingleBlock(int sector) {
        byte[] cmd = new byte[] {
                (byte) 0x30, //Command
                (byte) (sector & 0xFF) //Sector/Block
        };
        return cmd;
    }

    /**
     * Wraps the JSON array queued for writing; each element is an object with block, data and
     * length fields.
     */
    static class WriteCommand {
        JSONArray writeCommand;
        public WriteCommand(JSONArray command) {
            this.writeCommand = command;
        }

        public int getNumberOfBlocks() {
            return this.writeCommand.length();
        }

        /**
         * Returns the hex data of one entry as bytes. They are zero-padded at the end to whole
         * pages, then padded at the front to at least length pages. For example, data 0102 with
         * length 2 and pageSize 4 becomes 00000000 01020000.
         */
        public byte[] getDataForBlockSize(int index, int pageSize) throws JSONException {
            JSONObject j = this.writeCommand.getJSONObject(index);
            String dataString = Helper.getArgsString(j, "data", "");
            int length = Helper.getArgsInt(j, "length", 1);

            byte[] bytes = Helper.hexToBytes(dataString);
            // Force array lengths to be multiples of pageSize
            bytes = Arrays.copyOf(bytes, (int) Math.ceil((float)bytes.length / pageSize) * pageSize);

            // Force length of array
            if (bytes.length < length * pageSize) {
                // The existing bytes go at the end of the new array, so the leading bytes stay
                // zero.
                byte[] newBytes = new byte[length * pageSize];
                System.arraycopy(bytes, 0, newBytes, newBytes.length - bytes.length, bytes.length);
                bytes = newBytes;
            }

            return bytes;
        }

        /**
         * Throws if the entry has no block field, since getInt has no fallback.
         */
        public int getBlockIndex(int index) throws JSONException {
            JSONObject j = this.writeCommand.getJSONObject(index);
            return j.getInt("block");
        }
    }
}
