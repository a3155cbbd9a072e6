/*
 * Lets a signed-in user change their password. The reset button hides the keyboard, checks the
 * three fields, and posts the current password, the new password and Singleton's pass token to the
 * change-password API path. A blocking progress dialog stays up until the request answers. A reply
 * code of "1" shows the server's message and closes the screen, any other code shows the message
 * and keeps the screen open, and a network failure or non-JSON reply shows a fixed error toast.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {

    LinearLayout backLayout;
    EditText currentPassEditText, reNewPassEditText, newPassEditText;
    Button resetPassBtn;

    /**
     * Set by onShowKeyboard and onHideKeyboard; the click handlers read it to decide whether to
     * hide the keyboard first.
     */
    public boolean isShowKeyBoard = false;

    ProgressDialog nDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        backLayout = findViewById(R.id.lytBack);
        currentPassEditText = findViewById(R.id.editText_current_pass);
        newPassEditText = findViewById(R.id.editText_new_pass);
        reNewPassEditText = findViewById(R.id.editText_re_new_pass);
        resetPassBtn = findViewById(R.id.button_reset_password);

        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        // Because the dialog is not cancelable, the user cannot dismiss it while a request is in
        // flight; every response callback dismisses it.
        nDialog.setCancelable(false);

        attachKeyboardListeners();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                finish();
            }
        });

        resetPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isShowKeyBoard)
                    closeKeyboard();

                // The request is sent only when all three field checks pass.
                if (isValidateInputFields())
                    changePassApiRequest();

            }
        });


        closeKeyboard();

    }

    /**
     * The checks run in order and only the first failure is reported: an empty current password,
     * then an empty new password, then two new-password fields that differ. For example, "abc" and
     * "abd" show new_pass_not_matching. The method returns true only when all three checks pass.
     */
    private boolean isValidateInputFields() {

        if (currentPassEditText.getText().toString().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.please_input_password, Toast.LENGTH_LONG).show();
        } else if (newPassEditText.getText().toString().isEmpty()) {
            Toast.makeText(getBaseContext(), R.string.please_input_new_password, Toast.LENGTH_LONG).show();
        } else if (!newPassEditText.getText().toString().equals(reNewPassEditText.getText().toString())) {
            Toast.makeText(getBaseContext(), R.string.new_pass_not_matching, Toast.LENGTH_LONG).show();
        } else
            return true;

        return false;

    }

    private void changePassApiRequest() {

        // The endpoint path and the token's key name both come from string resources, so those
        // resources set the request shape.
        String path = getResources().getString(R.string.api_change_pwd_passport);

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            jsonParams.put("oldpassword", currentPassEditText.getText().toString());
            jsonParams.put("newpassword", newPassEditText.getText().toString());
        } catch (JSONException e) {
            Log.d("changePassApiRequest", "JSON Exception");
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // If building the body fails, the method returns before the dialog is shown, so
            // nothing is left blocking the screen.
            return ;
        }

        nDialog.show();
        RestClient.post(this, path, jsonParams, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                // The reply is parsed before the dialog is dismissed, and its code field alone
                // decides whether the screen closes.
                ApiResponse apiResponse = ApiResponse.parseJSON(jsonObject.toString());
                nDialog.dismiss();
                if (apiResponse.code.equals("1"))
                {
                    // Both branches take their text from ApiErrorResponse.getError, so one call
                    // supplies the success message and the error message.
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(jsonObject.toString()), Toast.LENGTH_LONG).show();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                nDialog.dismiss();
                // The JSON body is not read here, so the null passed in from the string overload
                // below does no harm.
                Toast.makeText(getApplicationContext(),  "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();

            }

            // A reply that is not JSON, such as an error page, is the same failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast picks the JSONObject overload of onFailure, since a bare null would
                // match more than one overload.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onShowKeyboard(int keyboardHeight) {
        isShowKeyBoard = true;
    }

    @Override
    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }

}
