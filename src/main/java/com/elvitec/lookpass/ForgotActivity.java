/*
 * Requests a password reset by email. The reset button hides the keyboard, checks the address, and
 * posts the trimmed address to the forgot-password API path under the user-id key. A blocking
 * dialog shows while the request runs. A reply code of "1" shows the server's message and moves to
 * SignInActivity; any other code shows the message and stays. The create-account link opens
 * RegisterActivity instead, and both moves finish this screen.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotActivity extends BaseActivity {

    private Button resetPasswordBtn;
    private TextView createAccountText;
    private EditText emailEditText;
    /**
     * The keyboard hooks at the end of the class keep this up to date, and both click handlers
     * read it.
     */
    public boolean isShowKeyBoard = false;

    ProgressDialog nDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        resetPasswordBtn = findViewById(R.id.button_reset_password);
        createAccountText = findViewById(R.id.text_create_account);
        emailEditText = findViewById(R.id.txtEmail);


        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        // The user cannot cancel the dialog; each response callback dismisses it.
        nDialog.setCancelable(false);

        resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                if (isValidateInputFields())
                    forgotApiRequest();
            }
        });

        createAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                Intent intent = new Intent(ForgotActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        attachKeyboardListeners();
        closeKeyboard();
    }

    /**
     * finish keeps Back from returning to the reset form after a successful request.
     */
    private void gotoSignInActivity() {
        Intent gotoSignInIntent = new Intent(this, SignInActivity.class);
        startActivity(gotoSignInIntent);
        finish();
    }

    private boolean isValidateInputFields() {

        // Trimming stops leading or trailing spaces from failing the pattern, and the request body
        // uses the same trimmed value.
        String emailInput = emailEditText.getText().toString().trim();

        // Handling edge case: empty or malformed email
        if (emailEditText.getText().toString().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {

            // Whitespace-only input passes the untrimmed empty check, but its trimmed form fails
            // the pattern, so it also ends here.
            Toast.makeText(getBaseContext(), getString(R.string.request_valild_email), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void forgotApiRequest() {

        String path = getResources().getString(R.string.api_forgot_pwd_passport);

        JSONObject jsonParams = new JSONObject();

        try {
            // The key name comes from R.string.api_userid, and the email address is the only value
            // sent.
            jsonParams.put(getResources().getString(R.string.api_userid), emailEditText.getText().toString().trim());
        } catch (JSONException e) {
            Log.d("forgotApiRequest", "JSON Exception");
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return ;
        }

        nDialog.show();
        RestClient.post(this, path, jsonParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                // The reply is parsed before the dialog is dismissed, and its code field alone
                // decides whether to leave the screen.
                ApiResponse apiResponse = ApiResponse.parseJSON(jsonObject.toString());

                nDialog.dismiss();

                if (apiResponse.code.equals("1")) {
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();

                    // A code of "1" sends the user to sign in, with the server's message still
                    // showing in the toast.
                    gotoSignInActivity();
                }
                else {
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                nDialog.dismiss();
                // The JSON body, if any, is ignored, and every failure shows the same fixed
                // message.
                Toast.makeText(getApplicationContext(),  "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();

            }
        });
    }


    @Override
    protected void onShowKeyboard(int keyboardHeight) {
        // Called by BaseActivity's layout listener when the height gap goes over 200 dp.
        isShowKeyBoard = true;
    }

    @Override
    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }

}
