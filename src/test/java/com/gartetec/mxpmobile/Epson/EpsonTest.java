package com.gartetec.mxpmobile.Epson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.gartetec.mxpmobile.Activity.ScannersActivity;
import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** J19: label printing on an LW printer picked in the accessory list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class EpsonTest {
    private static final String LABEL = "{\"form\":{\"Name\":\"Label\",\"Objects\":[{\"Text\":\"Name\"}]},\"data\":[{\"Name\":\"Ann\"}]}";

    @Test
    public void labelPrintOnPickedPrinterReportsItsEnd() throws Exception {
        WebActivity web = AppRun.start("", "1");
        AppRun.js(web, "EpsonPrint", LABEL);
        assertTrue(AppRun.scripts().contains("try{NativeEvent('EpsonMessage', {type: 2, message:'Printer not selected.', status:0});}catch(e){console.log(e)}"));

        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("LW-600P_A1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        AppRun.js(web, "selectAccessory", "");
        ShadowActivity.IntentForResult list = shadowOf(web).getNextStartedActivityForResult();
        ScannersActivity scanners = Robolectric.buildActivity(ScannersActivity.class, list.intent).setup().get();
        ((ListView) scanners.findViewById(R.id.bondedReadersList)).performItemClick(null, 0, 0);
        shadowOf(web).receiveResult(list.intent, shadowOf(scanners).getResultCode(), shadowOf(scanners).getResultIntent());
        AppRun.idle();
        assertTrue(AppRun.scripts().contains("try{NativeEvent('EpsonMessage', {type: 0, message:'LW-600P_A1', status:0});}catch(e){console.log(e)}"));

        AppRun.js(web, "EpsonPrint", LABEL);
        // The printer stays silent (its status reply is hidden data): the clock runs on a minute at a
        // time until the status read gives up and the job goes on.
        String end = null;
        for (int i = 0; i < 100 && end == null; i++) {
            Thread.sleep(100);
            AppRun.later(61000);
            end = AppRun.scripts().stream().filter(script -> script.contains("{type: 1,")).findFirst().orElse(null);
        }
        // The label's page stops on the emptied printable-size table, so the job ends as a communication error.
        assertEquals("try{NativeEvent('EpsonMessage', {type: 1, message:'Printing Failed. Status: -6, Device Status: 00', status:0});}catch(e){console.log(e)}",
                end);
        assertFalse(web.isFinishing());
    }

    @Test
    public void providerTurnsFormIntoPlist() throws Exception {
        JSONObject form = new JSONObject("{\"Name\":\"Label\",\"Copies\":2,\"Vertical\":false,\"Objects\":[{\"Text\":\"Name\",\"Bold\":true},{\"Size\":9}]}");
        EpsonProvider provider = new EpsonProvider(form, new JSONArray("[{\"Name\":\"Ann\"}]"));
        assertEquals("<plist version=\"1.0\"><dict><key>Name</key><string>Label</string><key>Copies</key><integer>2</integer>"
                        + "<key>Vertical</key><false/><key>Objects</key><array><dict><key>Text</key><string>Name</string>"
                        + "<key>Bold</key><true/></dict><dict><key>Size</key><integer>9</integer></dict></array></dict></plist>",
                IOUtils.toString(provider.getFormDataForPage(0), StandardCharsets.UTF_8));
        assertEquals("Ann", provider.getStringContentData("Name", 0));
    }
}
