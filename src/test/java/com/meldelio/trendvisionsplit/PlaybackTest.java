/*
 * Tests the playback screen under Robolectric by opening card files the way the album does and
 * watching what the view draws. Each test records files first with cameraRecords, then calls play,
 * which pauses the main screen, builds the activity with the file name in the "play_filename"
 * extra, and creates the shadowed playback surface so the view's holder callbacks hear of it. The
 * tests then check decoded frames, the posted pixels, the seek bar, touch toggling and the back
 * button. The one open activity is kept in controller and closed after every test.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

public class PlaybackTest extends AppTest {
    /**
     * Holds the latest playback so closePlayback can close it even when an assertion fails partway
     * through a test.
     */
    private ActivityController<PlaybackActivity> controller;

    @After
    public void closePlayback() {
        CameraHarness.close(controller);
    }

    /** Playback of a card file, started as the album starts it, with the main screen paused. */
    private PlaybackActivity play(String name) {
        // Starts the app only on the first call; the loop test calls play three times on the same
        // app.
        if (app == null) startApp();
        main.pause();
        Intent intent = new Intent(app, PlaybackActivity.class).putExtra("play_filename", name);
        controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        PlaybackActivity playback = controller.get();
        // A file that fails to open finishes the activity during setup, so no surface is created
        // for it; the failure test relies on this.
        if (!playback.isFinishing()) {
            ((Screen.PlaybackSurface) Shadow.extract(playback.findViewById(R.id.playbackView))).create();
        }
        return playback;
    }

    @Test
    public void playsACameraFileWithTheSeekBarFollowingAndSeeking() throws Exception {
        cameraRecords(4000);
        PlaybackActivity playback = play("EVEN0001.AVI");
        assertEquals("EVEN0001.AVI", ((TextView) playback.findViewById(R.id.txtFileName)).getText().toString());
        SeekBar seek = playback.findViewById(R.id.seekPlayback);
        // Only a lower bound is checked, which leaves 1000 ms of room below the 4000 ms asked for.
        assertTrue(seek.getMax() >= 3000); // the file's length in ms
        PlaybackView view = playback.findViewById(R.id.playbackView);
        // Waits for more than three decoded frames and a known frame rect, so the pixel read below
        // falls on a drawn frame.
        waitFor(() -> view.nDecodeJpgCount > 3 && view.visualRect != null);
        android.graphics.Rect frame = view.visualRect;
        // The pixel comes from the buffer the playback surface last posted; opaque black there
        // would mean the frame area was painted but no picture was drawn in it.
        assertNotEquals(0xFF000000, Screen.playback.pixel(frame.centerX(), frame.centerY() - 40));
        waitFor(() -> seek.getProgress() >= 300);
        int before = seek.getProgress();
        // Staying under 2500 ms shows playback has not run near its end, so the seek to 3000 below
        // is a real move.
        assertTrue(before < 2500);

        // The listener comes from the shadow and is driven in the order a drag gives: start
        // tracking, change progress, stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(3000);
        listener.onStopTrackingTouch(seek);
        waitFor(() -> seek.getProgress() >= 3000);

        long now = SystemClock.uptimeMillis();
        // Both taps are ACTION_UP at the same point: the first hides the controls and the second
        // shows them again.
        playback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 200, 0));
        assertEquals(View.GONE, seek.getVisibility());
        playback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 200, 0));
        assertEquals(View.VISIBLE, seek.getVisibility());

        click(playback, R.id.btnBack);
        assertTrue(playback.isFinishing());
    }

    @Test
    public void playsCardFilesOneAfterAnotherAndEachCloses() throws Exception {
        // Three 1500 ms recordings are expected on the card as EVEN0001.AVI to EVEN0003.AVI.
        for (int i = 0; i < 3; i++) cameraRecords(1500);
        for (int i = 1; i <= 3; i++) {
            PlaybackView view = play("EVEN000" + i + ".AVI").findViewById(R.id.playbackView);
            assertTrue("playback " + i + " draws no frames", CameraHarness.idleUntil(() -> view.nDecodeJpgCount > 3, 10000));
            // the system takes the surface back first; that must return
            assertTrue("playback " + i + " does not close", ((Screen.PlaybackSurface) Shadow.extract(view)).destroy());
            CameraHarness.close(controller);
            controller = null;
            // Each play starts with main.pause(), so main is resumed before the next round.
            main.resume();
        }
    }

    @Test
    public void aFileThatFailsToOpenShowsAToastAndCloses() {
        // Nothing is recorded in this test, so this name is not on the card and opening it fails.
        PlaybackActivity playback = play("EVEN0009.AVI");
        assertEquals(playback.getString(R.string.tip_playback_fail), toast());
        assertTrue(playback.isFinishing());
    }
}
