/*
 * Drives the page's speech requests through the app's bridge and checks the scripts the app sends
 * back. setUp clears the SpeechRecognition singleton, registers a recognition service on the
 * shadow package manager, starts the app through AppRun and empties the activity's record of
 * for-result starts, so the next one read is the app's own. answer plays the recognizer screen's
 * reply to request 6 and returns the first script that reply caused; hear feeds results to the
 * newest SpeechRecognizer. Each test sends a request with AppRun.js before calling answer or hear,
 * because both read what that request started.
 */
package com.gartetec.mxpmobile.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.ScriptRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** J30: speech recognition through the system's recognizer screen (request 6) and the keyword listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class SpeechRecognitionTest {
    /**
     * The web container started in setUp; answer reads its started activities and passes results
     * back to it.
     */
    private WebActivity web;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test's activity; each test starts with none, as a fresh app does.
        ReflectionHelpers.setStaticField(SpeechRecognition.class, "speechRecognition", null);
        // The device has a recognition service installed.
        ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        // The service is registered with an intent filter for the RecognitionService interface
        // action, the action Android's recognizer lookup queries.
        ShadowPackageManager pm = shadowOf(AppRun.app().getPackageManager());
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Empty URL and mode "1"; the loop that follows pops recorded for-result starts until it
        // gets null.
        web = AppRun.start("", "1");
        // The launcher's start of WebActivity is on the record too.
        while (shadowOf(web).getNextStartedActivityForResult() != null) {
        }
    }

    /** The recognizer screen started with request 6 answers with these candidates; returns the script sent. */
    private String answer(int resultCode, String... candidates) {
        // Pops the start, so each call consumes one request; the caller must already have made the
        // app start the recognizer, or started is null.
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(candidates)));
        // Counting scripts first lets the return pick the script this result caused even when
        // older scripts are still recorded; it returns null when the result caused none, as for a
        // cancel.
        int before = AppRun.scripts().size();
        shadowOf(web).receiveResult(started.intent, resultCode, data);
        AppRun.idle();
        return AppRun.scripts().size() > before ? AppRun.scripts().get(before) : null;
    }

    /** The keyword listener hears these candidates. */
    private void hear(String... candidates) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        // getLatestSpeechRecognizer is the recognizer most recently created, which is the keyword
        // listener once SpeechRecognitionContinuous has run.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        AppRun.idle();
    }

    @Test
    public void speechRecognitionSendsTheSpokenText() {
        // An empty params object is enough to start the recognizer screen that answer then checks
        // for request 6.
        AppRun.js(web, "SpeechRecognition", "{}");
        assertEquals("try{NativeEvent('SpeechRecognition', \"open the door\");}catch(e){console.log(e)}", answer(Activity.RESULT_OK, "open the door"));
    }

    @Test
    public void continuousRecognitionStartsTheRecognizerOnTheKeyword() {
        AppRun.js(web, "SpeechRecognitionContinuous", "{\"keyword\":\"Hello\"}");
        // Continuous mode does not start the screen at once: it creates a SpeechRecognizer and
        // starts listening with a recognize-speech intent.
        SpeechRecognizer listener = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(listener).getLastRecognizerIntent().getAction());
        // another phrase, then silence: it listens again each time
        Intent first = shadowOf(listener).getLastRecognizerIntent();
        // "hello there" is not the keyword, so the listener starts listening again, which shows up
        // as a new recognizer intent; a speech timeout error has the same effect.
        hear("hello there");
        Intent second = shadowOf(listener).getLastRecognizerIntent();
        assertNotSame(first, second);
        shadowOf(listener).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertNotSame(second, shadowOf(listener).getLastRecognizerIntent());
        // "hello" matches "Hello" whatever the case: the listener is destroyed and the recognizer
        // screen is started, which answer then handles as in the single-shot case.
        hear("hello");
        assertTrue(shadowOf(listener).isDestroyed());
        assertEquals("try{NativeEvent('SpeechRecognition', \"open the door\");}catch(e){console.log(e)}", answer(Activity.RESULT_OK, "open the door"));
    }

    @Test
    public void keywordMatchesTheWholePhraseInAnyCase() {
        AppRun.js(web, "SpeechRecognitionContinuous", "{\"keyword\":\"\"}");
        // An empty keyword creates no listener at all.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        AppRun.js(web, "SpeechRecognitionContinuous", "{\"keyword\":\"go\"}");
        // None of these candidates is the whole word "go", so nothing is started; "GO" below
        // matches regardless of case.
        hear("ok go", "going", "goes");
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        AppRun.js(web, "SpeechRecognitionContinuous", "{\"keyword\":\"go\"}");
        hear("something", "GO");
        // Peeks rather than pops, only checking that request 6 was started.
        assertEquals(6, shadowOf(web).peekNextStartedActivityForResult().requestCode);
    }

    @Test
    public void candidatesAreJoinedAndQuoted() {
        AppRun.js(web, "SpeechRecognition", "{}");
        // Candidates are joined with a newline and sent as one quoted string with inner quotes
        // escaped: say "hi" and say high become "say \"hi\"\nsay high".
        assertEquals("try{NativeEvent('SpeechRecognition', \"say \\\"hi\\\"\\nsay high\");}catch(e){console.log(e)}", answer(Activity.RESULT_OK, "say \"hi\"", "say high"));
        AppRun.js(web, "SpeechRecognition", "{}");
        // A cancelled result sends no script, so answer returns null although a candidate was
        // given.
        assertNull(answer(Activity.RESULT_CANCELED, "ignored"));
    }
}
