/*
 * Checks where the splash screen sends the user after it waits one second on the main looper,
 * based on flags in the app's shared preferences.
 */
package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elvitec.lookpass.model.Singleton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class LaunchRoutingTest extends AppTest {

    @Test
    public void splashRoutesByTheStoredFlagsAfterOneSecond() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.elvitec.lookpass", Context.MODE_PRIVATE);
        // Each pass starts a new splash with the flags stored so far, then stores the next key.
        // Nothing stored opens AppWillActivity, adding userAgreeFlag opens SignInActivity, adding
        // passToken opens LegalActivity, and adding firstFlag opens MainActivity.
        String[] keys = {"userAgreeFlag", "passToken", "firstFlag", null};
        Class<?>[] screens = {AppWillActivity.class, SignInActivity.class, LegalActivity.class, MainActivity.class};
        for (int i = 0; i < keys.length; i++) {
            SplashActivity splash = start(SplashActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(screens[i].getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            if (keys[i] != null) prefs.edit().putString(keys[i], "tok").commit();
        }
        // The splash copies the stored token into the session.
        assertEquals("tok", Singleton.getInstance().passToken);
    }

    @Test
    public void aStoredSessionWithNoUsersLandsOnTheFirstProfileScreen() {
        backend.load("{\"accounts\":[{\"userid\":\"cy@home.example\",\"password\":\"pw\"}]}");
        RuntimeEnvironment.getApplication().getSharedPreferences("com.elvitec.lookpass", Context.MODE_PRIVATE).edit()
                .putString("userAgreeFlag", "true").putString("firstFlag", "true")
                .putString("passToken", backend.tokenFor("cy@home.example")).commit();
        SplashActivity splash = start(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = next(splash, MainActivity.class);
        // With an account that has no users, the main screen finishes itself and opens the
        // first-profile screen.
        await(main::isFinishing);
        opened(main, FirstUserActivity.class);
    }
}
