/*
 * Shows the user's test passes in a swipeable list and loads them from the server on demand. A tap
 * on the refresh image, or either of two EventBus events, calls cTestPassportApiRequest. That
 * method sends the pass token and test user id, refills testPassportInfoArrayList in sorted order,
 * and posts how many entries carry a result. The adapter is built over that same list object, so
 * each change to the list is followed by notifyDataSetChanged. Tapping a row stores it in the
 * Singleton and opens PassesDetailActivity for Negative or Positive results, and swiping a row
 * left offers a confirmed delete from the local list.
 */
package com.elvitec.lookpass.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.elvitec.lookpass.PassesDetailActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.adapter.PassesListAdapter;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.ChangeTestUserMessageEvent;
import com.elvitec.lookpass.model.ExistCovidPassportMessageEvent;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.SuccessTestCovidMessageEvent;
import com.elvitec.lookpass.model.TestPassportApiResponse;
import com.elvitec.lookpass.model.TestPassportInfo;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PassesFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ProgressDialog nDialog;
    SwipeMenuListView passesListView;
    ImageView refreshImage;
    PassesListAdapter passesListAdapter;

    /**
     * Backing list shared with passesListAdapter. It is cleared and refilled in place rather than
     * replaced, so the object handed to the adapter stays the one being changed.
     */
    ArrayList<TestPassportInfo> testPassportInfoArrayList = new ArrayList<>();

    private String mParam1;
    private String mParam2;

    public PassesFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the fragment arguments, where onCreate reads them back. Unlike
     * constructor parameters, arguments survive the system recreating the fragment.
     */
    public static PassesFragment newInstance(String param1, String param2) {
        PassesFragment fragment = new PassesFragment();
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
        View view = inflater.inflate(R.layout.fragment_passes, container, false);

        // One non-cancelable spinner per view, shown while a request runs. The user cannot dismiss
        // it, so each path of a request has to close it.
        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);

        passesListView = view.findViewById(R.id.list_view_passes);
        refreshImage = view.findViewById(R.id.image_view_refresh);

        // step 1. create a MenuCreator
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Builds the single swipe action, so it sits at menu index 0, the index the menu
                // click handler checks. Its width is 90 dp converted to pixels by dp2px.
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getActivity());
                openItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x00, 0x31)));
                openItem.setWidth(dp2px(90));
                openItem.setTitle(R.string.delete);
                openItem.setTitleColor(Color.WHITE);
                openItem.setTitleSize(18);
                menu.addMenuItem(openItem);
            }
        };

        // set creator
        passesListView.setMenuCreator(menuCreator);

        passesListAdapter = new PassesListAdapter(getActivity(), testPassportInfoArrayList);
        passesListView.setAdapter(passesListAdapter);

        passesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row becomes the shared selection before any check, so a null or unrecognised
                // result still replaces the previous selection even though nothing opens.
                Singleton.getInstance().testPassportInfo = testPassportInfoArrayList.get(position);

                if (Singleton.getInstance().testPassportInfo.result == null) {
                    return;
                }

                // Results are compared case-insensitively. Negative and Positive open the same
                // detail screen, while Invalid or any other value leaves the user on the list.
                if (Singleton.getInstance().testPassportInfo.result.equalsIgnoreCase("Negative")) {
                    Intent intent = new Intent(getActivity(), PassesDetailActivity.class);
                    getActivity().startActivity(intent);
                } else if (Singleton.getInstance().testPassportInfo.result.equalsIgnoreCase("Positive")) {
                    Intent intent = new Intent(getActivity(), PassesDetailActivity.class);
                    getActivity().startActivity(intent);
                } else if (Singleton.getInstance().testPassportInfo.result.equalsIgnoreCase("Invalid")) {
                }
            }
        });

        // step 2. listener item click event
        passesListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Index 0 is the only item the creator adds, the delete button.
                switch (index) {
                    case 0:
                        showDeleteItemAlert(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user confirms. The position is the one
                                // captured when the swipe menu was tapped, and only the in-memory
                                // list changes, so the next refresh reloads whatever the server
                                // returns.
                                testPassportInfoArrayList.remove(position);
                                passesListAdapter.notifyDataSetChanged();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // Only a leftward swipe reveals the delete button.
        passesListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);


        /*
        Refresh the current covid passes
         */
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cTestPassportApiRequest();
            }
        });

        return view;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
     * truncating. For example, 90 dp at density 2.0 gives 180.5, which becomes 180, and at density
     * 1.5 it gives 135.5, which becomes 135.
     */
    public int dp2px(float dips) {
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fetches the user's passes. It is called from the refresh button and from both event
     * subscribers, so a second call while one is pending sends another request with the same
     * parameters.
     */
    private void cTestPassportApiRequest() {
        final String api_c_test_passport = getResources().getString(R.string.api_c_test_passport);

        JSONObject jsonParameters = new JSONObject();

        try {
            jsonParameters.put(getResources().getString(R.string.api_pass_token), Singleton.getInstance().passToken);
            // testUserId is sent as a string, not a number.
            jsonParameters.put(getResources().getString(R.string.api_pp_user_id), Singleton.getInstance().testUserId.toString());
        } catch (JSONException e) {
            Log.d("cTestPassportApiRequest", "JSON Exception");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // On a JSON error the spinner has not been shown yet, so there is nothing to close.
            return;
        }

        Log.d("cTestPassportApiRequest", Integer.toString(Singleton.getInstance().testUserId));

        nDialog.show();

        RestClient.post(getActivity(), api_c_test_passport, jsonParameters, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                nDialog.dismiss();

                ApiResponse apiResponse = ApiResponse.parseJSON(jsonObject.toString());

                // Success
                if (apiResponse.code.equals("1")) {

                    TestPassportApiResponse response = TestPassportApiResponse.parseJSON(jsonObject.toString());

                    // Clearing and refilling keeps the list object the adapter was built with. The
                    // sort relies on TestPassportInfo having a natural ordering.
                    testPassportInfoArrayList.clear();
                    Collections.addAll(testPassportInfoArrayList, response.result);
                    Collections.sort(testPassportInfoArrayList);
                    passesListAdapter.notifyDataSetChanged();
                    // Post the number of passes that have a result
                    int covidTestPassportCount = 0;
                    // Counts only entries whose result is set. For example, with three passes of
                    // which one has a null result, the event carries "2".
                    for (TestPassportInfo testPassportInfo : testPassportInfoArrayList) {
                        if (testPassportInfo.result != null) {
                            covidTestPassportCount += 1;
                        }
                    }
                    ExistCovidPassportMessageEvent messageTodayPage = new ExistCovidPassportMessageEvent(Integer.toString(covidTestPassportCount));
                    EventBus.getDefault().post(messageTodayPage);
                } else {
                    String error = ApiErrorResponse.getError(jsonObject.toString());
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                nDialog.hide();
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                // Completed the request (either success or failure)
                nDialog.dismiss();
            }

        });
    }

    /**
     * Reloads after a successful scan, since ScanWaitingFragment posts this event when its add
     * request succeeds. MAIN thread mode lets the reload show the dialog and update views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SuccessTestCovidMessageEvent event) {
        Log.d("dddd", event.message);
        cTestPassportApiRequest();
    }

    /**
     * A ChangeTestUserMessageEvent triggers the same reload, which reads the current testUserId
     * from the Singleton.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeTestUserMessageEvent event) {
        Log.d("dddd", event.message);
        cTestPassportApiRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment is subscribed only between attach and detach. Events posted while it is
        // detached reach no handler here, so the list stays as it was until the next reload.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Shows a confirmation dialog that is not cancelable, so it closes only through one of its two
     * buttons.
     */
    private void showDeleteItemAlert(DialogInterface.OnClickListener onPositiveButtonClickListener, DialogInterface.OnClickListener onNegatveButtonClickListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.delete, onPositiveButtonClickListener)
                .setNegativeButton(R.string.cancel, onNegatveButtonClickListener)
                .setCancelable(false)
                .create()
                .show();
    }
}
