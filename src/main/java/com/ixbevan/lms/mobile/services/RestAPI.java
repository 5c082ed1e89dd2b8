package com.ixbevan.lms.mobile.services;

import android.app.Activity;
import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.Map;

/**
 * One Volley queue for the app's REST endpoints (ApiConfig). Replies are delivered on the main
 * thread; an HTTP error status reaches the error listener with its networkResponse.
 */
public class RestAPI {

    private static final int TIMEOUT_MS = 30000;
    private static RestAPI instance;

    private final RequestQueue requestQueue;

    private RestAPI(Application application) {
        requestQueue = Volley.newRequestQueue(application);
    }

    public static synchronized RestAPI getInstance(Application application) {
        if (instance == null) {
            instance = new RestAPI(application);
        }
        return instance;
    }

    /**
     * method is a Request.Method value; body is null for a GET.
     */
    public void RestRequest(Activity activity, int method, String url, ApiConfig api, JSONObject body,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(new JsonObjectRequest(method, url, body, listener, errorListener));
    }

    public void MultipartRequest(Activity activity, String url, ApiConfig api, Map<String, String> params,
                                 Map<String, VolleyMultipartRequest.DataPart> files,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        add(new VolleyMultipartRequest(url, params, files, listener, errorListener));
    }

    /**
     * Uploads carry images, so the timeout is long and a request is never sent twice.
     */
    private void add(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        requestQueue.add(request);
    }
}
