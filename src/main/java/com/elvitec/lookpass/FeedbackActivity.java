/*
 * Places a new FeedbackFragment in R.id.container and keeps the public isShowKeyBoard flag in step
 * with the keyboard through BaseActivity's show and hide hooks.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.FeedbackFragment;

public class FeedbackActivity extends BaseActivity {

    public boolean isShowKeyBoard = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);


        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The two empty strings are the fragment's only arguments; replace discards any fragment
        // already in the container.
        Fragment frag = FeedbackFragment.newInstance("", "");
        fragmentTransaction.replace(R.id.container, frag);
        fragmentTransaction.commit();

        // This depends on setContentView having run, because the layout listener needs
        // R.id.rootLayout from this layout.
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
