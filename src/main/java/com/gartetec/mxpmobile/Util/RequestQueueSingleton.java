package com.gartetec.mxpmobile.Util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole app, built on the application context so no activity or
 * service is held by it.
 */
public class RequestQueueSingleton
{

    private static RequestQueueSingleton instance;
    private final RequestQueue requestQueue;

    private RequestQueueSingleton(Context context)
    {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first calls cannot build two queues. The context is used only by the
     * first call; later calls ignore it.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new RequestQueueSingleton(context);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request)
    {
        // Requests from every caller share this one queue.
        return requestQueue.add(request);
    }

}
