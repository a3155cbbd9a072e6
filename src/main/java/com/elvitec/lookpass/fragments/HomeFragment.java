/*
 * Shows the signed-in account's users in a spinner and collects the place, city and country for a
 * COVID-19 test, writing each choice straight into the shared Singleton so other screens can read
 * it. onCreateView binds the widgets and starts allUsersApiRequest. Its response fills
 * userInfoArrayList and the spinner adapter and makes the first user the test user; onItemSelected
 * later replaces that choice by position. Talk with the rest of the app goes through EventBus: the
 * fragment registers in onAttach and unregisters in onDetach. It posts events when the test user
 * changes or a scan should start, and it reloads users or toggles the passes frame when events
 * arrive.
 */
package com.elvitec.lookpass.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;
import com.elvitec.lookpass.FirstUserActivity;
import com.elvitec.lookpass.MainActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.ChangeTestUserMessageEvent;
import com.elvitec.lookpass.model.ChangeUsersListMessageEvent;
import com.elvitec.lookpass.model.ExistCovidPassportMessageEvent;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.ScanErrorTestCovidMessageEvent;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.SuccessTestCovidMessageEvent;
import com.elvitec.lookpass.model.UserInfo;
import com.elvitec.lookpass.model.UserPassportApiResponse;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HomeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    private EditText placeEditText, cityEditText;
    private Spinner spinnerUser;
    private TextView userText, nameText;
    private CountryCodePicker countryCodePicker;
    /**
     * Parallel to userslist: index i in both lists refers to the same user, which onItemSelected
     * and the default-user step rely on.
     */
    ArrayList<UserInfo> userInfoArrayList = new ArrayList<>();
    /**
     * Spinner labels, one user number per entry, rebuilt by getUserNumberArrayList after every
     * sort so the order matches userInfoArrayList.
     */
    ArrayList<String> userslist = new ArrayList<String>();
    ArrayAdapter usersAdapter;
    ProgressDialog nDialog;

    /**
     * Hidden when the view is created; only ExistCovidPassportMessageEvent makes it visible again.
     */
    private FrameLayout passesFrame;
    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomeFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        nameText = view.findViewById(R.id.text_name);
        spinnerUser = view.findViewById(R.id.spinner_user);
        userText = view.findViewById(R.id.text_user);
        placeEditText = view.findViewById(R.id.editText_place);
        cityEditText = view.findViewById(R.id.editText_city);
        countryCodePicker = view.findViewById(R.id.ccpPhoneNumber);
        passesFrame = view.findViewById(R.id.frame_see_passes);

        // Placeholder name from the Singleton until the users list loads; the loaded current
        // user's first name then replaces it.
        nameText.setText(Singleton.getInstance().firstName);

        passesFrame.setVisibility(View.GONE);

        spinnerUser.setOnItemSelectedListener(this);
        // The adapter keeps the list object it was built with, so later refreshes go through
        // usersAdapter.clear and addAll rather than through the userslist field, which gets
        // reassigned to a new list.
        usersAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item,userslist);

        usersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerUser.setAdapter(usersAdapter);

        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        userText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label opens the spinner's dropdown, so the label acts as the visible
                // face of the spinner.
                spinnerUser.performClick();
            }
        });

        placeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and stores the trimmed text, so a place of only spaces
                // is saved as "" and fails the Next check.
                Singleton.getInstance().testPlace = placeEditText.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cityEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same per-keystroke trimmed copy for the city, checked by the Next button.
                Singleton.getInstance().testCity = cityEditText.getText().toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Stores the country's display name, and only when the user picks a country in the
                // picker.
                Singleton.getInstance().testCountry = countryCodePicker.getSelectedCountryName();
            }
        });

        TextView passesText = view.findViewById(R.id.txt_passes);

        passesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity)getActivity();

                // While the keyboard is open, the first tap only closes it; a later tap posts the
                // event that leads to the passes.
                if (mainActivity.isShowKeyBoard) {
                    mainActivity.closeKeyboard();
                } else {
                    EventBus.getDefault().post(new SuccessTestCovidMessageEvent("SuccessTestCovidScan"));
                }
            }
        });

        Button nextButton = view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored while testUserId is 0; it becomes non-zero once a user is
                // picked, either after loading or from the spinner.
                if (Singleton.getInstance().testUserId == 0) { return; }

                // Both place and city must be non-empty after trimming, otherwise a dialog asks
                // for them and nothing is posted.
                if (Singleton.getInstance().testPlace.equals("") || Singleton.getInstance().testCity.equals("")) {
                    showInputRequireDialogOK(getString(R.string.before_your_test_of_covid_19_enter_the_name_of_the_place_and_the_city),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }

                            });
                } else {
                    // With a user, a place and a city present, a "ScanQR" event is posted and
                    // subscribers handle the scan.
                    EventBus.getDefault().post(new ScanErrorTestCovidMessageEvent("ScanQR"));
                }
            }
        });

        // The request runs on every view creation, so recreating the view reloads the users and
        // resets the selection to the first user.
        allUsersApiRequest();
        return view;
    }

    /**
     * Maps each user to its number and puts the literal string "null" where the number is missing.
     * The list therefore keeps one entry per user and stays aligned by index with
     * userInfoArrayList.
     */
    private ArrayList<String> getUserNumberArrayList() {
        ArrayList<String> list = new ArrayList<>();
        for (UserInfo userInfo: this.userInfoArrayList) {
            if (userInfo.userNumber == null) {
                list.add("null");
            } else {
                list.add(userInfo.userNumber);
            }
        }
        return list;
    }
    /**
     * Posts the pass token, under the key named by api_pass_token, to the user-passport endpoint
     * through RestClient. A response with code "1" replaces the users list, the spinner entries
     * and the current test user; any other code shows the server's error text; a transport failure
     * shows a generic toast.
     */
    private void allUsersApiRequest() {
        String api = getResources().getString(R.string.api_user_passport);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);

        } catch (JSONException e) {
            // If the JSON body cannot be built, no request is sent and the error message is shown
            // as a toast.
            Log.d("allUsersApiRequest", "JSON Exception");
            Toast.makeText(getActivity(),  e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        RestClient.post(getActivity(), api, jsonParams,new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response is parsed twice: generically here to read code, and as
                // UserPassportApiResponse only when code is "1".
                ApiResponse apiResponse = ApiResponse.parseJSON(response.toString());

                nDialog.dismiss();

                if (apiResponse.code.equals("1")) {
                    UserPassportApiResponse res = UserPassportApiResponse.parseJSON(response.toString());

                    userInfoArrayList.clear();
                    Collections.addAll(userInfoArrayList, res.result);

                    // Sorts by UserInfo's natural order; the element at index 0 after sorting
                    // becomes the default test user.
                    Collections.sort(userInfoArrayList);

                    userslist.clear();
                    userslist = getUserNumberArrayList();
                    // Refills the adapter's own backing list and redraws the spinner.
                    usersAdapter.clear();
                    usersAdapter.addAll(userslist);

                    usersAdapter.notifyDataSetChanged();

                    // An account without users goes to FirstUserActivity, as LegalActivity sends
                    // it; otherwise the first user after sorting becomes the default test user.
                    if (userInfoArrayList.isEmpty()) {
                        Intent intent = new Intent(getActivity(), FirstUserActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                        return;
                    }
                    // Example: with three users, the number at index 0 after sorting is shown, and
                    // testUserId and currentUser point to that same user.
                    userText.setText(userslist.get(0));
                    Singleton.getInstance().testUserId = userInfoArrayList.get(0).id;
                    Singleton.getInstance().currentUser = userInfoArrayList.get(0);
                    nameText.setText(Singleton.getInstance().currentUser.firstName);

                    // Subscribers hear of a test-user change both here, after loading, and in
                    // onItemSelected.
                    EventBus.getDefault().post(new ChangeTestUserMessageEvent("SelectTestUser"));
                } else {
                    // Any code other than "1" leaves the lists and selection as they were and
                    // toasts the error extracted from the raw response.
                    Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network or HTTP failure: the progress dialog is hidden, the lists stay unchanged
                // and a generic message is toasted.
                nDialog.hide();
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // position indexes both userslist and userInfoArrayList, which is valid because both are
        // built from the same sorted order.
        userText.setText(userslist.get(position));
        Singleton.getInstance().testUserId = userInfoArrayList.get(position).id;
        Singleton.getInstance().currentUser = userInfoArrayList.get(position);
        nameText.setText(Singleton.getInstance().currentUser.firstName);

        EventBus.getDefault().post(new ChangeTestUserMessageEvent("SelectTestUser"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("dddd", "resumeHome");
    }


    // Called on the main thread when the users list has changed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeUsersListMessageEvent event) {
        Log.d("dddd", event.message);
        // A change to the users list triggers a full reload, which again selects the first user
        // after sorting.
        allUsersApiRequest();
    }

    // Called on the main thread; shows the passes frame unless the message is "0"
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ExistCovidPassportMessageEvent event) {
        Log.d("dddd", event.message);

        // Only the exact message "0" hides the passes frame; any other message, including other
        // numbers, shows it.
        if (event.message.equals("0")) {
            passesFrame.setVisibility(View.GONE);
        } else {
            passesFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration lasts from attach to detach and is paired with the unregister in onDetach,
        // so both subscribers receive events only in that window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }


    /**
     * A dialog that cannot be cancelled, so the user must press OK; the listener the Next button
     * passes does nothing, so OK just closes it.
     */
    private void showInputRequireDialogOK(String msg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
