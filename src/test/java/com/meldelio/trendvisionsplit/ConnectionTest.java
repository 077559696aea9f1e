/*
 * Tests the app's behaviour around its link to the camera: the version texts in the about dialog,
 * the error dialog for an unreadable card, buttons refusing to act with no connection, and
 * reconnection after the camera process stops and restarts. Each condition is set up before the
 * app launches, because the app meets it while it connects.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConnectionTest extends AppTest {
    @Test
    public void aboutShowsAppSdkAndFirmwareVersions() {
        startApp();
        click(app, R.id.btnAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("1.2.7", ((TextView) about.findViewById(R.id.txtSDKVersion)).getText().toString());
        assertEquals("STANDIN-CAM-01.D", ((TextView) about.findViewById(R.id.txtFWVersion)).getText().toString());
        app.m_mcu_version = "STANDIN-CAM-01D"; // a firmware name of 15 characters is shown whole
        click(app, R.id.btnAbout);
        assertEquals("STANDIN-CAM-01D", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtFWVersion)).getText().toString());
    }

    @Test
    public void cardErrorOpensTheCardErrorDialog() throws Exception {
        // A regular file takes the card's path; resetCamera turns it back into a directory for the
        // next test.
        assertTrue(camera.card.delete());
        assertTrue(new File(camera.card.getPath()).createNewFile()); // a card the camera cannot read
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(app.getString(R.string.tip_errorsd),
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void buttonsRefuseWhileDisconnected() {
        // closedPort binds a free port and releases it, so nothing listens there and every
        // connection attempt fails.
        CameraHarness.pointAppHere(closedPort());
        main = CameraHarness.launch();
        app = main.get();
        // Half a second of looper time lets the failed connection register before the flag is
        // checked.
        CameraHarness.idleFor(500);
        assertFalse(app.m_bConnectedOK);
        for (int id : new int[] { R.id.btnResolution, R.id.btnAwb, R.id.btnMode, R.id.btnShot, R.id.btnMute,
                R.id.btnAdvance, R.id.btnAlbum, R.id.btnParaAdd }) {
            org.robolectric.shadows.ShadowToast.reset();
            click(app, id);
            assertEquals(text(R.string.warning_oplinkerror), toast());
        }
        // audioMode still 0 and no dialog shown mean the mute and parameter clicks changed
        // nothing.
        assertEquals(0, app.audioMode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lostVideoResetsTheConnectionUntilTheCameraIsBack() throws Exception {
        startApp();
        camera.stop();
        // The loss shows as m_bConnectedOK turning false, and the same flag turning true after
        // restart marks the reconnect; both waits get 20 s.
        waitFor(() -> !app.m_bConnectedOK, 20000);
        camera.restart();
        waitFor(() -> app.m_bConnectedOK, 20000);
        // A connection alone does not pass the test; the decode count must rise after the
        // reconnect, which shows that video frames are flowing again.
        int decoded = app.videoView.nDecodeJpgCount;
        waitFor(() -> app.videoView.nDecodeJpgCount > decoded);
    }

    private static int closedPort() {
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            return probe.getLocalPort();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
