/*
 * Parses a reply whose result is an array of TestPassportInfo records, logging the raw body first;
 * a missing result key leaves the array null.
 */
package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TestPassportApiResponse {
    private static final String TAG = TestPassportApiResponse.class.getSimpleName();

    public String code;
    public String description;
    public TestPassportInfo[] result;




    public static TestPassportApiResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        return g.fromJson(json, TestPassportApiResponse.class);
    }
}
