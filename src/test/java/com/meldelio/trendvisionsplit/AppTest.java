/*
 * Shared base for the app's Robolectric tests. One camera process is created lazily in a static
 * field and kept across tests. Before each test the SDK is pointed at that process, its card is
 * restored to an empty directory, and two commands are sent to it. Subclasses call startApp, which
 * launches MainActivity and blocks until it has connected. They then act through click, choose or
 * confirm, each of which runs the main looper for 50 ms so that work posted by the action runs
 * before assertions. closeApp tears the activity down after every test, and skips that when no
 * test launched one.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app against the stand-in camera: one camera for the run, set back to its factory state
 * with an empty card before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static so that one process serves every test class in the same JVM; it is null until the
     * first setup creates it.
     */
    static CameraHarness camera;
    ActivityController<MainActivity> main;
    MainActivity app;

    @Before
    public void resetCamera() throws IOException {
        if (camera == null) camera = new CameraHarness();
        // Set again before every test because a test such as buttonsRefuseWhileDisconnected points
        // the SDK at a closed port.
        CameraHarness.pointAppHere(camera.port);
        // A test may replace the card directory with a plain file of the same name; this turns it
        // back into an empty directory.
        if (!camera.card.isDirectory()) {
            camera.card.delete();
            camera.card.mkdirs();
        }
        // Payload 0 on 0x52 is what cameraRecords sends to end a recording, so a recording left
        // running by an earlier test is stopped before the card is cleared.
        camera.command(0x52, 0);
        camera.command(0xFF19);
        for (File f : camera.card.listFiles()) {
            // Write permission is restored first so that a file protected on the card can still be
            // deleted.
            f.setWritable(true);
            f.delete();
        }
    }

    @After
    public void closeApp() {
        CameraHarness.close(main);
    }

    /** MainActivity from its real start, once it has the camera's capabilities and firmware. */
    MainActivity startApp() {
        main = CameraHarness.launch();
        app = main.get();
        // Tests that click buttons right away rely on the connection flag, the firmware string and
        // microphone support value 2 all being set; this waits up to 10 s for them.
        waitFor(() -> app.m_bConnectedOK && app.m_mcu_version != null && app.m_curMicrophoneSupport == 2);
        return app;
    }

    /** Has the camera record for the given time: EVEN0001.AVI, then the next free number. */
    static void cameraRecords(long millis) throws Exception {
        camera.command(0x52, 1);
        Thread.sleep(millis);
        camera.command(0x52, 0);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        assertTrue("timed out", CameraHarness.idleUntil(condition, millis));
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        CameraHarness.idleFor(50);
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(int index) {
        shadowOf(alert()).clickOnItem(index);
        CameraHarness.idleFor(50);
    }

    /** Taps the latest dialog's positive button. */
    static void confirm() {
        alert().getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
        CameraHarness.idleFor(50);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String text(int res) {
        return app.getString(res);
    }

    /** Whether the button shows the given drawable. */
    static boolean shows(ImageButton button, int drawable) {
        // sameAs compares the pixels, so two resources that decode to the same image count as
        // equal; either cast throws if a drawable is not a BitmapDrawable.
        BitmapDrawable expected = (BitmapDrawable) button.getContext().getDrawable(drawable);
        return ((BitmapDrawable) button.getDrawable()).getBitmap().sameAs(expected.getBitmap());
    }
}
