/*
 * Builds a four-field form, checks that each field is non-blank, and posts the trimmed values,
 * together with the pass token from Singleton, to the user-add path. A non-cancellable
 * ProgressDialog covers the request; the success or failure callback hides it, and onFinish
 * dismisses it. On code "1" onUserAdded runs. Subclasses override it to choose where the user goes
 * next, and the base version posts a ChangeUsersListMessageEvent and finishes the host activity.
 * newInstance and arguments share one bundle layout, so subclasses build the same arguments.
 */
package com.elvitec.lookpass.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.ChangeUsersListMessageEvent;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form that adds a passport user to the account. The rest of a profile is edited in
 * UserDetailsFragment.
 */
public class AddUserFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EditText txtUserId, txtFirstName, txtLastName, txtEmail;

    ProgressDialog nDialog;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any setup has to
     * come from the arguments bundle.
     */
    public AddUserFragment() {
        // Required empty public constructor
    }

    public static AddUserFragment newInstance(String param1, String param2) {
        AddUserFragment fragment = new AddUserFragment();
        fragment.setArguments(arguments(param1, param2));
        return fragment;
    }

    /**
     * Static and package-private, so FirstUserFragment's own newInstance can give its instance the
     * same two keys without an AddUserFragment instance.
     */
    static Bundle arguments(String param1, String param2) {
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was made with the bare constructor; both params
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_user, container, false);

        txtUserId = view.findViewById(R.id.txtUserId);
        txtFirstName = view.findViewById(R.id.txtFirstName);
        txtLastName = view.findViewById(R.id.txtLastName);
        txtEmail = view.findViewById(R.id.txtEmail);
        Button btnSave = view.findViewById(R.id.button_save);

        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result has already shown a toast, so nothing is sent.
                if (isValidateInputFields())
                    userPassportAddApiRequest();
            }
        });

        return view;
    }

    /**
     * The order is user id, first name, last name, email; only the first blank field is reported.
     * Each value is trimmed, so a field of spaces counts as blank.
     */
    private boolean isValidateInputFields() {
        if (txtUserId.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_user_id), Toast.LENGTH_LONG).show();
        } else if (txtFirstName.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_frist_name), Toast.LENGTH_LONG).show();
        } else if (txtLastName.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_last_name), Toast.LENGTH_LONG).show();
        } else if (txtEmail.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.request_valild_email), Toast.LENGTH_LONG).show();
        } else
            return true;

        return false;
    }

    private void userPassportAddApiRequest() {
        String url = getResources().getString(R.string.api_user_add_passport);

        JSONObject obj = new JSONObject();
        try {
            // The pass token held in Singleton from sign-in ties the new user to the signed-in
            // account; the key name comes from resources.
            obj.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            // The user id field is sent under "usernumber", trimmed like the rest.
            obj.put("usernumber", txtUserId.getText().toString().trim());
            obj.put("firstname", txtFirstName.getText().toString().trim());
            obj.put("lastname", txtLastName.getText().toString().trim());
            // The email key is read from resources, like the token key, rather than written
            // inline.
            obj.put(getResources().getString(R.string.api_email), txtEmail.getText().toString().trim());
        } catch (JSONException e) {
            Log.d("userPassportAddApiRequest", "JSON Exception");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // Returning before nDialog.show() leaves no dialog open when the body can't be built.
            return;
        }

        nDialog.show();

        RestClient.post(getActivity(), url, obj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                ApiResponse apiResponse = ApiResponse.parseJSON(response.toString());

                // hide() only hides the dialog; onFinish below dismisses it.
                nDialog.hide();

                // The toast text comes from ApiErrorResponse for both outcomes, so success and
                // refusal alike show the server's message.
                Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();
                // Only code "1" calls the hook; any other code leaves the form filled.
                if (apiResponse.code.equals("1")) {
                    onUserAdded();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                nDialog.hide();
                // Any failed request shows this fixed text; the form stays filled for a retry.
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            // The handler calls onFinish after onSuccess or onFailure, so every completed request
            // ends with the dialog dismissed.
            @Override
            public void onFinish() {
                nDialog.dismiss();
            }
        });
    }

    /**
     * The users lists reload and the screen closes.
     */
    protected void onUserAdded() {
        // The event is posted before finish(), so subscribers get it whichever screen comes back
        // into view.
        EventBus.getDefault().post(new ChangeUsersListMessageEvent("Add UserInfo"));
        getActivity().finish();
    }
}
