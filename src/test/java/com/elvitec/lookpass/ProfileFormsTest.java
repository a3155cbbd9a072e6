/*
 * Checks the two forms that create a user profile. One is the first-profile form, shown to an
 * account that has no users yet. The other is the add-user form reached from a signed-in account.
 * Both are filled through their views and saved, and the result is read back from the backend's
 * user records. A small EventBus subscriber counts the users-list reload events the forms post.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvitec.lookpass.model.ChangeUsersListMessageEvent;
import com.elvitec.lookpass.model.Singleton;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ProfileFormsTest extends AppTest {

    /**
     * EventBus subscriber that counts ChangeUsersListMessageEvent posts. UserDetailsTest reuses it
     * to check that an edit asks for one reload.
     */
    public static class UsersList {
        int reloads;

        @Subscribe
        public void on(ChangeUsersListMessageEvent e) {
            reloads++;
        }
    }

    @Test
    public void firstProfileAsksForEachFieldThenCreatesTheUserAndOpensMain() {
        // This account has no users, which is the case the first-profile form is for.
        backend.load("{\"accounts\":[{\"userid\":\"" + ACCOUNT + "\",\"password\":\"" + PASSWORD + "\"}]}");
        // A token is taken straight from the backend, so the form runs without passing through the
        // sign-in screen.
        Singleton.getInstance().passToken = backend.tokenFor(ACCOUNT);
        FirstUserActivity first = start(FirstUserActivity.class);
        int[] fields = {R.id.txtUserId, R.id.txtFirstName, R.id.txtLastName, R.id.txtEmail};
        int[] requests = {R.string.request_user_id, R.string.request_frist_name, R.string.request_last_name,
                R.string.request_valild_email};
        String[] values = {"21", "Cid", "Lee", "cid@home.example"};
        // Each save with the fields filled so far must toast the request for the next empty field,
        // in the order user id, first name, last name, email. That field is then filled, so each
        // of the four checks is reached in turn.
        for (int i = 0; i < fields.length; i++) {
            click(first, R.id.button_save);
            assertEquals(first.getString(requests[i]), ShadowToast.getTextOfLatestToast());
            type(first, fields[i], values[i]);
        }
        // None of the blocked saves may reach the backend.
        assertTrue(backend.users(ACCOUNT).isEmpty());

        click(first, R.id.button_save);
        awaitNext(first, MainActivity.class);
        List<JsonObject> users = backend.users(ACCOUNT);
        assertEquals(1, users.size());
        // The user id field is stored as userNumber. The stub maps the form's "usernumber" key to
        // that name.
        assertEquals("21", users.get(0).get("userNumber").getAsString());
        assertEquals("Cid", users.get(0).get("firstName").getAsString());
        assertEquals("Lee", users.get(0).get("lastName").getAsString());
        assertEquals("cid@home.example", users.get(0).get("email").getAsString());
        assertTrue(first.isFinishing());
    }

    @Test
    public void addUserAddsTheUserReloadsTheUsersListAndCloses() {
        signedIn();
        UsersList list = new UsersList();
        EventBus.getDefault().register(list);
        AddUserActivity add = start(AddUserActivity.class);
        type(add, R.id.txtUserId, "13");
        type(add, R.id.txtFirstName, "Cid");
        type(add, R.id.txtLastName, "Lee");
        type(add, R.id.txtEmail, "cid@home.example");
        click(add, R.id.button_save);
        // The save runs asynchronously, so the checks wait until the screen finishes.
        await(add::isFinishing);

        assertEquals(1, list.reloads);
        assertEquals("The user has been added.", ShadowToast.getTextOfLatestToast());
        List<JsonObject> users = backend.users(ACCOUNT);
        // The stub keeps users in insertion order, so the new user comes last, at index 2.
        assertEquals(3, users.size());
        assertEquals("Cid", users.get(2).get("firstName").getAsString());
        assertEquals("13", users.get(2).get("userNumber").getAsString());
    }
}
