/*
 * Holds the device address (m_ip and the two ports) and the connection mode TcpOrUdp as static
 * state, which AVAPIs.avInitialize and avClientReset read when setting up the Camera. The connect
 * methods overwrite only the non-empty address arguments, run a blocking DeviceConnector probe,
 * and record the outcome in TcpOrUdp, never in their return value. Every method returning int
 * returns 0. The initialize, stop and session methods only log a verbose message.
 */
package com.eltavo.StkCamSDK;

import android.util.Log;

import com.eltavo.log.DebugLog;

public class IOCTLAPIs {
    // 0    --- no error
    // -1    --- server doesn't respond
    public static final int IOCTL_ER_NoERROR           = 0;
    public static final int IOCTL_ER_SERVER_NOT_RESPONSE           = -1; // server doesn't respond
    public static final int IOCTL_ER_FAIL_RESOLVE_HOSTNAME           = -2; // can't resolve host name
    public static final int IOCTL_ER_ALREADY_INITIALIZED           = -3; // already initialized
    public static final int IOCTL_ER_FAIL_CREATE_MUTEX           = -4; // create mutex failed
    public static final int IOCTL_ER_FAIL_CREATE_THREAD           = -5; // create thread failed
    public static final int IOCTL_ER_FAIL_CREATE_SOCKET           = -6; // create socket failed
    public static final int IOCTL_ER_FAIL_SOCKET_OPT           = -7; // set socket option failed
    public static final int IOCTL_ER_FAIL_SOCKET_BIND           = -8; // socket bind failed
    public static final int IOCTL_ER_UNLICENSE           = -10;
    public static final int IOCTL_ER_LOGIN_ALREADY_CALLED           = -11;

    public static final int IOCTL_ER_NOT_INITIALIZED           = -12; // not initialized yet
    public static final int IOCTL_ER_TIMEOUT           = -13; // Timeout is reached
    public static final int IOCTL_ER_INVALID_SID           = -14; // SID is invalid
    public static final int IOCTL_ER_UNKNOWN_DEVICE           = -15;
    public static final int IOCTL_ER_FAIL_GET_LOCAL_IP           = -16; // can't get local ip
    public static final int IOCTL_ER_LISTEN_ALREADY_CALLED           = -17;
    public static final int IOCTL_ER_EXCEED_MAX_SESSION           = -18; // can't create any session anymore
    public static final int IOCTL_ER_CAN_NOT_FIND_DEVICE           = -19; // device doesn't response
    public static final int IOCTL_ER_CONNECT_IS_CALLING           = -20; // connect(...) is callling
    public static final int IOCTL_ER_SESSION_CLOSE_BY_REMOTE           = -22;
    public static final int IOCTL_ER_REMOTE_TIMEOUT_DISCONNECT           = -23;
    public static final int IOCTL_ER_DEVICE_NOT_LISTENING           = -24; // device is not listening
    public static final int IOCTL_ER_CH_NOT_ON           = -26; // channel id is not on
    public static final int IOCTL_ER_FAIL_CONNECT_SEARCH           = -27;
    public static final int IOCTL_ER_MASTER_TOO_FEW           = -28; // no master server
    public static final int IOCTL_ER_AES_CERTIFY_FAIL           = -29; // authentication failed
    public static final int IOCTL_ER_SESSION_NO_FREE_CHANNEL           = -31; // all channels are in use
    public static final int IOCTL_ER_TCP_TRAVEL_FAILED           = -32;
    public static final int IOCTL_ER_TCP_CONNECT_TO_SERVER_FAILED           = -33;
    public static final int IOCTL_ER_CLIENT_NOT_SECURE_MODE           = -34;
    public static final int IOCTL_ER_CLIENT_SECURE_MODE           = -35;
    public static final int IOCTL_ER_DEVICE_NOT_SECURE_MODE           = -36;
    public static final int IOCTL_ER_DEVICE_SECURE_MODE           = -37;
    public static final int IOCTL_ER_INVALID_MODE           = -38;
    public static final int IOCTL_ER_EXIT_LISTEN           = -39;
    public static final int IOCTL_ER_NO_TCP_SUPPORT           = -40;
    public static final int IOCTL_ER_NETWORK_UNREACHABLE           = -41;
    public static final int IOCTL_ER_FAIL_SETUP_RELAY           = -42;
    public static final int IOCTL_ER_NOT_SUPPORT_RELAY           = -43;

    /**
     * AVAPIs copies this value into its own constant of the same name.
     */
    public static final int API_ER_ANDROID_NULL = -10000;

    /**
     * Returned by IOTC_Get_Version.
     */
    public static final String ver = "1.2.7";
    public static String TAG = "IOCTLAPIs:";

    /**
     * Defaults used until a connect call passes non-empty values. Ports are kept as strings and
     * parsed by DeviceConnector with Integer.parseInt.
     */
    public static String m_ip = "10.10.10.254";
    public static String m_tcpport = "5566";
    public static String m_udpport = "15566";
    public static String m_strVer = "15.01.29.01";

    // 1: udp mode
    // 0: tcp mode
    // -1: error occured about connect device
    public static int TcpOrUdp = 0;

    /**
     * Blocks for up to about six seconds inside DeviceConnector. Returns 0 every time; the
     * outcome is only in TcpOrUdp. DeviceConnector status 1 gives 1, status 2 gives 0, and
     * anything else, including a status still 0 after the probe, gives -1.
     */
    private static int IOCTL_ConnectAutomatic_ByAddress(String ip, String tcpport, String udpport) {
        // An empty argument keeps the previous value, so an address given once persists across
        // later calls. A null argument throws here.
        if (!ip.isEmpty()) {
            m_ip = ip;
        }
        if (!udpport.isEmpty()) {
            m_udpport = udpport;
        }
        if (!tcpport.isEmpty()) {
            m_tcpport = tcpport;
        }

        DeviceConnector dc = new DeviceConnector();
        dc.connectTcpUdp(m_ip, m_tcpport, m_udpport);
        // Checking the probe result here is safe only because connectTcpUdp returns after joining
        // the thread, so status is final.
        if (dc.status == 1) {
            TcpOrUdp = 1;
        } else {
            if (dc.status == 2) {
                TcpOrUdp = 0;
            } else
                TcpOrUdp = -1;
        }
        return 0;
    }

    /**
     * Sets mode 1 first, then probes TCP only, through DeviceConnector mode 1. Only a failed TCP
     * connect changes TcpOrUdp, to -1. udpport is stored but never probed here.
     */
    public static int IOCTL_ConnectUdp_ByAddress(String ip, String tcpport, String udpport) {
        TcpOrUdp = 1;
        if (!ip.isEmpty()) {
            m_ip = ip;
        }
        if (!udpport.isEmpty()) {
            m_udpport = udpport;
        }
        if (!tcpport.isEmpty()) {
            m_tcpport = tcpport;
        }

        DeviceConnector dc = new DeviceConnector();
        dc.connectTcp(m_ip, m_tcpport);
        if (dc.status == -1)
            TcpOrUdp = -1;
        return 0;
    }

    /**
     * Same as IOCTL_ConnectUdp_ByAddress, but records mode 0 and has no UDP port argument.
     */
    private static int IOCTL_Connect_ByAddress(String ip, String tcpport) {
        TcpOrUdp = 0;
        if (!ip.isEmpty()) {
            m_ip = ip;
        }
        if (!tcpport.isEmpty()) {
            m_tcpport = tcpport;
        }

        DeviceConnector dc = new DeviceConnector();
        dc.connectTcp(m_ip, m_tcpport);
        if (dc.status == -1)
            TcpOrUdp = -1;
        return 0;
    }

    /**
     * Only logs and returns 0, so callers always see the no-error code.
     */
    public static int IOCTL_Initialize() {
        DebugLog.log(Log.VERBOSE, "IOCTL_Initialize call");

        return 0;
    }

    public static int IOCTL_DeInitialize() {
        DebugLog.log(Log.VERBOSE, "IOCTL_DeInitialize call");

        return 0;
    }

    public static String IOTC_Get_Version() {
        return ver;
    }

    private static int IOCTL_Get_SessionID() {
        DebugLog.log(Log.VERBOSE, "IOCTL_Get_SessionID call");

        return 0;
    }

    public static int IOCTL_Connect_Stop() {
        DebugLog.log(Log.VERBOSE, "IOCTL_Connect_Stop call");

        return 0;
    }

    private static int IOCTL_Session_Check(int sessionId, SessionInfo info) {
        DebugLog.log(Log.VERBOSE, "IOCTL_Session_Check call");

        return 0;
    }

    private static void IOCTL_Session_Close(int sessionId) {
        DebugLog.log(Log.VERBOSE, "IOCTL_Session_Close call");
    }
}
