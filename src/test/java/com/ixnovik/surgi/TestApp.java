/*
 * Shared helpers that start activities with Robolectric, type into their fields and follow the
 * intents they record, so tests can chain screens as a user would. One backend server and an
 * optional fixed-reply HttpServer live in static fields, and the http.proxyPort system property
 * decides which of them answers. freshBackend ties start and stop to every test. AsyncTask work
 * runs inline, so idle() finishes each step.
 */
package com.ixnovik.surgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import com.ixnovik.surgiapp.Globals;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.BackendStandIn;

/**
 * Drives the app as a user would, from LoginActivity, against a fresh backend stand-in. AsyncTask
 * work runs inline, so each step ends once the main looper is idle.
 */
public final class TestApp {
    /**
     * The PIN every sign-in helper sets. Tests decrypt the data file with it.
     */
    public static final String PIN = "4321";

    /**
     * Static, so the rule and the tests share one server. Null when stopped.
     */
    private static BackendStandIn backend;
    /**
     * Non-null only between serverAnswers and backendAnswers.
     */
    private static HttpServer otherServer;

    private TestApp() {
    }

    /**
     * Each test gets a fresh stand-in, and the agenda starts on today's week as in a new process
     * (Globals keeps the week of an earlier details screen).
     */
    public static TestRule freshBackend() {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                // Cleared so that a week chosen in an earlier test does not carry over through the
                // Globals singleton.
                Globals.getInstance().AgendaFragmentStartDate = null;
                startBackend();
            }

            @Override
            protected void after() {
                stopBackend();
            }
        };
    }

    /**
     * A fresh stand-in, reached through the JVM's proxy settings as a ".locl" sign-in expects.
     */
    public static void startBackend() throws Exception {
        // Stops any server still running, so a second call does not leave the old one bound.
        stopBackend();
        // Port 0 lets the system pick a free port, which port() then reports for the proxy
        // setting.
        backend = BackendStandIn.start(0);
        // The JVM sends plain http requests to this proxy, so the app's host names reach the local
        // server without resolving. https requests ignore these properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(backend.port()));
        // AsyncTask work runs on the calling thread. Its results are posted to the main looper,
        // where idle() delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Until backendAnswers(), every request gets this body with HTTP 200 from a plain server in
     * place of the stand-in: a reply that the stand-in never gives.
     */
    public static void serverAnswers(String body) throws IOException {
        // Port 0 picks a free port. The backend keeps running but gets no requests while the proxy
        // port points here.
        otherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so every request gets the same body.
        otherServer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        otherServer.start();
        System.setProperty("http.proxyPort", Integer.toString(otherServer.getAddress().getPort()));
    }

    public static void backendAnswers() {
        // After stopBackend, backend is null, so the proxy keeps pointing at a closed port. Tests
        // rely on this to get an unreachable server.
        if (otherServer != null)
            otherServer.stop(0);
        otherServer = null;
        if (backend != null)
            System.setProperty("http.proxyPort", Integer.toString(backend.port()));
    }

    public static void stopBackend() {
        // Drops any fixed-reply server first, so none outlives the test.
        backendAnswers();
        if (backend != null)
            backend.stop();
        backend = null;
    }

    public static void idle() {
        // Runs every task queued on the main looper, including the results of the inline
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, and idle() then runs the work posted during them.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The activity that the given one asked to start, checked against the expected class.
     */
    public static Intent next(Activity from, Class<?> expected) {
        // Removes the oldest recorded start, so each call consumes one intent and the next call
        // sees the one after.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static LoginActivity login() {
        return start(LoginActivity.class, new Intent());
    }

    public static void typeAndSubmit(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Robolectric tracks the focused view itself; the user has just typed the password.
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.password));
        login.findViewById(R.id.sign_in_button).performClick();
        idle();
    }

    public static void pressEnter(EditText field) {
        // Sends a full key press, down then up, as a hardware Enter key would.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /**
     * Full sign-in, then the PIN screen; returns the PIN screen with the data file written.
     */
    public static ResetPasscodeActivity signInAndSetPin(String username, String password) {
        LoginActivity login = login();
        typeAndSubmit(login, username, password);
        ResetPasscodeActivity reset = start(ResetPasscodeActivity.class, next(login, ResetPasscodeActivity.class));
        ((EditText) reset.findViewById(R.id.editTextPasscode)).setText(PIN);
        EditText confirm = (EditText) reset.findViewById(R.id.editTextConfirmPasscode);
        confirm.setText(PIN);
        pressEnter(confirm);
        return reset;
    }

    /**
     * Signs in from LoginActivity and opens the main screen that the PIN screen starts.
     */
    public static MainActivity signInToMain(String username, String password) {
        ResetPasscodeActivity reset = signInAndSetPin(username, password);
        return start(MainActivity.class, next(reset, MainActivity.class));
    }
}
