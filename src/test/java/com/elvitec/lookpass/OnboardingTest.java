/*
 * Walks the first-run screens in order, from the will screen through collection information to the
 * disclosure. It checks that Done follows the agree box both ways, and that its click stores the
 * agreement and moves on to sign-in.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

public class OnboardingTest extends AppTest {

    @Test
    public void continueTwiceThenDoneOnlyWhileTickedStoresAgreementAndOpensSignIn() {
        AppWillActivity will = start(AppWillActivity.class);
        click(will, R.id.btnContinue);
        CollectionInformationActivity info = next(will, CollectionInformationActivity.class);
        click(info, R.id.btnContinue);
        DisclosureActivity disclosure = next(info, DisclosureActivity.class);

        CheckBox agree = disclosure.findViewById(R.id.chkAgree);
        View done = disclosure.findViewById(R.id.btnDone);
        // Done starts disabled. Unticking after a tick disables it again, so it tracks the box
        // instead of staying on after the first tick.
        assertFalse(done.isEnabled());
        agree.setChecked(true);
        assertTrue(done.isEnabled());
        agree.setChecked(false);
        assertFalse(done.isEnabled());
        agree.setChecked(true);
        click(disclosure, R.id.btnDone);
        // The agreement is stored as the string "true" in the preferences file named after the
        // package. The empty default makes a missing write fail here.
        assertEquals("true", disclosure.getSharedPreferences(disclosure.getPackageName(), Context.MODE_PRIVATE)
                .getString("userAgreeFlag", ""));
        next(disclosure, SignInActivity.class);
    }
}
