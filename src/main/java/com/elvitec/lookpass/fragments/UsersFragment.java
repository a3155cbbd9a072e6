/*
 * Lists the users returned for the shared pass token. It posts that token to the user passport
 * endpoint through RestClient and parses the reply with ApiResponse and UserPassportApiResponse.
 * onCreateView builds the list and the loading dialog, then fires the first request. Each later
 * reload comes from a ChangeUsersListMessageEvent, received over EventBus between onAttach and
 * onDetach. Tapping a row copies that UserInfo and its position into Singleton before opening
 * UserDetailsActivity, while the add link opens AddUserActivity.
 */
package com.elvitec.lookpass.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.AddUserActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.UserDetailsActivity;
import com.elvitec.lookpass.adapter.UsersListAdapter;
import com.elvitec.lookpass.model.ApiErrorResponse;
import com.elvitec.lookpass.model.ApiResponse;
import com.elvitec.lookpass.model.ChangeUsersListMessageEvent;
import com.elvitec.lookpass.model.RestClient;
import com.elvitec.lookpass.model.Singleton;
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

public class UsersFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    ListView usersListView;
    TextView addUserText;
    /**
     * Created once per fragment instance, so it outlives view recreation. The adapter is built
     * with this same object, which is why a reply clears and refills it instead of assigning a new
     * list.
     */
    ArrayList<UserInfo> userInfoArrayList = new ArrayList<>();
    UsersListAdapter usersListAdapter;
    ProgressDialog nDialog;

    /**
     * Packs both strings into the argument Bundle, which onCreate reads back after any recreation
     * of the fragment by the system.
     */
    public static UsersFragment newInstance(String param1, String param2) {
        UsersFragment fragment = new UsersFragment();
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
        View v = inflater.inflate(R.layout.fragment_users, container, false);

        // Indeterminate and not cancelable; both response handlers call hide() on it, whether the
        // request succeeds or fails.
        nDialog = new ProgressDialog(getActivity());
        nDialog.setMessage(getString(R.string.loading));
        nDialog.setIndeterminate(true);
        nDialog.setCancelable(false);


        addUserText = v.findViewById(R.id.text_add_user);
        usersListView = v.findViewById(R.id.list_view_users);


        usersListAdapter = new UsersListAdapter(getActivity(), userInfoArrayList);
        usersListView.setAdapter(usersListAdapter);
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the sorted list, so the stored index follows the row order
                // on screen, not the order the server sent.
                Singleton.getInstance().userInfo = userInfoArrayList.get(position);
                Singleton.getInstance().userIndex = position;

                Intent intent = new Intent(UsersFragment.this.getActivity(), UserDetailsActivity.class);
                startActivity(intent);
            }
        });

        addUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UsersFragment.this.getActivity(), AddUserActivity.class);
                startActivity(intent);
            }
        });

        // Runs on every view creation, so coming back to this fragment after its view was
        // destroyed reloads the list.
        userPassportApiRequest();

        return v;
    }


    /**
     * Fetches the user passports for the current pass token and refreshes the list.
     */
    private void userPassportApiRequest() {
        String url = getResources().getString(R.string.api_user_passport);
        JSONObject params = new JSONObject();
        try {
            params.put(getResources().getString(R.string.api_pass_token),  Singleton.getInstance().passToken);
        } catch (JSONException e) {
            // If the body cannot be built, the method returns before any request is sent and the
            // current list stays as it was.
            Log.d("userPassportApiRequest", "JSON Exception");
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();

            return;
        }

        RestClient.post(getActivity(), url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The reply is parsed twice: first into ApiResponse only to read code, then, when
                // code is "1", into UserPassportApiResponse for the result array.
                ApiResponse res = ApiResponse.parseJSON(response.toString());
                nDialog.hide();
                if (res.code.equals("1")) {
                    UserPassportApiResponse res1 = UserPassportApiResponse.parseJSON(response.toString());
                    userInfoArrayList.clear();
                    Collections.addAll(userInfoArrayList, res1.result);
                    // UserInfo.compareTo orders by ascending id, so ids 7, 3, 5 become 3, 5, 7.
                    Collections.sort(userInfoArrayList);
                    usersListAdapter.notifyDataSetChanged();

                } else { // Error
                    // Any other code shows the reply's result field as the message, and the list
                    // keeps its previous contents.
                    Toast.makeText(getActivity(), ApiErrorResponse.getError(response.toString()), Toast.LENGTH_LONG).show();


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                nDialog.hide();
                // Every failure ends here with the same fixed text, whatever statusCode holds.
                Toast.makeText(getActivity(), "Unexpected Error occurred! [Most common Error: Device might not be connected to Internet or remote server is not up and running]", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Delivered on the main thread, so the reload may touch views. It only arrives while the
     * fragment is registered between onAttach and onDetach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeUsersListMessageEvent event) {
        Log.d("UsersFragment", event.message);
        userPassportApiRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with unregister in onDetach, so events stop once the fragment leaves its
        // activity.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

}
