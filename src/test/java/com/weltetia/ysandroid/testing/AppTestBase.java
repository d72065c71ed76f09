/*
 * Each test begins by pointing GlobalSettings at the new application, zeroing HttpService's call
 * counter, starting a StubServer and pointing both the saved and the live server settings at its
 * port; after the test the server is stopped. Tests then call loginAs, may call chooseStore, and
 * start activities with start. They drive the activities with click, scan, idle and waitFor;
 * waitFor keeps idling the main looper while the app's background threads talk to the server.
 */
package com.weltetia.ysandroid.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.weltetia.stub.StubServer;
import com.weltetia.ysandroid.HttpService;
import com.weltetia.ysandroid.LogInCredentials;
import com.weltetia.ysandroid.YsMobileApp;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.RegistrationScheme;
import com.weltetia.ysandroid.application.models.SubsData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in on a free loopback port for each test and points the app's own server
 * setting at it. Jobs behind the login begin with {@link #loginAs}: the test opens a session on the
 * stand-in through a plain Java call and hands the token to the app, as a login would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Made fresh for each test in startStandIn. Tests read and change its data and sessions
     * directly.
     */
    protected StubServer server;
    /**
     * The port the server really got, since start(0) asks for any free one.
     */
    protected int port;

    @Before
    public void startStandIn() throws Exception {
        // Robolectric makes a new application for each test while static state stays: start from it afresh.
        GlobalSettings.ysApp = app();
        GlobalSettings.LoadSettings(app());
        // HttpService reloads the settings every 80 calls, counting from the process start.
        java.lang.reflect.Field calls = HttpService.class.getDeclaredField("wLockCount");
        calls.setAccessible(true);
        calls.setInt(null, 0);
        server = new StubServer();
        port = server.start(0);
        // Must follow start, because only then is the port known.
        pointAppAt(port);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    protected YsMobileApp app() {
        return (YsMobileApp) RuntimeEnvironment.getApplication();
    }

    /** The app's server setting, as the server screen saves it. */
    protected void pointAppAt(int port) {
        // The settings are both saved and applied to the live server client, so code that reads
        // either one reaches this server.
        GlobalSettings.ServerSettings.SetServerSettings("127.0.0.1", String.valueOf(port), true);
        GlobalSettings.SaveSettings(app());
        app().Server().ChangeSettings("127.0.0.1", String.valueOf(port), true);
        YsMobileApp.connectedServer = 1;
    }

    /** Opens a session on the stand-in (the test's own call) and hands it to the app with the given scheme. */
    protected void loginAs(String user, String password, RegistrationScheme scheme) {
        // The session is opened on the server directly, because loginAndroid never opens one. The
        // user id is then read from the session the server built.
        String token = server.openSession(user, password);
        int id = server.sessions.get(token).getAsJsonObject("user").get("id").getAsInt();
        app().setValidateData(token);
        app().setLoginData(new LogInCredentials(id, user, ""));
        GlobalSettings.setRegistrationScheme(scheme);
    }

    protected void loginAs(String user, String password) {
        loginAs(user, password, new RegistrationScheme(true, true));
    }

    /** Chooses the store (sub) the modules work in, as the home screen does. */
    protected void chooseStore(int id, String name, int accounts) {
        // Sets the global sub directly, without asking the server for the store list.
        GlobalSettings.setSub(new SubsData(id, name, accounts));
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app(), cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the activity up to resumed and visible; the idle then runs what those steps
        // posted before the activity is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    /** Runs what is posted to the main looper now. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads talk to the stand-in meanwhile). */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The limit is 15 seconds of wall time. Each round idles first, so work handed back by
        // background threads runs before the condition is tested, and then sleeps 20 ms to let
        // those threads go on. For example, a condition that holds on the third round returns
        // after about 40 ms of sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new RuntimeException(e);
            }
        }
    }

    /** A keyboard-wedge scanner: types the code into the field and presses Enter. */
    protected void scan(EditText field, String code) {
        // Focus comes first because a scanner types into the focused field. Enter is sent as a
        // down and an up event, since a key listener may act on either.
        field.requestFocus();
        field.setText(code);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Runs whatever the Enter handling posted, such as the start of a lookup.
        idle();
    }

    protected void click(View v) {
        v.performClick();
        idle();
    }
}
