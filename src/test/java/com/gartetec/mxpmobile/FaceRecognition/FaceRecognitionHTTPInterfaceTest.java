package com.gartetec.mxpmobile.FaceRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.Loopback;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J24: the face-recognition scanner, played on 127.0.0.1:8080; its scans come to port 12346. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class FaceRecognitionHTTPInterfaceTest {
    private WebActivity web;

    @Before
    public void start() throws Exception {
        web = AppRun.start("", "1");
        AppRun.js(web, "ready", "{\"FaceRecognitionScanner\":true}");
        // Idles the main looper for up to 10 s until a script holding this eventType 1 event has
        // run, so each test starts after the scanner setup has reported.
        Loopback.script("{\"eventType\":1,\"type\":\"event\"}");
    }

    @After
    public void stop() {
        AppRun.js(web, "ready", "{}");
    }

    private String answer(String params) {
        // Cleared so the event search finds this call's reply and not one from an earlier call.
        ScriptRecorder.scripts.clear();
        AppRun.js(web, "FaceRecognitionScanner", params);
        return Loopback.event("NativeEvent('FaceRecognitionScanner'");
    }

    @Test
    public void scannerRequestsAndScans() throws Exception {
        try (Loopback scanner = new Loopback(8080)) {
            scanner.replies.add("{\"success\":true,\"data\":\"mask on\"}");
            String result = answer("{\"action\":\"getScanConfiguration\",\"ip\":\"127.0.0.1\",\"pass\":\"p1\",\"id\":4}");
            // Loopback records path, a space, then the body; the password arrives as a form field.
            assertEquals("/getTempAndMaskSetting pass=p1&", scanner.next());
            assertEquals("{\"requestId\":4,\"type\":\"success\",\"data\":\"mask on\"}", result);

            scanner.replies.add("{\"success\":true}");
            result = answer("{\"action\":\"setInterfaceCallback\",\"ip\":\"127.0.0.1\",\"id\":5}");
            String request = scanner.next();
            // With no pass given, 123456 is sent. The callback URL is URL-encoded and ends in port
            // 12346.
            assertTrue(request, request.startsWith("/setIdentifyCallback ") && request.contains("pass=123456")
                    && request.contains("callbackUrl=http%3A%2F%2F") && request.contains("%3A12346&"));
            // A success reply with no data field reaches the page as empty data.
            assertEquals("{\"requestId\":5,\"type\":\"success\",\"data\":\"\"}", result);
        }
        String reply = Loopback.send("POST", 12346, "application/json", "{\"temperature\":36.6}").get();
        assertTrue(reply, reply.endsWith("{\"success\":true}"));
        assertEquals("{\"scan\":{\"temperature\":36.6},\"type\":\"scan\"}", Loopback.event("\"type\":\"scan\""));
    }

    @Test
    public void postsFromOtherThanTheScannerAreRefused() throws Exception {
        // the page has named no scanner yet
        String reply = Loopback.send("POST", 12346, "application/json", "{\"temperature\":36.6}").get();
        assertTrue(reply, reply.startsWith("HTTP/1.1 403"));
    }

    @Test
    public void errorReplies() throws Exception {
        try (Loopback scanner = new Loopback(8080)) {
            scanner.replies.add("{\"success\":false,\"data\":\"wrong password\"}");
            assertEquals("{\"requestId\":6,\"reason\":\"wrong password\",\"type\":\"error\"}",
                    answer("{\"action\":\"getScanConfiguration\",\"ip\":\"127.0.0.1\",\"id\":6}"));
        }
        // Nothing listens on 8080 any more, so the connection is refused and the exception text
        // becomes the reason.
        String refused = answer("{\"action\":\"getScanConfiguration\",\"ip\":\"127.0.0.1\",\"id\":7}");
        assertTrue(refused, refused.startsWith("{\"requestId\":7,\"reason\":\"java.net.ConnectException"));
        // An empty ip fails the check before any request is made.
        assertEquals("{\"requestId\":8,\"reason\":\"IP or password is missing.\",\"type\":\"error\"}",
                answer("{\"action\":\"setInterfaceCallback\",\"ip\":\"\",\"id\":8}"));
        String reply = Loopback.send("POST", 12346, "text/plain", "no scan").get();
        // A body that is not JSON is answered with 400.
        assertTrue(reply, reply.startsWith("HTTP/1.1 400"));
    }
}
