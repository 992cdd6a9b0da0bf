/*
 * Base class for the activity tests. Before each test a new Backend starts and apiUrl points at
 * it; after each test it stops. waitFor is how tests advance: it pumps the main looper so the
 * asynchronous HTTP callbacks run, and pulls pushes for the current access key into the app.
 */
package com.bellazo.idolrank;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app against the backend stand-in, which Utils.apiUrl points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Backend backend;
    /**
     * The Robolectric application, used as the Context for preferences and the database.
     */
    Application app = RuntimeEnvironment.getApplication();
    Utils utils = new Utils();

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        // Static, so every Utils instance in app code talks to this backend from here on.
        Utils.apiUrl = backend.url;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper, with the push service delivering to this device, until done holds;
     * fails after 10 s.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Delivery is keyed by the access key read fresh each round, so pushes start flowing as
        // soon as sign-in saves one.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            backend.deliver(app, utils.loadStr(app, "access_key"));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Rechecked after the loop, so a condition met on the final round still passes.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits a little for answers or pushes that should not change anything.
     */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 300;
        // Reuses waitFor, so pushes and callbacks keep running for the whole 300 ms.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /**
     * A new install: MainActivity signs in as a guest.
     */
    ActivityController<MainActivity> startSignedIn() throws InterruptedException {
        // setup runs create, start and resume, so onCreate's guest sign-in is already on its way.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !utils.loadStr(app, "access_key").equals(""));
        return main;
    }

    /**
     * Types the name into the nickname dialog that is showing and presses OK.
     */
    void answerNicknameDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
