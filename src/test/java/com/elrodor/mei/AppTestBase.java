package com.elrodor.mei;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.StubServer;

/** Runs the app under Robolectric against a new server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Replaced by a new server before each test and stopped after it.
     */
    static StubServer server;

    @Before
    public void startServerAndPointAppAtIt() throws Exception {
        server = new StubServer(0, new File("stubs/server"));
        // commit writes synchronously, so the setting is in place before any activity reads it.
        prefs().edit().putString("server", "http://127.0.0.1:" + server.getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Elrodor", 0);
    }

    /** Lets the main looper and the background threads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Each call waits at most 15 seconds, after which it fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper's clock by 100 ms runs posted and delayed main-thread work,
            // such as onPostExecute and scheduled polls. The short sleep gives background threads
            // time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until a snackbar shows the text. */
    static void assertSnack(Activity activity, String expected) {
        waitFor(() -> snacks(activity.getWindow().getDecorView()).contains(expected));
    }

    private static List<String> snacks(View view) {
        List<String> texts = new ArrayList<>();
        // Collects the text of every snackbar_text view in the tree, depth first, so a snack shown
        // anywhere in the window counts.
        if (view.getId() == R.id.snackbar_text)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(snacks(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Opens Login from the main screen's Login tile. */
    static LoginActivity openLogin() {
        MainActivity main = main();
        tap(main, 0);
        return follow(main, LoginActivity.class);
    }

    /** Logs in from the main screen's Login tile, as a user would. */
    static void logIn(String email, String password) {
        LoginActivity login = openLogin();
        type(login, R.id.editTextEmail, email);
        type(login, R.id.editTextPassword1, password);
        click(login, R.id.buttonLogin);
        // Returns once the login screen is finishing; if it never finishes, waitFor fails after 15
        // seconds.
        waitFor(login::isFinishing);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the main screen's tile at position. */
    static void tap(MainActivity main, int position) {
        GridView grid = view(main, R.id.gridView);
        // Invokes the grid's item click handling for that position; no view is passed and the id
        // is 0.
        grid.performItemClick(null, position, 0);
    }

    /** Taps the tile and grants the permissions that it asks for, as the user would; returns the request. */
    static ShadowActivity.PermissionsRequest tapAndGrant(MainActivity main, int position) {
        tap(main, position);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Consuming this intent leaves the next started activity to be the one that the tile opens
        // after the grant.
        shadowOf(main).getNextStartedActivity(); // the permission prompt
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is reported as granted; idling then runs the main-thread work
        // that the result posted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        idle(100);
        return asked;
    }

    /** Starts, as the system would, the activity that the last call asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // On a mismatch, the failure message names the class that was actually started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        // setup runs create, start and resume, so the returned activity is ready for typing and
        // clicks.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
