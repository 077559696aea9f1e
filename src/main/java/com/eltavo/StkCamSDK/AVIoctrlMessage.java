/*
 * Subclasses fill their own fields from a reply's raw bytes.
 */
package com.eltavo.StkCamSDK;

/**
 * Base of the request/reply messages in AVIOCTRLDEFs: each reads a reply frame into its fields.
 */
public abstract class AVIoctrlMessage {
    public abstract void analyzeContent(byte[] data);
}
