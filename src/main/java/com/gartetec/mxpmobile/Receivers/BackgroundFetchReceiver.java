/*
 * Forwards each broadcast it receives to the web layer as a call to
 * OnPerformFetchWithCompletionHandler, but only when a JSInterface singleton exists; otherwise the
 * broadcast is dropped.
 */
package com.gartetec.mxpmobile.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundFetchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        JSInterface sgn = JSInterface.getSingleton();
        if (sgn != null) {
            sgn.sendJSEvent("OnPerformFetchWithCompletionHandler();");
        }
    }
}
