/*
 * Sends JSON bodies to the web service through one shared AsyncHttpClient. Each relative path is
 * resolved against a fixed base, and every call is authenticated with HTTP basic auth, set once
 * when the class loads. Callers pass a Context, a JSONObject and a response handler, and results
 * arrive only through that handler.
 */
package com.elvitec.lookpass.model;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class RestClient {
    public static final String LN_SERVICES_BASE_URL = "https://api.service.example/ws/";
    public static final String LN_SERVICES_DEFAULT_CLIENT = "YOUR_CLIENT_ID";
    public static final String LN_SERVICES_DEFAULT_SIGNATURE = "YOUR_CLIENT_SIGNATURE";
    private static final String TAG = RestClient.class.getSimpleName();

    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // This static initializer runs once, before any get or post, so every request carries the
        // same credentials.
        client.setBasicAuth(LN_SERVICES_DEFAULT_CLIENT, LN_SERVICES_DEFAULT_SIGNATURE);
    }

    public static void get(Context context, String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        Log.d(TAG, "URL: " + getAbsoluteUrl(url));
        // Even a GET sends the JSON as a UTF-8 request body typed application/json.
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        client.get(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    public static void post(Context context, String url, JSONObject jsonParams, AsyncHttpResponseHandler responseHandler) {
        Log.d(TAG, "URL: " + getAbsoluteUrl(url));
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        client.post(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation, with no slash added or removed.
        return LN_SERVICES_BASE_URL + relativeUrl;
    }

}
