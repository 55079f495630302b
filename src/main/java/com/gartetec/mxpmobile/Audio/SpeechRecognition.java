/*
 * Runs speech recognition in two modes and sends the transcriptions to the page through
 * JSInterface. startSpeechRecognition launches the system recognizer activity, and results() later
 * receives that activity's result Intent and raises a NativeEvent.
 * startBackgroundSpeechRecognition keeps a SpeechRecognizer listening in a loop: onResults and
 * onError restart it until a candidate matches the keyword, and then the recognizer is destroyed
 * and the activity-based recognition starts. The listener registered is the static singleton, so
 * getSingleton(Activity) must have been called before background mode starts.
 */
package com.gartetec.mxpmobile.Audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Constants;
import com.gartetec.mxpmobile.Util.Helper;

import org.json.JSONObject;

import java.util.ArrayList;

public class SpeechRecognition implements RecognitionListener {

  private static SpeechRecognition speechRecognition;

  private Activity activity = null;
  private SpeechRecognizer speechRecognizer = null;
  private String keyword = "";

  public SpeechRecognition(Activity activity) {
    this.activity = activity;
  }

  public void startSpeechRecognition() {
    activity.startActivityForResult(getIntent(), Constants.ACTIVITY_REQUEST_SPEECH_RECOGNITION);
  }

  public void startBackgroundSpeechRecognition(final String keyword) {
    // The keyword is stored lower-cased, and onResults lower-cases each candidate, so the match
    // ignores case but must cover the whole phrase. A null keyword throws here.
    this.keyword = keyword.toLowerCase();
    if (SpeechRecognizer.isRecognitionAvailable(activity)) {
      // The recognizer is created and started inside runOnUiThread, so this method can be called
      // from a thread other than the UI thread.
      activity.runOnUiThread(() -> {
        // An existing recognizer is reused; stopRecognition sets it to null, so the next call
        // creates a new one.
        if (speechRecognizer==null) {
          speechRecognizer=SpeechRecognizer.createSpeechRecognizer(activity);
          // The static singleton receives the callbacks, not necessarily this instance; if the
          // singleton was never created, no listener is attached.
          speechRecognizer.setRecognitionListener(speechRecognition);
        }
        Helper.toast(activity, "Started listening for keyword: "+keyword);
        startRecognition();
      });
    } else {
      Helper.toast(activity, "Speech recognition not available on this device.");
    }
  }

  @Override
  public void onBeginningOfSpeech() {
  }

  @Override
  public void onBufferReceived(byte[] buffer) {
  }

  @Override
  public void onEndOfSpeech() {
  }

  @Override
  public void onEvent(int eventType, Bundle params) {
  }

  @Override
  public void onPartialResults(Bundle partialResults) {
  }

  @Override
  public void onReadyForSpeech(Bundle params) {
  }

  @Override
  public void onRmsChanged(float rmsdB) {
  }

  /**
   * Every error is shown as a toast. Only no-match and speech-timeout restart listening, so any
   * other error ends the background loop.
   */
  @Override
  public void onError(int error) {
    String desc;
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO:
        desc="Audio error";
        break;
      case SpeechRecognizer.ERROR_CLIENT:
        desc="Client error";
        break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        desc="Insufficient permissions";
        break;
      case SpeechRecognizer.ERROR_NETWORK:
        desc="Network unavailable";
        break;
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        desc="Network timed out";
        break;
      case SpeechRecognizer.ERROR_NO_MATCH:
        desc="No match";
        break;
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
        desc="Voice search busy";
        break;
      case SpeechRecognizer.ERROR_SERVER:
        desc="Voice search server unavailable";
        break;
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
        desc="Voice search timed out";
        break;
      default:
        desc="Unknown error";
    }
    Helper.toast(activity,"Recognition error: "+desc);
    // After silence or an unclear phrase the keyword is listened for again
    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
      startRecognition();
    }
  }

  @Override
  public void onResults(Bundle results) {
    ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
    if (results!=null) {
      for (int i=0; i<data.size(); i++) {
        String candidate = data.get(i);
        // Example: with the keyword "hello", the candidate "Hello" matches but "hello there" does
        // not.
        if (candidate.toLowerCase().equals(keyword)) {
          // The listening recognizer is destroyed before the recognizer activity is launched.
          // Nothing in this class restarts background listening after that.
          stopRecognition();
          startSpeechRecognition();
          return;
        }
      }
    }
    // Not the keyword: listening goes on
    startRecognition();
  }

  /**
   * Requires speechRecognizer to be non-null, which holds only between its creation and
   * stopRecognition.
   */
  private void startRecognition() {
    speechRecognizer.startListening(getIntent());
  }

  private void stopRecognition() {
    if (speechRecognizer!=null) {
      speechRecognizer.stopListening();
      speechRecognizer.destroy();
      speechRecognizer = null;
    }
  }

  private Intent getIntent() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    return intent;
  }

  /**
   * Expects the Intent returned by the recognizer activity, which holds the candidate
   * transcriptions under EXTRA_RESULTS.
   */
  public void results(Intent data) {
    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    JSInterface jsInterface = JSInterface.getSingleton();
    // Joins all candidate transcriptions, one per line, and quotes the result as a JSON string for
    // the page.
    String list = Helper.concatenateStringList(results, "\n");
    // Example: the candidates "hello" and "yellow" become NativeEvent('SpeechRecognition',
    // "hello\nyellow"); with the newline escaped by quote.
    String event = String.format("NativeEvent('SpeechRecognition', %s);", JSONObject.quote(list));
    jsInterface.sendJSEvent(event);
  }

  /**
   * Created lazily. The activity from the first call is kept, and the activity passed in later
   * calls is ignored.
   */
  public static SpeechRecognition getSingleton(Activity activity) {
    if (speechRecognition==null) {
      speechRecognition = new SpeechRecognition(activity);
    }
    return speechRecognition;
  }

  /**
   * Returns null until getSingleton(Activity) has run.
   */
  public static SpeechRecognition getSingleton() {
    return speechRecognition;
  }

}
