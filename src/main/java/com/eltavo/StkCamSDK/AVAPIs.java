/*
 * Static facade that forwards every stream, control, file and playback call to one shared Camera,
 * which avInitialize builds from the address held in IOCTLAPIs. avInitialize must run first: only
 * the capture, recording and status calls check camera for null, and the rest use it directly. The
 * receive calls never wait. Each one takes the oldest item from a camera queue under that queue's
 * lock, copies it into the caller's arrays, and returns its length or a negative AV_ER_ code.
 * avSendIOCtrl only queues a copy into camera.commandQueue, and avRecvIOCtrl reads replies back
 * from camera.responseQueue.
 */
package com.eltavo.StkCamSDK;

import android.os.Handler;

import java.nio.ByteBuffer;

public class AVAPIs {
    // 0    --- no error
    // -20000    --- invalid arguments
    public static final int AV_ER_NoERROR           = 0;
    public static final int AV_ER_INVALID_ARG           = -20000; // invalid arguments
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF           = -20001; // output buffer size is insufficient
    public static final int AV_ER_EXCEED_MAX_CHANNEL           = -20002; // max channel number reached
    public static final int AV_ER_MEM_INSUFF           = -20003; // memory is insufficient
    public static final int AV_ER_FAIL_CREATE_THREAD           = -20004; // create thread failed
    public static final int AV_ER_EXCEED_MAX_ALARM           = -20005; // too many alarm info
    public static final int AV_ER_EXCEED_MAX_SIZE           = -20006; // data exceeds max size
    public static final int AV_ER_SERV_NO_RESPONSE           = -20007; // Client sends request, but Server doesn't response
    public static final int AV_ER_CLIENT_NO_AVLOGIN           = -20008; // client has not logged in
    public static final int AV_ER_WRONG_VIEWACCorPWD           = -20009; // username or password is not correct
    public static final int AV_ER_INVALID_SID           = -20010; // SID is invalid
    public static final int AV_ER_TIMEOUT           = -20011; // Timeout is reached
    public static final int AV_ER_INCOMPLETE_FRAME           = -20013; // Read incomplete frame
    public static final int AV_ER_LOSED_THIS_FRAME           = -20014; // Lost the frame
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE           = -20015;
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT           = -20016; // Timeout disconnect by remote
    public static final int AV_ER_SERVER_EXIT           = -20017; // server exited
    public static final int AV_ER_CLIENT_EXIT           = -20018; // client exited
    public static final int AV_ER_NOT_INITIALIZED           = -20019; // not initialized
    public static final int AV_ER_CLIENT_NOT_SUPPORT           = -20020; // AV client is not supported
    public static final int AV_ER_SENDIOCTRL_ALREADY_CALLED           = -20021; // send frame is calling
    public static final int AV_ER_SENDIOCTRL_EXIT           = -20022;
    public static final int AV_ER_FILENAME_INVALID           = -20101; // Please check Filename
    public static final int AV_ER_PATH_NoEXIST           = -20102; // Path no exist
    public static final int AV_ER_DOWNLOAD_BUSY           = -20103; // Another file is downloading
    public static final int AV_ER_DOWNLOAD_NOSPACE           = -20104; // Insufficient space on the storage media
    public static final int AV_ER_DATA_NOREADY           = -20012;

    public static final int AV_ER_LOCREC_ALREADY_RUN           = -21001; // already recording
    public static final int AV_ER_LOCREC_NOTYET_RUN           = -21002; // not record yet

    /**
     * Copies the IOCTLAPIs value so both classes report the same code, -10000.
     */
    public static final int API_ER_ANDROID_NULL = IOCTLAPIs.API_ER_ANDROID_NULL;

    public static final int IOTYPE_INNER_SND_DATA_DELAY = 0xFF;

    public static final int AV_MSG_FILELIST_READY           = 0x2301;
    public static final int AV_MSG_FILETHUMBNAIL_ONE_READY          = 0x2302;
    public static final int AV_MSG_FILEDOWN_OK           = 0x2303;
    public static final int AV_MSG_FILEDOWN_PROGRESS           = 0x2304;
    public static final int AV_MSG_FILEDOWN_ERROR           = 0x2305;

    public static final int AV_LINK_STATUS_NoERROR           = 0;
    public static final int AV_LINK_STATUS_FAILED           = 2;

    public static final int AV_MEDIAFILE_TYPE_AVI           = 0;
    public static final int AV_MEDIAFILE_TYPE_MP4           = 1;

    /**
     * Size of the info header filled by the receive calls: a 4-byte frame type followed by an
     * 8-byte timestamp, both big-endian.
     */
    public static final int FRAME_INFO_SIZE = 12;

    public static final int TIME_SPAN_LOSED = 1000;
    public static final int TIME_DELAY_INITIAL = 0;
    public static final int TIME_DELAY_DELTA = 1;
    public static final int TIME_DELAY_MAX            = 500;
    public static final int TIME_DELAY_MIN            = 4;

    /**
     * Null until avInitialize runs; each avInitialize replaces it with a fresh Camera, so state
     * set on the old one, such as the bound Handler, does not carry over.
     */
    private static Camera camera = null;

    /**
     * Reads m_ip, m_tcpport and m_udpport, so an IOCTLAPIs connect call made beforehand decides
     * the address. The return value depends only on the TcpOrUdp result of that earlier probe, not
     * on Camera.init.
     */
    public static int avInitialize() {
        int ret = 0;
        camera = new Camera();
        camera.init(IOCTLAPIs.m_ip, IOCTLAPIs.m_tcpport, IOCTLAPIs.m_udpport);
        if (IOCTLAPIs.TcpOrUdp == -1) {
            // connect status = error
            ret = AV_ER_NOT_INITIALIZED;
        }
        return ret;
    }

    /**
     * Only sets camera.sessionState to 1. avClientReset restarts only while status is 0, so after this a
     * reset stops threads without restarting them.
     */
    public static int avDeInitialize() {
        camera.sessionState = 1;
        return 0;
    }

    /**
     * Connects before starting the command thread and returns 0 whatever happens.
     */
    public static int avClientStart()
    {
        int ret = 0;
        camera.connect();
        camera.startCommandThread();

        return ret;
    }

    /**
     * Same stop order as avClientReset, without the restart.
     */
    public static int avClientStop() {
        camera.stopAll();
        camera.stopCommandThread();
        return 0;
    }

    /**
     * Blocks the calling thread for about one second between stopping and restarting. An interrupt
     * during the sleep is only printed, and the reset goes on. It restarts only while sessionState
     * is 0, re-initializing the same Camera with the current IOCTLAPIs address.
     */
    public static void avClientReset() {        
        camera.stopAll();
        camera.stopCommandThread();
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        if (camera.sessionState == 0) {
            camera.init(IOCTLAPIs.m_ip, IOCTLAPIs.m_tcpport, IOCTLAPIs.m_udpport);
            camera.connect();
            camera.startCommandThread();
        }
    }

    public static int avClientFileStart() {
        camera.startThumbnailThread();
        return 0;
    }

    public static int avClientFileStop() {
        camera.stopThumbnailThread();
        return 0;
    }

    /**
     * Takes the head of camera.audioQueue under audioLock. The frame is removed before the size
     * check, so a too-small buffer loses it. Returns the payload length,
     * AV_ER_BUFPARA_MAXSIZE_INSUFF, or AV_ER_DATA_NOREADY when the queue is empty. avIndex and
     * outBufSize are not used.
     */
    public static int avRecvAudioData(int avIndex, byte[] audioBuffer, int bufferSize, byte[] audioInfo, int infoSize, int[] outBufSize) {
        int ret = 0;
        FrameQueue.Frame frame;

        // Peek and dequeue share one lock so two readers cannot both take the same frame. On an
        // empty queue peek gives null and dequeue does nothing.
        synchronized (camera.audioLock) {
            frame = camera.audioQueue.peek();
            camera.audioQueue.dequeue();
        }

        if (frame != null) {
            // The buffer must be strictly larger than the payload: a 1000-byte frame needs
            // bufferSize of at least 1001, and infoSize of at least 12.
            if ((bufferSize > frame.length) && (infoSize >= FRAME_INFO_SIZE)) { // frame queue
                // header:  flag      ---- 0~3
                //          timestamp ---- 4~11

                audioInfo[0] = (byte)((frame.frameType >> 24) & 0xFF);
                audioInfo[1] = (byte)((frame.frameType >> 16) & 0xFF);
                audioInfo[2] = (byte)((frame.frameType >> 8) & 0xFF);
                audioInfo[3] = (byte)((frame.frameType) & 0xFF);

                // ByteBuffer writes big-endian by default, so the timestamp lands most significant
                // byte first in bytes 4 to 11, matching the frame type bytes before it.
                ByteBuffer byteBuffer = ByteBuffer.allocate(8);

                byteBuffer.putLong(frame.timestamp);
                System.arraycopy(byteBuffer.array(), 0, audioInfo, 4, 8);

                ret = frame.length;
                System.arraycopy(frame.data, 0, audioBuffer, 0, frame.length);
            } else {
                ret = AV_ER_BUFPARA_MAXSIZE_INSUFF;
            }
        } else {
            // Returned right away when nothing is queued; callers are expected to poll again.
            ret = AV_ER_DATA_NOREADY;
        }

        return ret;
    }

    /**
     * Same contract as avRecvAudioData, but reads camera.videoQueue under videoLock.
     * camera.lastVideoFrame is set before the size check, so it changes even when the copy is
     * refused.
     */
    public static int avRecvFrameData(int avIndex, byte[] frameBuffer, int bufferSize, byte[] frameInfo, int infoSize, int[] outBufSize) {
        int ret = 0;
        FrameQueue.Frame frame;

        synchronized (camera.videoLock) {
            frame = camera.videoQueue.peek();
            camera.videoQueue.dequeue();
        }
        if (frame != null) {
            camera.lastVideoFrame = frame;
            if ((bufferSize > frame.length) && (infoSize >= FRAME_INFO_SIZE)) { // frame queue
                // header:  flag      ---- 0~3
                //          timestamp ---- 4~11

                frameInfo[0] = (byte)((frame.frameType >> 24) & 0xFF);
                frameInfo[1] = (byte)((frame.frameType >> 16) & 0xFF);
                frameInfo[2] = (byte)((frame.frameType >> 8) & 0xFF);
                frameInfo[3] = (byte)((frame.frameType) & 0xFF);

                ByteBuffer byteBuffer = ByteBuffer.allocate(8);

                byteBuffer.putLong(frame.timestamp);
                System.arraycopy(byteBuffer.array(), 0, frameInfo, 4, 8);

                ret = frame.length;
                System.arraycopy(frame.data, 0, frameBuffer, 0, frame.length);
            } else {
                ret = AV_ER_BUFPARA_MAXSIZE_INSUFF;
            }
        } else {
            ret = AV_ER_DATA_NOREADY;
        }

        return ret;
    }

    /**
     * Refused while recording. Before avInitialize it returns 0, the same value as the no-error
     * code, without doing anything.
     */
    public static int avCaptureLocalPicture(String path) {
        if (camera != null) {
            if (camera.isRecording())
                return AV_ER_LOCREC_ALREADY_RUN;

            return camera.sendSnapshot(path);
        }
        return 0;
    }

    /**
     * Returns 0 without recording when camera is null, so 0 alone does not prove a recording
     * started.
     */
    public static int avStartLocalRecVideo(String path, int fileType) {
        if (camera != null) {
            if (camera.isRecording())
                return AV_ER_LOCREC_ALREADY_RUN;

            return camera.startRecording(path, fileType);
        }
        return 0;
    }

    /**
     * Returns AV_ER_LOCREC_NOTYET_RUN when no recording runs; otherwise returns what stopRecording
     * gives.
     */
    public static int avStopLocalRecVideo(int fileType) {
        if (camera != null) {
            if (!camera.isRecording())
                return AV_ER_LOCREC_NOTYET_RUN;
            
            return camera.stopRecording(fileType);
        }
        return 0;
    }

    /**
     * Only queues a copy of the first infoSize bytes under commandLock and returns 0, so a 0 here
     * does not mean the device received it. avIndex is ignored. An infoSize larger than ioCtrlBuf
     * makes the copy throw inside the lock.
     */
    public static int avSendIOCtrl(int avIndex, int ioType, byte[] ioCtrlBuf, int infoSize) {
        synchronized (camera.commandLock)
        {
            camera.commandQueue.enqueue(ioCtrlBuf, infoSize, ioType);
        }

        return 0;
    }

    /**
     * Does not wait: avIndex and timeout are ignored, and an empty queue returns
     * AV_ER_SERV_NO_RESPONSE at once. The packet is removed before the size check, so a too-small
     * buffer loses it. Unlike the frame calls, infoSize equal to the length is enough. ioType[0]
     * is written only when the array has an element.
     */
    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] ioCtrlBuf, int infoSize, int timeout) {
        int ret = 0;
        IOCtrlQueue.IOCtrlPacket ioctrlPkt = null;

        synchronized (camera.responseLock) {
            ioctrlPkt = camera.responseQueue.peek();
            camera.responseQueue.dequeue();
        }

        if (ioctrlPkt != null) {
            if (infoSize >= ioctrlPkt.length) {
                System.arraycopy(ioctrlPkt.data, 0, ioCtrlBuf, 0, ioctrlPkt.length);

                ret = ioctrlPkt.length;
                if (ioType.length > 0) {
                    ioType[0] = ioctrlPkt.type;
                }
            } else {
                ret = AV_ER_BUFPARA_MAXSIZE_INSUFF;
            }
        } else {
            ret = AV_ER_SERV_NO_RESPONSE;
        }

        return ret;
    }

    public static void avGetFileList() {
        camera.startFileListThread();
    }

    public static void avStopGetFileList() {
        camera.stopFileListThread();
    }

    public static boolean avGetLocalRecStatus() {
        if (camera != null) {
            return camera.isRecording();
        }
        return false;
    }

    /**
     * Only adds the name to the camera's pending list; avClearThumbnail empties that list.
     */
    public static void avGetThumbnail(String filename) {
        camera.addPendingFile(filename);
    }

    public static void avClearThumbnail() {
        camera.clearPendingFiles();
    }

    public static int avDownloadFile(String filename) {
        return camera.startDownload(filename);
    }

    public static int avStopDownloadFile() {
        camera.stopDownload();
        return 0;
    }

    /**
     * Resumes control before starting playback and returns startPlayback's result; avPlaybackStop
     * undoes both in reverse.
     */
    public static int avPlaybackStart(String filename, int start) {
        int ret = 0;
        camera.resumeControl();
        ret = camera.startPlayback(filename, start);
        return ret;
    }

    public static int avMediaPause() {
        camera.pause();
        return 0;
    }

    public static int avMediaResume() {
        camera.resume();
        return 0;
    }

    public static int avPlaybackStop() {
        camera.stopControl();
        camera.pauseControl();
        return 0;
    }

    /**
     * Sets the Handler on the current Camera only, so it must come after avInitialize and be
     * repeated after any later avInitialize.
     */
    public static void avBindEvent(Handler h) {
        camera.handler = h;
    }
}
