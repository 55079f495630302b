package com.gartetec.mxpmobile.Util;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the encrypted user list per database and checks offline logins against it, limiting
 * failed attempts.
 */
public class SecureUsers {

    private static final String PREFERENCE_KEY_USERS = "encryptedUsers";
    private static final String PREFERENCE_KEY_IV = "encryptedUsersIV";
    private static final String PREFERENCE_KEY_TRIES = "loginTries";

    /**
     * The IV is stored beside the data under the same database suffix; a null dbName uses the bare
     * key. Nothing is written when encryptedUsers is null.
     */
    public static void SaveUsers(Activity activity, String encryptedUsers, String dbName, String IV) {
        if (encryptedUsers != null) {
            Helper.saveString(activity, PREFERENCE_KEY_USERS + (dbName != null ? dbName : ""), encryptedUsers);
            Helper.saveString(activity, PREFERENCE_KEY_IV + (dbName != null ? dbName : ""), IV);
        }
    }

    /**
     * Only the user data is cleared; the stored IV under the matching key stays.
     */
    public static void ClearUsers(Context context, String dbName) {
        Helper.saveString(context, PREFERENCE_KEY_USERS + (dbName != null ? dbName : ""), null);
    }

    /**
     * Check users and passwords stored in secure storage.
     * @param activity Instance of activity
     * @param userCode Username
     * @param userPass Password
     * @return Matching users when found, null when no user found, the dataset is empty or an error occurred.
     */
    public static JSONArray CheckUser(Activity activity, String userCode, String userPass, String dbName) {
        if (userCode == null || userPass == null) {
            Helper.alert(activity, "Login failed", "Missing user data.", null);
            return null;
        }

        // Check login attempts, if greater or equal to 5, return with error
        // Login attempts are counted for 10 minutes. Attempts expire automatically.
        Set<String> tries = Helper.loadStringSet(activity, PREFERENCE_KEY_TRIES);
        // 600000 ms is 10 minutes; attempts older than this are dropped from the set as it is
        // scanned.
        long offsetTime = System.currentTimeMillis() - 600000L;
        int validTries = 0;
        Iterator<String> iterator = tries.iterator();
        while (iterator.hasNext()) {
            // Entries are millisecond timestamps; a non-numeric entry throws and escapes this
            // method.
            if (Long.parseLong(iterator.next()) > offsetTime) {
                validTries++;
            }
            else {
                // Expired attempts removed here only reach storage when a new failed attempt is
                // saved below.
                iterator.remove();
            }
        }
        // The fifth failure within the window blocks further checks, even with correct
        // credentials, until the oldest attempt expires.
        if (validTries >= 5) {
            Helper.alert(activity, "Login failed", "Only 5 attempts allowed in 10 minutes.", null);
            return null;
        }

        // Load encrypted data
        String encryptedUsers = Helper.loadString(activity, PREFERENCE_KEY_USERS + (dbName != null ? dbName : ""), null);
        String IV = Helper.loadString(activity, PREFERENCE_KEY_IV + (dbName != null ? dbName : ""), null);

        if (encryptedUsers != null) {
            // Try to decrypt with AES, then decode from Base64
            String decrypted = Helper.AESDecrypt(activity, encryptedUsers, IV);
            if (decrypted != null) {
                try {
                    // After decrypted, parse JSON and look for correct user data
                    decrypted = new String(Base64.decode(decrypted, Base64.NO_WRAP));
                    JSONArray users = new JSONArray(decrypted);
                    JSONArray retVal = new JSONArray();
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        String storedUserCode = Helper.getArgsString(user, "USER_CODE");
                        String storedUserPass = Helper.getArgsString(user, "USER_PIN");
                        // Users lacking USER_CODE or USER_PIN never match; every entry matching
                        // both code and PIN is returned.
                        if (storedUserCode != null && storedUserPass != null && storedUserCode.equals(userCode)) {
                            if (storedUserPass.equals(userPass)) {
                                retVal.put(user);
                            }
                        }
                    }

                    // Login success, if at least one account found
                    if (retVal.length() > 0) {
                        return retVal;
                    }

                    //Otherwise save login attempts and alert with error
                    Helper.alert(activity, "Login failed", "No user with this login.", null);
                    // Attempts are kept as a set of timestamp strings, so two failures in the same
                    // millisecond count once.
                    tries.add(String.valueOf(System.currentTimeMillis()));
                    Helper.saveStringSet(activity, PREFERENCE_KEY_TRIES, tries);
                } catch (Exception e) {
                    // Parse failures do not count as a login attempt.
                    Helper.alert(activity, "Parsing failed", "JSON data is malformed.", null);
                }
            }
        } else {
            Helper.alert(activity, "Login failed", "User dataset is empty on this device. Please restart app online.", null);
        }
        return null;
    }
}
