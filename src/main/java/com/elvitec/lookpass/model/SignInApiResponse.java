/*
 * Maps a sign-in reply with Gson into code, description and a nested result holding passtoken and
 * the first and last name. Unlike its sibling parsers, it does not log the body.
 */
package com.elvitec.lookpass.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SignInApiResponse {
    private static final String TAG = SignInApiResponse.class.getSimpleName();

    public String code;
    public String description;
    public Result result;


    public class Result {
        public String passtoken;
        public String firstName;
        public String lastName;
    }

    public static SignInApiResponse parseJSON(String json) {
        Gson g = new GsonBuilder().create();

        return g.fromJson(json, SignInApiResponse.class);
    }
}
