/*
 * Tests each item of the settings grid opened from the advance button. A test opens the grid, taps
 * a position, answers the dialog that follows with choose or confirm, then waits for the app's
 * field to change and reads the camera's stored value back through camera. Positions are fixed by
 * the full list of nine items (0 to 8); when the camera reports no motion detection the grid has
 * eight and later items move up one place. The Wi-Fi and default access point dialogs are filled
 * in directly and checked for their validation toasts.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SettingsGridTest extends AppTest {
    /** Opens the settings grid from the advance button. */
    private GridView openGrid() {
        click(app, R.id.btnAdvance);
        // The grid lives inside the dialog the advance button opens, so it is found through the
        // latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.mygridview);
    }

    /** Taps the grid item at position. */
    private static void tap(GridView grid, int position) {
        // No item view is passed; the position also serves as the id. The 50 ms idle lets the app
        // act on the tap before the test goes on.
        grid.performItemClick(null, position, position);
        CameraHarness.idleFor(50);
    }

    /**
     * Every call opens a new grid dialog, so each test starts from a fresh grid.
     */
    private void gridItem(int position) {
        tap(openGrid(), position);
    }

    private int recordTime() throws Exception {
        byte[] reply = camera.command(0x15);
        // Bytes 5 and 6 are joined big-endian and masked, since Java bytes are signed: 300 s comes
        // back as 0x01 and 0x2C, giving 256 + 44 = 300, and 180 s as 0xB4, which would read as -76
        // without the mask.
        return (reply[5] & 0xFF) << 8 | (reply[6] & 0xFF);
    }

    @Test
    public void recordTime_setsTheCamera() throws Exception {
        startApp();
        gridItem(0);
        choose(2); // 5 min
        // m_rectime is in seconds, so the 5 min choice gives 300.
        waitFor(() -> app.m_rectime == 300);
        assertEquals(300, recordTime());
    }

    @Test
    public void audioRecord_offHidesTheButton() throws Exception {
        startApp();
        // Waits until the button is shown first, so the GONE seen later comes from the setting and
        // not from startup.
        waitFor(() -> app.findViewById(R.id.btnAudioRec).getVisibility() == View.VISIBLE);
        gridItem(1);
        choose(1); // Off
        waitFor(() -> app.findViewById(R.id.btnAudioRec).getVisibility() == View.GONE);
        assertEquals(0, camera.get(0x2B));
    }

    @Test
    public void motionDetection_opensWithTheCameraStateAndSetsIt() throws Exception {
        startApp();
        gridItem(2);
        // The choice dialog can appear some time after the tap, so it is waited for before a
        // choice is made.
        waitFor(() -> alert() != null && alert().isShowing());
        choose(1); // On
        waitFor(() -> camera.getQuietly(0x16) == 1);
    }

    @Test
    public void motionDetection_isLeftOutWhenTheCameraLacksIt() {
        startApp();
        // Set before the grid opens so that the list is built without the motion detection item.
        app.m_CapSets.MotiondetectCap = 0;
        GridView grid = openGrid();
        assertEquals(8, grid.getCount());
        tap(grid, 2); // now light frequency
        // The light frequency item offers two choices.
        assertEquals(2, alert().getListView().getCount());
    }

    @Test
    public void lightFrequency_setsTheCamera() throws Exception {
        startApp();
        gridItem(3);
        choose(1); // 60 Hz
        // 60 Hz is stored as 120 both in the app and in the camera.
        waitFor(() -> app.m_freq == 120);
        assertEquals(120, camera.get(0x1B));
    }

    private String cameraSsid() throws Exception {
        // The first four bytes of the reply are skipped, and the name is the next 32 bytes; trim
        // removes the zero padding, since it drops every character at or below a space.
        return new String(camera.command(0xFF13), 4, 32, "ASCII").trim();
    }

    /**
     * Fills both fields and presses OK, then idles so any toast or change is in place before the
     * caller asserts.
     */
    private void apSetting(String ssid, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editHotSSID)).setText(ssid);
        ((EditText) dialog.findViewById(R.id.editHotPassword)).setText(password);
        dialog.findViewById(R.id.btnOK).performClick();
        CameraHarness.idleFor(50);
    }

    @Test
    public void cameraWifi_checksNameAndPasswordThenSetsThemAndCloses() throws Exception {
        startApp();
        // The dialog is filled with the SSID the app read from the camera, so the test waits until
        // it is known.
        waitFor(() -> "STANDIN-CAM".equals(app.m_wifi_ssid));
        gridItem(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("STANDIN-CAM", ((EditText) dialog.findViewById(R.id.editHotSSID)).getText().toString());
        // A five-letter password is refused, then a three-letter name; after each the dialog stays
        // open and the app keeps running.
        apSetting("CarCam7", "short");
        assertEquals(text(R.string.tip_wifipasserror), toast());
        apSetting("Car", "longenough");
        assertEquals(text(R.string.tip_wifissiderror), toast());
        assertTrue(dialog.isShowing());
        assertFalse(app.isFinishing());

        apSetting("CarCam7", "longenough");
        waitFor(app::isFinishing);
        assertEquals(text(R.string.tip_apsetting_done), toast());
        // The camera may store the new name after the app has closed, so it is polled, and a
        // failed command counts as not yet.
        waitFor(() -> {
            try {
                return cameraSsid().equals("CarCam7");
            } catch (Exception e) {
                return false;
            }
        });
        // The password is the 32 bytes after the name, starting at byte 36 of the reply.
        assertEquals("longenough", new String(camera.command(0xFF13), 36, 32, "ASCII").trim());
    }

    @Test
    public void channel_setsTheCameraAndCloses() throws Exception {
        startApp();
        waitFor(() -> app.m_wifi_ssid != null);
        gridItem(5);
        choose(8);
        waitFor(app::isFinishing);
        waitFor(() -> {
            try {
                // The channel is byte 162 of the block, that is byte 166 of the reply after its
                // four-byte header.
                return camera.command(0xFF13)[4 + 162] == 8;
            } catch (Exception e) {
                return false;
            }
        });
        // Changing the channel leaves the SSID as it was.
        assertEquals("STANDIN-CAM", cameraSsid());
    }

    @Test
    public void formatCard_confirmedEmptiesTheCard() throws Exception {
        // Puts one file on the card first, as the next line checks, so that formatting has
        // something to remove.
        camera.command(0x51);
        assertEquals(1, camera.card.list().length);
        startApp();
        gridItem(6);
        confirm();
        waitFor(() -> text(R.string.tip_format_ok).equals(toast()));
        assertEquals(0, camera.card.list().length);
    }

    @Test
    public void formatCard_isRefusedWithoutACard() {
        // Deleting the card folder only succeeds while it is empty, and the assertion makes sure
        // it did.
        assertTrue(camera.card.delete());
        startApp();
        // Waits until the app has read the card state, so the grid tap sees the missing card.
        waitFor(() -> app.m_recstate == 3);
        gridItem(6);
        assertEquals(text(R.string.tip_nosd), toast());
    }

    @Test
    public void resetToDefaults_resetsTheCameraAndCloses() throws Exception {
        camera.command(0x54, 1);
        startApp();
        gridItem(7);
        confirm();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the app closes 3 s later
        waitFor(app::isFinishing);
        assertEquals(text(R.string.tip_reset), toast());
        assertEquals(3, camera.get(0x14));
    }

    @Test
    public void defaultAccessPoint_listsScansWithTheDefaultFirstAndSavesIt() {
        // Written with commit, which is synchronous, before the app starts, so the dialog reads
        // these values when it opens.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        prefs.edit().putString("defssid", "CarCam").putString("defpassword", "secret99").commit();
        List<ScanResult> scans = new ArrayList<>();
        // The default CarCam is second in scan order but is expected first in the spinner; the
        // other names keep their scan order.
        for (String ssid : new String[] { "HomeNet", "CarCam", "Office" }) {
            ScanResult scan = new ScanResult();
            scan.SSID = ssid;
            scan.capabilities = "[WPA2-PSK-CCMP]";
            scans.add(scan);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(scans);
        startApp();
        gridItem(8);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner list = dialog.findViewById(R.id.spinApSSID);
        assertEquals("CarCam", list.getItemAtPosition(0));
        assertEquals("HomeNet", list.getItemAtPosition(1));
        assertEquals("Office", list.getItemAtPosition(2));
        EditText name = dialog.findViewById(R.id.edtApSSID);
        assertEquals("secret99", ((EditText) dialog.findViewById(R.id.edtWiFiPassword)).getText().toString());

        // An empty name is refused with a toast, and the saved SSID and the open dialog stay as
        // they were.
        name.setText("");
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(text(R.string.warning_noinput), toast());
        assertEquals("CarCam", prefs.getString("defssid", ""));
        assertTrue(dialog.isShowing());

        // A valid name saves it, keeps the password that was already in the field, and sets
        // defauto to yes.
        name.setText("Office");
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Office", prefs.getString("defssid", ""));
        assertEquals("secret99", prefs.getString("defpassword", ""));
        assertEquals("yes", prefs.getString("defauto", ""));
    }
}
