package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvitec.lookpass.model.Singleton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void signInStoresTheSessionAndOpensLegalUntilConsentIsGiven() {
        backend.load(FAMILY);
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.txtAccount, ACCOUNT);
        type(signIn, R.id.txtPassword, PASSWORD);
        click(signIn, R.id.button_sign_in);
        LegalActivity legal = awaitNext(signIn, LegalActivity.class);

        SharedPreferences prefs = signIn.getSharedPreferences(signIn.getPackageName(), Context.MODE_PRIVATE);
        assertEquals(Singleton.getInstance().passToken, prefs.getString("passToken", ""));
        assertEquals("Ann", prefs.getString("firstName", ""));
        assertEquals(ACCOUNT, prefs.getString("userId", ""));
        // the returned token is the one the server accepts for the account's users
        ((android.widget.CheckBox) legal.findViewById(R.id.checkbox_01)).setChecked(true);
        ((android.widget.CheckBox) legal.findViewById(R.id.checkbox_02)).setChecked(true);
        click(legal, R.id.button_next);
        awaitNext(legal, MainActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheServersText() {
        backend.load(FAMILY);
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.txtAccount, ACCOUNT);
        type(signIn, R.id.txtPassword, "nope");
        click(signIn, R.id.button_sign_in);
        awaitToast("Wrong password.");
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }
}
