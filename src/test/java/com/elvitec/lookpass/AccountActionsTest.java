/*
 * Drives the feedback and delete-account screens against the test backend, starting from the
 * family account that signedIn() leaves in the session. Each step types into a field and clicks.
 * It then either reads the toast at once for checks the device makes itself, or awaits the
 * server's toast, and finally inspects what the backend recorded. The delete test reuses one
 * screen through four stages: empty password, wrong password, a gateway answering with an error
 * page, then the right password.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class AccountActionsTest extends AppTest {

    @Test
    public void feedbackIsRequiredThenSentWithItsResultShown() {
        signedIn();
        FeedbackActivity feedback = start(FeedbackActivity.class);
        click(feedback, R.id.button_send);
        // Read without awaiting: the empty field is refused before any request is sent.
        assertEquals(feedback.getString(R.string.please_input_feedback), ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.txtFeedback, "Great app");
        click(feedback, R.id.button_send);
        awaitToast("Thank you for your feedback.");
        assertEquals(Collections.singletonList("Great app"), backend.feedback());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void deleteAccountNeedsTheRightPasswordThenClearsTheSessionAndOpensSignIn() throws Exception {
        signedIn();
        DeleteAccountActivity delete = start(DeleteAccountActivity.class);
        SharedPreferences prefs = delete.getSharedPreferences(delete.getPackageName(), Context.MODE_PRIVATE);
        // Seeded as "old" so the last check can show deletion overwriting the stored token with an
        // empty string.
        prefs.edit().putString("passToken", "old").commit();
        assertEquals(ACCOUNT, ((android.widget.TextView) delete.findViewById(R.id.txtAccount)).getText().toString());

        click(delete, R.id.btnDeleteAccount);
        assertEquals(delete.getString(R.string.please_input_password), ShadowToast.getTextOfLatestToast());
        type(delete, R.id.txtPassword, "nope");
        click(delete, R.id.btnDeleteAccount);
        awaitToast("Wrong password.");
        assertNotNull(backend.account(ACCOUNT));

        type(delete, R.id.txtPassword, PASSWORD);
        behindAnErrorPage(() -> {
            click(delete, R.id.btnDeleteAccount);
            awaitToast(UNEXPECTED);
        });
        // The failed request must close the progress dialog and leave the account in place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(backend.account(ACCOUNT));

        click(delete, R.id.btnDeleteAccount);
        await(() -> shadowOf(delete).peekNextStartedActivity() != null);
        Intent intent = shadowOf(delete).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        // Masking keeps other flags on the intent from failing the check, while both of these must
        // be set.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, intent.getFlags() & flags);
        assertNull(backend.account(ACCOUNT));
        assertTrue(backend.users(ACCOUNT).isEmpty());
        assertEquals("", prefs.getString("passToken", null));
    }
}
