package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Reads an error body whose result field holds the message to show.
 */
public class ApiErrorResponse {
    private static final String TAG = ApiErrorResponse.class.getSimpleName();

    public String code;
    public String description;
    public String result;

    /**
     * Returns the result field. Gson leaves it null when the body has no result, and reads an
     * empty or null body as no response at all, which gives null too.
     */
    public static String getError(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        ApiErrorResponse res = g.fromJson(json, ApiErrorResponse.class);
          return res == null ? null : res.result;
    }

    public static ApiErrorResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        return g.fromJson(json, ApiErrorResponse.class);
    }
}
