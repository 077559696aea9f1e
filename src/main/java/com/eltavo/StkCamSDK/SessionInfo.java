package com.eltavo.StkCamSDK;

/**
 * Session details for IOCTLAPIs.IOCTL_Session_Check.
 */
public class SessionInfo {
}
