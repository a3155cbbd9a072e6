/*
 * Loads FirstUserFragment into R.id.container and mirrors the soft keyboard's visibility in
 * isShowKeyBoard, which BaseActivity's layout listener updates via the override hooks.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.FirstUserFragment;

public class FirstUserActivity extends BaseActivity {

    public boolean isShowKeyBoard = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_user);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Both factory arguments are empty strings; replace removes any fragment already in the
        // container.
        Fragment frag = FirstUserFragment.newInstance("", "");
        fragmentTransaction.replace(R.id.container, frag);
        fragmentTransaction.commit();

        // The listener finds R.id.rootLayout in the layout set above, so this call has to follow
        // setContentView.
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
