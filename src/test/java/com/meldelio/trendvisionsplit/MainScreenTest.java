/*
 * Checks the main screen with a connected camera: polling of settings, live video drawn into
 * Screen.live, audio written through Robolectric's AudioTrack shadow, touch toggling of the
 * toolbars, and the microphone gain controls. The pixel checks sample Screen.live at points worked
 * out from visualRect, which holds the decoded frame's position.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class MainScreenTest extends AppTest {
    @Test
    public void startConnectsAndPollsTheCamera() throws Exception {
        startApp();
        waitFor(() -> app.m_resolution == 3 && app.m_rectime == 180 && app.m_batt == 80); // polled apart
        assertEquals("STANDIN-CAM-01.D", app.m_mcu_version);
        // The change comes over a separate connection, so the app picks it up by polling and not
        // only at start.
        camera.command(0x54, 2); // another client changes the resolution
        waitFor(() -> app.m_resolution == 2);
        assertTrue(shows((ImageButton) app.findViewById(R.id.btnResolution), R.drawable.hd));
    }

    @Test
    public void liveViewDrawsFramesWithBatteryAndRecordIcons() throws Exception {
        startApp();
        int decoded = app.videoView.nDecodeJpgCount;
        waitFor(() -> app.videoView.nDecodeJpgCount > decoded + 5 && app.videoView.visualRect != null);
        android.graphics.Rect frame = app.videoView.visualRect;
        // a fragment claiming a frame of 2 GB is passed over, and the frames go on
        byte[] huge = java.nio.ByteBuffer.allocate(24).putShort((short) 0x7009).putShort((short) 20).putInt(4).putInt(0)
                .putInt(0x7FFF0001).putInt(Integer.MAX_VALUE - 20).array();
        // Sent from a separate socket to UDP port 15566 on loopback. The test then requires more
        // than five further decoded frames within 2.5 s.
        try (java.net.DatagramSocket udp = new java.net.DatagramSocket()) {
            udp.send(new java.net.DatagramPacket(huge, huge.length, java.net.InetAddress.getLoopbackAddress(), 15566));
        }
        int sent = app.videoView.nDecodeJpgCount;
        waitFor(() -> app.videoView.nDecodeJpgCount > sent + 5, 2500);
        int battery = 0xFF388E3C; // battery_5, the camera reports 80
        // With frame.right at 800 the sample is taken at x 654, y 22.
        waitFor(() -> Screen.live.pixel(frame.right - 2 * 64 - 20 + 2, 20 + 2) == battery);
        click(app, R.id.btnShot);
        waitFor(() -> app.m_recstate == 1);
        int rec = 0xFFE53935;
        // With frame.left at 0 and frame.bottom at 480 the sample is taken at x 86, y 398.
        waitFor(() -> Screen.live.pixel(frame.left + 20 + 64 + 2, frame.bottom - 20 - 64 + 2) == rec);
    }

    @Test
    public void muteButtonSwitchesBetweenSilenceAndSound() {
        AtomicLong silent = new AtomicLong(), loud = new AtomicLong();
        // Each buffer written counts as loud if any byte is nonzero and as silent otherwise; the
        // listener is registered before startApp so the first buffers count.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            boolean sound = false;
            for (byte b : data) sound |= b != 0;
            (sound ? loud : silent).incrementAndGet();
        });
        startApp();
        waitFor(() -> silent.get() > 3);
        // No buffer held sound before the click, so the app starts out writing silence.
        assertEquals(0, loud.get());
        click(app, R.id.btnMute);
        assertEquals(MainActivity.MODE_MUTE_OFF, app.audioMode);
        assertTrue(shows((ImageButton) app.findViewById(R.id.btnMute), R.drawable.muteoff));
        waitFor(() -> loud.get() > 3);
    }

    @Test
    public void aTapTogglesTheControlBars() {
        startApp();
        View bottom = app.findViewById(R.id.toolbarBottom);
        tap();
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.toolbarMid).getVisibility());
        tap();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, app.findViewById(R.id.toolbarLeft).getVisibility());
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        // Down, then up 50 ms later having moved 2 px and 1 px, which is well within Android's
        // touch slop, so the pair counts as a tap and not a drag.
        app.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 200, 0));
        app.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 402, 201, 0));
    }

    @Test
    public void microphoneGainFollowsTheButtonsOnADigitalMic() throws Exception {
        startApp();
        SeekBar gain = app.findViewById(R.id.seekPara);
        assertEquals(View.VISIBLE, app.findViewById(R.id.toolbarMid).getVisibility());
        // The seek bar shows gain minus one. btnParaAdd moves the camera from 5 to 6, and each
        // btnParaPlus click lowers it by one, to 4, shown as progress 3.
        waitFor(() -> gain.getProgress() == 4); // the camera's gain 5
        click(app, R.id.btnParaAdd);
        waitFor(() -> camera.getQuietly(0x2A) == 6);
        click(app, R.id.btnParaPlus);
        click(app, R.id.btnParaPlus);
        waitFor(() -> camera.getQuietly(0x2A) == 4);
        assertEquals(3, gain.getProgress());
    }
}
