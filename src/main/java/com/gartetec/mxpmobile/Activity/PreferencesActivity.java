/*
 * Hosts the settings screen and keeps each preference summary showing its current value, falling
 * back to a "summary_<key>" string resource. The fragment builds the screen from XML, sets or
 * clears a hashed password, and asks for the stored password before the settings can be used.
 * Summaries are filled once when the fragment is created and then per key while the activity is
 * resumed, through the change listener. A static helper also imports "key=value" lines from a file
 * into the default preferences.
 */
package com.gartetec.mxpmobile.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

public class PreferencesActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static class MXPPreferenceFragment extends PreferenceFragmentCompat {
		Preference passwordButton;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Preferences must be loaded before updateSummaries runs, since updateSummary looks
			// each key up through findPreference.
			addPreferencesFromResource(R.xml.preferences);
			((PreferencesActivity)requireActivity()).updateSummaries();
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

			passwordButton = findPreference(getString(R.string.setting_password));
			if (passwordButton!=null) {
				// Clicking the password item opens the password dialog without a stored hash. A
				// non-empty entry stores its SHA-256 hash, and an empty one removes the password
				// setting.
				passwordButton.setOnPreferenceClickListener(preference -> {
					Helper.passwordDialog(requireActivity(), null, (password, uiLocks) -> {
						SharedPreferences.Editor editor = preferences.edit();
						if (password!=null && password.length()>0) {
							editor.putString(getString(R.string.setting_password), Helper.sha256(password));
						} else {
							editor.remove(getString(R.string.setting_password));
						}
						editor.apply();
					});
					return true;
				});
			}

			//	Protect the settings with the stored password, if one is set
			String storedHash = preferences.getString(getString(R.string.setting_password), "");
			// The dialog receives the stored hash, unlike the change flow above, which passes
			// null; its callback finishes the hosting activity.
			if (storedHash!=null && storedHash.length()>0) {
				Helper.passwordDialog(requireActivity(), storedHash, (password, uiLocks) -> {
					requireActivity().finish();
				});
			}
		}

	}

	PreferenceFragmentCompat preferenceFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the fragment is committed, so updateSummary can reach it when
		// onCreatePreferences calls back into this activity.
		preferenceFragment = new MXPPreferenceFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, preferenceFragment)
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Summaries follow changes only while the screen is in front; the listener is removed
		// again in onPause.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSummary(key);
	}

	private void updateSummaries() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Only keys that already have a stored value get a summary here; the others keep the
		// summary from the XML.
		Map<String, ?> prefs = sharedPreferences.getAll();
		Iterator<? extends Map.Entry<String, ?>> it = prefs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ?> item = it.next();
			updateSummary(item.getKey());
		}
	}

	/**
	 * Shows the current value as summary, or the "summary_<key>" string resource if it is empty
	 */
	private void updateSummary(String key) {
		// Stored keys with no item on this screen return null and are skipped.
		Preference pref = preferenceFragment.findPreference(key);
		if (pref != null) {
			if (pref instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) pref;
				String text = editTextPref.getText();
				if (text!=null && text.length()>0) {
					pref.setSummary(text);
				} else {
					// Falls back to the string resource named after the key; for a key "url" it
					// looks up "summary_url".
					int resourceId = getResources().getIdentifier(String.format("summary_%s", key), "string", getPackageName());
					pref.setSummary(getResources().getString(resourceId));
				}
			}
			if (pref instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) pref;
				// getEntry returns null when the stored value matches no entry; the summary
				// resource is shown then.
				String text = listPreference.getEntry() != null ? listPreference.getEntry().toString() : "";
				if (text.length()>0) {
					pref.setSummary(text);
				} else {
					int resourceId = getResources().getIdentifier(String.format("summary_%s", key), "string", getPackageName());
					pref.setSummary(getResources().getString(resourceId));
				}
			}
		}
	}

	/**
	 * Reads "key=value" lines from the given file into the default preferences and deletes the file
	 */
	public static void loadIniPreferences(Context context, Uri fileUri) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();

		try (InputStream input = context.getContentResolver().openInputStream(fileUri);
			 BufferedReader br = new BufferedReader(new InputStreamReader( input ) )) {
			String line;
			while( (line = br.readLine()) != null) {
				// Splits at the first "=": "mode=1" stores "1" under "mode", and "a=b=c" stores
				// "b=c" under "a". Lines without "=" are ignored, and every value is stored as a
				// string, without trimming.
				if (line.contains("=")) {
					editor.putString(line.substring(0, line.indexOf("=")), line.substring(line.indexOf("=") + 1));
				}
			}

			DocumentFile file = DocumentFile.fromSingleUri(context, fileUri);
			// A file that cannot be wrapped as a DocumentFile counts as deleted, so no warning is
			// shown for it.
			boolean deleted = (file == null || file.delete());
			if (!deleted) {
				Helper.toast(context, "Configuration file not deleted and will be read on every start.");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		// Applied after the try block, so lines read before an exception are still saved.
		editor.apply();
	}
}
