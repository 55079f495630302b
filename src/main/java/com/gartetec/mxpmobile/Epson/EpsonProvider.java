/*
 * Supplies one print job's content to the LWPrint SDK. The form JSON is turned into a plist XML
 * layout once, in the constructor. The SDK then pulls that layout and the text for each field
 * through the provider callbacks.
 */
package com.gartetec.mxpmobile.Epson;

import android.graphics.Bitmap;

import com.epson.lwprint.sdk.LWPrintDataProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpsonProvider implements LWPrintDataProvider {
    private String form;
    private JSONArray data;

    EpsonProvider(JSONObject form, JSONArray data) {

        // For example, {"w":2,"cut":true} becomes a plist whose dict holds
        // <key>w</key><integer>2</integer> and <key>cut</key><true/>.
        this.form = "<plist version=\"1.0\">" + this.jsonObjectToXML(form) + "</plist>";

        this.data = data;
    }

    @Override
    public int getNumberOfPages() {
        // The job always has one page, and the methods below ignore the page argument.
        return 1;
    }

    @Override
    public void startOfPrint() {

    }

    @Override
    public void startPage() {

    }

    @Override
    public InputStream getFormDataForPage(int page) {
        // The same UTF-8 bytes of the stored form are returned for any page.
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(this.form.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return is;
    }

    @Override
    public String getStringContentData(String contentID, int page) {
        String content = null;
        try {
            // Field text comes only from the first element of data, looked up by the content ID; a
            // missing key or an empty array logs the exception and returns null.
            content = this.data.getJSONObject(0).getString(contentID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;

    }

    @Override
    public Bitmap getBitmapContentData(String contentID, int page) {
        // No image content is supplied; every image field gets null.
        return null;
    }

    @Override
    public void endPage() {

    }

    @Override
    public void endOfPrint() {

    }

    private String jsonObjectToXML(JSONObject obj) {
        StringBuilder stringBuilder = new StringBuilder();

        Iterator<String> iter = obj.keys();

        while(iter.hasNext()) {
            try {
                String key = iter.next();
                Object value = obj.get(key);

                // Value types are matched by exact class, so Long, Double, nested JSONObject and
                // JSONObject.NULL values produce no output.
                if(value.getClass() == Integer.class) {
                    stringBuilder.append(String.format("<key>%s</key><integer>%d</integer>", key, value));
                }
                else if(value.getClass() == String.class) {
                    stringBuilder.append(String.format("<key>%s</key><string>%s</string>", key, value));
                }
                else if(value.getClass() == Boolean.class) {
                    // Booleans become the empty <true/> or <false/> elements.
                    stringBuilder.append(String.format("<key>%s</key><%s/>", key, (Boolean.class.cast(value) ? "true" : "false")));
                }
                else if(value.getClass() == JSONArray.class) {
                    JSONArray array = JSONArray.class.cast(value);

                    stringBuilder.append(String.format("<key>%s</key><array>", key));

                    // Only dictionary elements are written (others are left out, like the value
                    // types not handled above), so the array is always closed.
                    for(int x = 0; x < array.length(); x++) {
                        JSONObject element = array.optJSONObject(x);
                        if(element != null)
                            stringBuilder.append(jsonObjectToXML(element));
                    }

                    stringBuilder.append("</array>");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Each call wraps its entries in one dict, so array elements become dicts nested inside
        // the array.
        return "<dict>" + stringBuilder.toString() + "</dict>";
    }
}
