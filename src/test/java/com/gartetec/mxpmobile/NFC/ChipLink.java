package com.gartetec.mxpmobile.NFC;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The radio side: a tag or card in the field, reached through the tag technologies' shadows. */
public final class ChipLink {
    /** A tag or card: answers each command frame. */
    public interface Chip {
        byte[] answer(byte[] command) throws IOException;
    }

    /**
     * Robolectric builds the shadows itself, so the current chip is reached through this field.
     * Each tap replaces it, and only one chip is in the field at a time.
     */
    static Chip chip;

    private ChipLink() {
    }

    /** The device has NFC, switched on. */
    public static void nfcOn() {
        shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(AppRun.app())).setEnabled(true);
    }

    /** An ISO 14443-4 card (NfcA + IsoDep, techs 1 and 3). */
    public static Tag isoDep(byte[] id, byte[] historicalBytes) {
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", historicalBytes);
        // The extras follow the tech order, so the IsoDep extras at index 1 hold histbytes.
        // SimIsoDep reads them back through getTechExtras(3).
        return Tag.createMockTag(id, new int[]{1, 3}, new Bundle[]{new Bundle(), isoDep}, 1);
    }

    /** The chip enters the field: the system hands its Tag to the foreground dispatch the activity enabled. */
    public static void tap(WebActivity web, Tag tag, Chip card) {
        chip = card;
        // This is the intent saved from the PendingIntent the activity gave to foreground
        // dispatch, so the new intent goes to that activity.
        Intent dispatch = shadowOf(shadowOf(NfcAdapter.getDefaultAdapter(web)).getIntent()).getSavedIntent();
        // A copy is made, so the tag extra is not added to the saved intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(web, new Intent(dispatch)
                .setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        AppRun.idle();
    }

    /** Runs the main looper until the condition holds (readers work on background threads); false after 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        // AppRun.until gives null when the 10 s run out.
        return AppRun.until(10000, condition::getAsBoolean) != null;
    }

    public static boolean waitForScript(String text) {
        return waitFor(() -> AppRun.scripts().stream().anyMatch(s -> s.contains(text)));
    }

    /** The toast that a tap brings. */
    public static String toastAfter(WebActivity web, Tag tag, Chip card) {
        // The count is taken first, so a toast shown before the tap is not mistaken for the new
        // one.
        int shown = ShadowToast.shownToastCount();
        tap(web, tag, card);
        // Gives null when no new toast came within 10 s.
        return waitFor(() -> ShadowToast.shownToastCount() > shown) ? ShadowToast.getTextOfLatestToast() : null;
    }

    @Implements(IsoDep.class)
    public static class SimIsoDep extends ShadowIsoDep {
        @RealObject
        IsoDep real;

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            return chip.answer(command);
        }

        @Implementation
        protected byte[] getHistoricalBytes() {
            // These are the IsoDep extras that isoDep() stored under tech 3.
            return real.getTag().getTechExtras(3).getByteArray("histbytes");
        }
    }

    /** ISO 15693 (NfcV): the commands as the app frames them. */
    @Implements(NfcV.class)
    public static class SimNfcV extends ShadowBasicTagTechnology {
        @Implementation
        protected byte[] transceive(byte[] command) throws IOException {
            return chip.answer(command);
        }
    }

    /** MIFARE Ultralight READ (30 page) and WRITE (A2 page data). */
    @Implements(MifareUltralight.class)
    public static class SimUltralight extends ShadowBasicTagTechnology {
        @Implementation
        protected byte[] readPages(int page) throws IOException {
            // Ultralight READ is 0x30 followed by the page number. The answer is 16 bytes.
            return chip.answer(new byte[]{0x30, (byte) page});
        }

        @Implementation
        protected void writePage(int page, byte[] data) throws IOException {
            // Only the first 4 bytes of data are sent, one page.
            chip.answer(new byte[]{(byte) 0xA2, (byte) page, data[0], data[1], data[2], data[3]});
        }
    }
}
