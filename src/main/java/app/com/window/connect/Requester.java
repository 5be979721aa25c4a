/*
 * Holds a single Volley request queue for the process; callers reach it through getInstance and
 * hand requests to addToRequestQueue.
 */
package app.com.window.connect;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, built on the application context.
 */
public class Requester {

    private static Requester mInstance;
    private final RequestQueue mRequestQueue;

    private Requester(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls can't build two queues; the context matters only on the
     * first call, and later calls ignore it.
     */
    public static synchronized Requester getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Requester(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
