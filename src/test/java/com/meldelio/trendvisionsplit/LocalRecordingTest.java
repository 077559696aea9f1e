/*
 * Exercises the SDK's local recording and picture capture on frames from the live stream, then
 * parses the AVI and MP4 bytes by hand to check their structure. connect opens the UDP link and AV
 * client as the app does and reads three frames, so lastFrame holds a JPEG before any test runs.
 * recording starts a file and feeds it by reading 20 more frames before stopping it. On the way it
 * checks that a second start and a second stop are both refused. One test drives Camera's writer
 * directly and moves startTimeMillis back to make a long duration.
 */
package com.meldelio.trendvisionsplit;

import static org.junit.Assert.*;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.Camera;
import com.eltavo.StkCamSDK.IOCTLAPIs;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SDK's local recording of the live stream, joined as the app joins it, against the stand-in camera. */
public class LocalRecordingTest extends AppTest {
    /**
     * The buffer is reused by every receive; lastFrame keeps a trimmed copy because the next read
     * overwrites this one.
     */
    private final byte[] frame = new byte[200000];
    private byte[] lastFrame;

    @Before
    public void connect() {
        new File("target").mkdirs();
        IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("", "", "");
        AVAPIs.avInitialize();
        AVAPIs.avClientStart();
        receiveFrames(3);
    }

    @After
    public void disconnect() {
        AVAPIs.avClientStop();
        AVAPIs.avDeInitialize();
    }

    /** Reads live frames as the app's video thread does, for the given count. */
    private void receiveFrames(int count) {
        long end = System.currentTimeMillis() + 10000;
        int got = 0;
        while (got < count) {
            // Checked before every read, so a stalled stream fails with "no frames" 10 s after the
            // call began.
            assertTrue("no frames", System.currentTimeMillis() < end);
            int n = AVAPIs.avRecvFrameData(0, frame, frame.length, new byte[12], 12, null);
            // A positive return is taken as the frame length; otherwise the looper runs for 10 ms
            // before the next try.
            if (n > 0) {
                lastFrame = Arrays.copyOf(frame, n);
                got++;
            } else {
                CameraHarness.idleFor(10);
            }
        }
    }

    /** Records about two seconds of the live stream to target/NAME and returns the file. */
    private byte[] recording(String name, int type) throws Exception {
        File file = new File("target", name);
        file.delete();
        String path = file.getPath();
        assertEquals(0, AVAPIs.avStartLocalRecVideo(path, type));
        // Starting the same type twice gives the already-running code and stopping twice gives the
        // not-yet-running code, so a recording runs once and ends once.
        assertEquals(AVAPIs.AV_ER_LOCREC_ALREADY_RUN, AVAPIs.avStartLocalRecVideo(path, type));
        // These twenty frames are what the file receives while recording is on.
        receiveFrames(20);
        assertEquals(0, AVAPIs.avStopLocalRecVideo(type));
        assertEquals(AVAPIs.AV_ER_LOCREC_NOTYET_RUN, AVAPIs.avStopLocalRecVideo(type));
        return Files.readAllBytes(file.toPath());
    }

    private static String id(byte[] b, int at) {
        return new String(b, at, 4, StandardCharsets.US_ASCII);
    }

    @Test
    public void aviRecordingHasConsistentSizesIndexAndFrameCounts() throws Exception {
        byte[] b = recording("local-recording.avi", AVAPIs.AV_MEDIAFILE_TYPE_AVI);
        ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", id(b, 0));
        assertEquals("AVI ", id(b, 8));
        // The RIFF size counts everything after the 8-byte RIFF header.
        assertEquals(b.length - 8, le.getInt(4));
        // The fixed offsets assume a header of constant length: the movi LIST at 320, its size at
        // 324, and the first chunk at 332.
        assertEquals("LIST", id(b, 320));
        assertEquals("movi", id(b, 328));
        int moviSize = le.getInt(324);
        int video = 0, audio = 0, audioBytes = 0, at = 332;
        // The movi size counts from 328, so the chunks end at 324 + 4 + moviSize. Each chunk is 8
        // header bytes plus its data; 00dc chunks must begin with the JPEG marker FF D8, and every
        // other chunk must be 01wb audio.
        while (at < 324 + 4 + moviSize) {
            String chunk = id(b, at);
            int size = le.getInt(at + 4);
            if (chunk.equals("00dc")) {
                video++;
                assertEquals((byte) 0xFF, b[at + 8]);
                assertEquals((byte) 0xD8, b[at + 9]);
            } else {
                assertEquals("01wb", chunk);
                audio++;
                audioBytes += size;
            }
            at += 8 + size;
        }
        // Landing exactly on the end shows that the chunk sizes add up with no padding inside
        // movi; one pad byte may follow before idx1.
        assertEquals(324 + 4 + moviSize, at);
        if (at % 2 == 1) at++;
        assertEquals("idx1", id(b, at));
        // The index holds 16 bytes per chunk and ends the file.
        assertEquals((video + audio) * 16, le.getInt(at + 4));
        assertEquals(b.length, at + 8 + (video + audio) * 16);
        assertTrue(video >= 15);
        assertTrue(audio > 0);
        // Both the avih total at 48 and the video strh length at 140 must equal the video chunks
        // counted in movi.
        assertEquals(video, le.getInt(48)); // avih total frames
        assertEquals(2, le.getInt(56)); // streams
        assertEquals(320, le.getInt(64)); // width
        assertEquals(video, le.getInt(140)); // video strh length
        assertEquals("vids", id(b, 108));
        assertEquals("MJPG", id(b, 112));
        assertEquals("auds", id(b, 232));
        // The sound's rate in the header makes it last as long as the video frames received with it.
        int rate = le.getInt(256);
        assertEquals(rate, le.getInt(300)); // strf samples per second
        assertEquals(2 * rate, le.getInt(304)); // strf bytes per second
        double videoSeconds = video * le.getInt(32) / 1e6;
        // Offset 32 holds microseconds per frame and each sample takes 2 bytes. For example, 20
        // frames at 100000 us give 2.0 s, and 64000 audio bytes at rate 16000 also give 2.0 s; the
        // allowed gap is a quarter of that, 0.5 s.
        assertEquals(videoSeconds, audioBytes / 2.0 / rate, videoSeconds / 4);
    }

    @Test
    public void aviHeaderIsWrittenForSoundAloneAndForFortyMinutes() throws Exception {
        Camera recorder = new Camera();
        File sound = new File("target/local-sound.avi");
        sound.delete();
        assertEquals(0, recorder.startRecording(sound.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        // One 3200-byte audio frame with no video, and a start moved back 1 s, checks that
        // stopping still writes a valid RIFF size when there are no video frames.
        recorder.aviWriter.writeAudioFrame(new byte[3200], 3200);
        recorder.startTimeMillis -= 1000;
        recorder.stopRecording(0);
        byte[] b = Files.readAllBytes(sound.toPath());
        assertEquals("RIFF", id(b, 0));
        assertEquals(b.length - 8, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(4));

        File longer = new File("target/local-forty-minutes.avi");
        longer.delete();
        assertEquals(0, recorder.startRecording(longer.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        // Three frames over forty minutes: 2,400,000,000 us in total, which exceeds int's maximum
        // of 2,147,483,647, divided by 3 gives the 800,000,000 us per frame expected below.
        // lastFrame comes from connect's receive.
        for (int i = 0; i < 3; i++) recorder.aviWriter.writeVideoFrame(lastFrame, lastFrame.length);
        recorder.startTimeMillis -= 40 * 60 * 1000L;
        recorder.stopRecording(0);
        b = Files.readAllBytes(longer.toPath());
        assertEquals(800_000_000, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(32), 1_000_000); // us per frame
    }

    /** The boxes of an MP4 as {type, start of content, end}. */
    private static List<Object[]> boxes(byte[] b, int from, int to) {
        List<Object[]> boxes = new ArrayList<>();
        for (int at = from; at < to; ) {
            // ByteBuffer reads big-endian by default, matching MP4 box sizes, and each size
            // includes the 8-byte header, so at + size is the next box.
            int size = ByteBuffer.wrap(b, at, 4).getInt();
            boxes.add(new Object[] { id(b, at + 4), at + 8, at + size });
            at += size;
        }
        return boxes;
    }

    private static Object[] child(byte[] b, Object[] box, String type, int skip) {
        // skip moves the search past fields that sit before the child boxes; every caller here
        // passes 0.
        for (Object[] c : boxes(b, (int) box[1] + skip, (int) box[2])) {
            if (c[0].equals(type)) return c;
        }
        throw new AssertionError("no " + type);
    }

    @Test
    public void mp4RecordingHoldsTheFramesAndTheSound() throws Exception {
        byte[] b = recording("local-recording.mp4", AVAPIs.AV_MEDIAFILE_TYPE_MP4);
        List<Object[]> top = boxes(b, 0, b.length);
        // The order ftyp, mdat, moov means the sample data comes before the index that points into
        // it.
        assertEquals(List.of("ftyp", "mdat", "moov"), top.stream().map(x -> x[0]).collect(java.util.stream.Collectors.toList()));
        Object[] moov = top.get(2);
        List<Object[]> traks = new ArrayList<>();
        for (Object[] c : boxes(b, (int) moov[1], (int) moov[2])) if (c[0].equals("trak")) traks.add(c);
        assertEquals(2, traks.size());

        Object[] videoTable = child(b, child(b, child(b, traks.get(0), "mdia", 0), "minf", 0), "stbl", 0);
        // stsd content is version and flags, entry count and entry size, 4 bytes each, so the
        // format code sits at +12.
        assertEquals("jpeg", id(b, (int) child(b, videoTable, "stsd", 0)[1] + 12));
        Object[] stsz = child(b, videoTable, "stsz", 0);
        ByteBuffer be = ByteBuffer.wrap(b);
        // The stsz count is at +8, after version/flags and the fixed sample size, and its table
        // starts at +12; the stco count is at +4 and its offsets start at +8.
        int frames = be.getInt((int) stsz[1] + 8);
        assertTrue(frames >= 15);
        Object[] stco = child(b, videoTable, "stco", 0);
        assertEquals(frames, be.getInt((int) stco[1] + 4));
        for (int i = 0; i < frames; i++) {
            int offset = be.getInt((int) stco[1] + 8 + 4 * i);
            int size = be.getInt((int) stsz[1] + 12 + 4 * i);
            // Every offset must fall inside mdat's content and land on the start of a JPEG.
            assertTrue(offset >= (int) top.get(1)[1] && offset + size <= (int) top.get(1)[2]);
            assertEquals((byte) 0xFF, b[offset]);
            assertEquals((byte) 0xD8, b[offset + 1]);
        }

        Object[] soundTable = child(b, child(b, child(b, traks.get(1), "mdia", 0), "minf", 0), "stbl", 0);
        // sowt is the MP4 sample code for little-endian PCM.
        assertEquals("sowt", id(b, (int) child(b, soundTable, "stsd", 0)[1] + 12));
        assertTrue(be.getInt((int) child(b, soundTable, "stsz", 0)[1] + 8) > 32000 / 2); // samples, over 0.5 s
    }

    @Test
    public void localPictureIsTheLastFrameAndIsRefusedWhileRecording() throws Exception {
        File jpg = new File("target/local-picture.jpg");
        jpg.delete();
        assertEquals(0, AVAPIs.avCaptureLocalPicture(jpg.getPath()));
        // The picture is exactly the last frame received in connect, byte for byte.
        assertArrayEquals(lastFrame, Files.readAllBytes(jpg.toPath()));

        File avi = new File("target/local-refused.avi");
        assertEquals(0, AVAPIs.avStartLocalRecVideo(avi.getPath(), AVAPIs.AV_MEDIAFILE_TYPE_AVI));
        // While recording, capture gives the same already-running code and no file is created.
        assertEquals(AVAPIs.AV_ER_LOCREC_ALREADY_RUN, AVAPIs.avCaptureLocalPicture("target/refused.jpg"));
        assertFalse(new File("target/refused.jpg").exists());
        AVAPIs.avStopLocalRecVideo(0);
    }
}
