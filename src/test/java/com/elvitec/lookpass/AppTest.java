package com.elvitec.lookpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvitec.lookpass.model.Singleton;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

/**
 * Runs the app's screens under Robolectric against the REST backend replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ACCOUNT = "ann@home.example";
    protected static final String PASSWORD = "secret1";
    /** One account with two passport users; Ann has a pending and a negative test, Bob none. */
    protected static final String FAMILY = "{\"accounts\":[{\"userid\":\"" + ACCOUNT + "\",\"password\":\"" + PASSWORD
            + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"users\":["
            + "{\"id\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"userNumber\":\"11\",\"email\":\"" + ACCOUNT
            + "\",\"dateOfBirth\":\"03/15/1990\",\"gender\":\"female\",\"phone\":\"+15145550101\",\"personalid\":\"CA123456\","
            + "\"tests\":[{\"id\":1,\"testId\":\"T-OLD\",\"result\":\"Negative\",\"qrtimestamp\":\"1600000000000\","
            + "\"lstimestamp\":\"1600003600000\",\"place\":\"Clinic\",\"city\":\"Montreal\",\"country\":\"Canada\","
            + "\"site\":\"North Lab\",\"lsacctfirstname\":\"Eve\",\"lsacctlastname\":\"Roy\",\"token\":\"tok1\"},"
            + "{\"id\":2,\"testId\":\"T-NEW\",\"qrtimestamp\":\"1700000000000\",\"place\":\"Home\",\"city\":\"Laval\",\"country\":\"Canada\"}]},"
            + "{\"id\":2,\"firstName\":\"Bob\",\"lastName\":\"Lee\",\"userNumber\":\"12\",\"email\":\"bob@home.example\"}]}]}";

    /** What every screen shows when a request fails. */
    protected static final String UNEXPECTED = "Unexpected Error occurred! [Most common Error: Device might not be "
            + "connected to Internet or remote server is not up and running]";

    protected Backend backend;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void resetState() throws Exception {
        backend = Backend.start();
        backend.clear();
        setStatic(Singleton.class, "INSTANCE", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    @After
    public void destroyScreens() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Seeds the family and signs its account in, as SignInActivity would leave the session. */
    protected void signedIn() {
        backend.load(FAMILY);
        Singleton.getInstance().passToken = backend.tokenFor(ACCOUNT);
        Singleton.getInstance().userId = ACCOUNT;
        Singleton.getInstance().firstName = "Ann";
        Singleton.getInstance().lastName = "Lee";
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Checks that {@code from} opened {@code screen}, and returns that intent. */
    protected static Intent opened(Activity from, Class<?> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Checks that {@code from} opened {@code screen} and starts it with that intent. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        return start(screen, opened(from, screen));
    }

    /** A fresh sign-in screen with the account and password sent. */
    protected SignInActivity signIn(String account, String password) {
        SignInActivity signIn = start(SignInActivity.class);
        type(signIn, R.id.txtAccount, account);
        type(signIn, R.id.txtPassword, password);
        click(signIn, R.id.button_sign_in);
        return signIn;
    }

    /** Waits until {@code from} opens a screen, then checks it is {@code screen} and starts it. */
    protected <T extends Activity> T awaitNext(Activity from, Class<T> screen) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, screen);
    }

    protected static void select(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        idle();
    }

    protected static int selected(MainActivity main) {
        return ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }

    /** Recreates {@code screen}, as a rotation does, and returns the new one. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T screen) {
        for (ActivityController<?> c : started) {
            if (c.get() == screen) return (T) c.recreate().get();
        }
        throw new AssertionError("not started: " + screen);
    }

    /** Runs {@code steps} while a gateway stands in for the backend and answers each request with an HTML error page. */
    protected static void behindAnErrorPage(Runnable steps) throws Exception {
        Backend.start().stop();
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(Backend.ssl()));
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            steps.run();
        } finally {
            gateway.stop(0);
            Backend.start();
        }
    }

    /** Brings {@code screen} back to the front once the screens it opened have closed. */
    protected void returnTo(Activity screen) {
        for (ActivityController<?> c : started) {
            if (c.get() == screen) c.pause().resume();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the requests reach the backend and their answers run on the main looper. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }
}
