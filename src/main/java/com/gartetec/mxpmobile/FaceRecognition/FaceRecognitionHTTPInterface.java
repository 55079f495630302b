/*
 * Connects the web page to a face-recognition scanner on the local network. Two outgoing calls,
 * SetInterfaceCallback and GetScanConfiguration, post a password to the scanner's port 8080
 * through the shared Volley queue. SetInterfaceCallback also sends this device's callback address.
 * Their results return to the page tagged with the caller's request id. A small HTTP server on
 * port 12346 takes the scans the scanner posts back and forwards them to the page. All results
 * reach the page as NativeEvent('FaceRecognitionScanner', ...) calls whose type is event, scan,
 * success or error.
 */
package com.gartetec.mxpmobile.FaceRecognition;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceRecognitionHTTPInterface {
    private static final String LOG_TAG = "MXP Mobile FR";
    /**
     * The embedded server listens on this port, and it also forms the callbackUrl sent to the
     * scanner, so both uses must agree.
     */
    private static final int PORT = 12346;
    /**
     * Volley timeout in milliseconds for each scanner request; with no retries this is the whole
     * wait.
     */
    private static final int REQUEST_TIMEOUT = 30000;
    private static final int RESPONSE_TIMEOUT = 20 * 1000;

    private AsyncHttpServer server;
    // The scanner the page named in its last request; only it may post scans
    private String scannerIp;

    public FaceRecognitionHTTPInterface() {
        server = new AsyncHttpServer();

        server.post("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                // Requests from any address other than scannerIp get 403; until one of the
                // outgoing calls has run, scannerIp is null and every post is refused.
                if (!((AsyncNetworkSocket) request.getSocket()).getRemoteAddress().getAddress().getHostAddress().equals(scannerIp)) {
                    response.code(403).end();
                    return;
                }
                try {
                    // A body that is not parsed as a JSON object throws here and is answered with
                    // 400.
                    JSONObject scan = (JSONObject)request.getBody().get();

                    ScanWebAppResponse(scan);
                    // The page is notified before the scanner gets its reply.
                    response.send(new JSONObject("{success: true}"));

                } catch (Exception e) {
                    Logger.e(LOG_TAG, e.getMessage(), e);
                    response.code(400).end();
                }
            }
        });
    }

    public void SetInterfaceCallback(Context context, String devicePassword, String ipAddress, final int cbID) {
        // An empty password is accepted; only a null one is rejected, along with a null or empty
        // IP.
        if(ipAddress == null || ipAddress.length() == 0 || devicePassword == null) {
            ErrorWebAppResponseForId(cbID, "IP or password is missing.");
            return;
        }

        try {
            // The IP is stored before the request is sent, so scans from it are accepted even if
            // this request later fails.
            scannerIp = ipAddress;
            Map<String,String> data = this.setInterfaceCallbackData(devicePassword);
            String url = this.setInterfaceCallbackURL(ipAddress);
            
            this.sendDeviceRequest(context, data, url, cbID);
        } catch (Exception e) {
            // Also catches the exception from setInterfaceCallbackData when no local IP is found,
            // and reports it under the same id.
            ErrorWebAppResponseForId(cbID, e.getMessage());
        }

    }

    public void GetScanConfiguration(Context context, String devicePassword, String ipAddress, final int cbID) {
        if(ipAddress == null || ipAddress.length() == 0 || devicePassword == null) {
            ErrorWebAppResponseForId(cbID, "IP or password is missing.");
            return;
        }

        try {
            scannerIp = ipAddress;
            Map<String,String> data = this.getScanConfigurationData(devicePassword);
            String url = this.getScanConfigurationURL(ipAddress);

            this.sendDeviceRequest(context, data, url, cbID);
        } catch (Exception e) {
            ErrorWebAppResponseForId(cbID, e.getMessage());
        }
    }

    /**
     * Type 1 is sent when the server starts and type 2 when it stops.
     */
    private void EventWebAppResponseForType(int type) {
        JSONObject response = new JSONObject();

        try {
            response.put("eventType", type);
            response.put("type", "event");

            this.WebAppResponse(response);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    private void ScanWebAppResponse(JSONObject scan) {
        JSONObject response = new JSONObject();

        try {
            response.put("scan", scan);
            response.put("type", "scan");

            this.WebAppResponse(response);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }
    }

    private void ErrorWebAppResponseForId(int id, String message) {
        JSONObject response = new JSONObject();

        try {
            response.put("requestId", id);
            response.put("reason", message);
            response.put("type", "error");

            this.WebAppResponse(response);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }

    }

    private void SuccessWebAppResponseForId(int id, String data) {
        JSONObject response = new JSONObject();

        try {
            response.put("requestId", id);
            response.put("type", "success");
            response.put("data", data);

            this.WebAppResponse(response);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage(), e);
        }

    }

    private void WebAppResponse(JSONObject response) {
        // The response JSON is placed as it is into the script, as the second argument of
        // NativeEvent.
        JSInterface.getSingleton().sendJSEvent( String.format("NativeEvent('FaceRecognitionScanner', %s)", response.toString()) );
    }

    public void startServer() {
        // The server has to be listening before the scanner is given its callback address, or the
        // scanner's posts are not received.
        this.server.listen(PORT);
        this.EventWebAppResponseForType(1);
    }

    public void stopServer() {
        this.server.stop();
        this.EventWebAppResponseForType(2);
    }

    private Map<String,String> setInterfaceCallbackData(String password) throws Exception {
        Map<String, String> data = new HashMap<>();

        String ip = Helper.getIPAddress(true);
        if(ip == null || ip.length() == 0) {
            throw new Exception("Device not connected to a network.");
        }

        data.put("pass", password);
        data.put("callbackUrl", String.format("http://%s:%d", ip, PORT));

        return data;
    }

    private Map<String, String> getScanConfigurationData(String password) {
        Map<String, String> data = new HashMap<>();
        data.put("pass", password);
        return data;
    }

    private String setInterfaceCallbackURL(String ipAddress) {
        // Both scanner endpoints are on port 8080 of the given address.
        return String.format("http://%s:8080/setIdentifyCallback", ipAddress);
    }

    private String getScanConfigurationURL(String ipAddress) {
        return String.format("http://%s:8080/getTempAndMaskSetting", ipAddress);
    }

    private void sendDeviceRequest(Context context, final Map<String,String> map, String url, final int cbID) {
        StringRequest request = new StringRequest(Request.Method.POST , url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseJSON = new JSONObject(response);

                            // A reply whose success field is not true is reported as an error,
                            // with its data text as the reason; a body that is not JSON is
                            // reported with the parse message.
                            if(Helper.getArgsBoolean(responseJSON, "success", false)) {
                                SuccessWebAppResponseForId(cbID, Helper.getArgsString(responseJSON, "data", ""));
                            } else {
                                ErrorWebAppResponseForId(cbID, Helper.getArgsString(responseJSON, "data", "Unknown error"));
                            }

                        } catch (JSONException e) {
                            ErrorWebAppResponseForId(cbID, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here, with Volley's message as the reason.
                ErrorWebAppResponseForId(cbID, error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The map is sent as the form parameters of the POST body.
                return map;
            }
        };

        // The timeout is fixed at 30 seconds with no retries, and retry rethrows the error at
        // once, so Volley reports the first failure.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return REQUEST_TIMEOUT;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        RequestQueueSingleton.getInstance(context).add(request);
    }
}
