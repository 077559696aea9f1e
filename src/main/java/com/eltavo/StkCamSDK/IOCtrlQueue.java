/*
 * Stores each packet as a copy of the first length bytes of the caller's array, so the caller may
 * reuse its buffer after enqueue. peek returns the oldest packet or null, and dequeue removes it,
 * doing nothing when the queue is empty.
 */
package com.eltavo.StkCamSDK;

import java.util.ArrayList;

/**
 * FIFO of control packets. It has no locking of its own; AVAPIs accesses it under
 * camera.commandLock or camera.responseLock.
 */
public final class IOCtrlQueue {
    public final class IOCtrlPacket {
        public byte[] data = null;
        public int length = 0;
        public int type = 0;

        public IOCtrlPacket(int length, int type) {
            this.data = new byte[length];
            this.length = length;
            this.type = type;
        }
    }

    public ArrayList<IOCtrlPacket> items = null;

    public IOCtrlQueue() {

        items = new ArrayList<IOCtrlPacket>();
    }

    /**
     * A length greater than data.length makes arraycopy throw before add, so nothing is queued.
     */
    public final boolean enqueue(byte[] data, int length, int type) {
        IOCtrlPacket packet = new IOCtrlPacket(length, type);
        System.arraycopy(data, 0, packet.data, 0, length);
        items.add(packet);

        return true;
    }

    public final void dequeue() {
        if (items.size() > 0) {
            items.remove(0);
        }
    }

    public final IOCtrlPacket peek() {
        if (items.size() > 0) {
            return items.get(0);
        }

        return null;
    }
}
