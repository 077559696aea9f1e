/*
 * Launches MainActivity against a camera that is already running at camera.host and camera.port.
 * It lets the main looper run for run.seconds and prints the connection state, settings and frame
 * counters. It then writes a screenshot to target/launch.png. The screenshot is built in layers:
 * the decor view first, then the live frame kept in Screen.live.posted, then the views stacked
 * above the video view.
 */
package com.meldelio.trendvisionsplit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine, with Robolectric as its host: not a test, and not in the
 * default test run. Start the stand-in camera first, then:
 *   mvn -q test -Dtest=LaunchApp -Dtest.redirect=false -Dcamera.host=127.0.0.1 [-Dcamera.port=5566] [-Drun.seconds=15]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void run() throws Exception {
        // Defaults to port 5566 rather than a free one, so the camera must already be listening
        // there or camera.port must name its port.
        CameraHarness.pointAppHere(Integer.getInteger("camera.port", 5566));
        ActivityController<MainActivity> controller = CameraHarness.launch();
        MainActivity app = controller.get();
        // Multiplying by 1000L does the arithmetic in long, so a large run.seconds cannot overflow
        // int.
        CameraHarness.idleFor(Integer.getInteger("run.seconds", 15) * 1000L);

        System.out.println("camera " + com.eltavo.StkCamSDK.IOCTLAPIs.m_ip + ":" + com.eltavo.StkCamSDK.IOCTLAPIs.m_tcpport
                + " connected: " + app.m_bConnectedOK + ", link error: " + (app.videoView.m_linkerror == 1));
        System.out.println("resolution " + app.m_resolution + ", image size " + app.m_imagesize + ", white balance "
                + app.m_wb + ", record time " + app.m_rectime + " s, battery " + app.m_batt + ", firmware "
                + app.m_mcu_version);
        System.out.println("frames received " + app.gRxFrameRate + "/s, frames decoded " + app.videoView.nDecodeJpgCount);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // Composed as the system would: the window, the live view's buffer, then the views above it.
        View screen = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Holding the posted bitmap's lock while copying it serializes the copy with any code that
        // locks the same bitmap to write it.
        synchronized (Screen.live.posted) {
            canvas.drawBitmap(Screen.live.posted, 0, 0, null);
        }
        ViewGroup root = (ViewGroup) app.videoView.getParent();
        // Only the children after the video view in its parent are drawn again, since those sit
        // above the live frame; each is translated to its own left and top.
        for (int i = root.indexOfChild(app.videoView) + 1; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            canvas.save();
            canvas.translate(child.getLeft(), child.getTop());
            child.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, which puts it under the Maven build
        // folder.
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getPath());
        CameraHarness.close(controller);
    }
}
