/*
 * Shows the scanned test id and time from the Singleton and, as soon as its view is created,
 * reports the scan to the server with the user, place and a timestamp. When the reply is JSON it
 * closes the host activity and posts SuccessTestCovidMessageEvent, which makes PassesFragment
 * reload, and ScanSuccessMessageEvent. On failure it shows a toast and replaces the host with
 * ScanErrorActivity. Each view creation sends one request.
 */
package com.elvitec.lookpass.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.R;
import com.elvitec.lookpass.ScanErrorActivity;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.ScanSuccessMessageEvent;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.SuccessTestCovidMessageEvent;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanWaitingFragment extends Fragment {

    private TextView testIdTextView;
    private TextView timeTextView;

    ProgressDialog nDialog;

    private static final String TAG = "ScanWaitingFragment";

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public ScanWaitingFragment() {
        // Required empty public constructor
    }

    public static ScanWaitingFragment newInstance(String param1, String param2) {
        ScanWaitingFragment fragment = new ScanWaitingFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scan_waiting, container, false);

        testIdTextView = view.findViewById(R.id.text_test_id);
        timeTextView = view.findViewById(R.id.text_time);

        // testId and testTime have to be set in the Singleton before this view is created.
        testIdTextView.setText(Singleton.getInstance().testId);
        timeTextView.setText(Singleton.getInstance().testTime);

        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        // Sent from onCreateView, so a recreated view sends the add request again.
        cTestPassportAddApiRequest();

        return view;
    }

    private void cTestPassportAddApiRequest() {

        // The scan time is milliseconds since the epoch as a decimal string, taken when the
        // request is built rather than when the code was scanned.
        String detectionTime = Long.toString(new Date().getTime());

        final String api_c_test_add_passport = getResources().getString(R.string.api_c_test_add_passport);
        JSONObject jsonParameters = new JSONObject();

        try {
            jsonParameters.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            jsonParameters.put(getResources().getString(R.string.api_pp_user_id), Singleton.getInstance().testUserId.toString());
            // The site field is always sent empty.
            jsonParameters.put(getResources().getString(R.string.api_site), "");
            jsonParameters.put(getResources().getString(R.string.api_place), Singleton.getInstance().testPlace);
            jsonParameters.put(getResources().getString(R.string.api_city), Singleton.getInstance().testCity);
            jsonParameters.put(getResources().getString(R.string.api_country), Singleton.getInstance().testCountry);
            jsonParameters.put(getResources().getString(R.string.api_test_id), Singleton.getInstance().testId);
            // This key is written literally, unlike the others, which come from string resources.
            jsonParameters.put("qrtimestamp", detectionTime);
        } catch (JSONException e) {
            Log.d(TAG, "JSON Exception");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Shown only after the payload is built, because the JSON error path returns before this
        // point.
        nDialog.show();

        RestClient.post(getActivity(), api_c_test_add_passport, jsonParameters, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                nDialog.dismiss();
                // A fragment whose screen was recreated meanwhile is detached: the new one sends
                // and handles its own request.
                if (getActivity() == null) return;

                ApiResponse.parseJSON(jsonObject.toString());

                    // Finishing only schedules the host to close, so the two posts below still run
                    // in this callback.
                    getActivity().finish();

                    // PassesFragment, if it is attached, reloads its list on this event.
                    EventBus.getDefault().post(new SuccessTestCovidMessageEvent("SuccessTestCovidScan"));
                    EventBus.getDefault().post(new ScanSuccessMessageEvent("SuccessTestCovidScan"));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                nDialog.hide();
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
                // Clears the shared error text before ScanErrorActivity starts.
                Singleton.getInstance().errorStr = "";
                // The error screen is started before the host finishes, so it replaces the waiting
                // screen.
                Intent intent = new Intent(getActivity(), ScanErrorActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            // A reply that is not JSON, such as an error page, is the same failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                onFailure(statusCode, headers, e, (JSONObject) null);
            }

            // Runs after either callback. Dismissing a dialog that is already closed has no
            // effect.
            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                nDialog.dismiss();
            }

        });
    }
}
