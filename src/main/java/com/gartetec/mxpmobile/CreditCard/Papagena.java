package com.gartetec.mxpmobile.CreditCard;

// Nothing in the tree says what protocol the Papagena payment device speaks, so none is
// implemented here: Tokenize only tells the page that the device protocol is not available.

import com.gartetec.mxpmobile.Receivers.JSInterface;

import org.json.JSONObject;

public class Papagena {

    private final JSInterface jsInterface;

    public Papagena(JSInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public void Tokenize(String deviceIp) {
        // JSONObject.quote turns the message and deviceIp into one JavaScript string literal with
        // its quotes escaped.
        jsInterface.sendJSEvent(String.format("NativeEvent('Papagena', {type: 'error', error: %s})",
                JSONObject.quote("Papagena device protocol not available (" + deviceIp + ")")));
    }

    /**
     * Nothing is ever started, so there is nothing to stop.
     */
    public void Stop() {
    }
}
