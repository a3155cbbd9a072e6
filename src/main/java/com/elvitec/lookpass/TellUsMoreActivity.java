/*
 * Hosts TellUsMoreFragment in the container view and hides the keyboard on start; the fragment is
 * built with two empty strings as its arguments.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.TellUsMoreFragment;

public class TellUsMoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tell_us_more);
        // On a recreated activity this replaces any fragment the manager restored with a fresh
        // one.
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the container view with this fragment
        transaction.replace(R.id.container, TellUsMoreFragment.newInstance("", ""));

        // Commit the transaction
        transaction.commit();

        closeKeyboard();
    }
}
