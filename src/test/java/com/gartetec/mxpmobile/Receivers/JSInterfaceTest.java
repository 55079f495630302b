/*
 * Exercises the calls a page makes through the bridge into WebActivity. Each test starts its own
 * activity via AppRun and reads the answers from scripts captured by ScriptRecorder. The tests
 * check window flags, orientation and an hourly alarm set by ready, files in app storage,
 * encrypted offline users with a lockout, media players, and a Wi-Fi broadcast. last searches the
 * recorded scripts, each checked reply being wrapped in try{...}catch.
 */
package com.gartetec.mxpmobile.Receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.view.WindowManager;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.gartetec.mxpmobile.Util.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** J4 handshake, J5 local files, J6 offline users, J7 sounds, J32 Wi-Fi change: the page's requests through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class JSInterfaceTest {

    /**
     * Returns the newest match, or null when none matches; the tests assert on both outcomes.
     */
    private static String last(String prefix) {
        String found = null;
        for (String script : AppRun.scripts()) {
            if (script.startsWith("try{" + prefix)) found = script;
        }
        return found;
    }

    private static boolean flag(WebActivity web, int flag) {
        return (web.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void readyAnswersAndAppliesItsOptions() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "ready", "{\"disableSleep\":true,\"ForceLandscape\":true,\"drawOverStatusBar\":true,\"backgroundFetch\":true}");
        String reply = last("callback(");
        // The callback argument is the JSON between "try{callback(" and ");}catch".
        JSONObject info = new JSONObject(reply.substring("try{callback(".length(), reply.indexOf(");}catch")));
        assertEquals("1.62", info.getString("appVersion"));
        assertEquals(Helper.getDeviceId(web), info.getString("UUID"));
        assertFalse(info.getBoolean("multiUrl"));
        assertTrue(info.getJSONObject("nativeSupport").getBoolean("localFiles"));
        // The window flags and orientation checked here follow from the options sent in this ready
        // call.
        assertTrue(flag(web, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(flag(web, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());

        // the hourly alarm reaches the page through BackgroundFetchReceiver
        ShadowAlarmManager alarms = shadowOf((AlarmManager) web.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The shadow alarm only records the schedule, so the test delivers the saved intent to the
        // receiver itself.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new BackgroundFetchReceiver().onReceive(web, fired);
        AppRun.idle();
        assertNotNull(last("OnPerformFetchWithCompletionHandler();"));

        // the same request without the options turns them off again
        AppRun.js(web, "ready", "{\"AllowOrientations\":true,\"nfcType\":\"NOT_A_MODE\"}");
        assertFalse(flag(web, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertFalse(flag(web, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, web.getRequestedOrientation());
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals("Selected NFC mode not valid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localFilesAreSavedLoadedAndDeleted() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "SaveFile", "{\"filename\":\"app_notes.txt\",\"file\":\"hello 'page'\"}");
        // Success is reported as the string "null" in the error field. The quotes in the content
        // must survive the round trip.
        assertTrue(last("NativeEvent('SaveFileResult'").contains("error: \"null\""));
        AppRun.js(web, "LoadFile", "{\"filename\":\"app_notes.txt\"}");
        assertTrue(last("NativeEvent('LoadFileResult'").contains("data: \"hello 'page'\""));

        AppRun.js(web, "SaveFile", "{\"filename\":\"app_notes.txt\"}");
        assertTrue(last("NativeEvent('SaveFileResult'").contains("error: \"Incorrect parameters\""));
        AppRun.js(web, "LoadFile", "{\"filename\":\"missing.txt\"}");
        String missing = last("NativeEvent('LoadFileResult'");
        // A missing file gives empty data together with an error other than "null".
        assertTrue(missing.contains("data: \"\"") && !missing.contains("error: \"null\""));

        AppRun.js(web, "SaveFile", "{\"filename\":\"app_cache.db\",\"file\":\"x\"}");
        AppRun.js(web, "SaveFile", "{\"filename\":\"other.txt\",\"file\":\"y\"}");
        AppRun.js(web, "DeleteFile", "{\"filename\":\"other.txt\"}");
        assertFalse(new File(web.getFilesDir(), "other.txt").exists());
        // By this point every remaining file starts with app_, so an empty list shows that the
        // prefix matched both of them.
        AppRun.js(web, "ClearLocalStorage", "{\"app\":\"app_\"}");
        assertEquals(0, web.fileList().length);
    }

    /**
     * Builds what UsersSave expects: the AES key is the SHA-256 of the UUID string, and the JSON
     * is Base64-encoded, encrypted with CBC and PKCS5 padding, then Base64-encoded again.
     */
    private static String encrypt(String key, byte[] iv, String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
        byte[] plain = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
    }

    @Test
    public void offlineUsersAreCheckedAndLockedOutAfterFiveFailures() throws Exception {
        WebActivity web = AppRun.start("", "1");
        // the page encrypts with the UUID it got from ready
        AppRun.js(web, "ready", "{}");
        String reply = last("callback(");
        String uuid = new JSONObject(reply.substring("try{callback(".length(), reply.indexOf(");}catch"))).getString("UUID");
        // 16 bytes, one AES block, as CBC needs.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        String data = encrypt(uuid, iv, "[{\"USER_CODE\":\"anna\",\"USER_PIN\":\"1234\",\"NAME\":\"Anna\"}]");
        // The store name scopes the list. After UsersClear the test checks the preference named
        // encryptedUsers plus the store.
        AppRun.js(web, "UsersSave", new JSONObject().put("DataBase64", data).put("IVBase64", Base64.encodeToString(iv, Base64.NO_WRAP)).put("store", "shop").toString());

        AppRun.js(web, "UsersCheck", "{\"USER_CODE\":\"anna\",\"USER_PIN\":\"1234\",\"store\":\"shop\"}");
        assertTrue(last("NativeEvent('User'").contains("\"NAME\":\"Anna\""));

        // Five wrong PINs in a row, each answered with a null user.
        for (int i = 0; i < 5; i++) {
            AppRun.js(web, "UsersCheck", "{\"USER_CODE\":\"anna\",\"USER_PIN\":\"0000\",\"store\":\"shop\"}");
            assertEquals("try{NativeEvent('User', null);}catch(e){console.log(e)}", last("NativeEvent('User'"));
            Thread.sleep(3);
        }
        // After those five failures even the correct PIN gets null, and an alert states the limit.
        AppRun.js(web, "UsersCheck", "{\"USER_CODE\":\"anna\",\"USER_PIN\":\"1234\",\"store\":\"shop\"}");
        assertEquals("try{NativeEvent('User', null);}catch(e){console.log(e)}", last("NativeEvent('User'"));
        assertEquals("Only 5 attempts allowed in 10 minutes.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        AppRun.js(web, "UsersClear", "{\"store\":\"shop\"}");
        assertNull(Helper.loadString(web, "encryptedUsersshop", null));
    }

    @Test
    public void beepsAndAudioPlay() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        WebActivity web = AppRun.start("", "1");

        AppRun.js(web, "beep", "{\"type\":3}");
        AppRun.js(web, "beep", "{\"type\":7}");
        AppRun.js(web, "audio", "{\"url\":\"http://127.0.0.1/bell.mp3\"}");
        // Three requests yield two players: one of the beep types creates a player and the audio
        // call creates the other, which is why players.get(1) is the URL.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1/bell.mp3"), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        // Advancing 300 ms runs past the 200 ms duration, after which the audio player must be in
        // END.
        AppRun.later(300);
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void wifiConnectionReachesThePageOnce() throws Exception {
        WebActivity web = AppRun.start("", "1");
        WifiManager wifi = (WifiManager) web.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifi.getConnectionInfo();
        // A network id and a connected Wi-Fi NetworkInfo make the device look connected when the
        // broadcast arrives.
        shadowOf(info).setNetworkId(3);
        shadowOf((ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        web.sendBroadcast(change);
        // The same change is broadcast twice, yet exactly one WiFiConnected event must be
        // recorded.
        web.sendBroadcast(change);
        AppRun.idle();
        long events = AppRun.scripts().stream().filter(s -> s.contains("NativeEvent('WiFiConnected');")).count();
        assertEquals(1, events);
    }
}
