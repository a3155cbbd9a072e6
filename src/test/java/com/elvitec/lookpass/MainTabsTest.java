/*
 * Tests the main screen's bottom-navigation tabs, reaching each tab through its fragment tag: "1"
 * home, "3" passes, "4" users and "5" more. Most tests sign in the family account and wait in
 * loadedMain for Ann's two tests to reach the passes list. That wait shows the tab fragments exist
 * and fill even while not selected. Tests then select tabs, click rows or buttons and check the
 * opened screen through opened(). One test builds the passes adapter directly, with no screen or
 * backend.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvitec.lookpass.adapter.PassesListAdapter;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.TestPassportInfo;
import com.elvitec.lookpass.model.UserInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class MainTabsTest extends AppTest {

    /**
     * FAMILY gives Ann, the first user, two tests, so a count of 2 means the users and her passes
     * have both arrived.
     */
    private MainActivity loadedMain() {
        MainActivity main = start(MainActivity.class);
        await(() -> passes(main).getCount() == 2);
        return main;
    }

    static View tab(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static ListView passes(MainActivity main) {
        return tab(main, "3").findViewById(R.id.list_view_passes);
    }

    @Test
    public void homeLoadsUsersPicksTheTestUserAndChecksPlaceAndCityBeforeScanning() {
        signedIn();
        MainActivity main = loadedMain();
        View home = tab(main, "1");
        Spinner spinner = home.findViewById(R.id.spinner_user);
        assertEquals(2, spinner.getCount());
        assertEquals("11", spinner.getItemAtPosition(0));
        assertEquals("12", spinner.getItemAtPosition(1));
        // The first user, id 1, becomes the test user by default.
        assertEquals(1, (int) Singleton.getInstance().testUserId);
        assertEquals("Ann", text(home, R.id.text_name));
        // Ann has a pass with a result: "see passes" shows and opens the passes tab
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_see_passes).getVisibility());
        home.findViewById(R.id.txt_passes).performClick();
        idle();
        assertEquals(R.id.navigation_passes, selected(main));
        select(main, R.id.navigation_home);

        // Choosing Bob, who has no tests in FAMILY, makes the passes list reload to 0 and switches
        // the test user to id 2.
        spinner.setSelection(1);
        await(() -> passes(main).getCount() == 0);
        assertEquals(2, (int) Singleton.getInstance().testUserId);
        assertEquals("Bob", Singleton.getInstance().currentUser.firstName);
        assertEquals("Bob", text(home, R.id.text_name));
        assertEquals(View.GONE, home.findViewById(R.id.frame_see_passes).getVisibility());

        ((TextView) home.findViewById(R.id.editText_place)).setText("Clinic");
        // Only the place is filled, so Next shows the dialog and the home tab stays selected.
        home.findViewById(R.id.button_next).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.before_your_test_of_covid_19_enter_the_name_of_the_place_and_the_city),
                shadowOf(dialog).getMessage().toString());
        assertEquals(R.id.navigation_home, selected(main));
        dialog.dismiss();

        ((TextView) home.findViewById(R.id.editText_city)).setText("Montreal");
        // With both place and city set, Next moves to the QR tab.
        home.findViewById(R.id.button_next).performClick();
        idle();
        assertEquals(R.id.navigation_qr, selected(main));
    }

    /**
     * The tall screen size set below lets both pass rows lay out, so the list has two children to
     * read.
     */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    public void passesListNewestFirstSwipeDeletesAndOnlyAResultOpensTheCertificate() {
        signedIn();
        MainActivity main = loadedMain();
        select(main, R.id.navigation_passes);
        ListView list = passes(main);
        await(() -> list.getChildCount() == 2);
        // Each list child wraps the pass row at index 0 and the swipe panel at index 1. T-NEW
        // comes first because its qrtimestamp 1700000000000 is newer than T-OLD's 1600000000000.
        View pending = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        View negative = ((ViewGroup) list.getChildAt(1)).getChildAt(0);
        assertEquals("Ann Lee", text(pending, R.id.txtName));
        // The address is place, city and country joined with hyphens.
        assertEquals("Home-Laval-Canada", text(pending, R.id.txtAddress));
        assertEquals("T-NEW", text(pending, R.id.txtTestId));
        // A test with no result shows Pending in red_pink; a Negative result shows in
        // medium_green.
        assertEquals("Pending", text(pending, R.id.txtTestResult));
        assertEquals(main.getColor(R.color.red_pink), ((TextView) pending.findViewById(R.id.txtTestResult)).getCurrentTextColor());
        assertEquals("Clinic-Montreal-Canada", text(negative, R.id.txtAddress));
        assertEquals("T-OLD", text(negative, R.id.txtTestId));
        assertEquals("North Lab", text(negative, R.id.txtTestingProviderSite));
        assertEquals("Negative", text(negative, R.id.txtTestResult));
        assertEquals(main.getColor(R.color.medium_green), ((TextView) negative.findViewById(R.id.txtTestResult)).getCurrentTextColor());

        // Only the row with a result opens the certificate; the pending row starts nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        list.performItemClick(list.getChildAt(1), 1, 1);
        opened(main, PassesDetailActivity.class);

        ViewGroup row = (ViewGroup) list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // One gesture at the row's middle height: down at x 300, moves to 250 and then 100, up at
        // 100, which makes a 200 px drag to the left.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}};
        for (int[] m : moves) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], m[1], y, 0));
        }
        idle();
        // The swipe reveals the row's second child, whose first view is the Delete text.
        // Confirming the dialog removes the pending test and leaves only T-OLD.
        TextView delete = (TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("T-OLD", text(((ViewGroup) list.getChildAt(0)).getChildAt(0), R.id.txtTestId));
    }

    @Test
    public void aResultOutsideTheKnownOnesShowsAsItCameInARecycledRow() {
        Gson gson = new Gson();
        Singleton.getInstance().currentUser = gson.fromJson("{\"firstName\":\"Ann\",\"lastName\":\"Lee\"}", UserInfo.class);
        ArrayList<TestPassportInfo> tests = new ArrayList<>();
        tests.add(gson.fromJson("{\"result\":\"Negative\"}", TestPassportInfo.class));
        tests.add(gson.fromJson("{\"result\":\"Inconclusive\"}", TestPassportInfo.class));
        Context context = RuntimeEnvironment.getApplication();
        PassesListAdapter adapter = new PassesListAdapter(context, tests);
        // Position 1 is drawn into the view made for position 0, so a row first set up as Negative
        // must take the unknown result's text and the red_pink colour.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("Inconclusive", text(row, R.id.txtTestResult));
        assertEquals(context.getColor(R.color.red_pink), ((TextView) row.findViewById(R.id.txtTestResult)).getCurrentTextColor());
    }

    @Test
    public void aRecreatedMainKeepsOneSetOfTabsAndTheShownOne() {
        signedIn();
        MainActivity main = recreate(loadedMain());
        // Recreation must not add a second set of tabs: there are five tabs with one fragment
        // each.
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
        select(main, R.id.navigation_users);
        // Selecting users hides home and shows the users fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("1").isHidden());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("4").isHidden());
    }

    @Test
    public void usersTabListsUsersAndOpensDetailsOrAddUser() {
        signedIn();
        MainActivity main = loadedMain();
        select(main, R.id.navigation_users);
        ListView list = tab(main, "4").findViewById(R.id.list_view_users);
        await(() -> list.getChildCount() == 2);
        View bob = list.getChildAt(1);
        assertEquals("Bob Lee", text(bob, R.id.text_name));
        assertEquals("bob@home.example", text(bob, R.id.text_email));
        // The user number shows in parentheses.
        assertEquals("(12)", text(bob, R.id.text_user_id));
        list.performItemClick(bob, 1, 1);
        opened(main, UserDetailsActivity.class);
        // The clicked user is stored in the session before the details screen opens.
        assertEquals("Bob", Singleton.getInstance().userInfo.firstName);
        tab(main, "4").findViewById(R.id.text_add_user).performClick();
        opened(main, AddUserActivity.class);
    }

    @Test
    public void moreTabRowsOpenTheirScreens() {
        signedIn();
        // The rows are clicked without waiting for any load.
        MainActivity main = start(MainActivity.class);
        select(main, R.id.navigation_more);
        View more = tab(main, "5");
        int[] rows = {R.id.text_what_look_pass, R.id.text_more_information, R.id.text_feedback, R.id.text_delete_account};
        Class<?>[] screens = {WhatLookPASSActivity.class, MoreInformationActivity.class, FeedbackActivity.class,
                DeleteAccountActivity.class};
        // opened() takes each intent off the queue, so every round checks only the screen its own
        // row opened.
        for (int i = 0; i < rows.length; i++) {
            more.findViewById(rows[i]).performClick();
            opened(main, screens[i]);
        }
    }

    @Test
    public void bottomBarHidesWhileTheKeyboardIsOpen() {
        signedIn();
        MainActivity main = start(MainActivity.class);
        View bar = main.findViewById(R.id.bottom_navigation);
        View root = main.findViewById(R.id.rootLayout);
        int full = root.getRootView().getHeight();
        // Shrinking the root to 10 px more than 200 dp below the window height, as an open
        // keyboard would, hides the bar; restoring the full height shows it again.
        root.layout(0, 0, root.getWidth(), full - main.dpToPx(200) - 10);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, bar.getVisibility());
        root.layout(0, 0, root.getWidth(), full);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
