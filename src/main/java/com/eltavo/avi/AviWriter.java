/*
 * Writes an AVI file in one pass. open reserves a 332-byte header region and places the stream
 * after it. writeVideoFrame and writeAudioFrame then append chunks to the movi list. close appends
 * the idx1 index, seeks back to offset 0 and writes headers built from the counts gathered along
 * the way. Every appended chunk passes through addIndexEntry, which records its offset and grows
 * state.moviSize, so the shared state fields tie the chunk writes to the final sizes. The public
 * chunk, state, headers and indexBuffer objects must be set by the caller before open, since no
 * method here creates them.
 */
package com.eltavo.avi;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

import com.eltavo.avi.AviStructs.AviState;
import com.eltavo.avi.AviStructs.ChunkInfo;
import com.eltavo.avi.AviStructs.HeaderSet;
import com.eltavo.avi.AviStructs.IndexBuffer;
import com.eltavo.avi.AviStructs.IndexEntry;

import com.eltavo.log.DebugLog;

public final class AviWriter
{
  /**
   * Scratch header for the chunk being written; each write method fills its id and size, writes
   * it, then zeroes both.
   */
  public ChunkInfo chunk;
  /**
   * Running counts shared by the write methods and read by close to size every header field.
   */
  public AviState state;
  public HeaderSet headers;
  public IndexBuffer indexBuffer;
  
  private File aviFile; 
  private RandomAccessFile aviStream;
  
  ///////////////////////////////////////////////////////////////////

  public static int writeFile(String path, byte[] data, int size)
  {
	try 
	{
	  File dumpFile = new File(path);
	  // "rw" does not truncate, so the length is then set to size: no bytes of a longer old file
	  // remain. A failure returns -1.
	  RandomAccessFile dumpStream = new RandomAccessFile(dumpFile, "rw");
	  try
	  {
	    dumpStream.write(data, 0, size);
	    dumpStream.setLength(size);
	  }
	  finally
	  {
	    // Closed in finally so the handle is released even when a write fails; the exception then
	    // reaches the outer catch and gives -1.
	    dumpStream.close();
	  }
	} 
	catch (Exception e) 
	{
	  e.printStackTrace();
	  return -1;
	}
    return 0;
  }
  
  ///////////////////////////////////////////////////////////////////

  private void writeIndex()
  {
	this.headers.index.idxChunk.chunkId = AviWriter.fourCC("idx1"); 
	// Each entry takes 16 bytes, so 10 entries give a size of 160.
	this.headers.index.idxChunk.size = this.state.indexCount * 16; 
	  
	try 
	{
	  // Video chunks are rounded to 4 bytes and the header region is even, so an odd audio chunk
	  // size is what can leave the length odd.
	  if (aviStream.length() % 2 == 1) 
	  {
		// pad to an even offset with a single space byte before the index
		byte[] buf = new byte[1];
		buf[0] = 32;
		aviStream.write(buf);
		// the pad byte ends the movi list, so the movi and RIFF sizes count it
		this.state.moviSize++;
	  }
	  
	  // Writes 8 bytes of the idx1 chunk: its id, then its size.
	  aviStream.write(this.headers.index.idxChunk.toBytes(), 0, 8);
	  
	  // Each entry is laid out as id, flags, offset, size, 4 bytes each; the loop relies on
	  // indexCount matching the length of the entries list.
	  for(int ii = 0; ii < this.state.indexCount; ii++) 
	  {
		IndexEntry entry = this.headers.index.entries.get(ii);
		byte[] buf = new byte[16];
		System.arraycopy(AviStructs.toBytes(entry.chunkId), 0, buf, 0, 4);
		System.arraycopy(AviStructs.toBytes(entry.flags), 0, buf, 4, 4);
		System.arraycopy(AviStructs.toBytes(entry.offset), 0, buf, 8, 4);
		System.arraycopy(AviStructs.toBytes(entry.size), 0, buf, 12, 4);
		aviStream.write(buf, 0, 16); 
	  }
	  
	  // Entries are dropped but indexCount is kept, because close still reads it for the RIFF size
	  // and the frame counts after this call.
	  this.headers.index.entries.clear();
    } 
	catch (Exception e) 
	{
	  e.printStackTrace();
	}
  }

  ///////////////////////////////////////////////////////////////////

  private boolean addIndexEntry(int indexFlags)
  {
	// Both callers pass a positive value, so every entry gets 0x10, the key-frame flag. The offset
	// is moviSize before this chunk, counted from the movi type word: the first chunk gets 4, and
	// after a 1000-byte chunk the next one gets 4 + 8 + 1000 = 1012.
	IndexEntry entry = new IndexEntry();
	entry.chunkId = this.chunk.chunkId; 
	if (indexFlags > 0) entry.flags = 0x10; 
	else entry.flags = 0; 
	entry.size = this.chunk.size; 
	entry.offset = this.state.moviSize;
	  
	this.headers.index.entries.add(entry);
	this.state.indexCount++;
	// Uses chunk.size as the caller set it, padded for video and raw for audio, so moviSize
	// matches the bytes actually written.
	this.state.moviSize += (8 + this.chunk.size);
	  
	return true;
  }

  ///////////////////////////////////////////////////////////////////

  private static int fourCC(String code)
  {
	// Packs the four characters with the first in the lowest byte: "RIFF" gives 0x46464952. Any
	// other length gives 0.
	int v = 0;
	if (code.length() == 4) 
	{
	  for (int i = code.length() - 1; i >= 0; i--) 
	  {
		v <<= 8;
	    v += code.charAt(i) & 0xff; 
	  }
	}
	return v;
  }

  ///////////////////////////////////////////////////////////////////

  public final int open(String fileName)
  {
	try 
	{
	  aviFile = new File(fileName);
	  // "rw" creates the file if it is absent and does not truncate an existing one.
	  aviStream = new RandomAccessFile(aviFile, "rw");
	  Log.e("AviFile", "avi start");
	  this.state.indexCount = 0;
	  this.state.fileName = fileName;
	  this.state.videoFrames = 0;
	  this.state.headerPad = 0;
	  this.state.audioBytes = 0; 
	  this.state.audioChunks = 0;
	  this.state.bufferSize = 1024;
	  
	  Log.e("AviFile", "HeaderSize=332");
	  
	  // Skips the header region; close fills it once the sizes are known, and its filler math
	  // assumes exactly 332 bytes.
	  aviStream.seek(332L);
	  // Starts at 4 for the movi type word, which lies inside the 332 bytes; close subtracts those
	  // 4 again when sizing RIFF.
	  this.state.moviSize = 4; 
	  // Type 1 selects the MJPG branch in close; type 2 selects the h264 one.
	  this.state.streamType = 1;
	  // From here on, headers.header and indexBuffer are one object, which close fills and writes.
	  this.headers.header = this.indexBuffer;
	  this.headers.index.count = 0;
	}
	catch (Exception e)
	{
	  e.printStackTrace();
	  return -1;
	}
    return 0;
  }
  
  public final int writeVideoFrame(byte[] data, int size)
  {
	byte[] pad = null;
	this.chunk.chunkId = AviWriter.fourCC("00dc"); 
	  
	// pad chunk to 32 bits 	
	this.chunk.size = (size + 3) & ~3;
	// For example, size 1001 rounds to 1004, so a 3-byte pad is written; a new byte array is all
	// zeros.
	if (this.chunk.size > size) 
	{
	  pad = new byte[this.chunk.size - size];
	}
	  
	try 
	{
	  // The header records the padded size, so a reader steps over the pad.
	  aviStream.write(this.chunk.toBytes(), 0, 8);
	  aviStream.write(data, 0, size);
	  
	  if (pad != null) 
	  {
		aviStream.write(pad, 0, pad.length);
	  }
    }
	catch (Exception e) 
	{
      e.printStackTrace();
      // A failed write returns before indexing, so no counter changes, though some bytes may
      // already be in the file.
      return -1;
	}
	  
	this.addIndexEntry(1);
	  
	// Holds the largest padded chunk so far; close uses it for the byte-rate and buffer-size
	// fields.
	if(this.state.maxChunkSize < this.chunk.size) this.state.maxChunkSize = this.chunk.size;
	  
	this.state.videoFrames++;
	  
	this.chunk.chunkId = 0;
	this.chunk.size = 0;
	  
//  The chunks must be aligned on 32-bit boundaries, and any padding 
//  bytes should be containing the value zero. If the size of chunk is
//  not a multiple of 4,  chunk must be extended with NULL bytes
    return 0;
  }

  ///////////////////////////////////////////////////////////////////
  
  public final boolean close(long us, int width, int height)
  {
	try {
	  // With nothing indexed or a zero duration, the file is closed as it is: no idx1 is appended
	  // and the header region keeps whatever it held.
	  if (this.state.indexCount == 0 || us == 0) 
	  {
	    DebugLog.log(3, "Idxcnt:" + this.state.indexCount + ", rt:" + us);
	    aviStream.close();
	    return true;
	  } 
	  
	  Log.e("AviFile", "end");
	  // This is microseconds per video frame: 10,000,000 us over 300 frames gives 33333. Sound
	  // alone, with no video frame, counts as one frame.
	  int rt = (int) (us / Math.max(1, this.state.videoFrames)); 
	  Log.e("AviFile", "FRate:" 
	    + 1000000 / rt + "." + (1000000 / rt) % 100 + ", "
	    + "ARate:32000" 
	    + "AudioIdx:" + this.state.audioChunks + "," 
	    + "IdxCnt:" + this.state.indexCount + ","
	    + "MoviSize:" + this.state.moviSize);

	  // The index goes first because it may add a pad byte, which moviSize, and so the RIFF and
	  // movi sizes, must include.
	  this.writeIndex();
	  aviStream.seek(0);
	    
	  // ---------------------------------------------------------------
	  // RIFF
	  this.headers.header.riff.id = AviWriter.fourCC("RIFF");
	  
	  // Whole file length minus the 8-byte RIFF id and size: the header region, the movi data
	  // without the 4 already inside it, and the idx1 header and entries. moviSize 1016 with one
	  // entry gives 1012 + 332 + 8 + 16 - 8 = 1360.
	  this.headers.header.riff.size = 
		this.state.moviSize -4 + 332 + 8 +
		this.state.indexCount * 16 - 8;
	  
	  this.headers.header.riff.type = AviWriter.fourCC("AVI ");
	    
	  // ---------------------------------------------------------------
	  // LIST hdrl
	  this.headers.header.hdrl.id 			 = AviWriter.fourCC("LIST");
	  // Starts at 4 for the hdrl type word and grows by each sub-chunk: +64, +124 and, with audio,
	  // +100, ending at 192 or 292.
	  this.headers.header.hdrl.size 		 = 4;
	  this.headers.header.hdrl.type			 = AviWriter.fourCC("hdrl");
	    
	  // ---------------------------------------------------------------
	  // Main AVI Header
	  this.headers.header.avih.header.id     = AviWriter.fourCC("avih");
	  this.headers.header.avih.header.size   = 56;
	  this.headers.header.avih.body.microSecPerFrame = rt;

	  // rt / 1000 is whole milliseconds per frame, so maxChunkSize 50000 with rt 33333 gives 50000
	  // * 1000 / 33 + 8000 = 1523151.
	  this.headers.header.avih.body.maxBytesPerSec = 
		  this.state.maxChunkSize * 1000 / (rt / 1000) + 8000;
	        
	  this.headers.header.avih.body.paddingGranularity   = 0;
	  this.headers.header.avih.body.flags 				 = 0x10;
	  // Each index entry is one chunk, so subtracting the audio chunks leaves the video frame
	  // count.
	  this.headers.header.avih.body.totalFrames 	     = this.state.indexCount - this.state.audioChunks;
	  this.headers.header.avih.body.initialFrames 	 	 = 0;
	  
	  if (this.state.audioChunks > 0) 
		this.headers.header.avih.body.streams = 2;
	  else 
	    this.headers.header.avih.body.streams = 1;
	    
	  if (this.state.streamType == 1) 
		this.headers.header.avih.body.suggestedBufferSize = this.headers.header.avih.body.maxBytesPerSec;
	  else 
	    this.headers.header.avih.body.suggestedBufferSize = 1000000; 
		  
	  this.headers.header.avih.body.width 			 = width;
	  this.headers.header.avih.body.height 			 = height;
	    
	  // ---------------------------------------------------------------
	  this.headers.header.hdrl.size += 64;
	  
	  // ---------------------------------------------------------------
	  // Video Stream Header
	  this.headers.header.video.list.id    = AviWriter.fourCC("LIST");    
	  // 116 = 4 for strl + 8 + 56 for strh + 8 + 40 for strf; with the list's own 8-byte header,
	  // that is the 124 added to hdrl.
	  this.headers.header.video.list.size  = 116;
	  this.headers.header.video.list.type  = AviWriter.fourCC("strl");

	  // ---------------------------------------------------------------
	  // Video Strh Chunk
	  this.headers.header.video.strh.chunkId 	              = AviWriter.fourCC("strh");
	  this.headers.header.video.strh.size 				      = 56;
	  this.headers.header.video.stream.type 					  = AviWriter.fourCC("vids");

	  if (this.state.streamType == 1) 
	  {
		this.headers.header.video.stream.handler                = AviWriter.fourCC("MJPG");
		this.headers.header.video.stream.quality				= 10000;
		
		// Rate over scale is frames per second: 1000000 / 33333 is about 30.
		this.headers.header.video.stream.rate		            = 1000000;
		this.headers.header.video.stream.scale                  = rt;
		this.headers.header.video.stream.sampleSize             = 0;
		this.headers.header.video.stream.suggestedBufferSize    = this.state.maxChunkSize * 1000 / (rt / 1000);
	  } 
	  else if (this.state.streamType == 2) 
	  {
		this.headers.header.video.stream.handler                = AviWriter.fourCC("h264");
		this.headers.header.video.stream.quality				= 0;
		// Here the rate is in thousandths: rt 33333 gives 30000 / 1000 = 30 frames per second.
		this.headers.header.video.stream.rate		            = 1000000000 / rt;
		this.headers.header.video.stream.scale                  = 1000;
		this.headers.header.video.stream.sampleSize             = width * height;
		this.headers.header.video.stream.suggestedBufferSize    = 1024*1024;
	  }

	  this.headers.header.video.stream.flags                  = 0x0;
	  this.headers.header.video.stream.priority               = 0x0;
	  this.headers.header.video.stream.language               = 0x0;
	    
	  if (this.state.audioChunks == 0) 
		this.headers.header.video.stream.initialFrames = 0;
	  else 
		this.headers.header.video.stream.initialFrames = 1;
	    
	  this.headers.header.video.stream.start	              = 0x0;	    
	  this.headers.header.video.stream.length                 = (this.state.indexCount) - this.state.audioChunks;
	  
	  this.headers.header.video.stream.frame.left             = 0;
	  this.headers.header.video.stream.frame.top              = 0;
	  this.headers.header.video.stream.frame.right            = (short) width;
	  this.headers.header.video.stream.frame.bottom           = (short) height;
	    
	  // ---------------------------------------------------------------
	  // Video strf
	  // Note BitmapInfoHeader
	  this.headers.header.video.strf.chunkId                  = AviWriter.fourCC("strf");
	  this.headers.header.video.strf.size                     = 40;
	  this.headers.header.video.format.size                   = 40;
	  this.headers.header.video.format.width                  = width;
	  this.headers.header.video.format.height                 = height;
	  this.headers.header.video.format.planes                 = 1;
	  this.headers.header.video.format.bitCount               = 24;
	  this.headers.header.video.format.compression            = this.headers.header.video.stream.handler;
	  // 24 bits is 3 bytes per pixel, so 640 by 480 gives 921600.
	  this.headers.header.video.format.sizeImage              = width * height * this.headers.header.video.format.bitCount / 8;
	  this.headers.header.video.format.xPelsPerMeter          = 0;
	  this.headers.header.video.format.yPelsPerMeter          = 0;
	  this.headers.header.video.format.clrUsed                = 0;
	  this.headers.header.video.format.clrImportant           = 0;
	    
	  // ---------------------------------------------------------------
	  this.headers.header.hdrl.size += 124;
	    
	  // ---------------------------------------------------------------
	  // Audio
	  
	  if (this.state.audioChunks > 0) {
		// ---------------------------------------------------------------
		// Audio LIST header
		this.headers.header.audio.list.id           		= AviWriter.fourCC("LIST");
		// 92 = 4 + 8 + 56 + 8 + 16; with the 8-byte LIST header, that is the 100 added to hdrl.
		this.headers.header.audio.list.size        			= 92;
		this.headers.header.audio.list.type         		= AviWriter.fourCC("strl"); 

		// ---------------------------------------------------------------
		// Audio strh
		this.headers.header.audio.strh.chunkId				= AviWriter.fourCC("strh");
		this.headers.header.audio.strh.size     			= 56;

		this.headers.header.audio.stream.type               = AviWriter.fourCC("auds"); 
		this.headers.header.audio.stream.handler			    
		  = 0;
		this.headers.header.audio.stream.flags				= 0;
		this.headers.header.audio.stream.priority           = 0;
		this.headers.header.audio.stream.language           = 0;
		this.headers.header.audio.stream.initialFrames       
		  = 1;

		this.headers.header.audio.stream.scale              = 1;
		this.headers.header.audio.stream.rate               = 32000;
		this.headers.header.audio.stream.start              = 0;
		// 16-bit mono takes 2 bytes per sample, so bytes / 2 is the sample count at rate 32000
		// over scale 1.
		this.headers.header.audio.stream.length             
		  = this.state.audioBytes / 2;
		this.headers.header.audio.stream.suggestedBufferSize = 8000;
		this.headers.header.audio.stream.quality            = 0;
		this.headers.header.audio.stream.sampleSize         = 2; 
		this.headers.header.audio.stream.frame.left         = 0;
		this.headers.header.audio.stream.frame.top          = 0;
		this.headers.header.audio.stream.frame.right        = 0;
		this.headers.header.audio.stream.frame.bottom       = 0;  

		// ---------------------------------------------------------------
		// Audio strf
		this.headers.header.audio.strf.chunkId				= AviWriter.fourCC("strf");
		this.headers.header.audio.strf.size				    = 16;

		// Tag 1 is PCM; blockAlign comes to 2 bytes for one channel, and avgBytesPerSec to 2 *
		// 32000 = 64000.
		this.headers.header.audio.format.formatTag        	= 1;
		this.headers.header.audio.format.channels    		= 1;
		this.headers.header.audio.format.samplesPerSec		= 32000;
		this.headers.header.audio.format.blockAlign        
		  = (short) (2 * this.headers.header.audio.format.channels);
		this.headers.header.audio.format.avgBytesPerSec          
		  = this.headers.header.audio.format.blockAlign 
		  * 32000;
		this.headers.header.audio.format.bitsPerSample		= 16;
		
		this.headers.header.hdrl.size += 100;
	    }	

	    // Padding try to match headerSize
	  if (this.state.audioChunks > 0) {
		this.headers.header.junk.id 	= AviWriter.fourCC("JUNK");
	    
		// Filler that brings the header to 332 bytes. The RIFF header (12), hdrl list header (8),
		// filler header (8) and movi list header (12) add 40 to hdrl.size, so with audio this is
		// 332 - 292 - 40 = 0.
		this.headers.header.junk.size	= 
		  332 - (this.headers.header.hdrl.size + 20 + 8 + 12) + this.state.headerPad;
	    } else {
		  // Without audio, the audio list's id and size slots serve as the filler chunk: 332 - 192
		  // - 40 = 100 bytes.
		  this.headers.header.audio.list.id	= AviWriter.fourCC("JUNK");
			
		  this.headers.header.audio.list.size	=
		    332 - (this.headers.header.hdrl.size + 20 + 8 + 12) + this.state.headerPad;	    
	    }
	    	    
		this.headers.header.movi.id				= AviWriter.fourCC("LIST");
		// Counts the movi type word, every chunk with its 8-byte header, and any pad byte from
		// writeIndex.
		this.headers.header.movi.size			= this.state.moviSize;
		this.headers.header.movi.type			= AviWriter.fourCC("movi");
	    
		Log.e("AviFile", "buffer:"+headers.header.toBytes().length + ",size:" + 332);
		
		// The stream is at 0 after the earlier seek, so this overwrites the reserved region.
		aviStream.write(headers.header.toBytes());
		aviStream.close();
	}
	catch (Exception e)
	{
	  e.printStackTrace();
	  // The close is still attempted so the file handle is released; the header region may be left
	  // unwritten.
	  try
	  {
	    aviStream.close();
	  }
	  catch (Exception closeError)
	  {
	    closeError.printStackTrace();
	  }
	  return false;
	}
	
    return true;
  }

  ///////////////////////////////////////////////////////////////////

  public final int writeAudioFrame(byte[] data, int size) {

    this.chunk.chunkId 	= AviWriter.fourCC("01wb");
    // Audio is not rounded to 4 bytes, so an odd size leaves an odd file length, which writeIndex
    // pads.
    this.chunk.size		= size;

    try {
      aviStream.write(this.chunk.toBytes(), 0, 8);
      aviStream.write(data, 0, size);
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }

    this.addIndexEntry(3);

    // audioBytes sets the audio stream length; audioChunks is subtracted from indexCount to get
    // the video frames, and it decides whether close writes an audio stream.
    this.state.audioBytes += this.chunk.size;
    this.state.audioChunks++;

    this.chunk.chunkId = 0;
    this.chunk.size = 0;

    return 0;
  }
}
