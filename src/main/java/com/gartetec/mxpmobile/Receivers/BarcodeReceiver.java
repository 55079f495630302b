/*
 * Turns DataWedge scan broadcasts into calls to the web layer's App_BarCodeEvent. The receiver
 * reads the source, label type and data extras. Only scans whose source is the scanner are
 * forwarded. Symbology and data pass through escapeJsString so they can sit inside single-quoted
 * JavaScript string literals, and the first argument is always empty.
 */
package com.gartetec.mxpmobile.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BarcodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String source = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.source");
        String symbology = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.label_type");
        String data = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
        // Strips the prefix, so LABEL-TYPE-CODE128 reaches JS as CODE128.
        symbology = symbology.replace("LABEL-TYPE-", "");

        // Check trigger value
        if (source.equalsIgnoreCase("scanner")) {

            // Send scan data to JS
            JSInterface sgn = JSInterface.getSingleton();
            // The event is dropped when no JSInterface singleton exists.
            if (sgn != null)
                sgn.sendJSEvent(String.format("App_BarCodeEvent('%s','%s','%s');", "", escapeJsString(symbology), escapeJsString(data)));

        }
    }

    private static String escapeJsString(String value) {
        if (value == null)
            return "null";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                default:
                    if (c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029)
                        sb.append(String.format("\\u%04X", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
}
