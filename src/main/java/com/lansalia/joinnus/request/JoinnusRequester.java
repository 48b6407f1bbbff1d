package com.lansalia.joinnus.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley request queue, tied to the application context.
 */
public class JoinnusRequester {
    private static JoinnusRequester instance;
    private final RequestQueue requestQueue;

    private JoinnusRequester(Context context) {
        // Application context, so the singleton never holds on to the first activity that asks for
        // it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first callers on different threads still share one queue.
     */
    public static synchronized JoinnusRequester getInstance(Context context) {
        if (instance == null) {
            instance = new JoinnusRequester(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /** Cancels the queued requests with this tag: their answers are no longer delivered. */
    public void cancelAll(Object tag) {
        requestQueue.cancelAll(tag);
    }
}
