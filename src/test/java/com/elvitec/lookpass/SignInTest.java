/*
 * Checks the sign-in screen against the backend. A good sign-in must keep the session both in the
 * Singleton and in the package's preferences, and then always pass through Legal. From Legal,
 * accounts with and without users reach different screens. Blank fields are stopped on the phone.
 * A wrong password shows the server's own message, and the two links replace the sign-in screen.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitec.lookpass.model.Singleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signInStoresTheSessionAndAlwaysOpensLegalWhichPicksTheNextScreen() {
        backend.load(FAMILY);
        SignInActivity signIn = signIn(ACCOUNT, PASSWORD);
        awaitNext(signIn, LegalActivity.class);

        SharedPreferences prefs = signIn.getSharedPreferences(signIn.getPackageName(), Context.MODE_PRIVATE);
        Singleton s = Singleton.getInstance();
        // The token is kept both in memory and in the preferences file, and it must not be empty.
        assertEquals(s.passToken, prefs.getString("passToken", ""));
        assertFalse(s.passToken.isEmpty());
        assertEquals("Ann Lee " + ACCOUNT, s.firstName + " " + s.lastName + " " + s.userId);
        assertEquals("Ann Lee " + ACCOUNT, prefs.getString("firstName", "") + " "
                + prefs.getString("lastName", "") + " " + prefs.getString("userId", ""));

        // Consent given on this phone: an account with users and one without both go through Legal.
        prefs.edit().putString("firstFlag", "true").commit();
        // load adds accounts without clearing, so the first account keeps its users while a second
        // account with none is added.
        backend.load("{\"accounts\":[{\"userid\":\"cy@home.example\",\"password\":\"pw\"}]}");
        agreeAndLand(ACCOUNT, PASSWORD, MainActivity.class);
        agreeAndLand("cy@home.example", "pw", FirstUserActivity.class);
    }

    /**
     * Signs in, ticks both Legal boxes, presses next and waits for the expected screen. Sign-in
     * always lands on Legal first, so this is the only path to the screen that follows.
     */
    private void agreeAndLand(String account, String password, Class<? extends BaseActivity> screen) {
        LegalActivity legal = awaitNext(signIn(account, password), LegalActivity.class);
        LegalTest.tick(legal, true, true);
        click(legal, R.id.button_next);
        awaitNext(legal, screen);
    }

    @Test
    public void anEmptyFieldShowsAToastAndSendsNothing() {
        // A whitespace-only address counts as missing and asks for a valid email.
        SignInActivity signIn = signIn(" ", PASSWORD);
        assertEquals(signIn.getString(R.string.request_valild_email), ShadowToast.getTextOfLatestToast());
        signIn = signIn(ACCOUNT, "");
        assertEquals(signIn.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        // No dialog shown and no screen started are the signs that no request went out.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        backend.load(FAMILY);
        SignInActivity signIn = signIn(ACCOUNT, "nope");
        // The stub answers code 0 with "Wrong password.", and the toast must show that text
        // unchanged.
        awaitToast("Wrong password.");
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void linksOpenForgotAndRegisterInPlaceOfTheSignInScreen() {
        SignInActivity signIn = start(SignInActivity.class);
        click(signIn, R.id.text_forgot_password);
        next(signIn, ForgotActivity.class);
        // Opening the linked screen finishes sign-in, so the new screen takes its place instead of
        // stacking on top.
        assertTrue(signIn.isFinishing());
        signIn = start(SignInActivity.class);
        click(signIn, R.id.text_create_account);
        next(signIn, RegisterActivity.class);
        assertTrue(signIn.isFinishing());
    }
}
