/*
 * Holds plain mutable copies of the AVI header fields, and each toBytes method serializes them in
 * little-endian order. IndexBuffer.toBytes writes the whole header block in a fixed 332-byte
 * layout: RIFF and hdrl list headers, avih, the video strl, the audio strl, a JUNK header and the
 * movi list header. IndexTable and IndexEntry describe the idx1 index. AviState has no serializer
 * here. Every field is public and starts at zero, so callers must set each value before
 * serializing.
 */
package com.eltavo.avi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The AVI structures AviWriter fills in. Every value is written little-endian, as AVI stores it.
 */
public final class AviStructs
{
  public static byte[] toBytes(int value)
  {
	// For example, 1 becomes the bytes 01 00 00 00.
	return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
  }

  public static final class AviState
  {
	public String fileName;
	public int indexCount, videoFrames, headerPad, audioBytes, audioChunks, bufferSize;
	public int moviSize, streamType, maxChunkSize;
  }

  public static final class ChunkInfo
  {
	public int chunkId, size;

	public byte[] toBytes()
	{
	  // An 8-byte chunk header: id, then size.
	  return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(chunkId).putInt(size).array();
	}
  }

  public static final class IndexEntry
  {
	public int chunkId, flags, offset, size;
  }

  // the idx1 chunk header and its entries
  public static final class IndexTable
  {
	public ChunkInfo idxChunk = new ChunkInfo();
	public ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
	public int count;
  }

  public static final class HeaderSet
  {
	public IndexBuffer header;
	public IndexTable index;
  }

  // a chunk header (id, size) or, with its type, a RIFF or LIST header
  public static final class Header
  {
	/**
	 * type is written only for list headers through putList; plain chunk headers such as avih and
	 * JUNK write only id and size.
	 */
	public int id, size, type;
  }

  public static final class MainHeader
  {
	/**
	 * toBytes writes these ten ints and then 16 zero bytes, 56 bytes in total.
	 */
	public int microSecPerFrame, maxBytesPerSec, paddingGranularity, flags, totalFrames, initialFrames;
	public int streams, suggestedBufferSize, width, height;
  }

  public static final class MainChunk
  {
	public Header header = new Header();
	public MainHeader body = new MainHeader();
  }

  public static final class Frame
  {
	public short left, top, right, bottom;
  }

  public static final class StreamHeader
  {
	public int type, handler, flags;
	public short priority, language;
	public int initialFrames, scale, rate, start, length, suggestedBufferSize, quality, sampleSize;
	public Frame frame = new Frame();
  }

  public static final class BitmapInfo
  {
	public int size, width, height;
	public short planes, bitCount;
	public int compression, sizeImage, xPelsPerMeter, yPelsPerMeter, clrUsed, clrImportant;
  }

  public static final class WaveFormat
  {
	public short formatTag, channels;
	public int samplesPerSec, avgBytesPerSec;
	public short blockAlign, bitsPerSample;
  }

  public static final class VideoList
  {
	public Header list = new Header();
	public ChunkInfo strh = new ChunkInfo(), strf = new ChunkInfo();
	public StreamHeader stream = new StreamHeader();
	public BitmapInfo format = new BitmapInfo();
  }

  public static final class AudioList
  {
	public Header list = new Header();
	public ChunkInfo strh = new ChunkInfo(), strf = new ChunkInfo();
	public StreamHeader stream = new StreamHeader();
	public WaveFormat format = new WaveFormat();
  }

  // the 332 bytes from RIFF to the movi list header, in file order
  public static final class IndexBuffer
  {
	public Header riff = new Header(), hdrl = new Header(), junk = new Header(), movi = new Header();
	public MainChunk avih = new MainChunk();
	public VideoList video = new VideoList();
	public AudioList audio = new AudioList();

	public byte[] toBytes()
	{
	  // The buffer is exactly 332 bytes: RIFF 12 and hdrl 12, avih 64 (ending at 88), video list
	  // 12, strh 64 and strf 48 (ending at 212), audio list 12, strh 64 and strf 24 (ending at
	  // 312), JUNK 8 and movi 12.
	  ByteBuffer b = ByteBuffer.allocate(332).order(ByteOrder.LITTLE_ENDIAN);
	  putList(b, riff);
	  putList(b, hdrl);
	  // avih is a plain chunk, so no type word follows its size.
	  b.putInt(avih.header.id).putInt(avih.header.size);
	  MainHeader m = avih.body;
	  b.putInt(m.microSecPerFrame).putInt(m.maxBytesPerSec).putInt(m.paddingGranularity).putInt(m.flags)
	   .putInt(m.totalFrames).putInt(m.initialFrames).putInt(m.streams).putInt(m.suggestedBufferSize)
	   .putInt(m.width).putInt(m.height).put(new byte[16]);
	  putList(b, video.list);
	  putStream(b, video.strh, video.stream);
	  BitmapInfo f = video.format;
	  // The strf chunk header, followed by the 40-byte bitmap info fields.
	  b.put(video.strf.toBytes()).putInt(f.size).putInt(f.width).putInt(f.height).putShort(f.planes)
	   .putShort(f.bitCount).putInt(f.compression).putInt(f.sizeImage).putInt(f.xPelsPerMeter)
	   .putInt(f.yPelsPerMeter).putInt(f.clrUsed).putInt(f.clrImportant);
	  putList(b, audio.list);
	  putStream(b, audio.strh, audio.stream);
	  WaveFormat w = audio.format;
	  // The strf header followed by 16 bytes of wave format, with no trailing extra-size field.
	  b.put(audio.strf.toBytes()).putShort(w.formatTag).putShort(w.channels).putInt(w.samplesPerSec)
	   .putInt(w.avgBytesPerSec).putShort(w.blockAlign).putShort(w.bitsPerSample);
	  // Only the 8-byte JUNK header is written here, so the movi list header follows directly at
	  // offset 320.
	  b.putInt(junk.id).putInt(junk.size);
	  putList(b, movi);
	  // Each put advances the position, and the puts fill all 332 bytes, so the backing array is
	  // the complete block.
	  return b.array();
	}

	private static void putList(ByteBuffer b, Header h)
	{
	  // 12 bytes: id, size and list type.
	  b.putInt(h.id).putInt(h.size).putInt(h.type);
	}

	private static void putStream(ByteBuffer b, ChunkInfo strh, StreamHeader s)
	{
	  // 64 bytes: the 8-byte strh header and the 56-byte stream header, ending with the four
	  // shorts of the frame rectangle.
	  b.put(strh.toBytes()).putInt(s.type).putInt(s.handler).putInt(s.flags).putShort(s.priority)
	   .putShort(s.language).putInt(s.initialFrames).putInt(s.scale).putInt(s.rate).putInt(s.start)
	   .putInt(s.length).putInt(s.suggestedBufferSize).putInt(s.quality).putInt(s.sampleSize)
	   .putShort(s.frame.left).putShort(s.frame.top).putShort(s.frame.right).putShort(s.frame.bottom);
	}
  }
}
