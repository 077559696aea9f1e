/*
 * Owns the camera process that the tests talk to, and the Robolectric main looper they wait on.
 * The constructor picks a free port and a temporary card directory, then starts the process
 * through restart, which blocks until the first output line says ready. It then sets the SDK's
 * static address fields. command, get and listing open their own TCP connection to that port for
 * every request, separate from the app's connection. idleUntil and idleFor run queued main-looper
 * work in a polling loop. launch and close bring MainActivity's video surface up and down around
 * the activity lifecycle.
 */
package com.meldelio.trendvisionsplit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import com.eltavo.StkCamSDK.IOCTLAPIs;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the stand-in camera (stubs/StandInCamera.java) as its own process on a free port of
 * this machine, points the SDK at it, and drives the app's main looper as the system would.
 */
final class CameraHarness {
    final File card;
    final int port;
    private Process process;

    CameraHarness() throws IOException {
        card = Files.createTempDirectory("card").toFile();
        // Binding port 0 lets the system choose a free port; the socket closes right away so the
        // camera process can bind it, and every restart reuses the number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        restart();
        pointAppHere(port);
        // The hook reads the field when the JVM exits, so it destroys whichever process restart
        // started last.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
    }

    /** Starts the camera again on the same port and card. */
    void restart() throws IOException {
        String java = System.getProperty("java.home") + "/bin/java";
        // The source file is run directly by this JVM's own java launcher, and stderr is merged so
        // that one reader sees all of the output.
        process = new ProcessBuilder(java, "stubs/StandInCamera.java", "--card", card.getPath(), "--port", "" + port)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        // A null line means the process exited before printing anything; waiting for "ready" keeps
        // the first command from reaching a port that is not yet listening.
        if (line == null || !line.contains("ready")) throw new IOException("stand-in camera did not start: " + line);
        // The rest of the output is drained on a daemon thread, so the child never blocks on a
        // full pipe and the reader never holds the JVM open.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) { }
            } catch (IOException e) {
                // process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** The camera's address is a setting: camera.host (default this machine), and the port. */
    static void pointAppHere(int port) {
        // The host comes from the camera.host system property, which defaults to loopback; the SDK
        // takes the port as a string.
        IOCTLAPIs.m_ip = System.getProperty("camera.host", "127.0.0.1");
        IOCTLAPIs.m_tcpport = "" + port;
    }

    void stop() throws InterruptedException {
        process.destroy();
        // Waiting for exit means the old process no longer holds the port when restart launches a
        // new one there.
        process.waitFor();
    }

    /** Sends one request to the camera as a client of its own and returns the reply. */
    byte[] command(int code, int... payload) throws IOException {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
            out.writeShort(code);
            out.writeShort(payload.length);
            for (int b : payload) out.writeByte(b);
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            // The low 16 bits of the first four bytes give the body length. Those four header
            // bytes stay zero in the returned array, so index 4 is the first body byte; a length
            // of 8 gives a 12-byte array.
            byte[] reply = new byte[4 + ((in.readInt()) & 0xFFFF)];
            in.readFully(reply, 4, reply.length - 4);
            return reply;
        }
    }

    /** A get request's value, byte [5] of the reply. */
    int get(int code) throws IOException {
        // Masking gives 0 to 255, so 0xFF reads as 255 and never collides with getQuietly's -1.
        return command(code)[5] & 0xFF;
    }

    /** The card's file list as the camera reports it: name to flag ("0" protected, "1" writable). */
    java.util.Map<String, String> listing() throws IOException {
        byte[] reply = command(0xA1, 0, 0, 0, 0, 0, 0, 1, 0x90);
        java.util.Map<String, String> files = new java.util.TreeMap<>();
        // The body is a run of 36-byte records, and a trailing partial record is skipped. Each
        // record's 30 ASCII bytes start 2 bytes in and are split on commas; field 0 is the name
        // and the first character of field 3 is the flag. The TreeMap keeps the names sorted.
        for (int at = 4; at + 36 <= reply.length; at += 36) {
            String[] fields = new String(reply, at + 2, 30, java.nio.charset.StandardCharsets.US_ASCII).trim().split(",");
            files.put(fields[0], fields[3].substring(0, 1));
        }
        return files;
    }

    int getQuietly(int code) {
        try {
            return get(code);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Runs the main looper until the condition holds; false once the time is up. */
    static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each round runs the due main-looper tasks and then tests the condition, so a
            // condition that is already true returns after one round. The 20 ms sleep lets the
            // SDK's own threads progress, and an interrupt ends the wait as a failure.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    static void idleFor(long millis) {
        // The condition never holds, so the looper keeps running for the full time.
        idleUntil(() -> false, millis);
    }

    /** Starts MainActivity from its real start and hands the live view its surface. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        VideoTextureView view = activity.videoView;
        // The surface callback is called directly with a new SurfaceTexture and the view's
        // laid-out size, in place of the window system's call, so the live view starts drawing.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        return controller;
    }

    /** Closes the activity as the system does: its video surface is taken back first. */
    static void close(ActivityController<?> controller) {
        if (controller != null) {
            if (controller.get() instanceof MainActivity) {
                VideoTextureView view = ((MainActivity) controller.get()).videoView;
                // Both surfaces are released before pause, stop and destroy, so the video drawing
                // ends before the activity's own teardown.
                view.onSurfaceTextureDestroyed(view.mSurfaceTexture);
            }
            View playback = controller.get().findViewById(R.id.playbackView);
            if (playback != null) ((Screen.PlaybackSurface) Shadow.extract(playback)).destroy();
            controller.pause().stop().destroy();
        }
    }
}
