/*
 * Hosts UserDetailsFragment in the container view and records in isShowKeyBoard whether
 * onShowKeyboard or onHideKeyboard was called last.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.UserDetailsFragment;

public class UserDetailsActivity extends BaseActivity {

    /**
     * True between an onShowKeyboard call and the next onHideKeyboard; it starts false, and it is
     * public so code outside this class can read it.
     */
    public boolean isShowKeyBoard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_details);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, UserDetailsFragment.newInstance("", ""));

        transaction.commit();

        attachKeyboardListeners();

        // Close keyboard
        closeKeyboard();
    }


    protected void onShowKeyboard(int heightSoftKeys) {
        isShowKeyBoard = true;
    }

    protected void onHideKeyboard() {
        isShowKeyBoard = false;
    }

}
