/*
 * Covers registration and the forgot-password screen against the test backend. register() fills
 * all five fields and taps sign up, then returns the screen so each test can await the server's
 * toast or check what happened on the device. Tests that need an existing account load FAMILY
 * first. Checks end on backend state, such as the stored first name or an unchanged password.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * The names are fixed, so a created account always has first name "Cy", which the first test
     * reads back.
     */
    private RegisterActivity register(String email, String password, String again) {
        RegisterActivity register = start(RegisterActivity.class);
        type(register, R.id.txtFirstName, "Cy");
        type(register, R.id.txtLastName, "Lee");
        type(register, R.id.txtEmail, email);
        type(register, R.id.txtPassword, password);
        type(register, R.id.txtRePassword, again);
        click(register, R.id.button_sign_up);
        return register;
    }

    @Test
    public void aNewAccountIsCreatedAndCanSignIn() {
        RegisterActivity register = register("cy@home.example", "pw2", "pw2");
        awaitToast("Your account has been created. Please sign in.");
        opened(register, SignInActivity.class);
        awaitNext(signIn("cy@home.example", "pw2"), LegalActivity.class);
        assertEquals("Cy", backend.account("cy@home.example").get("firstName").getAsString());
    }

    @Test
    public void anExistingAccountShowsTheServersTextAndStays() {
        backend.load(FAMILY);
        RegisterActivity register = register(ACCOUNT, "pw2", "pw2");
        awaitToast("This account already exists.");
        assertNull(shadowOf(register).getNextStartedActivity());
        // The stored password is still the seeded one, so the existing account was not
        // overwritten.
        assertEquals(PASSWORD, backend.account(ACCOUNT).get("password").getAsString());
    }

    @Test
    public void unmatchedPasswordsShowAToastAndSendNothing() {
        RegisterActivity register = register("cy@home.example", "pw2", "pw3");
        // The mismatch is caught on the device: the toast is read at once, no progress dialog
        // appears and no account reaches the backend.
        assertEquals(register.getString(R.string.new_pass_not_matching), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(backend.account("cy@home.example"));
    }

    @Test
    public void forgotPasswordChecksTheFieldShowsTheServersTextAndLinksToRegister() {
        backend.load(FAMILY);
        ForgotActivity forgot = start(ForgotActivity.class);
        click(forgot, R.id.button_reset_password);
        assertEquals(forgot.getString(R.string.request_valild_email), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(forgot, R.id.txtEmail, "nobody@home.example");
        click(forgot, R.id.button_reset_password);
        awaitToast("Unknown account.");
        assertNull(shadowOf(forgot).getNextStartedActivity());

        type(forgot, R.id.txtEmail, ACCOUNT);
        click(forgot, R.id.button_reset_password);
        awaitToast("A link to reset your password was sent to " + ACCOUNT + ".");
        next(forgot, SignInActivity.class);

        // A fresh screen is needed because the previous one has already handed over to sign-in.
        forgot = start(ForgotActivity.class);
        click(forgot, R.id.text_create_account);
        next(forgot, RegisterActivity.class);
    }
}
