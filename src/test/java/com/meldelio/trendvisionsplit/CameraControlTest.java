/*
 * Drives MainActivity's control buttons and dialogs against the camera process and checks both
 * sides of each change. On the app side it checks the activity's fields and button icons. On the
 * camera side it checks the state read back through get, command, listing or the card directory.
 * Each test acts through click or choose and then polls with waitFor, because the app's requests
 * reach the camera asynchronously.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ImageButton;
import java.io.File;
import org.junit.Test;

public class CameraControlTest extends AppTest {
    private ImageButton button(int id) {
        return app.findViewById(id);
    }

    @Test
    public void shotButtonRecordsOnTheCameraAndStops() throws Exception {
        startApp();
        click(app, R.id.btnShot);
        waitFor(() -> app.m_recstate == 1 && shows(button(R.id.btnShot), R.drawable.stop));
        // Byte 5 of the reply is the value, the same byte get reads, so the camera itself reports
        // 1 while the app shows the stop icon.
        assertEquals(1, camera.command(0x12)[5]);
        click(app, R.id.btnShot);
        waitFor(() -> app.m_recstate == 0 && shows(button(R.id.btnShot), R.drawable.shot));
        // The first recording on an emptied card is EVEN0001.AVI; the file is checked only after
        // the second click has ended the recording.
        assertTrue(new File(camera.card, "EVEN0001.AVI").isFile());
    }

    @Test
    public void modeButtonSwitchesToSnapshotsAndTheShotTakesAPicture() throws Exception {
        startApp();
        click(app, R.id.btnMode);
        assertEquals(MainActivity.MODE_SNAPSHOT, app.setMode);
        assertTrue(shows(button(R.id.btnMode), R.drawable.mode_camera));
        // getQuietly yields -1 on a socket error, so the poll keeps waiting instead of throwing
        // while the mode change is in flight.
        waitFor(() -> camera.getQuietly(0x2C) == 1);
        click(app, R.id.btnShot);
        waitFor(() -> text(R.string.tip_snapshot_ok).equals(toast()));
        assertTrue(new File(camera.card, "PICT0001.JPG").isFile());

        click(app, R.id.btnMode);
        assertEquals(MainActivity.MODE_VIDEO, app.setMode);
        assertTrue(shows(button(R.id.btnMode), R.drawable.mode_video));
        waitFor(() -> camera.getQuietly(0x2C) == 0);
    }

    @Test
    public void resolutionDialogListsTheCameraCapabilitiesAndSetsTheChoice() throws Exception {
        startApp();
        click(app, R.id.btnResolution);
        AlertDialog dialog = alert();
        // The camera's default capabilities give four entries; index 1 is stored by the app as
        // resolution 2 and read back from the camera under code 0x14.
        assertEquals(4, dialog.getListView().getCount());
        choose(1); // 720P
        waitFor(() -> app.m_resolution == 2 && shows(button(R.id.btnResolution), R.drawable.hd));
        assertEquals(2, camera.get(0x14));
    }

    @Test
    public void resolutionDialogLeavesOutWhatTheCameraLacks() {
        startApp();
        // The override happens after connection, so the dialog's filtering is tested against it.
        // Of 1, 3 and 9 only two entries remain, and the one for 3 is at position 1 and sets
        // m_resolution to 3.
        app.m_CapSets.ResolutionCap = "1,3,9"; // 9: none the app knows
        click(app, R.id.btnResolution);
        assertEquals(2, alert().getListView().getCount());
        assertEquals("1080P", alert().getListView().getItemAtPosition(1));
        choose(1);
        waitFor(() -> app.m_resolution == 3);
    }

    @Test
    public void imageSizeDialogInSnapshotMode() throws Exception {
        startApp();
        click(app, R.id.btnMode);
        click(app, R.id.btnResolution);
        // In snapshot mode the same button lists seven image sizes, and index 4 gives m_imagesize
        // 20 on both the app and the camera.
        assertEquals(7, alert().getListView().getCount());
        choose(4); // 2M
        waitFor(() -> app.m_imagesize == 20 && shows(button(R.id.btnResolution), R.drawable.picturesize_2m));
        assertEquals(20, camera.get(0x22));
    }

    @Test
    public void whiteBalanceDialogSetsTheCameraAndTheIcon() throws Exception {
        startApp();
        click(app, R.id.btnAwb);
        choose(2); // cloudy
        waitFor(() -> app.m_wb == 2 && shows(button(R.id.btnAwb), R.drawable.wb_cloudy));
        assertEquals(2, camera.get(0x23));
    }

    @Test
    public void lockButtonLocksTheRunningRecordingOnly() throws Exception {
        startApp();
        click(app, R.id.btnLock);
        assertEquals(text(R.string.tip_invalid_operation), toast());

        click(app, R.id.btnShot);
        waitFor(() -> app.m_recstate == 1);
        click(app, R.id.btnLock);
        // The toast is the recording's file name followed by the locked-title text, so the app
        // learned the name from the camera while recording.
        waitFor(() -> ("EVEN0001.AVI" + text(R.string.title_file_locked)).equals(toast()));
        click(app, R.id.btnShot);
        waitFor(() -> new File(camera.card, "EVEN0001.AVI").isFile());
        // The listing flag "0" shows that the lock is kept on the card after the recording ends.
        assertEquals("0", camera.listing().get("EVEN0001.AVI"));
    }

    @Test
    public void buttonsRefuseWhileTheCameraRecords() {
        startApp();
        click(app, R.id.btnShot);
        waitFor(() -> app.m_recstate == 1);
        for (int id : new int[] { R.id.btnResolution, R.id.btnAwb, R.id.btnMode, R.id.btnAdvance, R.id.btnAlbum }) {
            // The toast is reset before each click so that a busy toast from the previous button
            // cannot satisfy this one's check.
            org.robolectric.shadows.ShadowToast.reset();
            click(app, id);
            assertEquals(text(R.string.tip_recbusy), toast());
        }
        assertEquals(MainActivity.MODE_VIDEO, app.setMode);
        // No activity was started, so the album and advanced buttons opened nothing while
        // recording.
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }
}
