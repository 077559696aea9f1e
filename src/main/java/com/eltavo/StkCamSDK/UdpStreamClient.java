/*
 * Receives a camera's UDP stream on a local port, rebuilds fragmented frames and hands them to
 * video, audio and recording consumers. start opens the socket and launches two threads.
 * PacketReceiver reads each datagram's fragments and rebuilds 0x7009 frames in four sequence-keyed
 * slots and 0x700A frames in two slots. handleFrame then splits each rebuilt buffer into
 * 12-byte-header chunks, classifies them and pushes them into the caller's video or audio queue.
 * While session.recording is set, accepted chunks also go into frameQueue under frameLock, which
 * FrameDispatcher drains into the AVI or MP4 recorder; both threads derive session.linkState from
 * idle time.
 */
package com.eltavo.StkCamSDK;

import com.eltavo.avi.AudioRecorder;
import com.eltavo.log.DebugLog;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public final class UdpStreamClient
{
	/**
	 * Size of the single reused receive buffer, so any datagram bytes beyond 1500 are cut off by
	 * DatagramPacket.
	 */
	private static final int UDP_PACKET_SIZE = 1500;
	// The app's frame buffers hold 200000 bytes; a frame claiming more than this is dropped
	// rather than allocated.
	private static final int FRAME_MAX_SIZE = 1 << 20;

	public float frameRate;
	public float bitRate;

	/**
	 * Set by handleFrame for each chunk and kept between chunks, so a chunk that matches no marker
	 * reuses the previous classification.
	 */
	public int frameType, nalType;

	public long idleTime; // time consecutively without a dispatched frame
	/**
	 * Milliseconds without an accepted chunk, counted by the receiver only while not recording; it
	 * drives linkState in that mode.
	 */
	public long receiveIdleTime;

	private DatagramSocket socket;

	public int status;

	/**
	 * Recording queue shared by both threads and guarded by frameLock; it is created fresh by
	 * start, so it is null before the first start.
	 */
	public FrameQueue frameQueue;

	public int mode = 0;

	public int port = 15566;

	public String hexKey = "123456789ABCDEF0";
	public String label = "";

	private PacketReceiver receiveThread = null;
	private FrameDispatcher dispatchThread = null;

	/**
	 * Guards frameQueue so the dispatcher's peek and dequeue pair cannot interleave with the
	 * receiver's enqueue.
	 */
	public Object frameLock = new Object();

	byte[] keyBytes = new byte[16];
	byte[] blockBytes = new byte[16];

	// reassembly slots for fragmented 0x7009 frames
	final int channelCount = 4;
	byte[][] channelBuffers = new byte[channelCount][];
	int channelIndex = 0;
	int[] channelFill = new int[channelCount];
	int[] channelSeq = new int[channelCount];
	int[] channelCapacity = new int[channelCount];
	int[] channelExpected = new int[channelCount];

	/**
	 * Sequence of the last accepted H.264 frame; -1 means none yet, so predicted frames are
	 * dropped until the first IDR frame arrives.
	 */
	int lastSequence = -1;

	int primaryBufferSize = 51200;
	int secondaryBufferSize = 51200;
	int primaryBufferUsed = 0;
	int secondaryBufferUsed = 0;

	// two reassembly buffers for fragmented 0x700A frames
	byte[] frameBuffer = null;
	int frameFill = 0;
	int frameId = 0;

	byte[] secondFrameBuffer = null;
	int secondFrameFill = 0;
	int secondFrameId = 0;

	private int sessionStamp = 0;
	private int phase = 0;

	public int lostCount = 0;

	public final int retryLimit = 15;
	public final int retryInterval = 5;

	public int channelAssignCount = 0;
	public int channelAssignTotal = 0;

	public boolean enabled = true;

	private List pendingFrames = new ArrayList<>();

	/**
	 * Caller-owned output queues, guarded by the caller-supplied videoLock and audioLock so
	 * readers elsewhere can share them.
	 */
	public FrameQueue videoQueue;
	public FrameQueue audioQueue;

	private Camera session;

	public Object videoLock, audioLock;

	/**
	 * Only stores the collaborators; no socket is opened and no thread runs until start is called.
	 */
	public UdpStreamClient(int listenPort, FrameQueue videoQueue, FrameQueue audioQueue, Object videoLock, Object audioLock, Camera session)
    {
    	this.videoQueue=videoQueue;
        this.audioQueue=audioQueue;
    	port=listenPort;
    	phase=1;
    	this.session=session;
    	enabled=DebugLog.enabled;
    	this.videoLock=videoLock;
    	this.audioLock=audioLock;
        DebugLog.log(4, ""+videoQueue);
    }

    /**
     * Closes any previous socket first, since a second bind to the same port would fail. The 3000
     * ms timeout makes receive return regularly so the receiver can do idle accounting, and the
     * receive buffer is raised to 261120 bytes. Returns -1 on any failure, 0 otherwise.
     */
    private int openSocket() {
    	try { 
         	if (socket != null) {
         		socket.close();
         		socket = null;
         	}
         	socket = new DatagramSocket(port);
         	socket.setSoTimeout(3000);
         	socket.setReceiveBufferSize(255*1024);
         }
         catch (Exception e) {
         	e.printStackTrace();
        	DebugLog.log(3, e.getClass().toString());
             return -1;
         }
		return 0;
    }

    /**
     * Resets all reassembly and statistics state and creates frameQueue before starting the
     * threads, because both threads use it from their first loop. If the socket cannot be opened
     * nothing is started.
     */
    public final void start()
    {
		if(openSocket() != 0) return;
		
    	status = 0;
    	sessionStamp = 0;
        for (channelIndex = 0; channelIndex < channelCount; channelIndex++)
        {
            channelBuffers[channelIndex] = null;
            channelFill[channelIndex] = 0;
            channelSeq[channelIndex] = 0;
            channelExpected[channelIndex] = 0;
            channelCapacity[channelIndex]=0;
        }

        frameFill = 0;
        frameId = 0;
        secondFrameFill = 0;
        secondFrameId = 0;
        
        frameRate = 0;
        bitRate = 0;

        channelAssignCount = 0;
        channelAssignTotal = 0;
        lastSequence = -1;
        
        frameQueue = new FrameQueue();

        receiveThread=new PacketReceiver();
        receiveThread.start();
        
        dispatchThread = new FrameDispatcher();
        dispatchThread.start();
    }
    
    /**
     * Closing the socket in pauseReceiving makes a blocked receive throw, so the receiver reaches
     * its paused check within one loop.
     */
    public final void pause()
    {
    	if (receiveThread != null)
    		receiveThread.pauseReceiving();
		if (dispatchThread != null)
			dispatchThread.pause();
    }
    
    /**
     * The receiver clears paused only if its new socket opens, so a bind failure leaves it paused.
     */
    public final void unpause()
    {
    	if (receiveThread != null)
    		receiveThread.reopenSocket();
		if (dispatchThread != null)
			dispatchThread.unpause();
    }
    
    /**
     * Closes the socket before halting the receiver so a blocked receive wakes at once rather than
     * after its 3000 ms timeout; each thread is then interrupted and joined, so on return neither
     * thread is running.
     */
    public final void stop() 
    {
    	try {
    		Thread.sleep(1000);
    		if (socket != null) {
    			socket.close();
    			socket = null;
    		}
    	} 
    	catch (Exception e) {
    		DebugLog.log(2, e.toString());
    	}
    
		if (receiveThread != null)
			receiveThread.halt();
		if (receiveThread != null) {
			try {
				receiveThread.interrupt();
				receiveThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			receiveThread = null;
		}
		if (dispatchThread != null)
			dispatchThread.halt();
		if (dispatchThread != null) {
			try {
				dispatchThread.interrupt();
				dispatchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dispatchThread = null;
		}
    }

    /**
     * Drains frameQueue into the session's recorder while session.recording is set and keeps
     * recording alive with repeats of the last frame when the stream stalls.
     */
    private final class FrameDispatcher extends Thread
    {
    	private volatile boolean running=true;
    	private volatile boolean paused=false;
    	private long lastTime=0;
    	private long elapsed=0;
    	
    	public FrameDispatcher() {
            idleTime=0;
		}

		public final void halt() {
    		running=false;
    	}
    	
    	public final void pause() {
    		paused=true;
    	}
    	
    	public final void unpause() {
    		paused=false;
    	}
    	
        @Override
        public final void run() {
        	FrameQueue.Frame frame, lastFrame=null;
        	byte[] constructed;
        	lastTime=System.currentTimeMillis();
        	
        	while(running) 
        	{
        		// elapsed covers the whole previous iteration, including the 100 ms sleeps and the
        		// 30 ms repeat delay, but is added to idleTime only when the queue is empty.
        		elapsed=System.currentTimeMillis()-lastTime; 
        		lastTime=System.currentTimeMillis();
            
            	try {
            		if(paused) {
    	            	Thread.sleep(100);
    	            	continue;
            		}
            		
            		// Nothing is consumed while not recording; the receiver also only enqueues
            		// into frameQueue while recording.
            		if(!session.recording) {
            			Thread.sleep(100);
    	            	continue;
            		}

            		synchronized(frameLock) {
                		frame=frameQueue.peek();
                    	frameQueue.dequeue();
                    }

            		// A null peek is treated as an empty queue.
            		if(frame==null) 
            		{
                        idleTime+=elapsed;
                		// After 1500 ms idle the last frame is rewritten about every 30 ms so the
                		// recording keeps a steady frame flow.
                		if(idleTime>1500)
                		{
                			// keep feeding the last frame to the recorder while nothing arrives
                			if(lastFrame!=null) 
                			{
			            		// A fresh copy is passed on each write, so the recorder never gets
			            		// lastFrame's own array.
			            		constructed = new byte[lastFrame.length];
		            			System.arraycopy(lastFrame.data, 0, constructed, 0, lastFrame.length);

		            			// Type 3 is audio, as set for 0x700A frames; recorderType 0
		            			// selects the AVI writer, anything else the MP4 recorder.
		            			if(lastFrame.frameType == 3)
		            			{
		            				if(session.recorderType == 0)
                                        session.aviWriter.writeAudioFrame(constructed, constructed.length);
		            				else
		            					session.mp4Recorder.write(constructed, constructed.length, AudioRecorder.KIND_AUDIO);
		            			} 
		            			else 
		            			{
		            			    if(session.recorderType == 0)
		            	                session.aviWriter.writeVideoFrame(constructed, constructed.length);
		            			    else
		                                session.mp4Recorder.write(constructed, constructed.length, AudioRecorder.KIND_VIDEO);
		            			}
		            			Thread.sleep(30);
		            		}
                			
            		    	// Link state while recording: 1 between 1800 and 2900 ms idle, 2 from
            		    	// 2900 ms; between 1500 and 1800 ms only repeats are written.
            		    	if(idleTime>1800 && idleTime<2900) {
                                session.linkState=1;
                    		} else if(idleTime>=2900) {
                                session.linkState=2;
                    		}
                		}
            		} 
            		else
            		{
            			// Any real frame resets idle time and marks the link as good.
            			idleTime=0; // more frames are available
            			session.linkState=0;
            			lastFrame = frame;
            			constructed = new byte[frame.length];
            			System.arraycopy(frame.data, 0, constructed, 0, frame.length);

            			if(frame.frameType == 3)
            			{
            				if(session.recorderType == 0)
            					session.aviWriter.writeAudioFrame(constructed, constructed.length);
            				else
            					session.mp4Recorder.write(constructed, constructed.length, AudioRecorder.KIND_AUDIO);
            			} 
            			else 
            			{
            				if(session.recorderType == 0)
            					session.aviWriter.writeVideoFrame(constructed, constructed.length);
            				else
            					session.mp4Recorder.write(constructed, constructed.length, AudioRecorder.KIND_VIDEO);
            			}
            		}

            		// session.ready ends recording after the current frame, so the next loop goes
            		// back to the 100 ms wait.
            		if(session.ready) {
            			session.recording=false;
            			session.ready = false;
            		}
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
        	}
    	}
    }
   
    /**
     * Reads datagrams, rebuilds frames from their fragments and passes each completed frame to
     * handleFrame.
     */
    private final class PacketReceiver extends Thread {
    
    	private volatile boolean running=true;
    	private volatile boolean paused=false;
    	private long elapsed=0;
    	private long lastTime=0;
        
        public PacketReceiver() {
            receiveIdleTime=0;
		}

		/*
		 * Splits a reassembled buffer into its 12-byte-header chunks and hands
		 * each accepted one to the recording queue and the video or meta sink.
		 */
		private void handleFrame(byte[] data, int length, int sequence, int type) {
			// Local queue used only to collect this buffer's chunks before they are classified and
			// dispatched.
			FrameQueue queue = new FrameQueue();
			int chunkSize;
			// Each chunk is 12 header bytes plus chunkSize data bytes, and parsing stops once 12
			// or fewer bytes remain. For example, with length 1000 and a first chunkSize of 500,
			// the next chunk starts at 512, where 488 bytes remain.
			for (int index = 0; index < length && length - index > 12; index = chunkSize + 12 + index) {
				short chunkType = ByteUtils.readShort(data, index + 2);
				chunkSize = ByteUtils.readInt(data, index + 8);
				int stamp = ByteUtils.readInt(data, index + 4);
				// Any chunk not of type 8, empty, or running past the buffer end stops parsing,
				// and the rest of the buffer is discarded.
				if (chunkType != 8 || chunkSize <= 0 || chunkSize >= length || chunkSize > length - index - 12) {
					break;
				}
				byte[] subpacket = new byte[chunkSize + 12];
				System.arraycopy(data, index, subpacket, 0, chunkSize + 12);
				int subpacketLength = chunkSize + 12;
				long timestamp = stamp;
				// Callers pass 1 for 0x7009 frames and 3 for 0x700A frames, and the chunk is
				// queued with that type.
				if (type != 0) {
					FrameQueue.Frame item = queue.new Frame(subpacketLength, timestamp, type);
					System.arraycopy(subpacket, 0, item.data, 0, subpacketLength);
					queue.items.add(item);
				}
			}

			int count = queue.size();
			for (int k = 0; k < count; k++) {
				FrameQueue.Frame frame = queue.peek();
				queue.dequeue();
				byte[] payload = frame.data;
				int frameLength = frame.length;
				int kind = frame.frameType;
				// payload[12] onward is the chunk data after its 12-byte header.
				int payloadSize = frameLength - 12;
				if (kind == 3) {
					frameType = kind;
				} else if ((payload[12] & 0xff) == 255 && (payload[13] & 0xff) == 216) {
					// JPEG start marker
					frameType = 1;
				} else if (payload[12] == 0 && payload[13] == 0 && payload[14] == 0 && payload[15] == 1) {
					// H.264 start code, classify by NAL unit type
					frameType = 2;
					// H.264 NAL types 5 (IDR), 1 (non-IDR slice), 7 (SPS) and 8 (PPS) map to these
					// nalType values; SPS and PPS count only if the chunk is under 100 data bytes.
					if ((payload[16] & 0x1f) == 5) {
						nalType = 37;
					} else if ((payload[16] & 0x1f) == 1) {
						nalType = 33;
					} else if ((payload[16] & 0x1f) == 7 && payloadSize < 100) {
						nalType = 39;
					} else if ((payload[16] & 0x1f) == 8 && payloadSize < 100) {
						nalType = 40;
					}
				}

				// drop predicted frames that do not follow the last accepted sequence
				boolean accept = true;
				// An IDR frame sets lastSequence to its own sequence, and a slice is kept only if
				// it is exactly one later. For example, with lastSequence 40, sequence 41 is
				// accepted and lastSequence becomes 41, while sequence 43 is dropped and
				// lastSequence stays 40.
				if (frameType == 2) {
					if (nalType == 37) {
						lastSequence = sequence;
					} else if (nalType != 39 && frameType != 40 && nalType == 33) {
						if (lastSequence + 1 != sequence) {
							accept = false;
						} else {
							lastSequence++;
						}
					}
				}

				// While recording, chunks go to frameQueue and the dispatcher tracks the link.
				// Otherwise this thread resets its own idle counter and marks the link good.
				if (accept) {
					if (session.recording) {
						synchronized (frameLock) {
							// The chunk's stamp is rebuilt big-endian from header bytes 4 to 7,
							// the same bytes handleFrame read as stamp.
							int timestamp = (frame.data[4] & 0xff) << 24 | (frame.data[5] & 0xff) << 16 | (frame.data[6] & 0xff) << 8
									| (frame.data[7] & 0xff) << 0;
							frameQueue.enqueue(frame.data, frame.length - 12, timestamp, frameType);
						}
					} else {
						receiveIdleTime = 0;
						session.linkState = 0;
					}
					if (frameType == 3) {
						synchronized (audioLock) {
							int timestamp = (frame.data[4] & 0xff) << 24 | (frame.data[5] & 0xff) << 16 | (frame.data[6] & 0xff) << 8
									| (frame.data[7] & 0xff) << 0;
							audioQueue.enqueue(frame.data, frame.length - 12, timestamp, frameType);
						}
					} else {
						synchronized (videoLock) {
							// When a JPEG arrives and more than one frame is already waiting,
							// three are dequeued first so the video queue stays near the newest
							// image.
							if (frameType == 1 && videoQueue.size() > 1) {
								for (int i = 0; i < 3; i++) {
									videoQueue.dequeue();
								}
							}
							int timestamp = (frame.data[4] & 0xff) << 24 | (frame.data[5] & 0xff) << 16 | (frame.data[6] & 0xff) << 8
									| (frame.data[7] & 0xff) << 0;
							videoQueue.enqueue(frame.data, frame.length - 12, timestamp, frameType);
							if (frameType == 1) {
								// width in the high 16 bits, height in the low 16 bits
								int s = Camera.findJpegSize(frame.data, frame.length);
								session.frameWidth = (s & 0xFFFF0000) >> 16;
								session.frameHeight = (s & 0x0000FFFF);
							}
						}
					}
				}
			}
		}

		/**
		 * Accepts a fragment only if its data lies inside the datagram (framesize at most received
		 * bytes after the 20-byte header) and the copy at frameoffset fits a buffer of
		 * totalFrameSize+20. For example, with a total of 1000 and framesize 500, offset may be at
		 * most 520.
		 */
		private boolean isValidFragment(int start, int received, int framesize, int frameoffset, int totalFrameSize) {
			return framesize >= 0 && frameoffset >= 0 && totalFrameSize >= 0
					&& totalFrameSize <= FRAME_MAX_SIZE
					&& framesize <= received - start - 20
					&& frameoffset <= totalFrameSize + 20 - framesize;
		}

		/**
		 * An existing slot buffer was sized for an earlier fragment's total, so a fragment
		 * claiming a larger total must not be copied into it.
		 */
		private boolean fitsBuffer(byte[] buffer, int totalFrameSize) {
			return buffer != null && totalFrameSize <= buffer.length - 20;
		}

		public final void halt() {
    		running=false;
    	}
    	
    	public final void pauseReceiving() {
    		paused=true;
    		if(socket!=null) {
        		socket.close();
        		socket=null;
        	}
    	}
    	
    	public final void reopenSocket() {
    		try {
    			socket=new DatagramSocket(port);
				socket.setSoTimeout(3000);
				socket.setReceiveBufferSize(255*1024);
				paused=false;
			} 
    		catch (SocketException e) {
				e.printStackTrace();
			}
    	}
    	
        @Override
        public final void run() {
        	// One buffer is reused for every datagram; fragment data is copied out into reassembly
        	// buffers before the next receive overwrites it.
        	byte[] inbuff=new byte[UDP_PACKET_SIZE];
        	DatagramPacket packet;
            lastTime=System.currentTimeMillis();
        	
            while(running)
            {
            	try { 
            		if(paused) {
            			Thread.sleep(100);
            			continue;
            		}	
            		packet=new DatagramPacket(inbuff, UDP_PACKET_SIZE);
            		socket.receive(packet);

            		// Datagrams shorter than one 20-byte fragment header are ignored as a whole.
            		if (packet.getLength() >= 20) { 
            			// each fragment: type(2) size(2) fragmentSize(4) offset(4) sequence(4) totalSize(4) data
            			short packetSize;
            			// Fragments follow each other in the datagram, each advancing by 4 plus
            			// its size field; a continue still advances by that size, because
            			// packetSize is read before any check.
            			for (int i=0; i<packet.getLength(); i += 4 + packetSize)
            			{
            				if (packet.getLength() - i < 4)
            					break;
            				short packetType=ByteUtils.readShort(inbuff, i);
            				packetSize=ByteUtils.readShort(inbuff, i+2);
            				// A negative size would not advance the loop, so parsing of this
            				// datagram stops there.
            				if (packetSize < 0)
            					break;
            				if(packetType == 0x700A)
            				{
            					int framesize = ByteUtils.readInt(inbuff, 4+i);
            					int frameoffset = ByteUtils.readInt(inbuff, 8+i);
            					int seqChannel = ByteUtils.readInt(inbuff, 12+i);
            					int totalFrameSize = ByteUtils.readInt(inbuff, 16+i);

            					if (!isValidFragment(i, packet.getLength(), framesize, frameoffset, totalFrameSize))
            						continue;

            					// 0x700A frames use two slots, where an id of 0 marks a free slot.
            					// A fragment first joins the slot with its sequence, then takes a
            					// free slot, and otherwise evicts the less-filled slot.
            					if (seqChannel == frameId)
            					{
            						if (!fitsBuffer(frameBuffer, totalFrameSize))
            							continue;
            						System.arraycopy(inbuff, 20+i, frameBuffer, frameoffset, framesize);
            						// Completion is judged by summed fragment sizes. For example,
            						// with a total of 3000, fragments of 1480 and 1520 bring the
            						// fill to 3000 and hand off the frame.
            						frameFill += framesize;
            						if (frameFill >= totalFrameSize) /* Frame is full */
            						{
            							// The slot is freed before handleFrame so a later fragment
            							// with a new sequence can claim it.
            							frameFill = 0;
            							frameId = 0;
            							handleFrame(frameBuffer, totalFrameSize, seqChannel, 3);
            						}
            					}
            					else if (seqChannel == secondFrameId)
            					{
            						if (!fitsBuffer(secondFrameBuffer, totalFrameSize))
            							continue;
            						System.arraycopy(inbuff, 20+i, secondFrameBuffer, frameoffset, framesize);
            						secondFrameFill += framesize;
            						if (secondFrameFill >= totalFrameSize) /* Frame is full */
            						{
            							secondFrameFill = 0;
            							secondFrameId = 0;
            							handleFrame(secondFrameBuffer, totalFrameSize, seqChannel, 3);
            						}
            					}
            					else if (frameId == 0)
            					{
            						frameId = seqChannel;
            						frameBuffer = new byte[totalFrameSize+20];
            						System.arraycopy(inbuff, 20 + i, frameBuffer, frameoffset, framesize);
            						frameFill = framesize;
            						if (frameFill >= totalFrameSize) /* Frame is full */
            						{
            							frameFill = 0;
            							frameId = 0;
            							handleFrame(frameBuffer, totalFrameSize, seqChannel, 3);
            						}
            					}
            					else if (secondFrameId == 0)
            					{
            						secondFrameId = seqChannel;
            						secondFrameBuffer = new byte[totalFrameSize+20];
            						System.arraycopy(inbuff, 20 + i, secondFrameBuffer, frameoffset, framesize);
            						secondFrameFill = framesize;
            						if (secondFrameFill >= totalFrameSize) /* Frame is full */
            						{
            							secondFrameFill = 0;
            							secondFrameId = 0;
            							handleFrame(secondFrameBuffer, totalFrameSize, seqChannel, 3);
            						}
            					}
            					else if (secondFrameFill > frameFill)
            					{
            						/* Assign to frameBuffer */
            						frameId = seqChannel;
            						frameBuffer = new byte[totalFrameSize+20];
            						System.arraycopy(inbuff, 20 + i, frameBuffer, frameoffset, framesize);
            						frameFill = framesize;
            					}
            					else
            					{
            						/* Assign to secondFrameBuffer */
            						secondFrameId = seqChannel;
            						secondFrameBuffer = new byte[totalFrameSize+20];
            						System.arraycopy(inbuff, 20 + i, secondFrameBuffer, frameoffset, framesize);
            						secondFrameFill = framesize;
            					}
            				}
            				else if(packetType == 0x7009)
            				{
            					int framesize = ByteUtils.readInt(inbuff, 4+i);
            					int frameoffset = ByteUtils.readInt(inbuff, 8+i);
            					int seqChannel = ByteUtils.readInt(inbuff, 12+i);
            					int totalFrameSize = ByteUtils.readInt(inbuff, 16+i);

            					if (!isValidFragment(i, packet.getLength(), framesize, frameoffset, totalFrameSize))
            						continue;

            					// 0x7009 frames use four slots keyed by sequence, where a sequence
            					// of 0 marks a free slot. A fragment first joins its own slot,
            					// then takes a free slot, and otherwise evicts the slot with the
            					// lowest sequence.
            					channelIndex=0;
            					boolean inserted=false;
            					boolean placed=false;

            					while (channelIndex < channelCount)
            					{
            						/*If the buffer corresponding to the seqId is found*/
            						if(seqChannel==channelSeq[channelIndex])
            						{
            							if (!fitsBuffer(channelBuffers[channelIndex], totalFrameSize))
            							{
            								// The matching slot is too small for this fragment's
            								// total, so the fragment is dropped; marking it as
            								// inserted keeps it from claiming another slot.
            								inserted=true;
            								break;
            							}
            							/* Add the packet*/
            							System.arraycopy(inbuff, 20+i, channelBuffers[channelIndex], frameoffset, framesize);
            							channelFill[channelIndex] += framesize;
            							/*If the buffer is full*/
            							if (channelFill[channelIndex] >= totalFrameSize)
            							{
            								channelFill[channelIndex] = 0;
            								channelSeq[channelIndex] = 0;
            								handleFrame(channelBuffers[channelIndex], totalFrameSize, seqChannel, 1);
            							}
            							inserted=true;
            							break;
            						}	
            						channelIndex++;
            					}

            					if (!inserted)
            					{
            						int oldestSlot = 0;
            						channelIndex=0;
            						while (channelIndex < channelCount)
            						{
            							if (channelSeq[channelIndex] == 0)
            							{
            								/* Not found, insert the packet into a free slot */
            								channelSeq[channelIndex] = seqChannel;
            								// Slot buffers are reused across frames and
            								// reallocated only when a frame needs more than
            								// channelCapacity bytes.
            								if (totalFrameSize + 20 > channelCapacity[channelIndex])
            								{
            									/* New buffer*/
            									channelBuffers[channelIndex] = new byte[totalFrameSize + 20];
            									channelCapacity[channelIndex] = totalFrameSize + 20;
            								}

            								/* Add packet to the buffer*/
            								System.arraycopy(inbuff, 20 + i, channelBuffers[channelIndex], frameoffset, framesize);
            								channelFill[channelIndex] = framesize;

            								/* Capacity has been reached */
            								if (channelFill[channelIndex] >= totalFrameSize)
            								{
            									channelFill[channelIndex] = 0;
            									channelSeq[channelIndex] = 0;
            									handleFrame(channelBuffers[channelIndex], totalFrameSize, seqChannel, 1);
            								} 
            								else
            								{
            									channelExpected[channelIndex] = totalFrameSize;
            								}
            								placed = true;
            								break;
            							}
            							channelIndex++;
            						}

            						if (!placed)
            						{
            							// no free slot: replace the one with the lowest sequence
            							channelIndex = 1;
            							int lowestSequence = channelSeq[0];

            							while (channelIndex < channelCount)
            							{
            								if (lowestSequence > channelSeq[channelIndex])
            								{
            									lowestSequence = channelSeq[channelIndex];
            									oldestSlot = channelIndex;
            								}
            								channelIndex++;
            							}

            							channelSeq[oldestSlot] = seqChannel;

            							if (totalFrameSize + 20 > channelCapacity[oldestSlot])
            							{
            								channelBuffers[oldestSlot] = new byte[totalFrameSize + 20];
            								channelCapacity[oldestSlot] = totalFrameSize + 20;
            							}
            							System.arraycopy(inbuff, 20 + i, channelBuffers[oldestSlot], frameoffset, framesize);
            							channelFill[oldestSlot] = framesize;
            							channelExpected[oldestSlot] = totalFrameSize;
            							if (channelFill[oldestSlot] >= totalFrameSize)
            							{
            								channelFill[oldestSlot] = 0;
            								channelSeq[oldestSlot] = 0;
            								handleFrame(channelBuffers[oldestSlot], totalFrameSize, seqChannel, 1);
            							}

            							// These count evictions since start, which resets both to
            							// 0.
            							channelAssignCount++;
            							channelAssignTotal++;
            						}
            					}
            				}
            			}
            		}
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}

            	// lastTime is updated only while not recording, and receiveIdleTime grows until an
            	// accepted chunk resets it. linkState is set to 1 between 1500 and 3000 ms and to
            	// 2 from 3000 ms.
            	if(!session.recording) {
            		elapsed = System.currentTimeMillis() - lastTime; 
            		lastTime = System.currentTimeMillis();
            		receiveIdleTime+=elapsed;
            		if(receiveIdleTime>1500 && (receiveIdleTime <3000))
            			session.linkState=1;
            		else if (receiveIdleTime>=3000)
            			session.linkState=2;
            	}
            }
        }
    }
}
