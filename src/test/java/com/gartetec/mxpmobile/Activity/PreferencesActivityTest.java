/*
 * Exercises the settings screen: summaries for URL and mode, storage of their values, the password
 * button that stores a SHA-256 hash or clears it, and the password prompt that guards the screen.
 * Each case writes or reads the app's default shared preferences and drives the dialogs through
 * Robolectric's latest-dialog shadow, idling the main looper after each step.
 */
package com.gartetec.mxpmobile.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** J2: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same default store the screen writes, so values can be seeded before opening and checked
     * after changes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private PreferencesActivity open() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Idling runs posted work so a password prompt, if any, is showing when open returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Treats the dialog's view as a single EditText, then confirms with the positive button.
     */
    private AlertDialog enterPassword(String text) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number non-negative; %064x pads to 64 hex digits so leading zero
        // bytes are kept, for example a digest starting 0x0a prints as "0a…".
        return String.format("%064x", new BigInteger(1, digest));
    }

    @Test
    public void showsAndStoresUrlAndMode() {
        // commit writes synchronously, so the screen reads these values when it opens.
        prefs.edit().putString("setting_url", "https://example.com").putString("setting_mode", "2").commit();
        PreferencesActivity activity = open();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference url = fragment.findPreference("setting_url");
        ListPreference mode = fragment.findPreference("setting_mode");
        assertEquals("https://example.com", url.getSummary().toString());
        // Mode "2" maps to "Developer"; setting "3" below maps to "Production (URL list)".
        assertEquals("Developer", mode.getSummary().toString());

        url.setText("http://other.test");
        mode.setValue("3");
        assertEquals("http://other.test", prefs.getString("setting_url", null));
        assertEquals("3", prefs.getString("setting_mode", null));
        assertEquals("http://other.test", url.getSummary().toString());
        assertEquals("Production (URL list)", mode.getSummary().toString());
        url.setText("");
        // An empty URL shows "No URL set" instead of an empty summary.
        assertEquals("No URL set", url.getSummary().toString());
    }

    @Test
    public void modeMatchingNoEntryShowsTheModeSummary() {
        // "9" matches no list entry, so the summary falls back to "No mode set".
        prefs.edit().putString("setting_mode", "9").commit(); // e.g. from an imported settings file
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) open().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("No mode set", ((ListPreference) fragment.findPreference("setting_mode")).getSummary().toString());
    }

    @Test
    public void passwordButtonStoresHashAndEmptyRemovesIt() throws Exception {
        PreferencesActivity activity = open();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("setting_password").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPassword("s3cret");
        // Compared without case, so either hex case in the stored hash passes.
        assertTrue(sha256("s3cret").equalsIgnoreCase(prefs.getString("setting_password", "")));

        fragment.findPreference("setting_password").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPassword("");
        // Confirming an empty password removes the key, so the null default comes back.
        assertNull(prefs.getString("setting_password", null));
    }

    @Test
    public void storedPasswordGuardsTheScreen() throws Exception {
        prefs.edit().putString("setting_password", sha256("s3cret")).commit();
        PreferencesActivity wrong = open();
        // The prompt appears on open; a wrong password finishes the screen.
        enterPassword("guess");
        assertTrue(wrong.isFinishing());

        PreferencesActivity right = open();
        AlertDialog dialog = enterPassword("s3cret");
        assertFalse(right.isFinishing());
        // A right password keeps the screen and closes the prompt.
        assertFalse(dialog.isShowing());
    }
}
