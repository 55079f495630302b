package com.gartetec.mxpmobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's WebView keeps only the last script: this one keeps every script the app evaluates. */
@Implements(WebView.class)
public class ScriptRecorder extends ShadowWebView {
    /**
     * Static and synchronized so that scripts from every WebView and any thread land in one list,
     * which tests clear between steps.
     */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Recorded before the shadow handles it, so the list keeps the order in which scripts were
        // evaluated.
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
