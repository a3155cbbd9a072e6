/*
 * Shows one text field with back and send controls. Send refuses blank text; otherwise it posts
 * the trimmed text with the Singleton pass token to the feedback path. A non-cancellable
 * ProgressDialog covers the request: the success or failure callback hides it, and onFinish
 * dismisses it. The server's result text is shown on every reply. Code "1" finishes the host
 * activity, while any other code keeps the typed text for another try.
 */
package com.elvitec.lookpass.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.FeedbackApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a feedback text with the account's pass token.
 */
public class FeedbackFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private EditText txtFeedback;

    ProgressDialog nDialog;

    /**
     * Needed by the framework to re-create the fragment; any setup must come from the arguments
     * bundle.
     */
    public FeedbackFragment() {
        // Required empty public constructor
    }

    public static FeedbackFragment newInstance(String param1, String param2) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        txtFeedback = view.findViewById(R.id.txtFeedback);

        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        view.findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity rather than popping the fragment, so the typed
                // text is dropped.
                getActivity().finish();
            }
        });

        view.findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank is checked after trimming; for example, "   " is refused with a toast and
                // no request is made.
                if (txtFeedback.getText().toString().trim().isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.please_input_feedback), Toast.LENGTH_LONG).show();
                    return;
                }
                feedbackApiRequest();
            }
        });

        return view;
    }

    private void feedbackApiRequest() {
        String url = getResources().getString(R.string.api_feedback);

        JSONObject obj = new JSONObject();
        try {
            obj.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            // Trimmed the same way as the check, so the server gets the text that passed it,
            // without outer spaces.
            obj.put("feedback", txtFeedback.getText().toString().trim());
        } catch (JSONException e) {
            Log.d("feedbackApiRequest", "JSON Exception");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // The return comes before nDialog.show(), so a failed body build leaves no dialog
            // behind.
            return;
        }

        nDialog.show();

        RestClient.post(getActivity(), url, obj, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                FeedbackApiResponse feedbackResponse = FeedbackApiResponse.parseJSON(response.toString());

                // Only hidden here; onFinish does the final dismiss.
                nDialog.hide();

                // The server's result text is shown for any code, so refusals reach the user too.
                Toast.makeText(getActivity(), feedbackResponse.result, Toast.LENGTH_LONG).show();
                // Only code "1" closes the screen; other codes keep the typed feedback.
                if (feedbackResponse.code.equals("1")) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                nDialog.hide();
                // A failed request gets this fixed text, and the feedback stays typed for a retry.
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            // The handler calls onFinish after either callback, so the dialog is dismissed once
            // per completed request.
            @Override
            public void onFinish() {
                nDialog.dismiss();
            }
        });
    }
}
