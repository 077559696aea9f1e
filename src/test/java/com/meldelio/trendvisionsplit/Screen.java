/*
 * Shadows that give the two video surfaces real pixels under Robolectric, each backed by one
 * shared Screen. A drawer locks a Canvas on the back bitmap and posts, which copies all of back
 * into posted. pixel reads posted under the same lock as that copy, so a test thread never sees a
 * half-copied image. PlaybackSurface also lets a test fire the surfaceCreated and surfaceDestroyed
 * callbacks itself.
 */
package com.meldelio.trendvisionsplit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The system's side of the video surfaces, which Robolectric has no buffers for: the live view's
 * Surface and the playback view's SurfaceHolder each draw into a back buffer that is posted
 * whole. Set as shadows in robolectric.properties.
 */
public final class Screen {
    /**
     * Static and shared: every shadowed Surface draws into live and every SurfaceView into
     * playback.
     */
    static final Screen live = new Screen(), playback = new Screen();

    /**
     * Fixed 800x480; pixel with coordinates outside this range makes Bitmap.getPixel throw.
     */
    final Bitmap back = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    final Bitmap posted = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

    Canvas lock() {
        // Each lock wraps the same back bitmap, so whatever the previous frame drew stays there
        // unless the drawer paints over it.
        return new Canvas(back);
    }

    void post() {
        synchronized (posted) {
            new Canvas(posted).drawBitmap(back, 0, 0, null);
        }
    }

    /** The colour last posted at (x, y). */
    int pixel(int x, int y) {
        synchronized (posted) {
            return posted.getPixel(x, y);
        }
    }

    @Implements(Surface.class)
    public static class LiveSurface {
        /**
         * The dirty rect is ignored; the whole back buffer is handed out and posted.
         */
        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            return live.lock();
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            live.post();
        }
    }

    @Implements(SurfaceView.class)
    public static class PlaybackSurface extends ShadowSurfaceView {
        /**
         * Built once per shadow, so callbacks the view adds through getHolder are the same ones
         * create and destroy later call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return playback.lock();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                playback.post();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        private boolean created;

        /** The system creates the surface: each callback hears of it. */
        void create() {
            created = true;
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }

        /**
         * The system takes back the surface, if it was created: each callback hears of it. False
         * if that has not returned within 5 s.
         */
        boolean destroy() {
            // A surface that was never created, or was already destroyed, reports true at once
            // without calling any callback.
            if (!created) return true;
            created = false;
            // The callbacks run on their own thread so that one which blocks is timed out instead
            // of hanging the test; as a daemon, a stuck thread does not keep the JVM alive.
            Thread thread = new Thread(() -> {
                for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                    callback.surfaceDestroyed(holder);
                }
            });
            thread.setDaemon(true);
            thread.start();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                // counted as not returned
            }
            // join returns after 5000 ms even if the thread is still running; a live thread means
            // the callbacks have not returned.
            return !thread.isAlive();
        }
    }
}
