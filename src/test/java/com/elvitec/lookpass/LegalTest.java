/*
 * Tests the legal screen. The Next button follows both checkboxes, the two rows open web links,
 * and Next stores firstFlag and routes by whether the signed-in account has users.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.elvitec.lookpass.model.Singleton;

import org.junit.Test;

public class LegalTest extends AppTest {

    static void tick(LegalActivity legal, boolean first, boolean second) {
        ((CheckBox) legal.findViewById(R.id.checkbox_01)).setChecked(first);
        ((CheckBox) legal.findViewById(R.id.checkbox_02)).setChecked(second);
    }

    /**
     * Clicks a row and checks that it fired an ACTION_VIEW intent for the given link.
     */
    private static void opens(LegalActivity legal, int row, String link) {
        click(legal, row);
        Intent view = shadowOf(legal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
    }

    @Test
    public void nextNeedsBothBoxesAndTheRowsOpenTheLinks() {
        LegalActivity legal = start(LegalActivity.class);
        View next = legal.findViewById(R.id.button_next);
        assertFalse(next.isEnabled());
        tick(legal, true, false);
        assertFalse(next.isEnabled());
        tick(legal, false, true);
        assertFalse(next.isEnabled());
        tick(legal, true, true);
        assertTrue(next.isEnabled());
        // Unticking one box disables Next again, so the button follows both boxes each time rather
        // than staying on.
        tick(legal, true, false);
        assertFalse(next.isEnabled());
        opens(legal, R.id.layout_privacy, "https://legal.example/privacy-policy/");
        opens(legal, R.id.layout_service, "https://legal.example/wp-content/uploads/terms-of-use-and-eula.pdf");
    }

    @Test
    public void nextStoresTheFlagAndOpensMainWithUsersOrFirstUserWithNone() {
        signedIn();
        // Adds an account with no users; the loop relies on both accounts being known afterwards
        // and switches between them by token only.
        backend.load("{\"accounts\":[{\"userid\":\"cy@home.example\",\"password\":\"pw\"}]}");
        for (String account : new String[]{ACCOUNT, "cy@home.example"}) {
            Singleton.getInstance().passToken = backend.tokenFor(account);
            LegalActivity legal = start(LegalActivity.class);
            tick(legal, true, true);
            click(legal, R.id.button_next);
            // The flag is read right after the click, before any answer is awaited.
            assertEquals("true", legal.getSharedPreferences(legal.getPackageName(), Context.MODE_PRIVATE)
                    .getString("firstFlag", ""));
            // FAMILY's account has two users and expects the main screen; the new account has none
            // and expects FirstUserActivity.
            Class<? extends BaseActivity> screen = account.equals(ACCOUNT) ? MainActivity.class : FirstUserActivity.class;
            awaitNext(legal, screen);
        }
    }
}
