/*
 * Wraps the app's file handling: private internal files read and written as strings, one-time
 * copying of bundled assets into the app's external "assets" directory, FileProvider URIs for
 * those files, and a prompt that lets the user pick a start configuration file from Documents.
 * copyAssets(Context) drives the asset copy, recursing through copyAssets(Context, String, String)
 * into copyAsset, which writes through the content resolver using getUri. File errors are reported
 * through a Helper.Error object passed in by the caller rather than thrown, while asset copying
 * reports success as a boolean.
 */
package com.gartetec.mxpmobile.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class Storage {

    /**
     * Reads the whole internal file in 1024-byte chunks; on failure the error is recorded and
     * whatever was read so far is returned, which is an empty string if the file could not be
     * opened.
     */
    public static String loadFile(Context context, String filePath, Helper.Error error) {
        StringBuilder builder = new StringBuilder();
        byte[] bytes = new byte[1024];
        int read;
        try {
            FileInputStream inputStream = context.openFileInput(filePath);
            while ((read = inputStream.read(bytes)) != -1) {
                builder.append(new String(bytes, 0, read));
            }
            inputStream.close();
        } catch (Exception e) {
            error.setError(e.getMessage());
        }
        return builder.toString();
    }

    /**
     * Writes with MODE_PRIVATE, which replaces any existing content rather than appending.
     */
    public static void saveFile(Context context, String filePath, String content, Helper.Error error) {
        try {
            FileOutputStream outputStream = context.openFileOutput(filePath, Context.MODE_PRIVATE);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (Exception e) {
            error.setError(e.getMessage());
        }
    }

    /**
     * Reports an error when deleteFile returns false, which also happens when the file does not
     * exist.
     */
    public static void deleteFile(Context context, String filePath, Helper.Error error) {
        if(!context.deleteFile(filePath))
            error.setError("Error when deleting file: " + filePath);
    }

    /**
     * Deletes every internal file whose name starts with dbName; with a null dbName the prefix is
     * empty, so every file matches and is deleted.
     */
    public static void clearLocalStorage(Context context, String dbName, Helper.Error error) {
        for (String fileName : context.fileList()) {
            if (fileName.startsWith((dbName != null) ? dbName : "")) {
                if(!context.deleteFile(fileName))
                    error.addError("Error when deleting file: " + fileName);
            }
        }
    }

    /**
     * Copy runtime assets when the stored runtime version differs
     * @param context
     */
    public static void copyAssets(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Assets are copied only when this string differs from the version stored in preferences,
        // which is empty on first run.
        String version = "1.62";
        String runtimeVersion = prefs.getString(Constants.RUNTIME_VERSION, "");
        if (!Objects.equals(runtimeVersion, version)) {
            // The version is stored only when every file was copied, so a partial copy is retried
            // on the next call.
            if (copyAssets(context, Constants.RUNTIME_DATA_DIR_ASSET, "")) {
                prefs.edit().putString(Constants.RUNTIME_VERSION, version).apply();
            }
        }
    }

    /**
     * Copy asset files, including asset directories
     * @return True when all files were copied
     */
    public static boolean copyAssets(Context context, String assetPath, String target) {
        try {
            AssetManager assetManager = context.getAssets();
            boolean success = true;
            String[] files = assetManager.list(assetPath);
            for (String file : files) {
                // A name containing a dot is copied as a file, anything else is treated as a
                // directory and recursed into; for example "runtime/js" recurses while
                // "index.html" is copied. The &= keeps copying the remaining files after one
                // fails.
                success &= file.contains(".") ? copyAsset(context, assetPath + "/" + file, target + "/" + file) : copyAssets(context, assetPath + "/" + file, target + "/" + file);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copy asset file
     * @return True when the file was copied
     */
    public static boolean copyAsset(Context context, String assetPath, String target) {
        try {
            AssetManager assetManager = context.getAssets();
            // The target is resolved under the external assets directory, and its missing parent
            // directories are created first so the output stream can be opened.
            File asset = getAsset(context, target);
            asset.getParentFile().mkdirs();
            // Writing goes through the FileProvider URI from getUri, so the target must lie under
            // a path that provider exposes; try-with-resources closes both streams even when
            // copying fails.
            try (OutputStream destination = context.getContentResolver().openOutputStream(getUri(context, asset));
                 InputStream source = assetManager.open(assetPath)) {
                copyFile(source, destination);
                destination.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copy file from InputStream to OutputStream, without closing streams
     * @param inputStream   Input stream - file contents
     * @param outputStream  Output stream - where the file should be copied
     * @throws IOException  Any exceptions which occured during copy is thrown out
     */
    private static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    public static File getFileDirectory(Context context) {
        return context.getExternalFilesDir("files");
    }

    public static File getAssetDirectory(Context context) {
        return context.getExternalFilesDir("assets");
    }

    public static File getAsset(Context context, String assetName) {
        return new File(getAssetDirectory(context), assetName);
    }

    public static File getFile(Context context, String fileName) {
        return new File(getFileDirectory(context), fileName);
    }

    /**
     * Returns null for a null file; the authority string must match the FileProvider declared for
     * the app.
     */
    public static Uri getUri(Context context, File file) {
        return file == null ? null : FileProvider.getUriForFile(context, "com.gartetec.mxpmobile.fileprovider", file);
    }

    /**
     * Returns true as soon as the configuration file is found and the prompt is shown, before the
     * user picks anything; the chosen document arrives at the activity under
     * ACTIVITY_REQUEST_INI_FILE. Below Android O it always returns false.
     */
    public static boolean readPreferencesFile(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File preferences = new File(dir, Constants.START_INI_FILE);
            if (preferences.exists()) {
                Helper.alert(activity, "Configuration file found", "File selection will open.\nPlease select MXPMobile.txt to load the initial configuration.", () -> {
                    Uri uri = Uri.fromFile(dir);
                    Uri startDir;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        StorageVolume volume = ((StorageManager) activity.getSystemService(Context.STORAGE_SERVICE)).getPrimaryStorageVolume();
                        // Takes the primary volume's tree URI and rewrites it into a document URI
                        // for its Documents folder so the picker opens there.
                        startDir = Uri.parse(((Uri) volume.createOpenDocumentTreeIntent().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)).toString()
                                .replace("/root/", "/document/") + "%3ADocuments");
                    } else {
                        // Before Android Q the picker is given a plain file URI of the Documents
                        // directory as its start location.
                        startDir = uri;
                    }
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/plain");
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startDir);
                    activity.startActivityForResult(intent, Constants.ACTIVITY_REQUEST_INI_FILE);
                });
                return true;
            }
        }
        return false;
    }
}
