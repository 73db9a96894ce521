/*
 * Creates the Volley queue lazily under the class lock, so concurrent first calls still make only
 * one queue, and feeds every request into it.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.Volley;

/**
 * The process's one Volley queue, made from the application context on first use.
 */
class NetworkQueue {
    /** The HTTP stack the queue is made with; null takes Volley's default. */
    static BaseHttpStack network;
    /**
     * The queue is built once, so setting network after the first add has no effect.
     */
    static RequestQueue queue;

    static synchronized void add(Context context, Request<?> request) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext(), network);
        }
        queue.add(request);
    }
}
