/*
 * Manages one connection to a device. The connection has a command socket shared by four worker
 * threads (command queue, file list, thumbnail, download) and a media socket run either by
 * MediaThread in TCP mode or by ControlThread beside a UDP stream receiver. Callers must call init
 * before connect or the start methods, because init sets the host, the ports and the queues those
 * threads use. Only one worker talks on the command socket at a time: claimCommandSocket sets busy
 * to 1, and each worker sets it back to 0 after its reply. Replies carry a big-endian payload
 * length in bytes 2 and 3 and count as complete once length + 4 bytes have arrived. Results reach
 * the app through handler messages, fileInfoMap and responseQueue.
 */
package com.eltavo.StkCamSDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltavo.avi.AudioRecorder;
import com.eltavo.avi.AviWriter;
import com.eltavo.avi.AviStructs;
import com.eltavo.log.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public final class Camera {
	public FrameQueue audioQueue;
	public FrameQueue videoQueue;
	public IOCtrlQueue commandQueue;
	public IOCtrlQueue responseQueue;
	public int frameWidth;
	public int frameHeight;
	public FrameQueue.Frame lastVideoFrame;
	public Handler handler;
	public int linkState;
	public boolean active;
	public HashMap<String, AVIOCTRLDEFs.SFileInfo> fileInfoMap;
	/**
	 * 1 while a worker owns the command socket for one request and reply, 0 when the socket is
	 * free; each owner clears it itself.
	 */
	public volatile int busy;
	private volatile boolean commandWaiting; // the command thread waits for the socket, so the other threads hold back
	public int sessionState;
	public boolean ready;
	public Object videoLock;
	public Object audioLock;
	public Object commandLock;
	public Object responseLock;
	public Object listLock;
	public boolean recording;
	public int recorderType;
	public long startTimeMillis;
	public AviWriter aviWriter;
	public AudioRecorder mp4Recorder;
	public String label;
	public String description;
	public String note;
	/**
	 * Static, so every Camera instance shares it; init switches it to "UDP", which then picks the
	 * branch taken by connect, pause, resume and stopAll.
	 */
	public static String protocol = "TCP";
	/**
	 * Download progress and target size are static, so all instances share a single download's
	 * state; DownloadThread and startDownload read and write them directly.
	 */
	private static long downloadedBytes = 0L;
	private static long totalBytes = 0L;
	/**
	 * Partial download file that DownloadThread appends to and renames into place once all bytes
	 * have arrived.
	 */
	private static File tmpFile;
	private final String logTag = "StkCamSDK__Camera:";
	private Socket commandSocket;
	private DataOutputStream commandOut;
	private DataInputStream commandIn;
	private Socket mediaSocket;
	private DataOutputStream mediaOut;
	private DataInputStream mediaIn;
	private CommandThread commandThread;
	private FileListThread fileListThread;
	private ArrayList<String> pendingFiles;
	private ThumbnailThread thumbnailThread;
	private DownloadThread downloadThread;
	private MediaThread mediaThread;
	private UdpStreamClient udpReceiver;
	private ControlThread controlThread;
	private String host;
	private String tcpPort;
	private String udpPort;
	private String requestName;
	/**
	 * Start position that ControlThread.sendFileRequest packs big-endian into bytes 20 to 23 of
	 * the request.
	 */
	private int playbackStart;
	private int replyFlag;
	/**
	 * -1 means sendAndWait is still waiting for ControlThread to parse a reply; any other value
	 * ends the wait.
	 */
	private int replyResult;

	public Camera() {
		this.videoLock = new Object();
		this.audioLock = new Object();
		this.commandLock = new Object();
		this.responseLock = new Object();
		this.listLock = new Object();
		this.busy = 0;
		this.pendingFiles = new ArrayList<>();
		this.udpReceiver = null;
		this.active = false;
		this.recording = false;
		this.startTimeMillis = 0L;
		this.label = "";
		this.description = "";
		this.note = "";
		this.ready = false;
		this.recorderType = 1;
		this.aviWriter = new AviWriter();
		this.mp4Recorder = new AudioRecorder();
		this.frameWidth = 0;
		this.frameHeight = 0;
		this.mediaThread = null;
		this.commandThread = null;
		this.fileListThread = null;
		this.thumbnailThread = null;
		this.downloadThread = null;
		this.controlThread = null;
		this.linkState = 0;
		this.requestName = "";
		this.replyFlag = 0;
		this.replyResult = 0;
		this.playbackStart = 0;
		this.sessionState = 0;
		this.host = "";
		this.tcpPort = "";
	}

	// Looks for the 0xFF 0xC0 marker and returns the two 16-bit values that follow it.
	public static int findJpegSize(byte[] data, int length) {
		// Set to 1 right after a 0xFF byte. A following 0xC0 returns a value, any other byte
		// clears the flag, and another 0xFF sets it again, so a run of 0xFF bytes still matches.
		// In the JPEG start-of-frame layout, index+4 and index+6 are the height and width fields.
		// The first goes in the low 16 bits and the second in the high 16 bits. The method returns
		// 0 when no marker lies within the first length bytes.
		int markerSeen = 0;
		for(int index = 0; index < length; ++index) {
			if(markerSeen == 1) {
				if((data[index] & 255) == 192) {
					return ByteUtils.readShort(data, index + 4) | ByteUtils.readShort(data, index + 6) << 16;
				}

				markerSeen = 0;
			}

			if(markerSeen == 0 && (data[index] & 255) == 255) {
				markerSeen = 1;
			}
		}

		return 0;
	}

	// Reads a big-endian unsigned 16-bit value.
	private static int readUnsignedShort(byte[] data, int offset) throws IOException, NumberFormatException {
		// For example, bytes 0x01 0x90 give 256 + 144 = 400. The masks keep negative Java bytes
		// from sign-extending.
		return (data[offset] & 255) << 8 | (data[offset + 1] & 255);
	}

	private void closeMediaSocket() {
		// Streams are closed before the socket, and any exception is only printed, so stopAll
		// always goes on.
		try {
			if(this.mediaSocket != null) {
				DebugLog.log(2, "media socket closed");
				if(this.mediaOut != null) {
					this.mediaOut.close();
					this.mediaOut = null;
					this.mediaIn.close();
					this.mediaIn = null;
				}

				this.mediaSocket.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public int stopRecording(int recorder) {
		// Wall time since startRecording, in milliseconds, times 1000 gives microseconds for the
		// writers' close calls.
		long elapsed = (System.currentTimeMillis() - this.startTimeMillis) * 1000L;
		this.recording = false;
		// 0 selects the AVI writer and any other value selects mp4Recorder. The caller must pass
		// the same kind it gave startRecording, because recorderType is not consulted here.
		if(recorder == 0) {
			this.aviWriter.close(elapsed, this.frameWidth, this.frameHeight);
		}
		else {
			this.mp4Recorder.close(elapsed, this.frameWidth, this.frameHeight);
		}

		return 0;
	}

	public int startPlayback(String name, int start) {
		int result = 0;
		// Stored for the control thread, which copies up to 12 characters of it into its next file
		// request.
		this.requestName = name;
		if(this.udpReceiver != null) {
			this.udpReceiver.unpause();
		}

		try {
			Thread.sleep(50L);
		}
		catch(InterruptedException e) {
			e.printStackTrace();
		}

		// Blocks for up to about five seconds in sendAndWait. Frames queued before the reply are
		// then dropped so the queue starts with the requested stream. In TCP mode there is no
		// control thread and 0 is returned.
		if(this.controlThread != null) {
			result = this.controlThread.sendAndWait(start);
			if(this.videoQueue.items.size() > 0) {
				this.videoQueue.items.clear();
			}
		}

		return result;
	}

	/** Takes the command socket for one exchange if it is free; setting busy to 0 gives it back. */
	private synchronized boolean claimCommandSocket(boolean command) {
		// Synchronized so the test and the set of busy happen as one step among the four workers.
		// Non-command callers also give way while commandWaiting is set, so CommandThread gets the
		// next free turn.
		if(this.busy == 1 || (!command && this.commandWaiting)) {
			return false;
		}

		this.busy = 1;
		return true;
	}

	public void addPendingFile(String fileName) {
		// Guarded by listLock because ThumbnailThread removes names from the same list on its own
		// thread.
		synchronized(this.listLock) {
			this.pendingFiles.add(fileName);
		}
	}

	public void init(String host, String tcpPort, String udpPort) {
		// Sets the shared static for every instance. The queues must exist before connect, because
		// UdpStreamClient and the worker threads use them.
		protocol = "UDP";
		this.host = host;
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
		this.audioQueue = new FrameQueue();
		this.videoQueue = new FrameQueue();
		this.commandQueue = new IOCtrlQueue();
		this.responseQueue = new IOCtrlQueue();
	}

	public boolean isRecording() {
		return this.recording;
	}

	public int connect() {
		// TCP mode starts MediaThread only once. UDP mode replaces any running receiver on every
		// call but creates ControlThread only once. The method always returns 0, and connection
		// failures show up only as printed stack traces on the threads.
		if(protocol.equals("TCP")) {
			if(this.mediaThread == null) {
				this.mediaThread = new MediaThread();
				this.mediaThread.setPriority(5);
				this.mediaThread.start();
			}
		}
		else {
			if(this.udpReceiver != null) {
				this.udpReceiver.stop();
				this.udpReceiver = null;
			}

			int port = Integer.parseInt(this.udpPort);
			this.udpReceiver = new UdpStreamClient(port, this.videoQueue, this.audioQueue, this.videoLock, this.audioLock, this);
			this.udpReceiver.start();
			if(this.controlThread == null) {
				this.controlThread = new ControlThread();
				this.controlThread.start();
			}
		}

		return 0;
	}

	public int startDownload(String path) {
		// For "/sd/dl/FILE0001.AVI", fileName is "FILE0001.AVI" and directory is "/sd/dl/",
		// keeping the trailing slash that later paths rely on. fileInfoMap must already hold that
		// name from FileListThread.
		String[] parts = path.split("/");
		int result;
		if(parts.length > 1) {
			String fileName = parts[parts.length - 1];
			String directory = path.substring(0, path.length() - fileName.length());
			if(!new File(directory).exists()) {
				result = AVAPIs.AV_ER_PATH_NoEXIST;
			}
			else if(!this.fileInfoMap.containsKey(fileName)) {
				result = AVAPIs.AV_ER_FILENAME_INVALID;
			}
			else {
				AVIOCTRLDEFs.SFileInfo info = this.fileInfoMap.get(fileName);
				info.sFilePath = directory;
				File file = new File(path);
				Camera.downloadedBytes = file.length();
				Camera.totalBytes = info.nFileLength;
				// An existing file of a different size is moved aside (or deleted) before downloading.
				if(Camera.downloadedBytes != 0L && Camera.downloadedBytes != Camera.totalBytes) {
					// Tries backup names such as "FILE0001_1.AVI" up to "FILE0001_10.AVI" by
					// inserting "_n" after the first 8 characters. This needs sFileName to have at
					// least 12 characters. When all ten exist, the old file is deleted instead.
					String backupPath = null;
					int attempt = 0;
					boolean searching = true;
					while(searching && attempt < 10) {
						++attempt;
						String name = info.sFileName;
						String candidate = directory + name.substring(0, 8) + "_" + attempt + name.substring(8, 12);
						if(!new File(candidate).exists()) {
							backupPath = candidate;
							searching = false;
						}
					}

					if(backupPath != null) {
						file.renameTo(new File(backupPath));
					}
					else {
						file.delete();
					}
				}

				// The size goes into the temp name in hex, for example 1048576 gives
				// "FILE0001.AVI_100000.tmp". A partial file therefore resumes only for the same
				// file length. Its current length becomes the resume offset.
				String sizeHex = String.format("%x", Camera.totalBytes);
				Camera.tmpFile = new File(directory + info.sFileName + "_" + sizeHex + ".tmp");
				Camera.downloadedBytes = Camera.tmpFile.length();
				Camera.totalBytes = info.nFileLength;
				// A temp file larger than the expected size cannot be resumed, so it is deleted
				// and the download starts from offset 0.
				if(Camera.downloadedBytes > Camera.totalBytes) {
					Camera.tmpFile.delete();
					Camera.tmpFile = new File(directory + info.sFileName + "_" + sizeHex + ".tmp");
					Camera.downloadedBytes = 0L;
				}

				// downloadThread is cleared only by stopDownload, not when the download ends. The
				// caller must call stopDownload before the next download, and ThumbnailThread also
				// stays idle until then.
				if(this.downloadThread != null) {
					result = AVAPIs.AV_ER_DOWNLOAD_BUSY;
				}
				else {
					this.downloadThread = new DownloadThread();
					this.downloadThread.fileInfo = info;
					this.downloadThread.setPriority(5);
					this.downloadThread.start();
					result = 0;
				}
			}
		}
		else {
			result = AVAPIs.AV_ER_INVALID_ARG;
		}

		return result;
	}

	public int startRecording(String path, int recorder) {
		// Fresh AVI structures for each recording keep the index and headers of an earlier file
		// from carrying over. A failed open returns -1 and leaves recording false.
		this.startTimeMillis = System.currentTimeMillis();
		if(recorder == 0) {
			this.aviWriter.state = new AviStructs.AviState();
			this.aviWriter.indexBuffer = new AviStructs.IndexBuffer();
			this.aviWriter.headers = new AviStructs.HeaderSet();
			this.aviWriter.headers.index = new AviStructs.IndexTable();
			this.aviWriter.chunk = new AviStructs.ChunkInfo();
			if(this.aviWriter.open(path) != 0) {
				return -1;
			}
		}
		else {
			this.mp4Recorder.reset();
			if(this.mp4Recorder.open(path) != 0) {
				return -1;
			}
		}

		this.recorderType = recorder;
		this.recording = true;
		return 0;
	}

	public int sendSnapshot(String path) {
		int result;
		// Writes the raw bytes of the last stored video frame. The method returns -1 when no frame
		// has been stored yet.
		if(this.lastVideoFrame != null) {
			result = AviWriter.writeFile(path, this.lastVideoFrame.data, this.lastVideoFrame.length);
		}
		else {
			result = -1;
		}

		return result;
	}

	public void pause() {
		if(protocol.equals("TCP")) {
			if(this.mediaThread != null) {
				this.mediaThread.pause();
			}
		}
		else {
			if(this.udpReceiver != null) {
				this.udpReceiver.pause();
			}

			if(this.controlThread != null) {
				this.controlThread.pauseAndClear();
			}
		}
	}

	public void resumeControl() {
		if(this.controlThread != null) {
			this.controlThread.resumeOutput();
		}
	}

	public void pauseControl() {
		if(this.controlThread != null) {
			this.controlThread.pauseOutput();
		}
	}

	public void stopControl() {
		// The stop request is sent on ControlThread's next pass, about 10 ms later. Clearing
		// requestName means a later file request carries an empty name unless startPlayback sets
		// one.
		if(this.udpReceiver != null) {
			this.udpReceiver.pause();
		}

		if(this.controlThread != null) {
			this.controlThread.scheduleStop();
		}

		this.requestName = "";
	}

	public void resume() {
		if(protocol.equals("TCP")) {
			if(this.mediaThread != null) {
				this.mediaThread.unpause();
			}
		}
		else {
			// restartStreams writes the video and audio requests again on the media socket from
			// the caller's thread and ends keep-alive mode.
			if(this.udpReceiver != null) {
				this.udpReceiver.unpause();
			}

			if(this.controlThread != null) {
				this.controlThread.restartStreams();
			}
		}
	}

	public int startCommandThread() {
		if(this.commandThread == null) {
			this.commandThread = new CommandThread();
			this.commandThread.setPriority(5);
			this.commandThread.start();
		}

		return 0;
	}

	public void stopCommandThread() {
		// join is retried until it returns, because an interrupt is ignored. The worker sees
		// stopRequested within one loop pass, and the 2 s read timeout bounds a blocked read. The
		// socket is closed only after the thread has ended.
		if(this.commandThread != null) {
			this.commandThread.requestStop();
			boolean waiting = true;
			while(waiting) {
				try {
					this.commandThread.join();
					waiting = false;
				}
				catch(InterruptedException e) {
				}
			}

			this.commandThread = null;
		}

		try {
			if(this.commandSocket != null) {
				DebugLog.log(2, "command socket closed");
				if(this.commandOut != null) {
					this.commandOut.close();
					this.commandOut = null;
					this.commandIn.close();
					this.commandIn = null;
				}

				this.commandSocket.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public int startFileListThread() {
		// Unlike the other start methods, this one creates a new thread without checking whether
		// one is already running.
		this.fileListThread = new FileListThread();
		this.fileListThread.setPriority(5);
		this.fileListThread.start();
		return 0;
	}

	public int stopFileListThread() {
		if(this.fileListThread != null) {
			this.fileListThread.requestStop();
			boolean waiting = true;
			while(waiting) {
				try {
					this.fileListThread.join();
					waiting = false;
				}
				catch(InterruptedException e) {
				}
			}

			this.fileListThread = null;
			return 0;
		}

		return 0;
	}

	public void clearPendingFiles() {
		synchronized(this.listLock) {
			this.pendingFiles.clear();
		}
	}

	public void startThumbnailThread() {
		if(this.thumbnailThread == null) {
			this.thumbnailThread = new ThumbnailThread();
			this.thumbnailThread.setPriority(5);
			this.thumbnailThread.start();
		}
	}

	public void stopThumbnailThread() {
		if(this.thumbnailThread != null) {
			// The pending list is cleared first so the worker has nothing left to fetch while it
			// waits to see the stop flag.
			this.clearPendingFiles();
			this.thumbnailThread.requestStop();
			boolean waiting = true;
			while(waiting) {
				try {
					this.thumbnailThread.join();
					waiting = false;
				}
				catch(InterruptedException e) {
				}
			}

			this.thumbnailThread = null;
		}
	}

	public void stopAll() {
		// One waiting flag serves both branches, because only one branch runs for the current
		// protocol.
		boolean waiting = true;
		if(protocol.equals("TCP")) {
			if(this.mediaThread != null) {
				this.mediaThread.requestStop();
				while(waiting) {
					try {
						this.mediaThread.join();
						waiting = false;
					}
					catch(InterruptedException e) {
					}
				}

				this.mediaThread = null;
			}

			this.closeMediaSocket();
		}
		else {
			if(this.udpReceiver != null) {
				this.udpReceiver.stop();
				this.udpReceiver = null;
			}

			if(this.controlThread != null) {
				this.controlThread.requestStop();
				while(waiting) {
					try {
						this.controlThread.join();
						waiting = false;
					}
					catch(InterruptedException e) {
					}
				}

				this.controlThread = null;
			}

			this.closeMediaSocket();
		}
	}

	public void stopDownload() {
		if(this.downloadThread != null) {
			this.downloadThread.requestStop();
			boolean waiting = true;
			while(waiting) {
				try {
					this.downloadThread.join();
					waiting = false;
				}
				catch(InterruptedException e) {
				}
			}

			this.downloadThread = null;
		}
	}

	/**
	 * UDP-mode companion to UdpStreamClient. It owns the media socket and polls flags set by other
	 * threads every 10 ms. It sends file and stop requests on their behalf and sends keep-alives
	 * while output is paused.
	 */
	public final class ControlThread extends Thread {
		private boolean stopRequested;
		private boolean outputPaused;
		private boolean pendingRequest;
		private boolean pendingStopRequest;
		private boolean keepAliveEnabled;

		public ControlThread() {
			super();
			this.stopRequested = false;
			this.outputPaused = false;
			this.pendingRequest = false;
			this.pendingStopRequest = false;
			this.keepAliveEnabled = false;
		}

		private void sendFileRequest() {
			// The 24-byte request has a fixed 6-byte header and the UDP port big-endian in bytes 6
			// and 7 (for example 5000 gives 0x13 0x88). Bytes 8 to 19 hold up to 12 name
			// characters, each cut to its low byte, with zeros after the name, and bytes 20 to 23
			// hold playbackStart.
			try {
				int port = Integer.parseInt(Camera.this.udpPort);
				byte[] request = new byte[24];
				request[0] = (byte)0xFF;
				request[1] = 0x27;
				request[2] = 0x00;
				request[3] = 0x14;
				request[4] = 0x01;
				request[5] = 0x12;
				request[6] = (byte)(port >>> 8);
				request[7] = (byte)port;
				for(int index = 0; index < 12; ++index) {
					if(index < Camera.this.requestName.length()) {
						request[index + 8] = (byte)Camera.this.requestName.charAt(index);
					}
				}

				int start = Camera.this.playbackStart;
				System.arraycopy(new byte[]{(byte)(start >> 24 & 255), (byte)(start >> 16 & 255), (byte)(start >> 8 & 255), (byte)(start & 255)}, 0, request, 20, 4);
				if(Camera.this.mediaOut != null) {
					Camera.this.mediaOut.write(request);
					Camera.this.mediaOut.flush();
				}

				byte[] reply = new byte[2048];
				byte[] chunk = new byte[256];
				int received = 0;
				int attempts = 0;
				// At most five reads. Each can block for up to the 3 s socket timeout, and a
				// failed read counts as an attempt. If no complete reply arrives, replyResult
				// stays -1 and sendAndWait ends with its own timeout.
				while(attempts < 5) {
					int read;
					try {
						read = Camera.this.mediaIn.read(chunk);
					}
					catch(Exception e) {
						e.printStackTrace();
						read = 0;
					}

					++attempts;
					if(read > 0 && received + read < reply.length) {
						System.arraycopy(chunk, 0, reply, received, read);
						received += read;
					}

					if(received >= 4) {
						int length = (reply[2] & 255) * 256 + (reply[3] & 255);
						if(received >= length + 4) {
							// A 6-byte payload whose byte 5 is zero gives the 32-bit value at
							// offset 6 as the result. A nonzero byte 5 becomes the result itself,
							// and any other payload length gives 1.
							if(length == 6) {
								if((reply[5] & 255) == 0) {
									Camera.this.replyResult = ByteUtils.readInt(reply, 6);
									Camera.this.replyFlag = reply[5];
								}
								else {
									Camera.this.replyResult = reply[5];
								}
							}
							else {
								Camera.this.replyResult = 1;
							}

							DebugLog.dumpHex(reply, received);
							return;
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		private void sendStopRequest() {
			try {
				byte[] request = new byte[6];
				request[0] = (byte)0xFF;
				request[1] = 0x27;
				request[3] = 0x02;
				if(Camera.this.mediaOut != null) {
					Camera.this.mediaOut.write(request);
					Camera.this.mediaOut.flush();
				}

				byte[] reply = new byte[128];
				byte[] chunk = new byte[32];
				int received = 0;
				int attempts = 0;
				// Like sendFileRequest, this reads up to five times. It returns silently without
				// logging when the reply never covers length + 4 bytes.
				do {
					if(attempts >= 5) {
						return;
					}

					int read;
					try {
						read = Camera.this.mediaIn.read(chunk);
					}
					catch(Exception e) {
						e.printStackTrace();
						read = 0;
					}

					++attempts;
					if(read > 0 && received + read < reply.length) {
						System.arraycopy(chunk, 0, reply, received, read);
						received += read;
					}
				} while(received < 4 || received < (reply[2] & 255) * 256 + (reply[3] & 255) + 4);

				DebugLog.dumpHex(reply, received);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Hands the request to the run loop and waits up to about five seconds for its reply.
		public int sendAndWait(int start) {
			// The run loop sees pendingRequest within about 10 ms. The wait allows 500 sleeps of
			// 10 ms, about five seconds, then stores and returns 0.
			Camera.this.playbackStart = start;
			Camera.this.replyResult = -1;
			this.pendingRequest = true;
			int remaining = 500;
			while(Camera.this.replyResult == -1) {
				if(remaining-- > 0) {
					try {
						Thread.sleep(10L);
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					continue;
				}

				Camera.this.replyResult = 0;
				break;
			}

			return Camera.this.replyResult;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		public void pauseAndClear() {
			// Cleared under commandLock so CommandThread's peek and dequeue cannot interleave with
			// the clear.
			synchronized(Camera.this.commandLock) {
				IOCtrlQueue queue = Camera.this.commandQueue;
				if(queue.items != null && queue.items.size() > 0) {
					queue.items.clear();
				}
			}

			this.outputPaused = true;
		}

		public void resumeOutput() {
			this.outputPaused = false;
		}

		public void pauseOutput() {
			this.outputPaused = true;
		}

		public void restartStreams() {
			this.outputPaused = false;
			try {
				// These are the same 7-byte video and audio requests as in run, with the UDP port
				// in bytes 5 and 6, so the device resumes sending to the same port.
				int port = Integer.parseInt(Camera.this.udpPort);
				byte portHigh = (byte)(port >>> 8);
				byte portLow = (byte)port;
				byte[] videoRequest = new byte[7];
				videoRequest[0] = (byte)0xFF;
				videoRequest[1] = 0x05;
				videoRequest[3] = 0x03;
				videoRequest[4] = 0x01;
				videoRequest[5] = portHigh;
				videoRequest[6] = portLow;
				if(Camera.this.mediaOut != null) {
					Camera.this.mediaOut.write(videoRequest);
					Camera.this.mediaOut.flush();
				}

				byte[] audioRequest = new byte[7];
				audioRequest[0] = (byte)0xFF;
				audioRequest[1] = 0x06;
				audioRequest[3] = 0x03;
				audioRequest[4] = 0x01;
				audioRequest[5] = portHigh;
				audioRequest[6] = portLow;
				if(Camera.this.mediaOut != null) {
					Camera.this.mediaOut.write(audioRequest);
					Camera.this.mediaOut.flush();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		public void scheduleStop() {
			this.pendingStopRequest = true;
		}

		@Override
		public void run() {
			// Connects with a 5 s timeout and 3 s reads, then asks for video and audio on the UDP
			// port. If this fails, the loop still runs, and every later write is skipped while
			// mediaOut is null.
			try {
				Camera.this.mediaSocket = new Socket();
				Camera.this.mediaSocket.setSoTimeout(3000);
				Camera.this.mediaSocket.connect(new InetSocketAddress(Camera.this.host, Integer.parseInt(Camera.this.tcpPort)), 5000);
				Camera.this.mediaOut = new DataOutputStream(Camera.this.mediaSocket.getOutputStream());
				Camera.this.mediaIn = new DataInputStream(new BufferedInputStream(Camera.this.mediaSocket.getInputStream(), 200012));
				int port = Integer.parseInt(Camera.this.udpPort);
				byte portHigh = (byte)(port >>> 8);
				byte portLow = (byte)port;
				byte[] videoRequest = new byte[7];
				videoRequest[0] = (byte)0xFF;
				videoRequest[1] = 0x05;
				videoRequest[3] = 0x03;
				videoRequest[4] = 0x01;
				videoRequest[5] = portHigh;
				videoRequest[6] = portLow;
				Camera.this.mediaOut.write(videoRequest);
				Camera.this.mediaOut.flush();
				byte[] audioRequest = new byte[7];
				audioRequest[0] = (byte)0xFF;
				audioRequest[1] = 0x06;
				audioRequest[3] = 0x03;
				audioRequest[4] = 0x01;
				audioRequest[5] = portHigh;
				audioRequest[6] = portLow;
				Camera.this.mediaOut.write(audioRequest);
				Camera.this.mediaOut.flush();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			long lastKeepAlive = System.currentTimeMillis();
			while(!this.stopRequested) {
				// While output is paused, the loop sleeps in 100 ms steps and sends a keep-alive
				// once more than 5 s have passed since the last one.
				if(this.outputPaused) {
					long now = System.currentTimeMillis();
					if(now - lastKeepAlive <= 5000L) {
						try {
							Thread.sleep(100L);
						}
						catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						// Keep-alive packet every five seconds.
						try {
							byte[] keepAlive = new byte[5];
							keepAlive[0] = (byte)0xFF;
							keepAlive[1] = 0x05;
							keepAlive[3] = 0x01;
							if(Camera.this.mediaOut != null) {
								Camera.this.mediaOut.write(keepAlive);
								Camera.this.mediaOut.flush();
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}

						lastKeepAlive = now;
					}
				}

				if(this.pendingRequest) {
					// Each flag is cleared before its request is sent, so a new request set while
					// one is in progress is picked up on the next pass instead of being lost.
					this.pendingRequest = false;
					this.sendFileRequest();
				}

				if(this.pendingStopRequest) {
					this.pendingStopRequest = false;
					this.sendStopRequest();
				}

				try {
					Thread.sleep(10L);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends each packet from commandQueue on the command socket and puts the reply on
	 * responseQueue, tagged with the 16-bit value from reply bytes 0 and 1.
	 */
	private final class CommandThread extends Thread {
		private boolean stopRequested;
		private int retries;

		private CommandThread() {
			super();
			this.stopRequested = false;
			this.retries = 5;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			// Clearing busy after the connect frees the socket for the other workers. If the
			// connect fails, the thread ends and commandOut stays null, so the other workers keep
			// polling every 10 ms.
			try {
				Camera.this.commandSocket = new Socket();
				Camera.this.commandSocket.setSoTimeout(2000);
				Camera.this.commandSocket.connect(new InetSocketAddress(Camera.this.host, Integer.parseInt(Camera.this.tcpPort)), 5000);
				Camera.this.commandOut = new DataOutputStream(Camera.this.commandSocket.getOutputStream());
				Camera.this.commandIn = new DataInputStream(new BufferedInputStream(Camera.this.commandSocket.getInputStream(), 2048));
				Camera.this.busy = 0;
			}
			catch(Exception e) {
				e.printStackTrace();
				Camera.this.commandSocket = null;
				return;
			}

			while(!this.stopRequested) {
				IOCtrlQueue.IOCtrlPacket packet;
				synchronized(Camera.this.commandLock) {
					// Peek and dequeue happen under one lock so another thread cannot clear or
					// take the packet between the two calls.
					packet = Camera.this.commandQueue.peek();
					Camera.this.commandQueue.dequeue();
				}

				try {
					if(packet != null) {
						// Waits up to 100 × 10 ms, about one second, to claim the socket.
						// commandWaiting meanwhile makes the other workers give way.
						int wait = 100;
						Camera.this.commandWaiting = true;
						while(!Camera.this.claimCommandSocket(true) && wait > 0) {
							--wait;
							Thread.sleep(10L);
						}
						Camera.this.commandWaiting = false;

						Camera.this.commandOut.write(packet.data);
						Camera.this.commandOut.flush();
						byte[] reply = new byte[2048];
						byte[] chunk = new byte[256];
						int attempts = 0;
						int received = 0;
						// Every read counts toward the five retries, including reads that returned
						// data. A reply that is not complete after five reads is dropped.
						while(attempts < this.retries) {
							int read;
							try {
								read = Camera.this.commandIn.read(chunk);
							}
							catch(Exception e) {
								e.printStackTrace();
								read = 0;
							}

							++attempts;
							if(read > 0 && received + read < reply.length) {
								System.arraycopy(chunk, 0, reply, received, read);
								received += read;
							}

							if(received >= 4) {
								int length = (reply[2] & 255) * 256 + (reply[3] & 255);
								int command = (reply[0] & 255) * 256 + (reply[1] & 255);
								if(received >= length + 4) {
									synchronized(Camera.this.responseLock) {
										Camera.this.responseQueue.enqueue(reply, received, command);
									}

									break;
								}
							}
						}

						// Always released after the exchange, whether or not a reply was queued.
						Camera.this.busy = 0;
						continue;
					}

					Thread.sleep(10L);
				}
				catch(IOException e) {
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the file in slices over the command socket, starting at the temp file's length, and
	 * appends each slice to the temp file. It reports progress and the final result through the
	 * handler.
	 */
	private final class DownloadThread extends Thread {
		private boolean stopRequested;
		private long lastReplyLength;
		public AVIOCTRLDEFs.SFileInfo fileInfo;
		public long lastProgressTime;

		private DownloadThread() {
			super();
			this.stopRequested = false;
			this.lastReplyLength = -1L;
			this.fileInfo = null;
			this.lastProgressTime = 0L;
		}

		private void reportProgress() {
			// Sends at most one progress message per second. arg1 holds the low 28 bits and arg2
			// the rest. For example, 300,000,000 bytes (0x11E1A300) give arg1 = 31,564,544 and
			// arg2 = 1, which rebuild as arg2 << 28 | arg1.
			if(System.currentTimeMillis() - this.lastProgressTime > 1000L) {
				Message message = Camera.this.handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_PROGRESS);
				message.arg1 = ((int)(Camera.downloadedBytes & 0xfffffffL));
				message.arg2 = ((int)(Camera.downloadedBytes >> 28));
				message.obj = this.fileInfo;
				message.sendToTarget();
				this.lastProgressTime = System.currentTimeMillis();
			}
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			// The temp file is opened for writing and positioned at its end, so bytes from an
			// earlier stopped run are kept and new data is appended.
			int failures = 0;
			this.lastProgressTime = System.currentTimeMillis();
			try(RandomAccessFile file = new RandomAccessFile(Camera.tmpFile, "rw")) {
				file.seek(Camera.tmpFile.length());
				while(!this.stopRequested) {
					// Request bytes 6 to 16 hold the 11-character name made from the temp file
					// name without its dot, for example "FILE0001AVI" from "FILE0001.AVI_…". Bytes
					// 17 to 20 hold the low 32 bits of the current offset, big-endian.
					byte[] request = new byte[21];
					request[0] = 0x00;
					request[1] = (byte)0xA5;
					request[2] = 0x00;
					request[3] = 0x11;
					request[4] = 0x00;
					request[5] = 0x0B;
					System.arraycopy((Camera.tmpFile.getName().substring(0, 8) + Camera.tmpFile.getName().substring(9, 12)).getBytes(), 0, request, 6, 11);
					request[17] = (byte)(Camera.downloadedBytes >> 24 & 255L);
					request[18] = (byte)(Camera.downloadedBytes >> 16 & 255L);
					request[19] = (byte)(Camera.downloadedBytes >> 8 & 255L);
					request[20] = (byte)(Camera.downloadedBytes & 255L);
					if(Camera.this.commandOut == null) {
						Thread.sleep(10L);
						continue;
					}

					if(!Camera.this.claimCommandSocket(false)) {
						Thread.sleep(10L);
						continue;
					}

					Camera.this.commandOut.write(request);
					Camera.this.commandOut.flush();
					byte[] reply = new byte[65535];
					byte[] chunk = new byte[1024];
					this.lastReplyLength = -1L;
					int attempts = 0;
					int received = 0;
					// Here only empty or failed reads count as attempts, so a reply arriving in
					// many pieces is read in full as long as fewer than five reads fail.
					while(attempts < 5) {
						int read;
						try {
							read = Camera.this.commandIn.read(chunk);
						}
						catch(Exception e) {
							e.printStackTrace();
							read = 0;
						}

						if(read > 0 && received + read < reply.length) {
							System.arraycopy(chunk, 0, reply, received, read);
							received += read;
						}
						else {
							++attempts;
						}

						if(received < 4 || received < (reply[2] & 255) * 256 + (reply[3] & 255) + 4) {
							continue;
						}

						try {
							this.lastReplyLength = readUnsignedShort(reply, 2);
						}
						catch(NumberFormatException e) {
							this.lastReplyLength = 0L;
						}

						break;
					}

					// The socket is released before the stop check so a stopping download never
					// leaves it claimed.
					Camera.this.busy = 0;
					if(this.stopRequested) {
						break;
					}

					if(this.lastReplyLength >= 20L) {
						// A reply may carry up to three data blocks, each with a 24-byte header.
						int size = readUnsignedShort(reply, 22);
						// The first block's size is at offset 22 and its data starts at 24, and
						// byte 5 must equal 12. The next block header starts right after the data.
						// With a first size of 1000, the second header starts at 1024, its marker
						// byte is at 1025, its size at 1042 and its data at 1044.
						if(size > 0 && reply[5] == 12 && size + 24 <= received) {
							Camera.downloadedBytes += size;
							file.write(reply, 24, size);
							if(Camera.downloadedBytes >= Camera.totalBytes) {
								this.reportProgress();
								break;
							}

							if(size + 20 < this.lastReplyLength && size + 20 + 20 + 4 <= received) {
								int secondSize = readUnsignedShort(reply, size + 20 + 18 + 4);
								// Each further block is written only if its marker matches and all
								// its bytes were received, so a cut-off reply writes only its
								// complete blocks.
								if(secondSize > 0 && reply[size + 20 + 1 + 4] == 12 && size + 20 + 20 + 4 + secondSize <= received) {
									Camera.downloadedBytes += secondSize;
									file.write(reply, size + 20 + 20 + 4, secondSize);
									if(Camera.downloadedBytes >= Camera.totalBytes) {
										this.reportProgress();
										break;
									}

									if(size + 20 + 20 + secondSize < this.lastReplyLength && size + 20 + 20 + secondSize + 20 + 4 <= received) {
										int thirdSize = readUnsignedShort(reply, size + 20 + 20 + 18 + secondSize + 4);
										if(thirdSize > 0 && reply[size + 20 + 20 + secondSize + 1 + 4] == 12 && size + 20 + 20 + secondSize + 20 + 4 + thirdSize <= received) {
											Camera.downloadedBytes += thirdSize;
											file.write(reply, size + 20 + 20 + secondSize + 20 + 4, thirdSize);
										}
									}
								}
							}
						}

						this.reportProgress();
						if(Camera.downloadedBytes >= Camera.totalBytes) {
							this.reportProgress();
							break;
						}

						continue;
					}

					// Replies that are incomplete or shorter than 20 bytes count as failures. The
					// counter never resets, so a sixth such reply during the download ends it.
					++failures;
					if(failures > 5) {
						break;
					}
				}

				file.close();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// Only a complete download is renamed to its final name. A stopped or failed one keeps
			// its temp file, so the next startDownload resumes from its length.
			if(Camera.downloadedBytes >= Camera.totalBytes) {
				Camera.tmpFile.renameTo(new File(this.fileInfo.sFilePath + this.fileInfo.sFileName));
				Message message = Camera.this.handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_OK);
				message.obj = this.fileInfo;
				message.sendToTarget();
			}
			else {
				Message message = Camera.this.handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_ERROR);
				message.obj = this.fileInfo;
				message.sendToTarget();
			}
		}
	}

	/**
	 * Pages through the device's file list over the command socket, fills a new fileInfoMap and
	 * then sends the whole list to the handler in one message.
	 */
	private final class FileListThread extends Thread {
		private boolean stopRequested;
		private int replyCode;

		private FileListThread() {
			super();
			this.stopRequested = false;
			this.replyCode = -1;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			int done = 0;
			int offset = 0;
			// The map is replaced rather than cleared. Thumbnail lookups then see only this
			// listing, and names queued from an earlier listing are no longer found.
			Camera.this.fileInfoMap = new HashMap<>();
			try {
				while(done == 0 && !this.stopRequested) {
					// Bytes 4 to 7 hold the index of the first record big-endian. Bytes 10 and 11
					// read as 400, the same count the parser treats as a full page.
					byte[] request = new byte[12];
					request[1] = (byte)0xA1;
					request[3] = 0x08;
					request[4] = (byte)(offset >> 24);
					request[5] = (byte)(offset >> 16);
					request[6] = (byte)(offset >> 8);
					request[7] = (byte)offset;
					request[8] = 0x00;
					request[9] = 0x00;
					request[10] = 0x01;
					request[11] = (byte)0x90;
					if(Camera.this.commandOut == null) {
						Thread.sleep(10L);
						continue;
					}

					if(!Camera.this.claimCommandSocket(false)) {
						Thread.sleep(10L);
						continue;
					}

					Camera.this.commandOut.write(request);
					Camera.this.commandOut.flush();
					byte[] reply = new byte[65535];
					byte[] chunk = new byte[1024];
					this.replyCode = -1;
					int attempts = 0;
					int received = 0;
					while(attempts < 5) {
						int read;
						try {
							read = Camera.this.commandIn.read(chunk);
						}
						catch(Exception e) {
							e.printStackTrace();
							read = 0;
						}

						if(read > 0 && received + read < reply.length) {
							System.arraycopy(chunk, 0, reply, received, read);
							received += read;
						}
						else {
							++attempts;
						}

						if(received < 4 || received < (reply[2] & 255) * 256 + (reply[3] & 255) + 4) {
							continue;
						}

						try {
							this.replyCode = readUnsignedShort(reply, 2);
						}
						catch(NumberFormatException e) {
							this.replyCode = 0;
						}

						break;
					}

					Camera.this.busy = 0;
					// replyCode is the payload length. 0 ends the listing, and an incomplete reply
					// leaves it at -1, which also ends the listing through the last branch.
					if(this.replyCode == 0) {
						done = 1;
					}
					else if(this.replyCode > 0) {
						// The list arrives in 36-byte records, at most 400 per reply.
						if(this.replyCode % 36 == 0) {
							// For example, 14,400 bytes give 400 records and the next page is
							// requested at offset + 400. 7,200 bytes give 200 records and mark the
							// last page.
							int count = this.replyCode / 36;
							if(count != 400) {
								done = 1;
							}
							else {
								offset += 400;
							}

							if(count > 0) {
								for(int index = 0; index < count; ++index) {
									AVIOCTRLDEFs.SFileInfo info = new AVIOCTRLDEFs.SFileInfo();
									byte[] record = new byte[36];
									// Each record starts 6 bytes into the reply plus 36 per index.
									// Its first 30 ASCII bytes are comma-separated (name, yyyymmdd
									// date, hhmmss time, protect flag), and bytes 30 to 33 hold
									// the length big-endian.
									int position = index * 36 + 2 + 4;
									System.arraycopy(reply, position, record, 0, 30);
									String[] fields = new String(record, "ASCII").split(",");
									long length = ((((long)(reply[position + 30] & 255) << 8) + (reply[position + 31] & 255) << 8)
											+ (reply[position + 32] & 255) << 8) + (reply[position + 33] & 255);
									if(fields.length >= 4) {
										info.sFileName = fields[0];
										// The date is reordered to "dd-mm-yyyy hh:mm:ss".
										info.sDateTime = fields[1].substring(6, 8) + "-" + fields[1].substring(4, 6) + "-" + fields[1].substring(0, 4) + " " + fields[2].substring(0, 2) + ":" + fields[2].substring(2, 4) + ":" + fields[2].substring(4, 6);
										String lengthText;
										// Each unit is picked by strict thresholds. For example,
										// 5,242,880 bytes gives 5120 / 1024.0 = "5.00 MB". Files
										// shorter than 1024 bytes are skipped with continue and
										// never enter the map, and exactly 1024 bytes gives "1KB".
										if(length > 1073741824L) {
											lengthText = String.format("FileSize: %.02f GB", (int)(length / 1048576L) / 1024.0F);
										}
										else if(length > 1048576L) {
											lengthText = String.format("FileSize: %.02f MB", (int)(length / 1024L) / 1024.0F);
										}
										else if(length > 1024L) {
											lengthText = String.format("FileSize: %.02f KB", length / 1024.0F);
										}
										else {
											if(length != 1024L) {
												continue;
											}

											lengthText = "FileSize: 1KB";
										}

										info.sFileLengthTxt = lengthText;
										info.nFileLength = length;
										// A protect field starting with "0" marks the file as
										// protected.
										if(fields[3].subSequence(0, 1).equals("0")) {
											info.bFileProtect = true;
										}
										else {
											info.bFileProtect = false;
										}
									}

									Camera.this.fileInfoMap.put(info.sFileName, info);
								}
							}
						}
						else if(this.replyCode == 1) {
							// A 1-byte payload logs byte 4 and leaves done at 0, so the same
							// offset is requested again.
							Log.e(logTag, "FW error code=" + reply[4]);
						}
						else {
							done = 1;
						}
					}
					else if(this.replyCode != 4) {
						done = 1;
					}
				}

				// Sent even when the thread was stopped early, with a copy of whatever records
				// arrived so far.
				Message message = new Message();
				message.what = AVAPIs.AV_MSG_FILELIST_READY;
				message.obj = new ArrayList<>(Camera.this.fileInfoMap.values());
				Camera.this.handler.sendMessage(message);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * TCP-mode media thread. It opens the media socket and asks for video and audio without a UDP
	 * port, then idles until stopRequested is set.
	 */
	private final class MediaThread extends Thread {
		private int readCount;
		private long lastPingTime;
		private long lastSendTime;
		private boolean stopRequested;
		private boolean outputPaused;
		private int connectState;
		private int pendingState;
		public float level;

		private MediaThread() {
			super();
			this.readCount = 0;
			this.lastPingTime = 0L;
			this.lastSendTime = 0L;
			this.stopRequested = false;
			this.outputPaused = false;
			this.connectState = 1;
			this.pendingState = -1;
			this.level = 0f;
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		public void pause() {
			this.outputPaused = true;
		}

		public void unpause() {
			this.outputPaused = false;
		}

		@Override
		public void run() {
			// Uses the same connect and 3 s read timeout as ControlThread, but sends the shorter
			// 5-byte requests that carry no port.
			this.readCount = 0;
			try {
				Camera.this.mediaSocket = new Socket();
				Camera.this.mediaSocket.setSoTimeout(3000);
				Camera.this.mediaSocket.connect(new InetSocketAddress(Camera.this.host, Integer.parseInt(Camera.this.tcpPort)), 5000);
				Camera.this.mediaOut = new DataOutputStream(Camera.this.mediaSocket.getOutputStream());
				Camera.this.mediaIn = new DataInputStream(new BufferedInputStream(Camera.this.mediaSocket.getInputStream(), 200012));
				byte[] videoRequest = new byte[5];
				videoRequest[0] = (byte)0xFF;
				videoRequest[1] = 0x05;
				videoRequest[3] = 0x01;
				videoRequest[4] = 0x01;
				Camera.this.mediaOut.write(videoRequest);
				Camera.this.mediaOut.flush();
				byte[] audioRequest = new byte[5];
				audioRequest[0] = (byte)0xFF;
				audioRequest[1] = 0x06;
				audioRequest[3] = 0x01;
				audioRequest[4] = 0x01;
				Camera.this.mediaOut.write(audioRequest);
				Camera.this.mediaOut.flush();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			while(!this.stopRequested) {
				// outputPaused is set back to true every 100 ms, so it is true whenever the thread
				// is idle.
				this.outputPaused = true;
				try {
					Thread.sleep(100L);
				}
				catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches thumbnails for names queued with addPendingFile, one at a time over the command
	 * socket, and sends each decoded bitmap to the handler.
	 */
	private final class ThumbnailThread extends Thread {
		private boolean stopRequested;
		private int replyCode;
		private byte[] imageBuffer;

		private ThumbnailThread() {
			super();
			this.stopRequested = false;
			this.replyCode = -1;
			// One 1 MiB buffer is reused for every thumbnail. Accepted images are at most 204,800
			// bytes, so they always fit.
			this.imageBuffer = new byte[1048576];
		}

		public void requestStop() {
			this.stopRequested = true;
		}

		@Override
		public void run() {
			// Stays idle while any download thread exists, so downloads get the command socket to
			// themselves.
			while(!this.stopRequested) {
				if(Camera.this.downloadThread != null) {
					try {
						Thread.sleep(50L);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}

				int pendingCount;
				synchronized(Camera.this.listLock) {
					pendingCount = Camera.this.pendingFiles.size();
				}

				if(pendingCount <= 0) {
					try {
						Thread.sleep(50L);
					}
					catch(InterruptedException e) {
						e.printStackTrace();
					}

					continue;
				}

				String fileKey;
				synchronized(Camera.this.listLock) {
					// Names are taken oldest first, under listLock because addPendingFile may add
					// names from other threads.
					fileKey = Camera.this.pendingFiles.remove(0);
				}

				// A name left over from an earlier list is no longer in the map and is passed over.
				AVIOCTRLDEFs.SFileInfo info = Camera.this.fileInfoMap.get(fileKey);
				// A status of 1 means the thumbnail has already been delivered.
				if(info == null || info.bmpFileThumbStatus == 1) {
					continue;
				}

				String name = "" + info.sFileName;
				// Only 8.3 names with the dot at index 8 are accepted. "FILE0001.AVI" becomes the
				// 11-character request name "FILE0001THN", which fills request bytes 6 to 16
				// exactly.
				if(name.length() != 12 || name.indexOf(".") != 8) {
					continue;
				}

				String thumbName = name.substring(0, 8) + "THN";
				// Thumbnails are only requested when a single media file uses this base name.
				int matches = 0;
				// Counts how many of the four media extensions exist for this base name in the
				// listing.
				String candidate = name.substring(0, 8) + ".JPG";
				if(Camera.this.fileInfoMap.get(candidate) != null) {
					matches = 1;
				}

				candidate = name.substring(0, 8) + ".AVI";
				if(Camera.this.fileInfoMap.get(candidate) != null) {
					++matches;
				}

				candidate = name.substring(0, 8) + ".MOV";
				if(Camera.this.fileInfoMap.get(candidate) != null) {
					++matches;
				}

				candidate = name.substring(0, 8) + ".MP4";
				if(Camera.this.fileInfoMap.get(candidate) != null) {
					++matches;
				}

				if(matches > 1) {
					continue;
				}

				try {
					int loaded = 0;
					int failures = 0;
					while(true) {
						// Checks again inside the retry loop so a download started meanwhile takes
						// priority.
						if(Camera.this.downloadThread != null) {
							try {
								Thread.sleep(50L);
							}
							catch(InterruptedException e) {
								e.printStackTrace();
							}

							continue;
						}

						// Uses the same request layout as DownloadThread with offset 0. Only the
						// first data block of the single reply is used.
						byte[] request = new byte[21];
						request[0] = 0x00;
						request[1] = (byte)0xA5;
						request[2] = 0x00;
						request[3] = 0x11;
						request[4] = 0x00;
						request[5] = 0x0B;
						System.arraycopy(thumbName.getBytes(), 0, request, 6, 11);
						request[17] = 0x00;
						request[18] = 0x00;
						request[19] = 0x00;
						request[20] = 0x00;
						if(Camera.this.commandOut == null) {
							Thread.sleep(10L);
							continue;
						}

						if(!Camera.this.claimCommandSocket(false)) {
							Thread.sleep(10L);
							continue;
						}

						Camera.this.commandOut.write(request);
						Camera.this.commandOut.flush();
						byte[] reply = new byte[65535];
						byte[] chunk = new byte[1024];
						this.replyCode = -1;
						int attempts = 0;
						int received = 0;
						while(attempts < 5) {
							int read;
							try {
								read = Camera.this.commandIn.read(chunk);
							}
							catch(Exception e) {
								e.printStackTrace();
								read = 0;
							}

							if(read > 0 && received + read < reply.length) {
								System.arraycopy(chunk, 0, reply, received, read);
								received += read;
							}
							else {
								++attempts;
							}

							if(received < 4 || received < (reply[2] & 255) * 256 + (reply[3] & 255) + 4) {
								continue;
							}

							try {
								this.replyCode = readUnsignedShort(reply, 2);
							}
							catch(NumberFormatException e) {
								this.replyCode = 0;
							}

							break;
						}

						Camera.this.busy = 0;
						int imageLength;
						// Replies under 20 bytes are retried up to five more times before the file
						// is dropped. A zero-size block counts as loaded with an empty image,
						// which then fails to decode.
						if(this.replyCode >= 20) {
							int length = readUnsignedShort(reply, 22);
							if(length <= 204800) {
								if(length > 0 && reply[5] == 12 && length + 24 <= received) {
									System.arraycopy(reply, 24, this.imageBuffer, 0, length);
									imageLength = length;
									loaded = 1;
								}
								else if(length == 0) {
									loaded = 1;
									imageLength = 0;
								}
								else {
									imageLength = 0;
								}
							}
							else {
								imageLength = 0;
							}
						}
						else {
							++failures;
							if(failures <= 5) {
								continue;
							}

							imageLength = 0;
						}

						if(loaded == 1) {
							if(imageLength >= this.imageBuffer.length) {
								imageLength = this.imageBuffer.length;
							}

							byte[] image = new byte[imageLength];
							System.arraycopy(this.imageBuffer, 0, image, 0, imageLength);
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 2 decodes at half width and half height, which
							// reduces memory per thumbnail.
							options.inSampleSize = 2;
							options.inPurgeable = true;
							Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(image), null, options);
							if(bitmap != null) {
								info.bmpFileThumbStatus = 1;
								Camera.this.fileInfoMap.put(fileKey, info);
								Message message = Camera.this.handler.obtainMessage(AVAPIs.AV_MSG_FILETHUMBNAIL_ONE_READY);
								AVIOCTRLDEFs.SThumbNail thumbnail = new AVIOCTRLDEFs.SThumbNail();
								thumbnail.sFileName = fileKey;
								thumbnail.bmpThumbnail = bitmap;
								message.obj = thumbnail;
								message.sendToTarget();
								break;
							}

							// First decoding failure queues the file once more; a second one resets the status.
							if(info.bmpFileThumbStatus == 0) {
								// The status cycles from 0 to -1 when the file is requeued, then
								// from -1 back to 0 after a second decode failure, and the file is
								// not queued again.
								info.bmpFileThumbStatus = -1;
								Camera.this.fileInfoMap.put(fileKey, info);
								Camera.this.addPendingFile(fileKey);
								break;
							}

							info.bmpFileThumbStatus = 0;
							Camera.this.fileInfoMap.put(fileKey, info);
						}

						break;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
