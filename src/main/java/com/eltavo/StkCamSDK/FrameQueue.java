package com.eltavo.StkCamSDK;

import java.util.ArrayList;

/**
 * FIFO of frames. It has no locking of its own; AVAPIs accesses it under camera.audioLock or
 * camera.videoLock.
 */
public final class FrameQueue {
    public ArrayList<Frame> items = null;

    public FrameQueue() {
        items = new ArrayList<Frame>();
    }

    public final class Frame {
        public byte[] data = null;
        public int    length = 0;
        public long   timestamp = 0;
        public int    frameType = 0;

        public Frame(int length, long timestamp, int frameType) {
            this.data = new byte[length];
            this.length = length;
            this.timestamp = timestamp;
            this.frameType = frameType;
        }
    }

    /**
     * Frames with frameType 0 are dropped, but true is still returned. The payload starts at
     * offset 12, after a 12-byte header, so data needs at least 12 + length bytes; a length of
     * 1000 needs 1012.
     */
    public final boolean enqueue(byte[] data, int length, long timestamp, int frameType) {
        if (frameType != 0) {
            Frame frame = new Frame(length, timestamp, frameType);
            System.arraycopy(data, 12, frame.data, 0, length);
            items.add(frame);
        }

        return true;
    }

    public final void dequeue() {
        if (items.size() > 0) {
            items.remove(0);
        }
    }

    public final Frame peek() {
        if (items.size() > 0) {
            return items.get(0);
        }

        return null;
    }

    /**
     * Returns 0 when items is null.
     */
    public final int size() {
        return (items != null) ? items.size() : 0;
    }
}
