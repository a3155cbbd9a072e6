/*
 * Parses an upload reply with Gson after logging the raw body. Here result is an object whose
 * fileNameOnServer key gives the name of the stored file.
 */
package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ImageUploadApiResponse {
    private static final String TAG = ImageUploadApiResponse.class.getSimpleName();

    public String code;
    public String description;
    public Result result;

    // Embedded Result class
    public class Result {
        public String fileNameOnServer;

    }

    public static ImageUploadApiResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        return g.fromJson(json, ImageUploadApiResponse.class);
    }
}
