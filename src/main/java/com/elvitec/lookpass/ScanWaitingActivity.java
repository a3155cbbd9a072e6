/*
 * Places a new ScanWaitingFragment with two empty arguments in the container on each onCreate.
 * replace() swaps out any fragment already there, and commit() schedules the change instead of
 * running it at once.
 */
package com.elvitec.lookpass;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.elvitec.lookpass.fragments.ScanWaitingFragment;

/**
 * Hosts ScanWaitingFragment, which submits the scanned test and closes this screen.
 */
public class ScanWaitingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_waiting);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, ScanWaitingFragment.newInstance("", "")).commit();

        closeKeyboard();
    }
}
