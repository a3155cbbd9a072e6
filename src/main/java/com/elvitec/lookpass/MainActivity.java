/*
 * Hosts five tabs behind a bottom navigation bar. Every tab fragment stays alive in one container,
 * and switching hides the active one and shows the chosen one. The field active tracks the visible
 * fragment and is the one hidden on the next switch. Leaving the scan tab posts StopScan and
 * entering it posts StartScan, so the scanner is told to run only while that tab is selected.
 * Events from other screens select a tab through the bar, which runs the same listener; they
 * arrive only between onStart and onStop. The bar is hidden while the soft keyboard is up.
 */
package com.elvitec.lookpass;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elvitec.lookpass.fragments.HomeFragment;
import com.elvitec.lookpass.fragments.MoreFragment;
import com.elvitec.lookpass.fragments.PassesFragment;
import com.elvitec.lookpass.fragments.ScanFragment;
import com.elvitec.lookpass.fragments.UsersFragment;
import com.elvitec.lookpass.model.RequireInputCovidMessageEvent;
import com.elvitec.lookpass.model.ScanErrorTestCovidMessageEvent;
import com.elvitec.lookpass.model.ScanSuccessMessageEvent;
import com.elvitec.lookpass.model.SuccessTestCovidMessageEvent;
import com.elvitec.lookpass.model.TestCovidMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    /**
     * True while the soft keyboard is shown. Kept in step by onShowKeyboard and onHideKeyboard.
     */
    public boolean isShowKeyBoard = false;
    BottomNavigationView bottomNavigation;
    /**
     * Each tab fragment is created once and reused across tab switches. On a recreated screen,
     * onCreate replaces these new instances with the restored ones.
     */
    HomeFragment homeFragment = HomeFragment.newInstance("", "");
    ScanFragment scanFragment = ScanFragment.newInstance("", "");
    PassesFragment passesFragment = PassesFragment.newInstance("", "");
    UsersFragment usersFragment = UsersFragment.newInstance("", "");
    MoreFragment moreFragment = MoreFragment.newInstance("", "");

    /**
     * Used only for the first add in onCreate. A committed transaction cannot be committed again,
     * so each tab switch begins its own.
     */
    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    /**
     * The visible tab. Each switch hides it and then reassigns it, so it must keep pointing at the
     * fragment actually shown.
     */
    Fragment active = homeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // Home is added last and not hidden, so it is the visible tab at start, matching the
        // initial value of active. A recreated screen takes back the tabs the fragment manager
        // restored under their tags, and the one that was shown, instead of adding five more.
        if (savedInstanceState == null) {
            transaction.add(R.id.container, moreFragment, "5").hide(moreFragment);
            transaction.add(R.id.container, usersFragment, "4").hide(usersFragment);
            transaction.add(R.id.container, passesFragment, "3").hide(passesFragment);
            transaction.add(R.id.container, scanFragment, "2").hide(scanFragment);
            transaction.add(R.id.container, homeFragment, "1").commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("1");
            scanFragment = (ScanFragment) fragmentManager.findFragmentByTag("2");
            passesFragment = (PassesFragment) fragmentManager.findFragmentByTag("3");
            usersFragment = (UsersFragment) fragmentManager.findFragmentByTag("4");
            moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("5");
            // Takes the last fragment the manager reports as not hidden.
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (!fragment.isHidden()) active = fragment;
            }
        }

        // Registers for the keyboard callbacks that onShowKeyboard and onHideKeyboard override
        // below.
        attachKeyboardListeners();
        closeKeyboard();
    }

    BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            // A fresh transaction for each selection. It shadows the field, which onCreate already
            // committed.
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Checked before the switch, while active still names the old tab. For example, going
            // from scan to passes posts StopScan, then hides scan and shows passes.
            if (active == scanFragment) {
                // Stop Scanner then switch to another tab
                EventBus.getDefault().post(new TestCovidMessageEvent("StopScan"));
            }
            // Each case hides the current tab, shows the target and updates active. Reselecting
            // the visible tab hides and shows the same fragment, so it stays visible.
            switch (menuItem.getItemId()) {
                case R.id.navigation_home:
                    closeKeyboard();
                    transaction.hide(active).show(homeFragment).commit();
                    active = homeFragment;
                    return true;
                case R.id.navigation_more:
                    closeKeyboard();
                    transaction.hide(active).show(moreFragment).commit();
                    active = moreFragment;
                    return true;
                case R.id.navigation_passes:
                    closeKeyboard();
                    transaction.hide(active).show(passesFragment).commit();
                    active = passesFragment;
                    return true;
                case R.id.navigation_qr:
                    closeKeyboard();
                    // Posted before the scan fragment is shown. Reselecting scan while already on
                    // it posts StopScan above and then StartScan here.
                    EventBus.getDefault().post(new TestCovidMessageEvent("StartScan"));
                    transaction.hide(active).show(scanFragment).commit();
                    active = scanFragment;
                    return true;
                case R.id.navigation_users:
                    closeKeyboard();
                    transaction.hide(active).show(usersFragment).commit();
                    active = usersFragment;
                    return true;
            }
            // Unknown item ids return false, so the bar does not mark that item as selected.
            return false;
        }
    };

    /**
     * Replaces the container content with the given fragment and adds the change to the back
     * stack. It leaves active untouched, so active still names the tab that was showing.
     */
    public void openFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SuccessTestCovidMessageEvent event) {
        Log.d("Main", event.message);
        // Selecting through the bar fires navigationItemSelectedListener, so this switches tabs
        // just as a tap would.
        bottomNavigation.setSelectedItemId(R.id.navigation_passes);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanErrorTestCovidMessageEvent event) {
        Log.d("Main", event.message);
        // Going back to the scan tab posts StartScan again through the listener.
        bottomNavigation.setSelectedItemId(R.id.navigation_qr);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RequireInputCovidMessageEvent event) {
        Log.d("Main", event.message);
        bottomNavigation.setSelectedItemId(R.id.navigation_home);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanSuccessMessageEvent event) {
        Log.d("Main", event.message);
        bottomNavigation.setSelectedItemId(R.id.navigation_passes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are not delivered here. Register and
        // unregister must stay paired across onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onShowKeyboard(int keyBoardHeight) {
        // GONE rather than INVISIBLE, so the bar gives up its space while the user types.
        bottomNavigation.setVisibility(View.GONE);
        isShowKeyBoard = true;
    }

    @Override
    protected void onHideKeyboard() {
        bottomNavigation.setVisibility(View.VISIBLE);
        isShowKeyBoard = false;
    }
}
