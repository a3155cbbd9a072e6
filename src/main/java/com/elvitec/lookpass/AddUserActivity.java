/*
 * Hosts a single AddUserFragment in R.id.container and records whether the soft keyboard is
 * showing in the public isShowKeyBoard flag, which BaseActivity's layout listener updates through
 * the two hooks.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.AddUserFragment;

public class AddUserActivity extends BaseActivity {

    public boolean isShowKeyBoard = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_user);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // newInstance gets two empty strings, and replace swaps out whatever fragment the
        // container already holds.
        Fragment frag = AddUserFragment.newInstance("", "");
        fragmentTransaction.replace(R.id.container, frag);
        fragmentTransaction.commit();

        // This must run after setContentView, because the listener looks up R.id.rootLayout in the
        // inflated layout.
        attachKeyboardListeners();
        closeKeyboard();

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
