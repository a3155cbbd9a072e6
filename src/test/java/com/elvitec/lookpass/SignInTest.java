package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitec.lookpass.model.Singleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signInStoresTheSessionAndOpensLegalUntilConsentIsGiven() {
        backend.load(FAMILY);
        SignInActivity signIn = signIn(ACCOUNT, PASSWORD);
        awaitNext(signIn, LegalActivity.class);

        SharedPreferences prefs = signIn.getSharedPreferences(signIn.getPackageName(), Context.MODE_PRIVATE);
        Singleton s = Singleton.getInstance();
        assertEquals(s.passToken, prefs.getString("passToken", ""));
        assertFalse(s.passToken.isEmpty());
        assertEquals("Ann Lee " + ACCOUNT, s.firstName + " " + s.lastName + " " + s.userId);
        assertEquals("Ann Lee " + ACCOUNT, prefs.getString("firstName", "") + " "
                + prefs.getString("lastName", "") + " " + prefs.getString("userId", ""));

        prefs.edit().putString("firstFlag", "true").commit();
        awaitNext(signIn(ACCOUNT, PASSWORD), MainActivity.class);
    }

    @Test
    public void anEmptyFieldShowsAToastAndSendsNothing() {
        SignInActivity signIn = signIn(" ", PASSWORD);
        assertEquals(signIn.getString(R.string.request_valild_email), ShadowToast.getTextOfLatestToast());
        signIn = signIn(ACCOUNT, "");
        assertEquals(signIn.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        backend.load(FAMILY);
        SignInActivity signIn = signIn(ACCOUNT, "nope");
        awaitToast("Wrong password.");
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void linksOpenForgotAndRegister() {
        SignInActivity signIn = start(SignInActivity.class);
        click(signIn, R.id.text_forgot_password);
        next(signIn, ForgotActivity.class);
        click(signIn, R.id.text_create_account);
        next(signIn, RegisterActivity.class);
    }
}
