/*
 * Parses a sign-up reply with Gson after logging it. Here result is a plain string, and any key
 * absent from the body leaves its field null.
 */
package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SignUpApiResponse {
    private static final String TAG = SignUpApiResponse.class.getSimpleName();

    public String code;
    public String description;
    public String result;


    public static SignUpApiResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();

        return g.fromJson(json, SignUpApiResponse.class);
    }
}
