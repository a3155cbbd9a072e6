/*
 * Displays a new test certificate fragment in its container and closes the keyboard.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.TestCertificateFragment;

public class PassesDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passes_detail);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Runs on every creation, so a recreated activity replaces any restored fragment with a
        // new one.
        transaction.replace(R.id.container, TestCertificateFragment.newInstance("","")).commit();

        closeKeyboard();
    }
}
