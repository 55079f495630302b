/*
 * Holds a pending HTTP response and, when constructed, schedules the given timeout task on its own
 * new Timer to run after time_out_response_ms milliseconds.
 */
package com.gartetec.mxpmobile.P2P;

import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.util.Timer;

public class Client {
    private AsyncHttpServerResponse response;

    public Client(AsyncHttpServerResponse response, ClientTimerTask task, int time_out_response_ms){
        this.response = response;
        new Timer().schedule(task, time_out_response_ms);
    }

    public AsyncHttpServerResponse getResponse(){
        return response;
    }
}
