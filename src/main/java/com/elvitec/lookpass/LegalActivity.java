/*
 * Gates the app behind acceptance of two legal documents and then routes the user onward. The next
 * button stays disabled until both check boxes are ticked, and each box's listener re-reads the
 * other box, so unticking either one disables it again. Pressing next saves a flag in private
 * preferences named after the package, then posts the stored pass token to the user passport
 * endpoint. A reply with code "1" opens MainActivity if any users came back, or FirstUserActivity
 * if none did, and finishes this screen. Any other reply, or a failed request, shows a toast and
 * leaves the user here.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.UserInfo;
import com.elvitec.lookpass.model.UserPassportApiResponse;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalActivity extends BaseActivity {
    CheckBox checkBox01, checkBox02;
    RelativeLayout privacyLayout, serviceLayout;
    /**
     * Modal spinner for the passport request. allUsersApiRequest shows it and only onFinish
     * dismisses it.
     */
    ProgressDialog nDialog;
    Button button;

    /**
     * Holds the users from the last successful request. Only its size decides which screen comes
     * next.
     */
    ArrayList<UserInfo> userInfoArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);

        privacyLayout = findViewById(R.id.layout_privacy);
        serviceLayout = findViewById(R.id.layout_service);
        checkBox01 = findViewById(R.id.checkbox_01);
        checkBox02 = findViewById(R.id.checkbox_02);
        button = findViewById(R.id.button_next);
        // Starts disabled because both boxes start unchecked. Only the two check listeners below
        // can enable it.
        button.setEnabled(false);
        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        // Not cancelable, so back cannot dismiss it. It stays up until onFinish runs.
        nDialog.setCancelable(false);

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://legal.example/privacy-policy/");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        // Opens the terms document the same way as the privacy link above.
        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse("https://legal.example/wp-content/uploads/terms-of-use-and-eula.pdf");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });

        checkBox01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // isChecked is this box's new state, and the other box is read directly. For
                // example, ticking box 1 while box 2 is unchecked keeps the button disabled.
                if(isChecked && checkBox02.isChecked()){
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });

        checkBox02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Mirror of the first listener with the roles swapped. Together they enable the
                // button exactly when both boxes are checked.
                if(isChecked && checkBox01.isChecked()){
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences settings = LegalActivity.this.getSharedPreferences(LegalActivity.this.getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Stored as the string "true", not as a boolean, so any reader must use getString
                // with this key.
                editor.putString("firstFlag", "true");
                editor.apply();
                // The flag is saved before the request, so it stays set even if the request then
                // fails and the user remains here.
                allUsersApiRequest();
            }
        });

        closeKeyboard();
    }


    /**
     * Sends the Singleton's current pass token under a key taken from resources, to an endpoint
     * also taken from resources, and chooses the next screen from the reply.
     */
    private void allUsersApiRequest() {
        String url = this.getResources().getString(R.string.api_user_passport);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
        } catch (JSONException e) {
            Log.d("allUsersApiRequest", "JSON Exception");
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        nDialog.show();
        RestClient.post(this, url, jsonBody, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                ApiResponse apiResponse = ApiResponse.parseJSON(jsonObject.toString());
                // The generic parse only reads the code. Only "1" counts as success and leads to
                // the second, typed parse of the same JSON.
                if (apiResponse.code.equals("1")) {
                    UserPassportApiResponse userPassportResponse = UserPassportApiResponse.parseJSON(jsonObject.toString());

                    // Cleared before refilling, so a second press does not append to the earlier
                    // result.
                    userInfoArrayList.clear();
                    Collections.addAll(userInfoArrayList, userPassportResponse.result);
                    Collections.sort(userInfoArrayList);

                    // One or more users go to the main screen and zero go to first-user setup.
                    // Both branches finish this activity, so back does not return here.
                    if(userInfoArrayList.size() > 0){
                        Intent intent = new Intent(LegalActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }  else {
                        Intent intent = new Intent(LegalActivity.this, FirstUserActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // The server's error text is shown and the button stays enabled, so the user
                    // can retry.
                    Toast.makeText(getApplicationContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Reached for failures whose error body parses as a JSON object. The user stays on
                // this screen.
                Toast.makeText(getApplicationContext(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the spinner is dismissed either way.
                nDialog.dismiss();
            }
        });
    }
}
