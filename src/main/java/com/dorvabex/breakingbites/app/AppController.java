/*
 * Application object that holds itself in a static field and owns the app's single Volley request
 * queue, plus one PrefManager made on the first getPrefManager call. getInstance returns null
 * until onCreate has run, and addToRequestQueue needs the queue made there.
 */
package com.dorvabex.breakingbites.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dorvabex.breakingbites.helper.PrefManager;

public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private PrefManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Made here: requests come from the main thread and from GETPOSTSTASK's background thread.
        mRequestQueue = Volley.newRequestQueue(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public PrefManager getPrefManager() {
        if (pref == null) {
            pref = new PrefManager(this);
        }
        return pref;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Volley delivers replies on the main thread.
        mRequestQueue.add(req);
    }
}
