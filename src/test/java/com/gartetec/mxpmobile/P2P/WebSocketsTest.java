/*
 * Drives the page's HTTP and WebSocket server end to end. Each test boots a WebActivity and sends
 * the ready bridge call with OpenSocketServer set. It then plays the remote client through
 * Loopback on port 12345 and answers for the page, either with the HTTPResponse bridge call or
 * through the WebView's last JavaScript callback. Each POST reaches the page as a
 * NativeEvent('HTTPRequest') script carrying an id, and the reply must quote that id to reach the
 * waiting connection. The field web is shared between a test and stop.
 */
package com.gartetec.mxpmobile.P2P;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.Loopback;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/** J23: the page's HTTP and WebSocket server on port 12345, and SendToIP; the other side is played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class WebSocketsTest {
    private WebActivity web;

    @After
    public void stop() {
        // Re-sends ready with no options after every test. This is the same call the error test
        // makes before it expects SendToIP to come back without data.
        AppRun.js(web, "ready", "{}");
    }

    private CompletableFuture<String> post(String body) throws Exception {
        // Clearing the recorded scripts first means the wait below can only match the NativeEvent
        // that this POST produces, not one left over from an earlier request.
        ScriptRecorder.scripts.clear();
        // The future completes only when the server writes its HTTP reply, so it stays pending
        // until the test answers on the page's behalf.
        CompletableFuture<String> answer = Loopback.send("POST", 12345, "application/json", body);
        Loopback.script("NativeEvent('HTTPRequest'");
        return answer;
    }

    private int request(String text) throws Exception {
        // Loopback.event is given a fragment of the forwarded body and its result is parsed as
        // JSON. The id read from it is what the reply has to carry.
        return new JSONObject(Loopback.event(text)).getInt("id");
    }

    @Test
    public void serverAnswersPostsAndSockets() throws Exception {
        web = AppRun.start("", "1");
        AppRun.js(web, "ready", "{\"OpenSocketServer\":true}");
        Loopback.script("HttpServerStart();");
        CompletableFuture<String> answer = post("{\"q\":1}");
        // The reply's data object comes back as the HTTP body, wrapped in a data key, directly
        // after the blank line that ends the headers.
        AppRun.js(web, "HTTPResponse", "{\"id\":" + request("{\"data\":{\"q\":1}") + ",\"data\":{\"a\":2}}");
        assertTrue(Loopback.until(() -> answer.getNow(null)).contains("\r\n\r\n{\"data\":{\"a\":2}"));

        CompletableFuture<String> answer2 = post("{\"q\":2}");
        String returned = "{\"id\":" + request("{\"q\":2}") + ",\"data\":{\"b\":3}}";
        // Second route: the value returned by the evaluated NativeEvent script itself carries the
        // id and data, with no HTTPResponse call.
        shadowOf(web.VWeb).getLastEvaluatedJavascriptCallback().onReceiveValue(returned);
        assertTrue(Loopback.until(() -> answer2.getNow(null)).contains("{\"data\":{\"b\":3}"));

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = AsyncHttpClient.getDefaultInstance().websocket("ws://127.0.0.1:12345/service", (String) null,
                (e, ws) -> ws.setStringCallback(received::add)).get();
        // The first message the server pushes to a new /service connection is the socket id.
        assertEquals("{\"a\": \"SocketID\", \"b\": 1}", Loopback.until(received::poll));
        socket.send("hello");
        // Incoming socket text is handed to App_WebSocketEvent, and the value that script returns
        // is sent back on the same socket.
        Loopback.script("App_WebSocketEvent(\"hello\");");
        shadowOf(web.VWeb).getLastEvaluatedJavascriptCallback().onReceiveValue("reply");
        assertEquals("reply", Loopback.until(received::poll));
        AppRun.js(web, "send_websocket", "{\"m\":1}");
        assertEquals("{\"m\":1}", Loopback.until(received::poll));

        // another device: this run's own server on 127.0.0.1
        AppRun.js(web, "SendToIP", "{\"ip\":\"127.0.0.1\",\"data\":{\"c\":4}}");
        AppRun.js(web, "HTTPResponse", "{\"id\":" + request("{\"c\":4}") + ",\"data\":{\"d\":5}}");
        assertTrue(Loopback.script("NativeEvent('HTTPResponse'").contains("{\"data\":{\"d\":5}"));
    }

    @Test
    public void corsBadBodyTimeoutAndErrors() throws Exception {
        web = AppRun.start("", "1");
        AppRun.js(web, "ready", "{\"OpenSocketServer\":true}");
        // Left unanswered on purpose so that, later in the test, the server's own timeout answers
        // it.
        CompletableFuture<String> unanswered = post("{\"q\":1}");

        String options = Loopback.send("OPTIONS", 12345, null, null).get();
        assertTrue(options, options.endsWith("\r\n\r\nok") && options.contains("Access-Control-Allow-Headers: X-Test")
                && options.contains("Access-Control-Allow-Origin: *"));
        String bad = Loopback.send("POST", 12345, "text/plain", "not json").get();
        assertTrue(bad, bad.contains("{\"error\":\"Can only request with JSON content.\""));

        // Uses a longer wait than the default, since the error only appears once the server gives
        // up on the page.
        String late = Loopback.until(25000, () -> unanswered.getNow(null));
        assertTrue(late, late.contains("{\"error\":\"No response from web app.\""));

        AppRun.js(web, "ready", "{}");
        // With the server option off, sending to its own address yields an HTTPResponse event that
        // names the ip and has no data key.
        AppRun.js(web, "SendToIP", "{\"ip\":\"127.0.0.1\",\"data\":{}}");
        JSONObject error = new JSONObject(Loopback.event("NativeEvent('HTTPResponse'"));
        assertEquals("127.0.0.1", error.getString("ip"));
        assertFalse(error.toString(), error.has("data"));
    }
}
