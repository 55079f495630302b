/*
 * Static helpers shared across the app. Geometry types map rectangles between sensor, camera-frame
 * and screen coordinates, where screen mapping means scale-then-transpose. Every dialog and toast
 * is posted to the main looper, and dialogs are skipped or turned into a toast when the context is
 * not a live Activity. JSON readers treat absent and null keys alike. Preference helpers all use
 * the default SharedPreferences, and AESDecrypt derives its key from the persistent id that
 * getDeviceId creates on first use. Several conversions catch failures and return null, an empty
 * string or an empty array instead of throwing.
 */
package com.gartetec.mxpmobile.Util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;
import androidx.preference.PreferenceManager;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: dialogs, JSON arguments, preferences, encoding, device information and the
 * geometry and image conversions used by the camera.
 */
public class Helper {

    private static final String LOG_TAG = "Helper";

    //region Types
    public interface DialogDelegate {
        void onFinish();
    }

    public interface ListDialogDelegate {
        /** The chosen index, or -1 when the dialog was cancelled. */
        void onFinish(int index);
    }

    public interface PasswordDelegate {
        /**
         * Setting a password: the text entered (empty = remove) and whether it locks the settings.
         * Guarding: called only when the user fails or cancels, with uiLocks true.
         */
        void onFinish(String password, boolean uiLocks);
    }

    /**
     * RADIO shows single-choice buttons that listDialog dismisses itself on a tap. LIST shows
     * plain items, which the AlertDialog closes on a tap.
     */
    public enum ListDialogMode {
        RADIO,
        LIST
    }

    /** The list dialog on screen, if any (VP3600 dismisses it when the reader says so). */
    public static AlertDialog ListDialog = null;

    /**
     * Collects messages: setError replaces the text, addError appends on a new line, and getError
     * stays null until something is set. For example, addError("a") then addError("b") gives
     * "a\nb".
     */
    public static class Error {
        private String error = null;

        public Error() {}

        public void setError(String error) {
            this.error = error;
        }

        public void addError(String error) {
            this.error = this.error == null ? error : this.error + "\n" + error;
        }

        public String getError() {
            return error;
        }
    }

    public static class Point {
        public double x, y;

        public Point() {}

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public Point scale(double factor) {
            return new Point(x * factor, y * factor);
        }

        public double distanceToPoint(Point point) {
            return Math.hypot(x - point.x, y - point.y);
        }

        /** Screen (view) coordinates to sensor coordinates: transposed, then scaled. */
        public void translateFromScreenToCamera(Size cameraSize, Size screenSize) {
            // The old x is saved because x is overwritten first. Screen point (100, 40) with
            // camera 1920×1080 and screen 1080×1920 gives x = 40·1920/1080 ≈ 71.1 and y =
            // 100·1080/1920 = 56.25.
            double screenX = x;
            x = y * cameraSize.width / screenSize.width;
            y = screenX * cameraSize.height / screenSize.height;
        }
    }

    /**
     * A mutable pair: scale changes it in place, while transpose returns a new Size.
     */
    public static class Size {
        public double width, height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }

        public Size(Size size) {
            this(size.width, size.height);
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }

        public Size transpose() {
            return new Size(height, width);
        }

        public void scale(double scaleX, double scaleY) {
            width *= scaleX;
            height *= scaleY;
        }

        public org.opencv.core.Size getOpenCV() {
            return new org.opencv.core.Size(width, height);
        }

        public static Size[] castSizes(android.util.Size[] sizes) {
            // A null array gives an empty result, so callers can loop without a null check.
            if (sizes == null) return new Size[0];
            Size[] result = new Size[sizes.length];
            for (int i = 0; i < sizes.length; i++)
                result[i] = new Size(sizes[i].getWidth(), sizes[i].getHeight());
            return result;
        }
    }

    /**
     * A rectangle in doubles. Sensor, camera-frame and screen sizes are all kept in sensor
     * orientation; moving to the screen (view) orientation is a plain transpose.
     */
    public static class Rectangle {
        public Point position;
        public Size size;

        /**
         * All zeros; intersection returns this as its no-overlap result, with a surface of 0.
         */
        public Rectangle() {
            this(0, 0, 0, 0);
        }

        public Rectangle(double x, double y, double width, double height) {
            position = new Point(x, y);
            size = new Size(width, height);
        }

        public Rectangle(org.opencv.core.Rect rect) {
            this(rect.x, rect.y, rect.width, rect.height);
        }

        public Rectangle(android.graphics.Rect rect) {
            this(rect.left, rect.top, rect.width(), rect.height());
        }

        public Rectangle(Point position, Size size) {
            this(position.x, position.y, size.width, size.height);
        }

        public Rectangle scale(double factor) {
            return scale(factor, factor);
        }

        /**
         * Returns a new rectangle with both position and size scaled, so it maps between two
         * spaces that share the origin and differ only in scale.
         */
        public Rectangle scale(double scaleX, double scaleY) {
            return new Rectangle(position.x * scaleX, position.y * scaleY, size.width * scaleX, size.height * scaleY);
        }

        /**
         * Swaps x with y and width with height, a mirror over the diagonal. Applying it twice
         * gives the original values back.
         */
        public Rectangle transpose() {
            return new Rectangle(position.y, position.x, size.height, size.width);
        }

        /**
         * Rotates the rectangle in place inside a space. The space is given in the rotated
         * orientation, i.e. transposed to the rectangle's own frame, as PassportOCR passes it.
         */
        public void flipInSpace(Size rotatedSpace, int rotation) {
            // Only ROTATE_180 moves the rectangle; any other rotation code leaves it unchanged.
            // The far edge becomes the near one: with rotatedSpace.height 1000, x 100 and width
            // 200 becomes x = 1000 − 100 − 200 = 700.
            if (rotation == org.opencv.core.Core.ROTATE_180) {
                position.x = rotatedSpace.height - position.x - size.width;
                position.y = rotatedSpace.width - position.y - size.height;
            }
        }

        /**
         * Changes this rectangle in place and returns it, so calls can be chained.
         */
        public Rectangle centerAround(Point point) {
            position.x = point.x - size.width / 2.0;
            position.y = point.y - size.height / 2.0;
            return this;
        }

        /** The same center with both sides multiplied by factor. */
        public Rectangle enlarge(double factor) {
            // center() is taken from this rectangle, whose position the copy started from. The
            // copy is then moved around it, so (10,10,20,20) enlarged by 2 becomes (0,0,40,40).
            Rectangle result = new Rectangle(position, new Size(size.width * factor, size.height * factor));
            return result.centerAround(center());
        }

        /** The overlap of both rectangles; an empty rectangle when they do not overlap. */
        public Rectangle intersection(Rectangle other) {
            double left = Math.max(position.x, other.position.x);
            double top = Math.max(position.y, other.position.y);
            double right = Math.min(position.x + size.width, other.position.x + other.size.width);
            double bottom = Math.min(position.y + size.height, other.position.y + other.size.height);
            // Touching edges count as no overlap: (0,0,10,10) and (10,0,5,5) give right 10 = left
            // 10, so the empty rectangle is returned.
            if (right <= left || bottom <= top) return new Rectangle();
            return new Rectangle(left, top, right - left, bottom - top);
        }

        public double surface() {
            return size.width * size.height;
        }

        public Point center() {
            return new Point(position.x + size.width / 2.0, position.y + size.height / 2.0);
        }

        /** Sensor (active array) coordinates to screen (view) coordinates. */
        public Rectangle translateFromFaceToScreen(Size maxCameraSize, Size screenSize) {
            // Scales first in sensor orientation, then transposes, so both sizes must be given in
            // sensor orientation. Sensor 4000×3000 and screen 2000×1500 scale (400,300,800,600) by
            // 0.5 to (200,150,400,300), which transposes to (150,200,300,400).
            return scale(screenSize.width / maxCameraSize.width, screenSize.height / maxCameraSize.height).transpose();
        }

        /** Sensor (active array) coordinates to camera frame coordinates. */
        public Rectangle translateFromFaceToCamera(Size maxCameraSize, Size cameraSize) {
            // No transpose here, because camera frames keep the sensor's orientation.
            return scale(cameraSize.width / maxCameraSize.width, cameraSize.height / maxCameraSize.height);
        }

        /** Camera frame coordinates to screen (view) coordinates. */
        public Rectangle translateFromCameraToScreen(Size cameraSize, Size screenSize) {
            return scale(screenSize.width / cameraSize.width, screenSize.height / cameraSize.height).transpose();
        }

        public org.opencv.core.Rect getOpenCVRect() {
            // The int casts truncate toward zero, so x 10.9 becomes 10 and fractional sizes
            // shrink.
            return new org.opencv.core.Rect((int) position.x, (int) position.y, (int) size.width, (int) size.height);
        }

        public android.graphics.Rect getRekt() {
            // The right and bottom edges are summed in doubles and then truncated separately, so
            // the width can differ by one from the truncated size.width.
            return new android.graphics.Rect((int) position.x, (int) position.y, (int) (position.x + size.width), (int) (position.y + size.height));
        }
    }
    //endregion

    //region User interface
    private static void runOnMain(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs later and never inside the
        // caller's stack. Callers may therefore call these helpers from any thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean canShowDialog(Context context) {
        // An AlertDialog needs an Activity window. A plain Context or an Activity that is
        // finishing fails this check.
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    public static void toast(Context context, String message) {
        runOnMain(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public static void alert(Context context, String title, String message, DialogDelegate ok) {
        alert(context, title, message, ok, "OK");
    }

    /** A dialog on an Activity; other contexts get a toast and the delegate runs at once. */
    public static void alert(Context context, String title, String message, DialogDelegate ok, String buttonText) {
        runOnMain(() -> {
            // The delegate still runs in the toast fallback, so code that waits on it goes on.
            if (!canShowDialog(context)) {
                Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
                if (ok != null) ok.onFinish();
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText, (dialog, which) -> {
                        if (ok != null) ok.onFinish();
                    })
                    .show();
        });
    }

    public static void confirm(Activity activity, String title, String message, DialogDelegate ok, DialogDelegate cancel) {
        confirm(activity, title, message, ok, cancel, "OK", "Cancel");
    }

    public static void confirm(Activity activity, String title, String message, DialogDelegate ok, DialogDelegate cancel, String okText, String cancelText) {
        runOnMain(() -> {
            // Unlike alert, there is no fallback here: without a live Activity neither delegate
            // ever runs.
            if (!canShowDialog(activity)) return;
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(okText, (dialog, which) -> {
                        if (ok != null) ok.onFinish();
                    })
                    .setNegativeButton(cancelText, (dialog, which) -> {
                        if (cancel != null) cancel.onFinish();
                    })
                    .show();
        });
    }

    /**
     * Without a stored hash: asks for a new password and hands it on (empty = remove).
     * With a stored hash: guards the screen; the callback runs only on a wrong password or a cancel.
     */
    public static void passwordDialog(Activity activity, String storedHash, PasswordDelegate callback) {
        runOnMain(() -> {
            if (!canShowDialog(activity)) return;
            EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setSingleLine(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(input);

            // A null hash means none is stored, so this branch sets a password; uiLocks is true
            // exactly when the entered text is non-empty.
            if (storedHash == null) {
                builder.setTitle("Set password")
                        .setMessage("Leave empty to remove the password.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            String password = input.getText().toString();
                            callback.onFinish(password, password.length() > 0);
                        })
                        .setNegativeButton("Cancel", null);
            } else {
                builder.setTitle("Password")
                        .setMessage("Enter the password to open the settings.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            String password = input.getText().toString();
                            // Compares the entry's uppercase hex SHA-256 with the stored hash,
                            // ignoring case. A match calls nothing and only closes the dialog. If
                            // sha256 returns null, equalsIgnoreCase is false, so the
                            // wrong-password path runs.
                            if (!storedHash.equalsIgnoreCase(sha256(password))) {
                                Toast.makeText(activity, "Wrong password", Toast.LENGTH_SHORT).show();
                                callback.onFinish(password, true);
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> callback.onFinish(null, true))
                        .setOnCancelListener(dialog -> callback.onFinish(null, true));
            }
            builder.show();
        });
    }

    /**
     * A list to choose from; the choice (or -1 on cancel) goes to the callback. The reader's
     * contentAlignment code is not described in the tree, so the items keep the default alignment.
     */
    public static void listDialog(Activity activity, String title, String message, ListDialogMode mode, String[] items, ListDialogDelegate callback, int contentAlignment) {
        runOnMain(() -> {
            if (!canShowDialog(activity)) return;
            // Only one list dialog is kept. A previous one still showing is dismissed, which does
            // not fire its cancel listener, so its callback gets no -1.
            if (ListDialog != null && ListDialog.isShowing()) ListDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title + (message != null ? "\n" + message : ""))
                    .setNegativeButton("Cancel", (dialog, which) -> callback.onFinish(-1))
                    .setOnCancelListener(dialog -> callback.onFinish(-1));
            // No item starts checked (-1). A tap dismisses the dialog here because single-choice
            // items do not close it themselves.
            if (mode == ListDialogMode.RADIO)
                builder.setSingleChoiceItems(items, -1, (dialog, which) -> {
                    dialog.dismiss();
                    callback.onFinish(which);
                });
            else
                builder.setItems(items, (dialog, which) -> callback.onFinish(which));
            // The field keeps the last dialog even after it closes; the isShowing check above
            // covers that case.
            ListDialog = builder.show();
        });
    }
    //endregion

    //region JSON arguments
    private static boolean hasArg(JSONObject args, String key) {
        // A null args or key, an absent key and a key holding JSON null all count as missing, so
        // every getter below returns its default in each case.
        return args != null && key != null && args.has(key) && !args.isNull(key);
    }

    public static String getArgsString(JSONObject args, String key) {
        return getArgsString(args, key, null);
    }

    public static String getArgsString(JSONObject args, String key, String defaultValue) {
        return hasArg(args, key) ? args.optString(key, defaultValue) : defaultValue;
    }

    public static int getArgsInt(JSONObject args, String key, int defaultValue) {
        // The opt methods also coerce values: {"n":"12"} gives 12, while {"n":"x"} gives
        // defaultValue.
        return hasArg(args, key) ? args.optInt(key, defaultValue) : defaultValue;
    }

    public static long getArgsLong(JSONObject args, String key, long defaultValue) {
        return hasArg(args, key) ? args.optLong(key, defaultValue) : defaultValue;
    }

    public static double getArgsDouble(JSONObject args, String key, double defaultValue) {
        return hasArg(args, key) ? args.optDouble(key, defaultValue) : defaultValue;
    }

    public static boolean getArgsBoolean(JSONObject args, String key) {
        return getArgsBoolean(args, key, false);
    }

    public static boolean getArgsBoolean(JSONObject args, String key, boolean defaultValue) {
        return hasArg(args, key) ? args.optBoolean(key, defaultValue) : defaultValue;
    }

    public static JSONObject getArgsJSON(JSONObject args, String key) {
        // A value that is not an object, such as an array or a string, makes optJSONObject return
        // null.
        return hasArg(args, key) ? args.optJSONObject(key) : null;
    }

    public static JSONObject getJSONObject(String json) {
        // Null, empty or malformed text all give null instead of an exception.
        if (json == null || json.length() == 0) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }
    //endregion

    //region Preferences
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveString(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is visible to later loads at
        // once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String loadString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean loadBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static Set<String> loadStringSet(Context context, String key) {
        // Returns a copy, because the set SharedPreferences hands out must not be modified. A
        // missing key gives an empty set.
        return new HashSet<>(preferences(context).getStringSet(key, Collections.emptySet()));
    }

    public static void saveStringSet(Context context, String key, Set<String> values) {
        // Stores a copy so later changes to values do not reach the stored set.
        preferences(context).edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static Set<String> getSettingsSet(Context context, String key) {
        return loadStringSet(context, key);
    }

    /**
     * The argument order is values then key, the reverse of saveStringSet.
     */
    public static void setSettingsSet(Context context, Set<String> values, String key) {
        saveStringSet(context, key, values);
    }

    public static Object stringToObject(String data) {
        if (data == null || data.length() == 0) return null;
        // Reverses objectToString: decodes Base64 without line wraps, then reads the object with
        // Java serialization. Any failure, including an unknown class, is logged and gives null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.e(LOG_TAG, "stringToObject: " + e.getMessage());
            return null;
        }
    }

    public static String objectToString(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before toByteArray so that everything it buffered is flushed
            // into bytes.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "objectToString: " + e.getMessage());
            // A failure gives "" rather than null, and stringToObject maps "" back to null.
            return "";
        }
    }
    //endregion

    //region Security and device
    public static String sha256(String text) {
        try {
            // Hashes the UTF-8 bytes and returns 64 uppercase hex characters through bytesToHex. A
            // null text throws inside the try and gives null.
            return bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public static String AESDecrypt(Context context, String dataBase64, String ivBase64) {
        try {
            // The key is SHA-256 of the device UUID, the only value the page gets from the app (ready handshake).
            byte[] key = MessageDigest.getInstance("SHA-256").digest(getDeviceId(context).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is 32 bytes, so AES-256. The IV and data are decoded as standard Base64. A
            // wrong key or bad input usually fails the padding check in doFinal and returns null.
            // If the stored id is lost, getDeviceId makes a new one, and data encrypted for the
            // old id no longer decrypts.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Base64.decode(ivBase64, Base64.DEFAULT)));
            return new String(cipher.doFinal(Base64.decode(dataBase64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "AESDecrypt: " + e.getMessage());
            return null;
        }
    }

    /**
     * Synchronized so two first calls cannot each generate and store a different UUID. A missing
     * or empty stored id is replaced by a random UUID that is kept from then on.
     */
    public static synchronized String getDeviceId(Context context) {
        String id = loadString(context, Constants.DEVICE_ID_KEY, null);
        if (id == null || id.length() == 0) {
            id = UUID.randomUUID().toString();
            saveString(context, Constants.DEVICE_ID_KEY, id);
        }
        return id;
    }

    /** The first non-loopback address of the device, "" when there is none. */
    public static String getIPAddress(boolean ipv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) continue;
                    String host = address.getHostAddress();
                    // A colon marks IPv6 text; IPv4 dotted text never has one.
                    boolean isIPv4 = host.indexOf(':') < 0;
                    // Returns the first match in enumeration order and skips addresses of the
                    // other family.
                    if (ipv4 && isIPv4) return host;
                    if (!ipv4 && !isIPv4) {
                        // Cuts the zone suffix and upper-cases the result, so "fe80::1%wlan0"
                        // becomes "FE80::1".
                        int zone = host.indexOf('%');
                        return (zone < 0 ? host : host.substring(0, zone)).toUpperCase();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG, "getIPAddress: " + e.getMessage());
        }
        return "";
    }

    /** The hardware address of the named interface as "AA:BB:..", "" when unknown. */
    public static String getMACAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
            if (mac == null) return "";
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) builder.append(':');
                // Formatter prints a negative byte as its unsigned value, so -1 gives "FF" without
                // a sign.
                builder.append(String.format("%02X", b));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCertificateError(int sslError) {
        // Any code not listed, including a future one, gets the generic message.
        switch (sslError) {
            case SslError.SSL_NOTYETVALID: return "The certificate is not yet valid.";
            case SslError.SSL_EXPIRED: return "The certificate has expired.";
            case SslError.SSL_IDMISMATCH: return "The certificate hostname does not match.";
            case SslError.SSL_UNTRUSTED: return "The certificate authority is not trusted.";
            case SslError.SSL_DATE_INVALID: return "The certificate date is invalid.";
            default: return "The certificate is invalid.";
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Matches the full class name. From Android 8, getRunningServices lists only the calling
        // app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (service.service.getClassName().equals(className)) return true;
        return false;
    }

    public static boolean isAppBackgroundRestricted(Activity activity) {
        // isBackgroundRestricted exists only from API 28, so older versions report not restricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isBackgroundRestricted();
    }

    public static boolean isLocationEnabled(Activity activity) {
        android.location.LocationManager manager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }
    //endregion

    //region Data
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Writes the high nibble first. The >> keeps the sign, which & 0x0F masks off, so byte
            // -1 (0xFF) gives "FF".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        // Two characters make one byte, and an odd trailing character is ignored: "ABC" gives one
        // byte 0xAB. Non-hex text throws NumberFormatException, and a null string throws
        // NullPointerException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    public static String asciiToString(byte[] bytes) {
        // A null array gives "". Bytes above 0x7F decode as the replacement character.
        return bytes == null ? "" : new String(bytes, StandardCharsets.US_ASCII);
    }

    public static String byteToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) return "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String data) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static String concatenateStringList(List<String> list, String separator) {
        // A null list gives "", and an empty list also gives "".
        return list == null ? "" : String.join(separator, list);
    }

    public static void fillString(String[] array, int from, int toExclusive, String value) {
        Arrays.fill(array, from, toExclusive, value);
    }

    private static int getBigEndian(byte[] data, int from, int toExclusive) {
        int value = 0;
        // Each byte shifts the value left by 8, so 01 02 gives 0x0102 = 258. With more than four
        // bytes, the earliest ones are shifted out of the int.
        for (int i = from; i < toExclusive; i++)
            value = (value << 8) | (data[i] & 0xFF);
        return value;
    }

    /** 4 bytes, big endian. */
    public static int getInt(byte[] data, int from, int toExclusive) {
        // getInt and getShort compute the same thing. The byte count comes only from the range, so
        // nothing enforces 4 or 2.
        return getBigEndian(data, from, toExclusive);
    }

    /** 2 bytes, big endian. */
    public static int getShort(byte[] data, int from, int toExclusive) {
        return getBigEndian(data, from, toExclusive);
    }

    public static byte[] getTlvValue(BerTlv tlv) {
        return getTlvValue(tlv, true);
    }

    /** The value of a tag; a constructed tag gives its encoded children when withChildren is set. */
    public static byte[] getTlvValue(BerTlv tlv, boolean withChildren) {
        if (tlv == null) return new byte[0];
        // A null tag gives an empty array, and a primitive tag gives its raw value bytes.
        if (tlv.isPrimitive()) return tlv.getBytesValue();
        if (!withChildren) return new byte[0];
        // A constructed tag gives its direct children re-encoded one after another as TLV bytes,
        // without its own tag and length.
        BerTlvBuilder builder = new BerTlvBuilder();
        for (BerTlv child : tlv.getValues()) builder.addBerTlv(child);
        return builder.buildArray();
    }
    //endregion

    //region Imaging
    /** Copies a plane's pixels without row padding. */
    private static void copyPlane(android.media.Image.Plane plane, int width, int height, byte[] out, int offset) {
        ByteBuffer buffer = plane.getBuffer();
        // The row stride can exceed the width because of padding, and the pixel stride can be 2
        // when chroma samples are interleaved. Rows are therefore read one by one, with samples
        // picked at pixel-stride steps. The offset is a local copy, so the caller supplies each
        // plane's start.
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            int base = row * rowStride;
            if (pixelStride == 1) {
                buffer.position(base);
                // Tight rows can be copied in one bulk read from the row's start.
                buffer.get(out, offset, width);
                offset += width;
            } else
                for (int col = 0; col < width; col++)
                    out[offset++] = buffer.get(base + col * pixelStride);
        }
    }

    /** A YUV_420_888 frame as a 3-channel BGR Mat. */
    public static Mat YUVToMat(android.media.Image image) {
        int width = image.getWidth(), height = image.getHeight();
        // I420 layout: a full Y plane, then quarter-size U and V planes. A 640×480 frame needs
        // 307200 + 2·76800 = 460800 bytes.
        int ySize = width * height, cSize = (width / 2) * (height / 2);
        byte[] data = new byte[ySize + 2 * cSize];
        android.media.Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, data, 0);
        // In YUV_420_888, planes[1] is U and planes[2] is V, which matches I420's U-then-V order.
        copyPlane(planes[1], width / 2, height / 2, data, ySize);
        copyPlane(planes[2], width / 2, height / 2, data, ySize + cSize);
        // I420 is handed to cvtColor as one 8-bit channel, height·1.5 rows tall, so 480 rows
        // become 720.
        Mat yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, data);
        Mat bgr = new Mat();
        Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_I420);
        // The temporary native buffer is freed here. The returned bgr Mat belongs to the caller,
        // who must release it.
        yuv.release();
        return bgr;
    }

    /** The luminance plane of a frame as an 8-bit grey Mat. */
    public static Mat imageToMat(android.media.Image image) {
        int width = image.getWidth(), height = image.getHeight();
        byte[] data = new byte[width * height];
        // Only the Y plane is read, which is already 8-bit grey, so no color conversion is needed.
        copyPlane(image.getPlanes()[0], width, height, data, 0);
        Mat grey = new Mat(height, width, CvType.CV_8UC1);
        grey.put(0, 0, data);
        return grey;
    }

    /** An 8-bit grey, BGR or RGBA Mat as an ARGB bitmap (pixels copied here). */
    public static Bitmap matToBitmap(Mat mat) {
        Mat rgba = new Mat();
        // One channel is read as grey and three as BGR. Any other count is copied unchanged and
        // read as RGBA.
        if (mat.channels() == 1)
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3)
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA);
        else
            mat.copyTo(rgba);
        int width = rgba.cols(), height = rgba.rows();
        byte[] pixels = new byte[width * height * 4];
        rgba.get(0, 0, pixels);
        rgba.release();
        int[] colors = new int[width * height];
        // Packs R, G, B, A bytes into Android's ARGB int, so R=255, G=0, B=0, A=255 gives
        // 0xFFFF0000.
        for (int i = 0; i < colors.length; i++)
            colors[i] = (pixels[i * 4 + 3] & 0xFF) << 24 | (pixels[i * 4] & 0xFF) << 16 | (pixels[i * 4 + 1] & 0xFF) << 8 | (pixels[i * 4 + 2] & 0xFF);
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /** A grey Mat as a zbar "Y800" image. */
    public static net.sourceforge.zbar.Image matToZBar(Mat mat) {
        Mat grey = new Mat();
        // Four channels are read as BGRA and three as BGR; one channel is copied unchanged.
        if (mat.channels() == 1) mat.copyTo(grey);
        else Imgproc.cvtColor(mat, grey, mat.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
        byte[] data = new byte[grey.cols() * grey.rows()];
        grey.get(0, 0, data);
        // "Y800" is zbar's 8-bit grey format, one byte per pixel, which matches data's length.
        net.sourceforge.zbar.Image image = new net.sourceforge.zbar.Image(grey.cols(), grey.rows(), "Y800");
        image.setData(data);
        grey.release();
        return image;
    }

    public static org.opencv.core.Rect UnionRect(org.opencv.core.Rect a, org.opencv.core.Rect b) {
        // The smallest rectangle that holds both: (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
        int left = Math.min(a.x, b.x), top = Math.min(a.y, b.y);
        int right = Math.max(a.x + a.width, b.x + b.width), bottom = Math.max(a.y + a.height, b.y + b.height);
        return new org.opencv.core.Rect(left, top, right - left, bottom - top);
    }

    private static boolean hasRatio(Size size, double ratio) {
        // Width/height must be within 0.05 of ratio. 1920×1080 (1.7778) matches 16/9, while
        // 1280×960 (1.333) does not.
        return Math.abs(size.width / size.height - ratio) < 0.05;
    }

    /**
     * The largest size with the given width/height ratio whose long side stays within maxSide;
     * failing that the smallest size with the ratio, then the smallest size at all.
     */
    public static Size getSmallestSize(Size[] sizes, int maxSide, double ratio) {
        Size best = null, smallestWithRatio = null, smallest = null;
        for (Size size : sizes) {
            double area = size.width * size.height;
            // The smallest size is tracked over all sizes before the ratio filter, so it is always
            // available as the last fallback.
            if (smallest == null || area < smallest.width * smallest.height) smallest = size;
            if (!hasRatio(size, ratio)) continue;
            if (smallestWithRatio == null || area < smallestWithRatio.width * smallestWithRatio.height) smallestWithRatio = size;
            // Given 1920×1080, 1280×720 and 640×480, with maxSide 1280 and ratio 16/9, best is
            // 1280×720. 1920 is too long, and 640×480 has the wrong ratio.
            if (Math.max(size.width, size.height) <= maxSide && (best == null || area > best.width * best.height)) best = size;
        }
        // An empty array gives null.
        return best != null ? best : smallestWithRatio != null ? smallestWithRatio : smallest;
    }

    /** The size nearest the view's short side among those with the view's ratio (any ratio if none fits). */
    public static Size getOptimalPreviewSize(Size[] sizes, int width, int height) {
        // Compares size.height with the view's height, whatever the orientation. For view
        // 1920×1080, 1920×1080 (diff 0) beats 1280×720 (diff 360).
        double targetRatio = (double) width / height;
        Size best = null;
        double bestDiff = Double.MAX_VALUE;
        // The second pass runs only when the first found nothing within 0.1 of the ratio, and it
        // then ignores the ratio. An empty array gives null.
        for (int pass = 0; pass < 2 && best == null; pass++)
            for (Size size : sizes) {
                if (pass == 0 && Math.abs(size.width / size.height - targetRatio) > 0.1) continue;
                double diff = Math.abs(size.height - height);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        return best;
    }
    //endregion
}
