/*
 * Launches the app as a device would and prints what it ends up showing, for runs by hand.
 * Settings come from system properties; all permissions are granted, and the first activity is
 * followed into the next one if it leads elsewhere. On a WebActivity, the page's requests from
 * mxp.requests are replayed in order after the page loads. The run then prints the view tree and
 * every evaluated script, and writes a PNG screenshot.
 */
package com.gartetec.mxpmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gartetec.mxpmobile.Activity.WebActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a device does: mvn -q test -Dtest=StartApp [-Dmxp.url=URL] [-Dmxp.mode=0..3]
 * [-Dmxp.requests='[["beep","{\"type\":1}"]]'] (the page's Android.jsRequest calls, in order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the host's media playback: every sound source plays for 200 ms
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        // With no properties given, the URL is empty and the mode is "1".
        AppRun.settings(System.getProperty("mxp.url", ""), System.getProperty("mxp.mode", "1"));
        AppRun.grantAll();
        Activity activity = AppRun.launch();
        System.out.println("Started " + activity.getClass().getName());
        // Returns null when the launched activity opens nothing else, in which case the launched
        // one is kept.
        Activity next = AppRun.follow(activity);
        if (next != null) {
            activity = next;
            System.out.println("Followed into " + activity.getClass().getName());
        }
        // Requests are replayed only on a WebActivity, since AppRun.js takes one.
        if (activity instanceof WebActivity) {
            AppRun.pageLoaded((WebActivity) activity);
            AppRun.later(2500);
            // mxp.requests is a JSON array of [name, arguments] pairs; missing arguments become ""
            // through optString.
            JSONArray requests = new JSONArray(System.getProperty("mxp.requests", "[]"));
            for (int i = 0; i < requests.length(); i++) {
                JSONArray request = requests.getJSONArray(i);
                System.out.println("jsRequest " + request.getString(0) + " " + request.optString(1, ""));
                AppRun.js((WebActivity) activity, request.getString(0), request.optString(1, ""));
            }
        }
        // Lets queued work finish before the tree and scripts are read.
        AppRun.idle();
        dump(activity.getWindow().getDecorView(), "");
        for (String script : AppRun.scripts()) {
            // Scripts longer than 300 characters are cut to their first 300 followed by an
            // ellipsis.
            System.out.println("script: " + (script.length() > 300 ? script.substring(0, 300) + "…" : script));
        }
        screenshot(activity);
    }

    /**
     * Prints one line per view, indenting two spaces per level. A GONE view is skipped together
     * with its whole subtree, while INVISIBLE views are still printed.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent + v.getClass().getSimpleName());
        // Views without an id report View.NO_ID (-1), so only assigned ids are looked up.
        if (v.getId() > 0) {
            try {
                // For an id with no resource entry, getResourceEntryName throws
                // Resources.NotFoundException, a RuntimeException.
                line.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // an id with no resource name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof WebView) {
            // The WebView's shadow is a ShadowWebView subclass (ScriptRecorder), whose
            // getLastLoadedUrl gives the page shown.
            line.append(" url=").append(((ShadowWebView) shadowOf((WebView) v)).getLastLoadedUrl());
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap and saves it as target/start.png, relative to the
     * working directory.
     */
    private static void screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        try {
            // Bitmap.createBitmap rejects a zero size, so an unmeasured view still yields a 1x1
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } catch (Exception | LinkageError e) {
            System.out.println("No screenshot: " + e);
        }
    }
}
