/*
 * Checks that an account and a password were typed, posts them as JSON to the sign-in path, and on
 * code "1" keeps the returned pass token and names along with the typed account. Those four values
 * are written both to Singleton, for the running process, and to the package-named private
 * preferences. LegalActivity then replaces this screen. A refusal leaves the screen open with the
 * server's error text. The forgot-password and create-account links each replace this screen with
 * their own activity.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.SignInApiResponse;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the account in. The session is kept in the preferences and Singleton fields that
 * SplashActivity reads on the next start.
 */
public class SignInActivity extends BaseActivity {

    private EditText accountEditText, passwordEditText;
    /**
     * Set and cleared by the keyboard callbacks at the end of the class; only the sign-in click
     * handler reads it.
     */
    public boolean isShowKeyBoard = false;

    /**
     * One non-cancellable dialog, built here and reused for each sign-in attempt.
     */
    ProgressDialog nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        accountEditText = findViewById(R.id.txtAccount);
        passwordEditText = findViewById(R.id.txtPassword);
        Button signInBtn = findViewById(R.id.button_sign_in);
        TextView forgotText = findViewById(R.id.text_forgot_password);
        TextView createAccountText = findViewById(R.id.text_create_account);

        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                if (isValidateInputFields())
                    signInApiRequest();
            }
        });

        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, ForgotActivity.class));
                // Finishing here means Back from ForgotActivity leaves the app's stack instead of
                // returning to this form.
                finish();
            }
        });

        createAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignInActivity.this, RegisterActivity.class));
                // RegisterActivity starts a new SignInActivity when sign-up succeeds, so finishing
                // this one avoids two sign-in screens on the stack.
                finish();
            }
        });

        attachKeyboardListeners();
        closeKeyboard();
    }

    private boolean isValidateInputFields() {

        if (accountEditText.getText().toString().trim().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.request_valild_email, Toast.LENGTH_LONG).show();
        } else if (passwordEditText.getText().toString().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.please_input_password, Toast.LENGTH_LONG).show();
        } else
            return true;

        return false;
    }

    private void signInApiRequest() {

        String path = getResources().getString(R.string.api_sign_in_passport);
        // Final so the response callback can store exactly the trimmed account that was sent as
        // userId.
        final String account = accountEditText.getText().toString().trim();

        JSONObject jsonParams = new JSONObject();

        try {
            // Sent under the same api_userid key that RegisterActivity uses for the email, so a
            // registered address signs in here.
            jsonParams.put(getResources().getString(R.string.api_userid), account);
            jsonParams.put("password", passwordEditText.getText().toString());
        } catch (JSONException e) {
            Log.d("signInApiRequest", "JSON Exception");
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        nDialog.show();
        RestClient.post(this, path, jsonParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                // Dismissed before the branch, so the dialog closes for both acceptance and
                // refusal.
                nDialog.dismiss();

                // A refusal carries a text in result, which SignInApiResponse can't read, so the
                // code is checked first.
                ApiResponse apiResponse = ApiResponse.parseJSON(jsonObject.toString());

                // Only "1" counts as success; any other code, including a missing result object,
                // goes to the error toast.
                if (apiResponse.code.equals("1")) {
                    SignInApiResponse signInResponse = SignInApiResponse.parseJSON(jsonObject.toString());

                    Singleton.getInstance().passToken = signInResponse.result.passtoken;
                    Singleton.getInstance().firstName = signInResponse.result.firstName;
                    Singleton.getInstance().lastName = signInResponse.result.lastName;
                    // userId is taken from what the user typed, not from the response.
                    Singleton.getInstance().userId = account;

                    // The preferences file is named after the package and opened in private mode.
                    // apply() writes to disk in the background, but Singleton is already set, so
                    // the next screen does not wait for the write.
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    prefs.edit()
                            .putString("passToken", signInResponse.result.passtoken)
                            .putString("firstName", signInResponse.result.firstName)
                            .putString("lastName", signInResponse.result.lastName)
                            .putString("userId", account)
                            .apply();

                    // The legal screen loads the account's users and picks MainActivity or
                    // FirstUserActivity, so every sign-in goes through it.
                    startActivity(new Intent(SignInActivity.this, LegalActivity.class));
                    finish();
                } else {
                    // ApiErrorResponse pulls the refusal text out of the raw JSON; the fields keep
                    // their text so the user can correct it and try again.
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                nDialog.dismiss();
                // A network or parse failure gets this fixed text, and the form stays filled for a
                // retry.
                Toast.makeText(getApplicationContext(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only records the state; the height is not used.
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
