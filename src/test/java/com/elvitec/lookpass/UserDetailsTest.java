/*
 * Checks the user details screen. It shows a profile, refuses a save with a missing name or a bad
 * email and sends valid edits, and a future birthday clears the age. It also uploads a picked
 * photo before the save that names it. Only the first user can reach the password change.
 * details() copies a backend record into the Singleton with its index, as the users tab does, and
 * ann() re-reads the first user after each save.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.elvitec.lookpass.fragments.UserDetailsFragment;
import com.elvitec.lookpass.model.Singleton;
import com.elvitec.lookpass.model.UserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hbb20.CountryCodePicker;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;

public class UserDetailsTest extends AppTest {

    /** Opens the details of the account's user at {@code index}, as the users tab does. */
    private UserDetailsActivity details(int index) {
        // The screen reads the selected user and its index from the Singleton, so both must be set
        // before it starts.
        Singleton.getInstance().userInfo = new Gson().fromJson(backend.users(ACCOUNT).get(index), UserInfo.class);
        Singleton.getInstance().userIndex = index;
        return start(UserDetailsActivity.class);
    }

    private JsonObject ann() {
        // The stub returns a fresh copy on each call, so every read shows the state after the
        // latest save.
        return backend.users(ACCOUNT).get(0);
    }

    @Test
    public void detailsShowTheProfileRequireItsFieldsAndSaveTheEdits() {
        signedIn();
        ProfileFormsTest.UsersList list = new ProfileFormsTest.UsersList();
        EventBus.getDefault().register(list);
        UserDetailsActivity d = details(0);
        assertEquals("11", text(d, R.id.txtUserId));
        assertEquals("Ann", text(d, R.id.txtFirstName));
        assertEquals("Lee", text(d, R.id.txtLastName));
        assertEquals(ACCOUNT, text(d, R.id.txtEmail));
        assertEquals("03/15/1990", text(d, R.id.txtBirthday));
        // The age is worked out from today's date, so the check does not go stale as years pass.
        String age = String.valueOf(Period.between(LocalDate.of(1990, 3, 15), LocalDate.now()).getYears());
        assertEquals(age, text(d, R.id.txtAge));
        // The stored personal id "CA123456" is shown split into the picker's country code and the
        // number.
        assertEquals("CA", ((CountryCodePicker) d.findViewById(R.id.ccpPersonalId)).getSelectedCountryNameCode());
        assertEquals("123456", text(d, R.id.txtPersonalId));

        type(d, R.id.txtFirstName, "");
        click(d, R.id.button_save);
        assertEquals(d.getString(R.string.request_frist_name), ShadowToast.getTextOfLatestToast());
        // The blocked save leaves the backend record unchanged.
        assertEquals("Ann", ann().get("firstName").getAsString());

        type(d, R.id.txtFirstName, "Annie");
        // "ann@home" has no domain ending and is rejected as an email.
        type(d, R.id.txtEmail, "ann@home");
        click(d, R.id.button_save);
        assertEquals(d.getString(R.string.request_valild_email), ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", ann().get("firstName").getAsString());

        type(d, R.id.txtEmail, ACCOUNT);
        click(d, R.id.button_save);
        awaitToast("The user has been updated.");
        assertEquals("Annie", ann().get("firstName").getAsString());
        assertEquals(1, list.reloads);
        // The save puts the picker code and the number back together and keeps the birthday in
        // MM/dd/yyyy.
        assertEquals("CA123456", ann().get("personalid").getAsString());
        assertEquals("03/15/1990", ann().get("dateOfBirth").getAsString());

        click(d, R.id.txtBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int nextYear = LocalDate.now().getYear() + 1;
        // DatePicker months count from 0, so 0 is January. A birthday next year gives a blank age
        // instead of a negative one.
        picker.updateDate(nextYear, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive click posts its work, so the looper is run before the fields are read.
        idle();
        assertEquals("01/01/" + nextYear, text(d, R.id.txtBirthday));
        assertEquals("", text(d, R.id.txtAge));
    }

    @Test
    public void aPickedPhotoIsUploadedThenSavedWithItsServerName() {
        signedIn();
        UserDetailsActivity d = details(0);
        UserDetailsFragment fragment = (UserDetailsFragment) d.getSupportFragmentManager().findFragmentById(R.id.container);
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Hands the fragment a camera-style result directly: request code 1 with the bitmap under
        // "data".
        fragment.onActivityResult(1, Activity.RESULT_OK, photo);
        click(d, R.id.button_save);
        awaitToast("The user has been updated.");

        assertTrue(ann().has("imageName"));
        byte[] image = backend.image(ann().get("imageName").getAsString());
        assertNotNull(image);
        // A stored image starting with FF D8 is a JPEG, so the bitmap was compressed before
        // upload.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
    }

    @Test
    public void onlyTheFirstUserChangesThePasswordWhichThenSignsIn() throws Exception {
        signedIn();
        // Index 1 is a user other than the first, and the change-password row is hidden for it.
        assertEquals(View.GONE, details(1).findViewById(R.id.lytChangePassword).getVisibility());
        UserDetailsActivity d = details(0);
        click(d, R.id.lytChangePassword);
        ChangePasswordActivity change = next(d, ChangePasswordActivity.class);

        type(change, R.id.editText_current_pass, PASSWORD);
        type(change, R.id.editText_new_pass, "secret2");
        type(change, R.id.editText_re_new_pass, "secret3");
        click(change, R.id.button_reset_password);
        // A mismatched repeat is caught on the phone before any request is sent.
        assertEquals(change.getString(R.string.new_pass_not_matching), ShadowToast.getTextOfLatestToast());

        type(change, R.id.editText_re_new_pass, "secret2");
        behindAnErrorPage(() -> {
            click(change, R.id.button_reset_password);
            awaitToast(UNEXPECTED);
        });
        // After the failed reset, the last dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(change, R.id.editText_current_pass, "nope");
        click(change, R.id.button_reset_password);
        awaitToast("Wrong password.");
        // A wrong current password leaves the stored password as it was.
        assertEquals(PASSWORD, backend.account(ACCOUNT).get("password").getAsString());

        type(change, R.id.editText_current_pass, PASSWORD);
        click(change, R.id.button_reset_password);
        awaitToast("Your password has been changed.");
        assertTrue(change.isFinishing());
        // Signing in with the new password reaching Legal proves the change took effect on the
        // backend.
        awaitNext(signIn(ACCOUNT, "secret2"), LegalActivity.class);
    }
}
