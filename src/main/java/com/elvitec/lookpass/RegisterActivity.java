/*
 * Collects names, an email and a password typed twice, checks them on the device, then posts them
 * as JSON to the sign-up path read from string resources. A non-cancellable ProgressDialog covers
 * the screen while the request runs. A reply with code "1" opens SignInActivity and closes this
 * screen; any other code only shows the server's result text and keeps the typed fields. The
 * keyboard callbacks keep isShowKeyBoard current, so a sign-up tap closes the keyboard only while
 * it is shown.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.SignUpApiResponse;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account. On success the user goes back to SignInActivity to sign in with it.
 */
public class RegisterActivity extends BaseActivity {

    private EditText firstNameEditText, lastNameEditText, emailEditText, passwordEditText, rePasswordEditText;
    /**
     * Set by onShowKeyboard and cleared by onHideKeyboard below; only the sign-up click handler
     * reads it.
     */
    public boolean isShowKeyBoard = false;

    /**
     * Built once in onCreate and reused for every request; it is not cancellable, so the user
     * can't dismiss it while a request is pending.
     */
    ProgressDialog nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        firstNameEditText = findViewById(R.id.txtFirstName);
        lastNameEditText = findViewById(R.id.txtLastName);
        emailEditText = findViewById(R.id.txtEmail);
        passwordEditText = findViewById(R.id.txtPassword);
        rePasswordEditText = findViewById(R.id.txtRePassword);
        Button signUpBtn = findViewById(R.id.button_sign_up);

        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                // A failed check has already shown its own toast, so a false result just ends the
                // click with no request.
                if (isValidateInputFields())
                    signUpApiRequest();
            }
        });

        attachKeyboardListeners();
        closeKeyboard();
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one toast appears; for
     * example, an empty first name and an empty email show only the first-name message. Names and
     * email are trimmed, so "   " counts as empty. The password is not trimmed, so a password of
     * spaces passes and the repeat must match it exactly.
     */
    private boolean isValidateInputFields() {

        if (firstNameEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.request_frist_name, Toast.LENGTH_LONG).show();
        } else if (lastNameEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.request_last_name, Toast.LENGTH_LONG).show();
        } else if (emailEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.request_valild_email, Toast.LENGTH_LONG).show();
        } else if (passwordEditText.getText().toString().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.please_input_password, Toast.LENGTH_LONG).show();
        } else if (!passwordEditText.getText().toString().equals(rePasswordEditText.getText().toString())) {
            Toast.makeText(getBaseContext(), R.string.new_pass_not_matching, Toast.LENGTH_LONG).show();
        } else
            return true;

        return false;
    }

    private void signUpApiRequest() {

        String path = getResources().getString(R.string.api_sign_up_passport);

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("firstname", firstNameEditText.getText().toString().trim());
            jsonParams.put("lastname", lastNameEditText.getText().toString().trim());
            // The email goes under the key named by api_userid, the same key SignInActivity sends
            // its account under, so this address is what the user signs in with.
            jsonParams.put(getResources().getString(R.string.api_userid), emailEditText.getText().toString().trim());
            // Sent as typed, without trimming, to match the untrimmed check above.
            jsonParams.put("password", passwordEditText.getText().toString());
        } catch (JSONException e) {
            Log.d("signUpApiRequest", "JSON Exception");
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning before nDialog.show() means a failed body build never leaves the dialog
            // open.
            return;
        }

        nDialog.show();
        RestClient.post(this, path, jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                SignUpApiResponse signUpResponse = SignUpApiResponse.parseJSON(jsonObject.toString());

                nDialog.dismiss();

                // The server's result text is shown for success and refusal alike; only the code
                // decides whether the screen moves on.
                Toast.makeText(getBaseContext(), signUpResponse.result, Toast.LENGTH_LONG).show();

                // On success this screen is finished, so Back from the sign-in screen does not
                // return to the filled form.
                if (signUpResponse.code.equals("1")) {
                    startActivity(new Intent(RegisterActivity.this, SignInActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                nDialog.dismiss();
                // Any failed request gets this fixed text; the status code and the throwable are
                // not shown.
                Toast.makeText(getApplicationContext(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only records the state; the keyboard height is not used.
     */
    @Override
    protected void onShowKeyboard(int keyboardHeight) {
        isShowKeyBoard = true;
    }

    @Override
    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }
}
