/*
 * Parses the user passport reply after logging it. Its result becomes an array of UserInfo, which
 * UsersFragment copies into its list when code is "1".
 */
package com.elvitec.lookpass.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UserPassportApiResponse {
    private static final String TAG = UserPassportApiResponse.class.getSimpleName();

    public String code;
    public String description;
    public UserInfo[] result;


    public static UserPassportApiResponse parseJSON(String json) {
        Log.d(TAG, json);
        Gson g = new GsonBuilder().create();
        return g.fromJson(json, UserPassportApiResponse.class);
    }
}
