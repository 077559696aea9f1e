/*
 * Stand-in for the Wi-Fi dash camera (a device, not rebuilt here). One small program that speaks
 * the camera's TCP/UDP protocol as the app's SDK (com.eltavo.StkCamSDK) expects it, see
 * ../shared/PROTOCOL.md, and does the work itself: its settings are what the last set stored, the
 * card is a folder of real files, the live stream is JPEG frames it renders and a tone it computes.
 *
 *   java stubs/StandInCamera.java --card DIR [--port 5566]
 *
 * It listens on 127.0.0.1 only. A card folder that is missing is "no card"; a plain file in its
 * place is a card error.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Runs a TCP server on the loopback address and answers each [code][length][payload] message in
 * serve(), one connection per thread, through handle(). Streaming, file-list and file-chunk codes
 * run without a lock; every other code runs in command() under the camera's monitor, which reads
 * and changes the shared settings map, the 164-byte AP block, the recording state and the card
 * folder. Live video and audio, and AVI playback, go out as UDP datagrams from each connection's
 * Streamer threads, with send() splitting each frame into fragments of at most 1480 bytes. A
 * recording is rendered only when it stops, as at most 300 JPEG frames written into an MJPEG AVI.
 * Snapshots store the last live frame, or a fresh render when no live frame exists.
 */
public class StandInCamera {
    static final int FPS = 10;
    static final int AUDIO_RATE = 32000;
    static final String VERSION = "STANDIN-CAM-01.D"; // 16 characters; the last, D, means a digital microphone

    final File card;
    final long startMillis = System.currentTimeMillis();
    final Map<Integer, Integer> settings = new HashMap<>();
    final byte[] apBlock = new byte[164];
    int recState = 0;
    long recordStart;
    String recordName;
    boolean lockRecording;
    long frameCount;
    byte[] lastFrame;
    int nextFrameId = 1;

    StandInCamera(File card) {
        this.card = card;
        reset();
    }

    // Factory settings: get codes mapped to their values.
    synchronized void reset() {
        settings.clear();
        settings.put(0x14, 3);   // resolution 1080P
        settings.put(0x22, 1);   // image size 5M
        settings.put(0x23, 0);   // white balance auto
        settings.put(0x29, 6);   // EV 0
        settings.put(0x1B, 100); // light frequency 50 Hz
        settings.put(0x2A, 5);   // microphone gain
        settings.put(0x2B, 1);   // audio record on
        settings.put(0x15, 180); // record time, s
        settings.put(0x16, 0);   // motion detection off
        settings.put(0x2C, 0);   // mode video
        settings.put(0x24, 1);   // burst count
        Arrays.fill(apBlock, (byte) 0);
        put(apBlock, 0, "STANDIN-CAM");
        put(apBlock, 32, "12345678");
        apBlock[162] = 5;
    }

    static void put(byte[] block, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, block, at, b.length);
    }

    public static void main(String[] args) throws Exception {
        String cardPath = null;
        int port = 5566;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--card")) cardPath = args[i + 1];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        if (cardPath == null) {
            System.err.println("usage: java stubs/StandInCamera.java --card DIR [--port 5566]");
            System.exit(2);
        }
        StandInCamera camera = new StandInCamera(new File(cardPath));
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("StandInCamera ready on 127.0.0.1:" + port + ", card " + camera.card.getAbsolutePath());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> camera.serve(socket), "connection").start();
        }
    }

    // One connection: every message is [code BE2][length BE2][payload]; one reply per request.
    void serve(Socket socket) {
        Streamer streamer = new Streamer(socket.getInetAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int code = in.readUnsignedShort();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                byte[] reply = handle(code, payload, streamer);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            streamer.stop();
        }
    }

    static byte[] frame(int code, byte[] payload) {
        return ByteBuffer.allocate(4 + payload.length).putShort((short) code).putShort((short) payload.length)
                .put(payload).array();
    }

    static byte[] result(int code, int r) {
        return frame(code, new byte[] { (byte) r });
    }

    byte[] handle(int code, byte[] p, Streamer streamer) throws IOException {
        switch (code) {
        case 0xFF05:
        case 0xFF06:
            if (p.length == 3 && p[0] == 1) streamer.startLive(code == 0xFF05, (p[1] & 0xFF) << 8 | (p[2] & 0xFF));
            else streamer.stopLive();
            return null;
        case 0xFF27:
            if (p.length >= 20 && p[0] == 1) return startPlayback(p, streamer);
            streamer.stopPlayback();
            return frame(0xFF27, new byte[] { 0 });
        case 0xA1:
            return fileList(ByteBuffer.wrap(p).getInt());
        case 0xA5:
            return chunk(new String(p, 2, 11, StandardCharsets.US_ASCII), ByteBuffer.wrap(p, 13, 4).getInt());
        }
        synchronized (this) {
            return command(code, p);
        }
    }

    byte[] command(int code, byte[] p) throws IOException {
        switch (code) {
        case 0x0002: {
            int capacity = card.exists() ? (int) Math.min(32000, Math.max(1, card.getTotalSpace() >> 20)) : 0;
            int status = card.exists() && !card.isDirectory() ? 1 : 0;
            return frame(code, new byte[] { (byte) capacity, (byte) (capacity >> 8), 0, 0, (byte) status });
        }
        case 0x0012:
            if (p.length == 0) return frame(code, new byte[] { 0, (byte) state() });
            return frame(code, new byte[] { 0, (byte) state(), 1, 4, 1, 2, 3, 4, 2, 7, 12, 8, 1, 2, 20, 3, 0,
                    3, 1, 2, 4, 1, 0x20, 5, 1, 1 });
        case 0x0025: {
            long free = card.isDirectory() ? card.getUsableSpace() : 0;
            return frame(code, ByteBuffer.allocate(10).put((byte) 0).put((byte) 80)
                    .putInt((int) Math.min(Integer.MAX_VALUE, free / 1_000_000)).putInt((int) Math.min(Integer.MAX_VALUE, free / 500_000))
                    .array());
        }
        case 0x00A0:
            return frame(code, ("\0" + VERSION).getBytes(StandardCharsets.US_ASCII));
        case 0xFF13:
            return frame(code, apBlock.clone());
        case 0xFF14:
            System.arraycopy(p, 0, apBlock, 0, Math.min(p.length, apBlock.length));
            return result(code, 0);
        case 0x0015: {
            int seconds = settings.get(0x15);
            return frame(code, new byte[] { 0, (byte) (seconds >> 8), (byte) seconds });
        }
        case 0x0055:
            settings.put(0x15, (p[0] & 0xFF) << 8 | (p[1] & 0xFF));
            return result(code, 0);
        case 0x0016:
            return frame(code, new byte[] { 0, (byte) (int) settings.get(0x16), 0, 0 });
        case 0x0056:
            settings.put(0x16, (int) p[0]);
            return result(code, 0);
        case 0x0052:
            return record(p[0] == 1);
        case 0x0051:
            return snapshot(code, 1);
        case 0x0059:
            return snapshot(code, settings.get(0x24));
        case 0x0064:
            settings.put(0x24, (int) p[0]);
            return result(code, 0);
        case 0x006C:
            settings.put(0x2C, (int) p[0]);
            return result(code, 0);
        case 0x005F:
            if (!card.isDirectory()) return result(code, 0x31);
            for (File f : card.listFiles()) f.delete();
            return result(code, 0);
        case 0x0053:
            return result(code, 0);
        case 0xFF19:
            reset();
            return result(code, 0);
        case 0x0003:
            if (recState != 1) return result(code, 0x31);
            lockRecording = true;
            return frame(code, ("\0" + recordName).getBytes(StandardCharsets.US_ASCII));
        case 0x00A2:
        case 0x00A3:
        case 0x00A4:
            return fileCommand(code, new String(p, 0, 11, StandardCharsets.US_ASCII));
        }
        if (code < 0x100 && settings.containsKey(code)) {
            return frame(code, new byte[] { 0, (byte) (int) settings.get(code) });
        }
        if (code >= 0x40 && code < 0x100 && settings.containsKey(code - 0x40) && p.length > 0) {
            settings.put(code - 0x40, p[0] & 0xFF);
            return result(code, 0);
        }
        return result(code, 0x31);
    }

    // 0 idle, 1 recording, 3 no card, 4 card full
    int state() {
        if (!card.isDirectory()) return 3;
        if (recState == 1) return 1;
        return card.getUsableSpace() < (1 << 20) ? 4 : 0;
    }

    byte[] record(boolean on) throws IOException {
        if (!card.isDirectory()) return result(0x52, 0x31);
        if (on && recState != 1) {
            recState = 1;
            recordStart = System.currentTimeMillis();
            recordName = nextName("EVEN", "AVI");
            lockRecording = false;
        } else if (!on && recState == 1) {
            recState = 0;
            int frames = (int) Math.max(1, Math.min(300, (System.currentTimeMillis() - recordStart) * FPS / 1000));
            List<byte[]> jpegs = new ArrayList<>();
            for (int i = 0; i < frames; i++) jpegs.add(render(frameCount++));
            File file = new File(card, recordName);
            writeAvi(file, jpegs);
            if (lockRecording) setProtected(file, true);
        }
        return result(0x52, 0);
    }

    byte[] snapshot(int code, int count) throws IOException {
        int state = state();
        if (state == 3) return result(code, 0x31);
        if (state == 4) return result(code, 2);
        for (int i = 0; i < count; i++) {
            byte[] jpeg = lastFrame != null ? lastFrame : render(frameCount);
            Files.write(new File(card, nextName("PICT", "JPG")).toPath(), jpeg);
        }
        return result(code, 0);
    }

    String nextName(String prefix, String ext) {
        int n = 1;
        while (new File(card, String.format("%s%04d.%s", prefix, n, ext)).exists()) n++;
        return String.format("%s%04d.%s", prefix, n, ext);
    }

    // "PICT0001JPG" -> the card file PICT0001.JPG
    File cardFile(String name) {
        return new File(card, name.substring(0, 8) + "." + name.substring(8, 11));
    }

    static boolean isProtected(File f) throws IOException {
        return !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    }

    static void setProtected(File f, boolean on) throws IOException {
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f.toPath());
        if (on) perms.remove(PosixFilePermission.OWNER_WRITE);
        else perms.add(PosixFilePermission.OWNER_WRITE);
        Files.setPosixFilePermissions(f.toPath(), perms);
    }

    byte[] fileCommand(int code, String name) throws IOException {
        File f = cardFile(name);
        if (!f.isFile()) return result(code, 0x31);
        if (code == 0xA2) f.delete();
        else setProtected(f, code == 0xA3);
        return result(code, 0);
    }

    // Up to 400 36-byte records from offset: "NAME,YYYYMMDD,HHMMSS,F" and the size.
    byte[] fileList(int offset) throws IOException {
        List<File> files = new ArrayList<>();
        File[] all = card.isDirectory() ? card.listFiles() : new File[0];
        Arrays.sort(all);
        for (File f : all) {
            if (f.isFile() && f.getName().length() == 12 && f.getName().indexOf('.') == 8) files.add(f);
        }
        List<File> page = files.subList(Math.min(offset, files.size()), Math.min(offset + 400, files.size()));
        ByteBuffer b = ByteBuffer.allocate(36 * page.size());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd,HHmmss");
        for (File f : page) {
            byte[] text = new byte[30];
            put(text, 0, f.getName() + "," + format.format(new Date(f.lastModified())) + "," + (isProtected(f) ? "0" : "1"));
            b.putShort((short) 0).put(text).putInt((int) f.length());
        }
        return frame(0xA1, b.array());
    }

    // A chunk of a card file from offset, or the file's thumbnail (name ending THN), in blocks of
    // a 20-byte sub-header ([1] = 0x0C, [18-19] length) and data.
    byte[] chunk(String name, int offset) throws IOException {
        byte[] data;
        if (name.endsWith("THN")) {
            data = thumbnail(name.substring(0, 8));
        } else {
            File f = cardFile(name);
            data = new byte[0];
            if (f.isFile()) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    data = new byte[(int) Math.max(0, Math.min(3 * 16000, raf.length() - offset))];
                    raf.seek(offset);
                    raf.readFully(data);
                }
            }
        }
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int at = 0;
        do {
            int n = name.endsWith("THN") ? data.length : Math.min(16000, data.length - at);
            byte[] header = new byte[20];
            header[1] = 0x0C;
            header[18] = (byte) (n >> 8);
            header[19] = (byte) n;
            blocks.write(header);
            blocks.write(data, at, n);
            at += n;
        } while (at < data.length);
        return frame(0xA5, blocks.toByteArray());
    }

    byte[] thumbnail(String base) throws IOException {
        File jpg = new File(card, base + ".JPG");
        if (jpg.isFile()) {
            BufferedImage image = ImageIO.read(jpg);
            if (image == null) return new byte[0];
            int h = Math.max(1, image.getHeight() * 160 / image.getWidth());
            BufferedImage small = new BufferedImage(160, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, 160, h, null);
            g.dispose();
            return jpeg(small);
        }
        File avi = new File(card, base + ".AVI");
        if (avi.isFile()) {
            List<byte[]> frames = readAviFrames(avi, 1);
            if (!frames.isEmpty()) return frames.get(0);
        }
        return new byte[0];
    }

    byte[] startPlayback(byte[] p, Streamer streamer) throws IOException {
        int port = (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
        String name = new String(p, 4, 12, StandardCharsets.US_ASCII).trim();
        int start = ByteBuffer.wrap(p, 16, 4).getInt();
        File f = new File(card, name);
        if (!f.isFile()) return frame(0xFF27, new byte[] { 0, 1, 0, 0, 0, 0 });
        List<byte[]> frames = readAviFrames(f, Integer.MAX_VALUE);
        if (frames.isEmpty()) return frame(0xFF27, new byte[] { 0, 2, 0, 0, 0, 0 });
        int msPerFrame = aviMsPerFrame(f);
        streamer.startPlayback(port, frames, msPerFrame, start);
        return frame(0xFF27, ByteBuffer.allocate(6).putShort((short) 0).putInt(frames.size() * msPerFrame).array());
    }

    // --- rendering -------------------------------------------------------------------------

    // A 320x180 baseline JPEG whose colour and bar move with the frame count.
    static byte[] render(long count) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((count % 100) / 100f, 0.6f, 0.8f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.fillRect((int) (count * 8 % 300), 70, 20, 40);
        g.dispose();
        return jpeg(image);
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // A 440 Hz tone, 16-bit little-endian mono PCM, for samples starting at sample index first.
    static byte[] tone(long first, int samples) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (first + i) / AUDIO_RATE)));
        }
        return b.array();
    }

    // --- AVI ---------------------------------------------------------------------------------

    static void writeAvi(File file, List<byte[]> jpegs) throws IOException {
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteBuffer idx = ByteBuffer.allocate(16 * jpegs.size()).order(ByteOrder.LITTLE_ENDIAN);
        int maxSize = 0;
        for (byte[] j : jpegs) {
            int padded = (j.length + 1) & ~1;
            idx.put("00dc".getBytes(StandardCharsets.US_ASCII)).putInt(0x10).putInt(4 + movi.size()).putInt(j.length);
            movi.write(chunkHeader("00dc", j.length));
            movi.write(j);
            movi.write(new byte[padded - j.length]);
            maxSize = Math.max(maxSize, j.length);
        }
        ByteBuffer h = ByteBuffer.allocate(224).order(ByteOrder.LITTLE_ENDIAN);
        h.put(ascii("RIFF")).putInt(4 + 212 + 12 + movi.size() + 8 + idx.capacity()).put(ascii("AVI "));
        h.put(ascii("LIST")).putInt(4 + 64 + 124).put(ascii("hdrl"));
        h.put(ascii("avih")).putInt(56).putInt(1_000_000 / FPS).putInt(maxSize * FPS).putInt(0).putInt(0x10)
                .putInt(jpegs.size()).putInt(0).putInt(1).putInt(maxSize).putInt(320).putInt(180).put(new byte[16]);
        h.put(ascii("LIST")).putInt(116).put(ascii("strl"));
        h.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("MJPG")).putInt(0).putInt(0).putInt(0)
                .putInt(1).putInt(FPS).putInt(0).putInt(jpegs.size()).putInt(maxSize).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) 320).putShort((short) 180);
        h.put(ascii("strf")).putInt(40).putInt(40).putInt(320).putInt(180).putShort((short) 1).putShort((short) 24)
                .put(ascii("MJPG")).putInt(320 * 180 * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        h.put(ascii("LIST")).putInt(4 + movi.size()).put(ascii("movi"));
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(h.array(), 0, h.position());
            movi.writeTo(out);
            out.write(chunkHeader("idx1", idx.capacity()));
            out.write(idx.array());
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] chunkHeader(String id, int size) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(ascii(id)).putInt(size).array();
    }

    // The data of the first max 00dc chunks inside the movi list, in order, read chunk by chunk.
    static List<byte[]> readAviFrames(File f, int max) throws IOException {
        List<byte[]> frames = new ArrayList<>();
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[12];
            long length = raf.length();
            if (length < 12) return frames;
            raf.readFully(head);
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return frames;
            long at = 12;
            while (at + 8 <= length && frames.size() < max) {
                raf.seek(at);
                raf.readFully(head, 0, 8);
                String id = new String(head, 0, 4, StandardCharsets.US_ASCII);
                int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                if (id.equals("LIST")) {
                    at += 12; // descend into hdrl and movi
                    continue;
                }
                if (size < 0 || at + 8 + size > length) break;
                if (id.equals("00dc") && size > 0) {
                    byte[] data = new byte[size];
                    raf.readFully(data);
                    frames.add(data);
                }
                at += 8 + size + (size & 1);
            }
        }
        return frames;
    }

    static int aviMsPerFrame(File f) throws IOException {
        byte[] head = new byte[64];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.readFully(head, 0, (int) Math.min(64, raf.length()));
        }
        int usPerFrame = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        return usPerFrame >= 1000 ? usPerFrame / 1000 : 1000 / FPS;
    }

    // --- UDP ---------------------------------------------------------------------------------

    // Sends one frame as fragments of at most 1480 data bytes, each in a datagram of its own.
    synchronized void send(DatagramSocket socket, InetAddress to, int port, int type, byte[] data, long stamp)
            throws IOException {
        byte[] whole = ByteBuffer.allocate(12 + data.length).putShort((short) 0).putShort((short) 8)
                .putInt((int) stamp).putInt(data.length).put(data).array();
        int id = nextFrameId++;
        if (nextFrameId == 0) nextFrameId = 1;
        for (int off = 0; off < whole.length; off += 1480) {
            int n = Math.min(1480, whole.length - off);
            ByteBuffer d = ByteBuffer.allocate(20 + n).putShort((short) type).putShort((short) (16 + n)).putInt(n)
                    .putInt(off).putInt(id).putInt(whole.length).put(whole, off, n);
            socket.send(new DatagramPacket(d.array(), d.capacity(), to, port));
        }
    }

    // The media of one connection: live video and audio, or the playback of a card file.
    final class Streamer {
        final InetAddress peer;
        boolean video, audio;
        int livePort;
        Thread live, playback;

        Streamer(InetAddress peer) {
            this.peer = peer;
        }

        synchronized void startLive(boolean isVideo, int port) {
            if (isVideo) video = true;
            else audio = true;
            livePort = port;
            if (live == null) {
                live = new Thread(this::runLive, "live");
                live.start();
            }
        }

        synchronized void stopLive() {
            video = audio = false;
            if (live != null) live.interrupt();
            live = null;
        }

        void runLive() {
            long samples = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                while (!Thread.currentThread().isInterrupted()) {
                    long stamp = System.currentTimeMillis() - startMillis;
                    if (video) {
                        byte[] jpeg;
                        synchronized (StandInCamera.this) {
                            jpeg = render(frameCount++);
                            lastFrame = jpeg;
                        }
                        send(socket, peer, livePort, 0x7009, jpeg, stamp);
                    }
                    if (audio) {
                        send(socket, peer, livePort, 0x700A, tone(samples, AUDIO_RATE / FPS), stamp);
                        samples += AUDIO_RATE / FPS;
                    }
                    Thread.sleep(1000 / FPS);
                }
            } catch (IOException | InterruptedException e) {
                // stopped
            }
        }

        synchronized void startPlayback(int port, List<byte[]> frames, int msPerFrame, int startMs) {
            stopLive();
            stopPlayback();
            playback = new Thread(() -> {
                try (DatagramSocket socket = new DatagramSocket()) {
                    for (int i = Math.max(0, startMs / msPerFrame); i < frames.size(); i++) {
                        send(socket, peer, port, 0x7009, frames.get(i), (long) i * msPerFrame);
                        Thread.sleep(msPerFrame);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped
                }
            }, "playback");
            playback.start();
        }

        synchronized void stopPlayback() {
            if (playback != null) playback.interrupt();
            playback = null;
        }

        void stop() {
            stopLive();
            stopPlayback();
        }
    }
}
