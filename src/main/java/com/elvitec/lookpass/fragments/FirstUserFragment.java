package com.elvitec.lookpass.fragments;

import android.content.Intent;

import com.elvitec.lookpass.MainActivity;

/**
 * The add-user form for an account's first passport user: once it is added the app opens
 * MainActivity.
 */
public class FirstUserFragment extends AddUserFragment {

    public static FirstUserFragment newInstance(String param1, String param2) {
        FirstUserFragment fragment = new FirstUserFragment();
        fragment.setArguments(arguments(param1, param2));
        return fragment;
    }

    @Override
    protected void onUserAdded() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
