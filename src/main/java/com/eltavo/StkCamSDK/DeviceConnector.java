/*
 * Probes a device at host. It opens a TCP connection with a 3-second timeout, and in mode 1 that
 * connection alone counts as success. In mode 0 it sends a fixed 7-byte message over TCP, binds
 * the local UDP port udpPort, and waits for a datagram whose first two bytes are 112 and 9.
 * Afterwards it sends a 5-byte closing message and waits 500 ms. The socket and stream fields are
 * shared between the caller and the connect thread; the caller reads or closes them only after
 * joining the thread.
 */
package com.eltavo.StkCamSDK;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One-shot probe. Each connect call starts a thread, waits for it to end, then closes every socket
 * and stream, so nothing stays open. status is still 0 if the thread ended without a result.
 */
public final class DeviceConnector {
    private DataInputStream inputStream;
    private DataOutputStream outputStream;
    private DatagramSocket udpSocket;
    private String host;

    public int udpPort = 15566;
    public int tcpPort = 5566;
    public String key  = "123456789ABCDEF0";
    public String token = "";
    /**
     * Mode 0 leaves it at 0 when no matching datagram arrives, so 0 after a probe means no reply,
     * not success.
     */
    public volatile int status = 0; // 1 - success, -1 - failed

    private Socket tcpSocket;

    // waits for the connect thread to end, then closes everything
    private void closeStreams()
    {
        try {
            // The thread has then opened all it opens and sent its closing message, and its status
            // is final; its own timeouts end it within about 6 seconds.
            connectThread.join();

            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaced on each connect call; closeStreams joins whichever one is current.
     */
    private ConnectThread connectThread = null;

    private void startConnectThread(int mode) {
        // Reset before the thread starts, so a result from an earlier probe on the same object is
        // not read back.
        status = 0;
        connectThread = new ConnectThread(mode);
        connectThread.start();
    }

    /**
     * A non-numeric port makes parseInt throw before any thread starts. Otherwise the caller
     * blocks until the probe ends and the streams are closed.
     */
    public final void connectTcp(String host, String portTcp) {
        this.host = host;
        this.tcpPort = Integer.parseInt(portTcp);
        startConnectThread(1);
        closeStreams();
    }

    public final void connectTcpUdp(String host, String portTcp, String portUdp) {
        this.host = host;
        this.tcpPort = Integer.parseInt(portTcp);
        this.udpPort = Integer.parseInt(portUdp);
        startConnectThread(0);
        closeStreams();
    }

    private final class ConnectThread extends Thread {
        int mode = 0;

        public ConnectThread(int mode) {
            this.mode = mode;
        }

        @Override
        public final void run() {
            try {
                tcpSocket = new Socket();
                tcpSocket.setSoTimeout(1000);
                // Any failure up to here sets -1 and returns before streams exist. closeStreams
                // still closes tcpSocket, because it was assigned before connect.
                tcpSocket.connect(new InetSocketAddress(host, tcpPort), 3000);

                outputStream = new DataOutputStream(tcpSocket.getOutputStream());
                inputStream = new DataInputStream(tcpSocket.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;

                return;
            }
            if (this.mode == 1) {
                status = 1;
            } else {
                try {
                    byte[] sendBuf = new byte[7];

                    sendBuf[0] = (byte)0xFF;
                    sendBuf[1] = (byte)0x05;

                    sendBuf[2] = (byte)0;
                    sendBuf[3] = 3;
                    sendBuf[4] = (byte) 1;
                    sendBuf[5] = 60;
                    sendBuf[6] = (byte) 0xCE;

                    outputStream.write(sendBuf);
                    outputStream.flush();

                    // If binding fails, the exception is only printed and udpSocket stays null.
                    // The wait loop is then skipped and status stays 0.
                    udpSocket = new DatagramSocket(udpPort);
                    udpSocket.setSoTimeout(800);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (udpSocket != null) {
                    // At most three receives of 800 ms each, about 2.4 s. A datagram that is too
                    // short or does not match uses up one attempt, and so does a timeout.
                    int count = 3;
                    while ((count--) > 0) {
                        try {
                            DatagramPacket dgpkt = new DatagramPacket(new byte[32], 32);
                            udpSocket.receive(dgpkt);
                            if (dgpkt.getLength() >= 4) {
                                int B0 = dgpkt.getData()[0] & 255;
                                int B1 = dgpkt.getData()[1] & 255;
                                // Only bytes 0 and 1 are compared, although at least 4 bytes are
                                // required.
                                if (B0 == 112 && B1 == 9) {
                                    status = 1;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Always true here, since the earlier return covers a failed connect. The closing
                // message is sent whether or not a reply matched, and the 500 ms sleep delays
                // closeStreams by that much after it.
                if (tcpSocket != null) {
                    try {
                        byte[] sendBuf = new byte[5];

                        sendBuf[0] = (byte)0xFF;
                        sendBuf[1] = (byte)0x05;
                        sendBuf[2] = (byte)0;
                        sendBuf[3] = (byte)1;
                        sendBuf[4] = (byte)0;

                        outputStream.write(sendBuf);
                        outputStream.flush();

                        Thread.sleep(500);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
