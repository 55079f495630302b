/*
 * Runs a local HTTP and WebSocket server on PORT and links it to the web page through JSInterface;
 * a static Volley call posts JSON to the same port on another address. A JSON POST to "/" is held
 * as a Client under an increasing id and passed to the page as an HTTPRequest event with that id.
 * It is answered when the page supplies data for that id, or after RESPONSE_TIMEOUT with an error.
 * Whichever comes first removes the id, so the other does nothing. Each WebSocket on "/service"
 * gets its id in a SocketID message, each text frame goes to App_WebSocketEvent, and any reply
 * from the page is sent back on that socket. Nothing listens until openSocketServer is called.
 */
package com.gartetec.mxpmobile.P2P;

import android.content.Context;
import android.util.SparseArray;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.gartetec.mxpmobile.Receivers.JSInterface;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.RequestQueueSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSockets {
    /**
     * The same port is used for listening and as the target in sendDataToIP, so two devices
     * running this class reach each other on it.
     */
    private static final int PORT = 12345;
    private static final String LOG_TAG = "MXP Mobile WebSockets";
    /**
     * REQUEST_TIMEOUT limits outgoing Volley posts, and RESPONSE_TIMEOUT limits how long an
     * incoming POST waits for the page.
     */
    private static final int REQUEST_TIMEOUT = 30000;
    private static final int RESPONSE_TIMEOUT = 20000;
    private AsyncHttpServer server = new AsyncHttpServer();
    /**
     * Socket ids start at 1 because socketCounter is increased before it is stored. Client ids
     * start at 0.
     */
    private SparseArray<WebSocket> sockets = new SparseArray<>();
    private SparseArray<Client> clients = new SparseArray<>();
    private int socketCounter = 0;
    private int clientCounter = 0;

    public WebSockets(){
        //HTTP OPTIONS
        server.addAction("OPTIONS", ".+", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                setResponseHeaders(request, response);
                response.send("ok");
            }
        });
        //HTTP POST
        server.post("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObject requestData;
                try {
                    // The body must already be parsed as a JSONObject. A failed get or cast
                    // returns an error response, and no client is stored.
                    requestData = (JSONObject) request.getBody().get();
                } catch (Exception e) {
                    sendResponse(response, errorJSONResult("Can only request with JSON content.",Helper.getIPAddress(true)));
                    return;
                }

                // The id is captured before clientCounter is increased at the end, so the timeout
                // task, the event and the reply all refer to the same id.
                final int id = clientCounter;
                clients.put(id, new Client(response, new ClientTimerTask(id) {
                    @Override
                    public void run() {
                        String errorMessage = "No response from web app.";
                        respondToRequestDirect(getID(), errorJSONResult(errorMessage, Helper.getIPAddress(true)));
                    }
                }, RESPONSE_TIMEOUT));

                // The ip field is empty for incoming requests.
                final JSONObject dataRequest = dataJSONRequest(requestData, "", id);
                JSInterface.getSingleton().sendJSEvent(String.format("NativeEvent('HTTPRequest', %s);", dataRequest.toString()), new JSInterface.JSInterfaceCallback() {
                    @Override
                    public void call(String returnData) {
                        // The page returns a JSON string with "id" and "data". -1 is the fallback
                        // id, and client ids never go below 0, so that fallback finds no client.
                        if (returnData != null && returnData.length() > 0){
                            JSONObject data = Helper.getJSONObject(returnData);
                            if (data != null){
                                int clientID = Helper.getArgsInt(data, "id", -1);
                                JSONObject responseData = Helper.getArgsJSON(data, "data");
                                respondToRequest(clientID, responseData);
                            }
                        }
                    }
                });
                clientCounter++;
            }
        });

        server.websocket("/service", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {
                socketCounter++;
                sockets.put(socketCounter, webSocket);
                // The new socket first learns its own id, then the page gets an "Socket open"
                // notice with no socket, so any reply to that notice is dropped.
                sendMessage(socketCounter, String.format("{\"a\": \"SocketID\", \"b\": %d}", socketCounter));
                receivedMessage(null, "{\"a\":\"Socket open\"}");

                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        try {
                            if (e != null){
                                Logger.e(LOG_TAG, e.getMessage());
                            }
                        } finally {
                            // Removed by value because the socket's id is not kept here. The
                            // finally block makes sure the socket is removed and the page is told
                            // even if logging throws.
                            sockets.removeAt(sockets.indexOfValue(webSocket));
                            receivedMessage(null, "{\"a\":\"Socket closed\"}");
                        }
                    }
                });

                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                        // Passing the socket lets the page's reply go back to the sender.
                        receivedMessage(webSocket, s);
                    }
                });
            }
        });
    }

    /**
     * Wraps the page's data with this device's IP as a success result.
     */
    public void respondToRequest(int ID, JSONObject data){
        respondToRequestDirect(ID,successJSONResult(data,Helper.getIPAddress(true)));
    }

    /**
     * Sends and removes the client. Unknown or already answered ids are ignored, so a timeout
     * after a reply, or a second reply, does nothing.
     */
    private void respondToRequestDirect(int ID, JSONObject data){
        Client client = clients.get(ID);
        if (client != null){
            sendResponse(client.getResponse(), data);
            clients.remove(ID);
        }
    }

    /**
     * Posts data to ip on PORT. The reply, or an error object that carries the target ip, is
     * passed to the page as an HTTPResponse event.
     */
    public static void sendDataToIP(Context context, JSONObject data, final String ip){
        try {
            JsonObjectRequest jsonRequest;
            jsonRequest = new JsonObjectRequest(Request.Method.POST,
                    "http://" + ip + ":" + WebSockets.PORT, data,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject returnData) {
                            JSInterface.getSingleton().sendJSEvent(String.format("NativeEvent('HTTPResponse', %s)", returnData));
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    JSONObject data = errorJSONResult(error.getMessage(), ip);
                    JSInterface.getSingleton().sendJSEvent(String.format("NativeEvent('HTTPResponse', %s)", data != null ? data.toString() : "null"));
                }
            });

            // One attempt with a 30000 ms timeout. retry rethrows, so the first failure goes
            // straight to the error listener.
            jsonRequest.setRetryPolicy(new RetryPolicy() {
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

            RequestQueueSingleton.getInstance(context).add(jsonRequest);
        }catch (Exception e){
            Logger.e(LOG_TAG, e.getMessage());
        }
    }

    private void setResponseHeaders(AsyncHttpServerRequest request, AsyncHttpServerResponse response){
        Headers responseHeaders = response.getHeaders();
        String headers = request.getHeaders().get("Access-Control-Request-Headers");
        // CORS headers are added only when the preflight names Access-Control-Request-Headers.
        // Those headers are echoed back, and max-age 86400 s lets the browser reuse the preflight
        // for a day.
        if(headers!=null)
        {
            responseHeaders.set("Access-Control-Allow-Origin", "*");
            responseHeaders.set("Access-Control-Allow-Credentials", "true");
            responseHeaders.set("Access-Control-Allow-Headers", headers);
            responseHeaders.set("Access-Control-Allow-Methods", "HEAD,OPTIONS,GET,POST,PUT,PATCH,DELETE,CONNECT");
            responseHeaders.set("Access-Control-Max-Age", "86400");
        }
    }

    /**
     * Every real reply, whether success or error, gets open CORS headers before the JSON body is
     * sent.
     */
    private void sendResponse(AsyncHttpServerResponse response, JSONObject data){
        Headers responseHeaders = response.getHeaders();
        responseHeaders.add("Access-Control-Allow-Origin", "*");
        responseHeaders.add("Access-Control-Allow-Headers", "X-Requested-With, Content-Type");
        response.send(data);
    }

    /**
     * Builds {"error", "ip"}. A JSONException is only logged, and the object is returned as it
     * stands.
     */
    private static JSONObject errorJSONResult(String message, String ip){
        JSONObject json_result = new JSONObject();
        try {
            json_result.put("error", message);
            json_result.put("ip", ip);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
        return json_result;
    }

    private static JSONObject successJSONResult(JSONObject data,String ip){
        JSONObject json_result = new JSONObject();
        try {
            json_result.put("data", data);
            json_result.put("ip", ip);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
        return json_result;
    }

    /**
     * This is the HTTPRequest event shape. The page must echo "id" back for the reply to find its
     * client.
     */
    private static JSONObject dataJSONRequest(JSONObject data, String ip, int id){
        JSONObject json_result = new JSONObject();
        try {
            json_result.put("data", data);
            json_result.put("ip", ip);
            json_result.put("id", id);
        } catch (JSONException e) {
            Logger.e(LOG_TAG, e.getMessage());
        }
        return json_result;
    }

    public void openSocketServer(){
        server.listen(PORT);
        JSInterface.getSingleton().sendJSEvent("HttpServerStart();");
    }

    public void closeSocketServer(){
        server.stop();
        JSInterface.getSingleton().sendJSEvent("HttpServerStop();");
    }

    public void sendMessage(int socketID, String message){
        // Unknown IDs fall back to the first open socket; with none open nothing is sent
        WebSocket socket = sockets.get(socketID, sockets.size() > 0 ? sockets.valueAt(0) : null);
        sendMessage(socket, message);
    }

    private static String jsString(String value){
        return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    private void sendMessage(WebSocket socket, String message){
        // A null message or the literal string "null" counts as nothing to send.
        if (socket != null && message != null && !message.equals("null")){
            socket.send(message);
        }
    }

    private void receivedMessage(WebSocket socket, String message){
        // jsString turns any text into a valid JS string argument. The page's return value goes
        // back on the socket, and with a null socket, as for open and close notices, it is
        // dropped.
        JSInterface.getSingleton().sendJSEvent(String.format("App_WebSocketEvent(%s);", jsString(message)), new JSInterface.JSInterfaceCallback() {
            @Override
            public void call(String message) {
                sendMessage(socket, message);
            }
        });
    }
}
