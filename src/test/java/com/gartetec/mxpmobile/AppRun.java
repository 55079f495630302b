package com.gartetec.mxpmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Receivers.JSInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The host's part: settings as the device owner makes them, permissions as the user allows them, the launcher start. */
public final class AppRun {
    private AppRun() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores URL and mode as the settings screen does. */
    public static void settings(String url, String mode) {
        // commit() writes synchronously, so the activity launched next already reads these values.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.setting_url), url)
                .putString(app().getString(R.string.setting_mode), mode)
                .commit();
    }

    /** Grants every permission the manifest asks for, as the user tapping Allow. */
    public static void grantAll() throws PackageManager.NameNotFoundException {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /** Starts the manifest's launcher activity, as Android does. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        // The first match wins; without a launcher activity in this package get(0) throws
        // IndexOutOfBoundsException.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    /** Follows into the activity that the given one started, if any. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        // Taking the next started intent removes it from the record. Null when nothing was started
        // or the intent names no component.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Settings, permissions, launcher, and on into the web container, whose page then loads. */
    public static WebActivity start(String url, String mode) throws Exception {
        // Otherwise scripts from an earlier test would appear in scripts() and lastScript().
        ScriptRecorder.scripts.clear();
        // LocalBroadcastManager is a static singleton that outlives a test: a fresh one, as in a new process
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // The field is static, so the target object is null; the next getInstance builds a new
        // manager.
        broadcasts.set(null, null);
        settings(url, mode);
        grantAll();
        Activity first = launch();
        // The launcher is either the web container itself or the activity that starts it.
        WebActivity web = first instanceof WebActivity ? (WebActivity) first : (WebActivity) follow(first);
        pageLoaded(web);
        return web;
    }

    /** Plays the WebView's page load: onPageStarted and onPageFinished for the loaded URL. */
    public static void pageLoaded(WebActivity activity) {
        if (activity.VWeb == null) {
            return; // the app refused to start its web view
        }
        ShadowWebView web = (ShadowWebView) shadowOf(activity.VWeb);
        // With no URL loaded, no page events are played.
        if (web.getLastLoadedUrl() != null) {
            // Started before finished, in a real load's order; the favicon is null.
            web.getWebViewClient().onPageStarted(activity.VWeb, web.getLastLoadedUrl(), null);
            web.getWebViewClient().onPageFinished(activity.VWeb, web.getLastLoadedUrl());
        }
        // Runs what the page callbacks posted to the main thread.
        idle();
    }

    public static WebView web(WebActivity activity) {
        return activity.VWeb;
    }

    /** Plays the page, then runs what the request posted to the main thread. */
    public static void js(WebActivity activity, String type, String params) {
        request(activity, type, params);
        idle();
    }

    /** The page's Android.jsRequest(type, callback, encodeURIComponent(params)), on the calling thread. */
    public static void request(WebActivity activity, String type, String params) {
        // The app must have registered a JSInterface under the name "Android", or the cast fails.
        JSInterface bridge = (JSInterface) ((ShadowWebView) shadowOf(activity.VWeb)).getJavascriptInterface("Android");
        // The callback name is always "callback"; params are encoded as the page's
        // encodeURIComponent would encode them.
        bridge.jsRequest(type, "callback", android.net.Uri.encode(params));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by the given time, then runs what is due. */
    public static void later(long millis) {
        // The looper's clock moves on with no real waiting, so delayed posts come due at once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Idles the main looper until the value is there (not null, not false), for at most the given time; null if it never came. */
    public static <T> T until(long millis, java.util.function.Supplier<T> value) {
        // Unlike later(), this deadline is wall-clock time, for work on other threads. Even with 0
        // millis the value is checked once.
        for (long end = System.currentTimeMillis() + millis; ; ) {
            idle();
            T result = value.get();
            // Boolean.FALSE counts as not there, so a Supplier<Boolean> waits for true.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and gives up as on a timeout.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** The last script the app evaluated on the page. */
    public static String lastScript() {
        List<String> scripts = scripts();
        // Throws IndexOutOfBoundsException when no script has been evaluated yet.
        return scripts.get(scripts.size() - 1);
    }

    /** The scripts the app evaluated on the page so far. */
    public static List<String> scripts() {
        // The copy is taken under the list's lock, so later scripts don't change what the caller
        // holds.
        synchronized (ScriptRecorder.scripts) {
            return new ArrayList<>(ScriptRecorder.scripts);
        }
    }
}
