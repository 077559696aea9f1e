/*
 * Builds the file in one pass, with no second file. open truncates the path, writes ftyp and a
 * placeholder mdat header, and remembers where that header sits. Each write appends one block to
 * mdat and records its absolute offset in videoChunks or audioChunks. close patches the real mdat
 * size, builds moov in memory from those lists, and appends it after the media data. The order
 * must be open, then any number of writes, then close; write and close return failure while no
 * file is open.
 */
package com.eltavo.avi;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Records the live stream to an MP4 file: ftyp, then mdat with the frames as they come, then on
 * close a moov with a Motion-JPEG video track ('jpeg') and, when audio came, a 16-bit
 * little-endian PCM track ('sowt'). Each frame or audio block is a chunk of its own.
 */
public final class AudioRecorder
{
  /**
   * The kind argument to write must be one of these two values; any other value makes write return
   * -1 and writes nothing.
   */
  public static final int KIND_VIDEO = 16;
  public static final int KIND_AUDIO = 32;
  // The camera streams mono 16-bit PCM at 32 kHz.
  private static final int AUDIO_RATE = 32000;

  /**
   * Null until open succeeds and again after close or reset; write and close check it before
   * touching the file.
   */
  private RandomAccessFile stream;
  /**
   * File offset of mdat's 32-bit size field, which close overwrites once the data length is known.
   */
  private long mdatStart;
  private ArrayList<long[]> videoChunks = new ArrayList<long[]>(); // {offset, size}
  private ArrayList<long[]> audioChunks = new ArrayList<long[]>(); // {offset, samples}

  /**
   * Drops the recorded chunk tables and forgets the file handle without closing it, so a later
   * open starts with empty tables.
   */
  public final void reset()
  {
	videoChunks.clear();
	audioChunks.clear();
	stream = null;
  }

  public final int open(String path)
  {
	try
	{
	  stream = new RandomAccessFile(path, "rw");
	  // Truncates any earlier file, so chunk offsets and the mdat position always count from a
	  // fresh start.
	  stream.setLength(0);
	  Box ftyp = box("ftyp");
	  ftyp.writeBytes("isom");
	  ftyp.writeInt(512);
	  ftyp.writeBytes("isomiso2mp41");
	  // The finished ftyp is 28 bytes (8 header, 4 brand, 4 version, 12 compatible brands), so
	  // mdatStart is 28.
	  stream.write(close(ftyp));
	  mdatStart = stream.getFilePointer();
	  // Size 8 covers only the header, so the box is still well formed if nothing is ever written
	  // into it.
	  stream.writeInt(8);
	  stream.writeBytes("mdat");
	}
	catch (IOException e)
	{
	  e.printStackTrace();
	  return -1;
	}
	return 0;
  }

  public final int write(byte[] data, int length, int kind)
  {
	if (stream == null || (kind != KIND_VIDEO && kind != KIND_AUDIO))
	  return -1;
	try
	{
	  // The offset is absolute within the file because the stco box in close stores absolute chunk
	  // offsets.
	  long offset = stream.getFilePointer();
	  stream.write(data, 0, length);
	  if (kind == KIND_VIDEO)
		videoChunks.add(new long[] { offset, length });
	  else
		audioChunks.add(new long[] { offset, length / 2 });
	}
	catch (IOException e)
	{
	  e.printStackTrace();
	  return -1;
	}
	return 0;
  }

  /**
   * us is the recording's length in microseconds; the video frames share it evenly.
   */
  public final boolean close(long us, int width, int height)
  {
	if (stream == null)
	  return false;
	try
	{
	  long end = stream.getFilePointer();
	  stream.seek(mdatStart);
	  // The size includes the 8-byte header, since end - mdatStart runs from the size field to the
	  // last byte written; it is stored as a 32-bit int.
	  stream.writeInt((int) (end - mdatStart));
	  stream.seek(end);

	  // Clamped to at least 1 ms, so a zero or sub-millisecond length still gives a nonzero movie
	  // duration and divisor below.
	  int durationMs = (int) Math.max(1, us / 1000);
	  int frames = videoChunks.size();
	  long samples = 0;
	  for (long[] c : audioChunks)
		samples += c[1];

	  Box moov = box("moov");
	  // The fields are creation and modification time 0, timescale 1000 (so durations are in ms),
	  // duration, rate 1.0 in 16.16, volume 1.0 in 8.8, reserved bytes, the matrix, 24 predefined
	  // bytes, and next track id 3 because ids 1 and 2 are used.
	  Box mvhd = fullBox("mvhd", 0, 0);
	  mvhd.writeInt(0);
	  mvhd.writeInt(0);
	  mvhd.writeInt(1000);
	  mvhd.writeInt(durationMs);
	  mvhd.writeInt(0x00010000);
	  mvhd.writeShort(0x0100);
	  mvhd.write(new byte[10]);
	  writeMatrix(mvhd);
	  mvhd.write(new byte[24]);
	  mvhd.writeInt(3);
	  moov.write(close(mvhd));

	  if (frames > 0)
	  {
		// Every frame gets the same delta in ms, rounded down: 2500 ms over 30 frames gives 83, so
		// the track lasts 2490 ms. With more frames than ms it is clamped to 1.
		int delta = Math.max(1, durationMs / frames);
		Box entry = sampleEntry("jpeg");
		// Visual sample entry fields: predefined and reserved words, width, height, 72 dpi
		// horizontal and vertical resolution in 16.16, reserved, one frame per sample, an empty
		// 32-byte compressor name, depth 24, and predefined -1.
		entry.writeShort(0);
		entry.writeShort(0);
		entry.write(new byte[12]);
		entry.writeShort(width);
		entry.writeShort(height);
		entry.writeInt(0x00480000);
		entry.writeInt(0x00480000);
		entry.writeInt(0);
		entry.writeShort(1);
		entry.write(new byte[32]);
		entry.writeShort(24);
		entry.writeShort(-1);
		Box stsz = fullBox("stsz", 0, 0);
		// Sample size 0 means each frame's own size follows in the table, one int per frame, in
		// write order.
		stsz.writeInt(0);
		stsz.writeInt(frames);
		for (long[] c : videoChunks)
		  stsz.writeInt((int) c[1]);
		// stts holds one run of frames samples, each lasting delta. stsc {1, 1} says that from
		// chunk 1 on, every chunk holds one sample.
		moov.write(track(1, "vide", 1000, delta * frames, width, height, entry, new int[] { frames, delta },
		  new int[] { 1, 1 }, stsz, videoChunks));
	  }

	  if (samples > 0)
	  {
		Box entry = sampleEntry("sowt");
		// Audio sample entry fields: 8 reserved bytes, 1 channel, 16 bits per sample, 4 reserved
		// bytes, and the rate in 16.16; 32000 << 16 is 2,097,152,000, which still fits in an int.
		entry.write(new byte[8]);
		entry.writeShort(1);
		entry.writeShort(16);
		entry.writeInt(0);
		entry.writeInt(AUDIO_RATE << 16);
		// Audio chunks differ in length, so stsc gets one entry per chunk: the 1-based chunk
		// number and that chunk's sample count.
		int[] stsc = new int[audioChunks.size() * 2];
		for (int i = 0; i < audioChunks.size(); i++)
		{
		  stsc[2 * i] = i + 1;
		  stsc[2 * i + 1] = (int) audioChunks.get(i)[1];
		}
		Box stsz = fullBox("stsz", 0, 0);
		// A uniform sample size of 2 bytes, so no per-sample table follows, only the total count.
		stsz.writeInt(2);
		stsz.writeInt((int) samples);
		// Timescale is the sample rate and each sample lasts 1 tick, so 64000 samples give a 2000
		// ms track.
		moov.write(track(2, "soun", AUDIO_RATE, samples, 0, 0, entry, new int[] { (int) samples, 1 }, stsc, stsz,
		  audioChunks));
	  }
	  // moov goes after mdat, so every chunk offset recorded during write is already final.
	  stream.write(close(moov));
	  stream.close();
	  // Clearing the handle makes any later write or close fail instead of touching the closed
	  // file.
	  stream = null;
	}
	catch (IOException e)
	{
	  e.printStackTrace();
	  return false;
	}
	return true;
  }

  /**
   * Builds a complete trak box. Nested boxes are finished inside out: each child is closed and its
   * bytes are written into its parent before the parent is closed.
   */
  private byte[] track(int id, String handler, int timescale, long duration, int width, int height,
	Box entry, int[] stts, int[] stsc, Box stsz, ArrayList<long[]> chunks) throws IOException
  {
	boolean video = handler.equals("vide");
	Box trak = box("trak");
	// Flags 3 mark the track as enabled and in the movie.
	Box tkhd = fullBox("tkhd", 0, 3);
	tkhd.writeInt(0);
	tkhd.writeInt(0);
	tkhd.writeInt(id);
	tkhd.writeInt(0);
	// tkhd duration is in the movie timescale of 1000, so the media duration is rescaled: 64000
	// audio ticks * 1000 / 32000 = 2000 ms.
	tkhd.writeInt((int) (duration * 1000 / timescale));
	tkhd.write(new byte[8]);
	tkhd.writeShort(0);
	tkhd.writeShort(0);
	// Volume is 1.0 in 8.8 for sound and 0 for video.
	tkhd.writeShort(video ? 0 : 0x0100);
	tkhd.writeShort(0);
	writeMatrix(tkhd);
	// Width and height are stored as 16.16 fixed point; audio passes 0 for both.
	tkhd.writeInt(width << 16);
	tkhd.writeInt(height << 16);
	trak.write(close(tkhd));

	Box mdia = box("mdia");
	Box mdhd = fullBox("mdhd", 0, 0);
	mdhd.writeInt(0);
	mdhd.writeInt(0);
	mdhd.writeInt(timescale);
	mdhd.writeInt((int) duration);
	mdhd.writeShort(0x55C4); // "und"
	mdhd.writeShort(0);
	mdia.write(close(mdhd));
	Box hdlr = fullBox("hdlr", 0, 0);
	// Handler box fields: predefined 0, the four-letter handler type, 12 reserved bytes, and a
	// null-terminated name.
	hdlr.writeInt(0);
	hdlr.writeBytes(handler);
	hdlr.write(new byte[12]);
	hdlr.writeBytes(video ? "Video" : "Sound");
	hdlr.writeByte(0);
	mdia.write(close(hdlr));

	Box minf = box("minf");
	// vmhd carries flag 1 and 8 bytes of graphics mode and colour; smhd has 4 bytes of balance and
	// reserved.
	Box mhd = video ? fullBox("vmhd", 0, 1) : fullBox("smhd", 0, 0);
	mhd.write(new byte[video ? 8 : 4]);
	minf.write(close(mhd));
	Box dinf = box("dinf");
	Box dref = fullBox("dref", 0, 0);
	dref.writeInt(1);
	// A single url entry with flag 1 says the media is in this same file.
	dref.write(close(fullBox("url ", 0, 1)));
	dinf.write(close(dref));
	minf.write(close(dinf));

	Box stbl = box("stbl");
	Box stsd = fullBox("stsd", 0, 0);
	stsd.writeInt(1);
	stsd.write(close(entry));
	stbl.write(close(stsd));
	Box sttsBox = fullBox("stts", 0, 0);
	sttsBox.writeInt(1);
	sttsBox.writeInt(stts[0]);
	sttsBox.writeInt(stts[1]);
	stbl.write(close(sttsBox));
	Box stscBox = fullBox("stsc", 0, 0);
	stscBox.writeInt(stsc.length / 2);
	for (int i = 0; i < stsc.length; i += 2)
	{
	  stscBox.writeInt(stsc[i]);
	  stscBox.writeInt(stsc[i + 1]);
	  // Every stsc entry uses sample description 1, the only entry in stsd.
	  stscBox.writeInt(1);
	}
	stbl.write(close(stscBox));
	stbl.write(close(stsz));
	Box stco = fullBox("stco", 0, 0);
	stco.writeInt(chunks.size());
	for (long[] c : chunks)
	  stco.writeInt((int) c[0]);
	stbl.write(close(stco));
	minf.write(close(stbl));
	mdia.write(close(minf));
	trak.write(close(mdia));
	return close(trak);
  }

  private static void writeMatrix(DataOutputStream out) throws IOException
  {
	// The identity matrix: 1.0 in 16.16 on the first two diagonal entries and 1.0 in 2.30 for the
	// last.
	int[] matrix = { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 };
	for (int v : matrix)
	  out.writeInt(v);
  }

  private static Box sampleEntry(String format) throws IOException
  {
	Box entry = box(format);
	// Six reserved bytes, then data reference index 1, which points at the single url entry built
	// in track.
	entry.write(new byte[6]);
	entry.writeShort(1);
	return entry;
  }

  // A box is built in memory; close() patches its size in.
  private static final class Box extends DataOutputStream
  {
	Box(String type) throws IOException
	{
	  super(new ByteArrayOutputStream());
	  // A zero size placeholder, then the four-character type; writeBytes keeps only the low byte
	  // of each char.
	  writeInt(0);
	  writeBytes(type);
	}

	byte[] bytes()
	{
	  // toByteArray returns a copy, so the patch in close changes only the copy it returns, never
	  // the stream.
	  return ((ByteArrayOutputStream) out).toByteArray();
	}
  }

  private static Box box(String type) throws IOException
  {
	return new Box(type);
  }

  private static Box fullBox(String type, int version, int flags) throws IOException
  {
	Box out = box(type);
	// Version goes in the top byte and flags in the low 24 bits, as the full-box header expects.
	out.writeInt(version << 24 | flags);
	return out;
  }

  private static byte[] close(Box box) throws IOException
  {
	byte[] bytes = box.bytes();
	// ByteBuffer is big-endian by default, matching DataOutputStream, so the first four bytes
	// become the box's total length.
	ByteBuffer.wrap(bytes).putInt(bytes.length);
	return bytes;
  }
}
