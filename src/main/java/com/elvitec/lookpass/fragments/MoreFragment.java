/*
 * Inflates the More layout and binds each of its four rows, through one helper, to an Intent for
 * that row's own activity. The opened screen goes on top without finishing anything, so Back
 * returns to this tab. The two argument strings follow the same newInstance pattern as the other
 * fragments and play no part in the rows.
 */
package com.elvitec.lookpass.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elvitec.lookpass.DeleteAccountActivity;
import com.elvitec.lookpass.FeedbackActivity;
import com.elvitec.lookpass.MoreInformationActivity;
import com.elvitec.lookpass.R;
import com.elvitec.lookpass.WhatLookPASSActivity;

/**
 * The More tab: one row for each of the about, information, feedback and delete-account screens.
 */
public class MoreFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public MoreFragment() {
        // Required empty public constructor
    }

    public static MoreFragment newInstance(String param1, String param2) {
        MoreFragment fragment = new MoreFragment();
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
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        openOnClick(view, R.id.text_what_look_pass, WhatLookPASSActivity.class);
        openOnClick(view, R.id.text_more_information, MoreInformationActivity.class);
        openOnClick(view, R.id.text_feedback, FeedbackActivity.class);
        openOnClick(view, R.id.text_delete_account, DeleteAccountActivity.class);

        return view;
    }

    /**
     * rowId must be a view inside the given layout. screen is final so the anonymous listener can
     * capture it, and each call makes its own listener, so each row opens its own class.
     */
    private void openOnClick(View view, int rowId, final Class<?> screen) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No finish() follows, so the host activity stays under the opened screen.
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }
}
