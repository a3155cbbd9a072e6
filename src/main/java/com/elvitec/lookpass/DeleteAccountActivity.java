/*
 * Lets a signed-in user delete their account. The account field is pre-filled from the shared
 * singleton, a non-empty password is required, and the user id and password are posted as JSON to
 * the delete-account endpoint while a blocking progress dialog is shown. When the reply code is
 * "1", the code calls init on the singleton, saves the singleton's passToken to private
 * preferences, and restarts at the sign-in screen. Any other reply shows the server's error text.
 * Keyboard visibility is tracked through base-class callbacks so that both taps can close the
 * keyboard before leaving or sending.
 */
package com.elvitec.lookpass;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class DeleteAccountActivity extends BaseActivity {

    LinearLayout backLayout;

    EditText txtAccount, txtPassword;

    Button btnDeleteAccount;

    ProgressDialog nDialog;

    /**
     * Set by onShowKeyboard and cleared by onHideKeyboard; the two click handlers read it to
     * decide whether to close the keyboard.
     */
    public boolean isShowKeyBoard=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        backLayout = findViewById(R.id.lytBack);

        txtAccount = findViewById(R.id.txtAccount);
        txtPassword = findViewById(R.id.txtPassword);

        btnDeleteAccount = findViewById(R.id.btnDeleteAccount);

        // The request sends whatever this field holds when the button is pressed, not the
        // singleton value itself.
        txtAccount.setText(Singleton.getInstance().userId);

        nDialog = new ProgressDialog(this);
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user, so it stays up until a success or failure
        // handler dismisses it.
        nDialog.setCancelable(false);

        attachKeyboardListeners();

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowKeyBoard) {
                    closeKeyboard();
                }
                finish();
            }
        });
        
        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowKeyBoard) {
                    closeKeyboard();
                }

                if (isValidateInputFields()) {
                    deleteAccountApiRequest();
                }
            }
        });

        // Trigger: close keyboard
        closeKeyboard();
    }

    /**
     * Only the password is checked, and without trimming, so a password of spaces passes while an
     * empty account field is never checked.
     */
    private boolean isValidateInputFields() {
        boolean blnValid=true;

        if(txtPassword.getText().toString().isEmpty()) {
            blnValid = false;
            Toast.makeText(getBaseContext(), R.string.please_input_password, Toast.LENGTH_LONG).show();
        }

        return blnValid;
    }

    // API Request
    private void deleteAccountApiRequest() {
        String url=getResources().getString(R.string.api_delete_account);

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("userid",txtAccount.getText().toString());
            jsonParams.put("password",txtPassword.getText().toString());
        }
        catch(JSONException e) {
            Log.d("deleteAccountApiRequest", "JSON Exception");
            Toast.makeText(DeleteAccountActivity.this, e.getMessage(),Toast.LENGTH_LONG).show();
            // Returning here, before show(), means no dialog is left open when the body cannot be
            // built.
            return;
        }

        // Progress Indicator Show
        nDialog.show();

        RestClient.post(this,url, jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ApiResponse jObj = ApiResponse.parseJSON(response.toString());

                // Dismiss Indicator
                nDialog.dismiss();

                // Any code other than "1" falls through to the error toast, even inside an HTTP
                // success.
                if(jObj.code.equals("1")) {
                    Singleton.getInstance().init();

                    SharedPreferences settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The saved token is the singleton's value after init(), so preferences hold
                    // that value rather than the token used before deletion.
                    editor.putString("passToken", Singleton.getInstance().passToken);
                    editor.apply();

                    Intent signInIntent = new Intent(getApplicationContext(), SignInActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops this screen and the whole back
                    // stack, so Back cannot return to the deleted account.
                    signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(signInIntent);
                }
                else {
                    Toast.makeText(getBaseContext(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // Dismiss Indicator
                nDialog.dismiss();

                // The same fixed message covers every JSON failure; the response may be null here.
                Toast.makeText(getApplicationContext(), "Unexpected Error occurred! [Most common Error: Device might not be " +
                        "connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            // A reply that is not JSON, such as an error page, is the same failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                // The cast picks the JSONObject overload, which the null would otherwise leave
                // ambiguous with the JSONArray one, so text replies share the single failure path.
                onFailure(statusCode, headers, e, (JSONObject) null);
            }
        });
    }

    @Override
    protected void onShowKeyboard(int keyboardHeight) {
        // Together with onHideKeyboard, this keeps the flag in step with the keyboard for the
        // click handlers.
        isShowKeyBoard=true;
    }
    @Override
    protected void onHideKeyboard() {
        isShowKeyBoard=false;
    }
}
