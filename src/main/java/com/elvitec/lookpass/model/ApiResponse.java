/*
 * Reads only code and description from a reply, which is enough to branch on status before the
 * body is parsed with a type-specific class.
 */
package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ApiResponse {
    private static final String TAG = ApiResponse.class.getSimpleName();

    public String code;
    public String description;


    public static ApiResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        return g.fromJson(json, ApiResponse.class);
    }
}
