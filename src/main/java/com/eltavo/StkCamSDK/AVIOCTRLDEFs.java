/*
 * Defines the numeric command codes and one message class per command for a binary
 * request/response protocol, plus two plain data holders for file listings and thumbnails. Each
 * static parseContent builds a request frame: a two-byte command code, a two-byte big-endian
 * payload length, then the payload. Each instance analyzeContent decodes a reply, read from index
 * 4 onward, into public fields. Most set-style replies carry a status byte at index 4, where 0x30
 * maps to 0, 0x31 maps to 1, and any other value is stored raw. The access point get and set
 * messages share the static apsetting_buffer, so a successful get must come before a set, which
 * patches that cached block and sends it back.
 */
package com.eltavo.StkCamSDK;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class AVIOCTRLDEFs {
    /**
     * Command codes for the first two frame bytes. Apart from the file commands, the builders
     * below write these codes as literal bytes rather than reading these constants, so changing a
     * value here does not change the frame that is sent.
     */
    public static final int IOTYPE_USER_IPCAM_GET_FREQ_REQ              = 0x1B;
    public static final int IOTYPE_USER_IPCAM_GET_MD_REQ                = 0x16;
    public static final int IOTYPE_USER_IPCAM_GET_MODE_REQ              = 0x2C;
    public static final int IOTYPE_USER_IPCAM_GET_AUDIOREC_REQ		    = 0x2B;
    public static final int IOTYPE_USER_IPCAM_GET_BURST_REQ		        = 0x24;
    public static final int IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ          = 0x25;
    public static final int IOTYPE_USER_IPCAM_GET_GSENSOR_REQ		    = 0x28;
    public static final int IOTYPE_USER_IPCAM_GET_IMAGESIZE_REQ         = 0x22;
    public static final int IOTYPE_USER_IPCAM_GET_LINKSTATUS_REQ	    = 0x8;
    public static final int IOTYPE_USER_IPCAM_GET_RECSTATE_REQ          = 0x12;
    public static final int IOTYPE_USER_IPCAM_GET_RESOLUTION_REQ        = 0x14;
    public static final int IOTYPE_USER_IPCAM_GET_WB_REQ				= 0x23;
    public static final int IOTYPE_USER_IPCAM_GET_DM_GAIN_REQ			= 0x2A;
    public static final int IOTYPE_USER_IPCAM_GET_PARKING_CT_REQ		= 0x2D;
    public static final int IOTYPE_USER_IPCAM_GET_APSETTING_REQ         = 0xFF13;
    public static final int IOTYPE_USER_IPCAM_MCARD_STATUS_REQ          = 0x0002;
    public static final int IOTYPE_USER_IPCAM_GET_EV_REQ	            = 0x29;
    public static final int IOTYPE_USER_IPCAM_GET_VERSION_REQ           = 0xa0;
    public static final int IOTYPE_USER_IPCAM_RECORD_LOCK_REQ           = 0x0003;
    public static final int IOTYPE_USER_IPCAM_GET_RECTIME_REQ           = 0x0015;
    public static final int IOTYPE_USER_IPCAM_SET_SNAPSHOT_REQ          = 0x0051;
    public static final int IOTYPE_USER_IPCAM_SET_MD_REQ                = 0x0056;
    public static final int IOTYPE_USER_IPCAM_SET_RECTIME_REQ           = 0x0055;
    public static final int IOTYPE_USER_IPCAM_SET_FREQ_REQ              = 0x005B;
    public static final int IOTYPE_USER_IPCAM_SET_MODE_REQ              = 0x006C;
    public static final int IOTYPE_USER_IPCAM_SET_BURST_REQ		        = 0x0064;
    public static final int IOTYPE_USER_IPCAM_SET_IMAGESIZE_REQ         = 0x0062;
    public static final int IOTYPE_USER_IPCAM_SET_RESOLUTION_REQ        = 0x0054;
    public static final int IOTYPE_USER_IPCAM_SET_REC_REQ               = 0x0052;
    public static final int IOTYPE_USER_IPCAM_SET_WB_REQ				= 0x0063;
    public static final int IOTYPE_USER_IPCAM_SET_BURSTSHOT_REQ         = 0x0059;
    public static final int IOTYPE_USER_IPCAM_SET_AUDIOREC_REQ          = 0x006B;
    public static final int IOTYPE_USER_IPCAM_SET_GSENSOR_REQ		    = 0x0068;
    public static final int IOTYPE_USER_IPCAM_SET_FMTSD_REQ             = 0x005F;
    public static final int IOTYPE_USER_IPCAM_SET_DATETIME_REQ		    = 0x0053;
    public static final int IOTYPE_USER_IPCAM_SET_EV_REQ		        = 0x0069;
    public static final int IOTYPE_USER_IPCAM_SET_DM_GAIN_REQ		    = 0x006A;
    public static final int IOTYPE_USER_IPCAM_SET_PARKING_CT_REQ		= 0x006D;
    public static final int IOTYPE_USER_IPCAM_SET_APSETTING_REQ         = 0xFF14;
    public static final int IOTYPE_USER_IPCAM_FILE_DELETE_REQ           = 0x00A2;
    public static final int IOTYPE_USER_IPCAM_FILE_PROTECT_REQ          = 0x00A3;
    public static final int IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ        = 0x00A4;
    public static final int IOTYPE_USER_IPCAM_CUSTOM_REQ                = 0xFF28;
    /**
     * This is the code that SMsgAVIoctrlResetReq writes as the literal bytes 0xFF, 0x19.
     */
    public static final int IOTYPE_USER_IPCAM_NVRAM_SETDEFAULT          = 0xFF19;

	// Raw access point settings block last read from the device, reused when writing them back
	public static byte[] apsetting_buffer;

	/**
	 * Memory card query: a header-only request, and a reply holding a little-endian capacity
	 * followed by a status byte.
	 */
	public static class SMsgAVIoctrlMcardStatusReq extends AVIoctrlMessage {

		public int card_status;
		public int card_capacity;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x02, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			card_capacity = 0;
			card_status = 0;

			// The status is read at index 8, so a reply of at least 9 bytes is required; shorter
			// replies leave both fields at 0.
			if (data.length >= 9) {
				try {
					// The capacity is little-endian and cast to short, so it is signed. For
					// example, bytes 0x10, 0x00 give 16, but any high byte of 0x80 or more gives a
					// negative value.
					card_capacity = (short)(((data[5] & 0xFF) << 8) | (data[4] & 0xFF));
					// The status is only taken when the capacity is positive; otherwise it stays
					// 0.
					if (card_capacity > 0) {
						card_status = data[8] & 0xFF;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pass-through command 0xFF28 that wraps caller bytes in a request and returns the reply body
	 * after the status byte.
	 */
	public static class SMsgAVIoctrlCustomReq  extends AVIoctrlMessage {
		public byte[] bufReq;
		public byte[] bufResp;
		public int result;

		public static byte[] parseContent(byte[] bufreq) {
			byte[] data = null;
			int length;
			int tl = 0;
			if (bufreq != null) {
				// The total frame size is the four header bytes, plus one zero byte at index 4,
				// plus the caller payload.
				tl = bufreq.length + 5;
				length = bufreq.length;
				// The frame is capped at 65535 bytes, with 65530 payload bytes copied; any extra
				// caller bytes are silently dropped.
				if (tl > 65535) {
					tl = 65535;
					length = 65530;
				}
				data = new byte[tl];
				data[0] = (byte) 0xff;
				data[1] = 0x28;
				data[2] = (byte)((length & 0xff00) >> 8);
				data[3] = (byte) (length & 0xff);
				data[3] += (byte) 0x01;
				if (data[3] == 0) data[2]++; // the one added carries into the high byte
				data[4] = 0x00;
				System.arraycopy(bufreq, 0, data, 5, length);
			} else {
				// With no payload, the frame still declares length 1 and carries only the zero
				// byte.
				data = new byte[]{(byte)0xff, 0x28, 0x00, (byte)0x01, (byte)0};
			}
			return data;
		}

		public void analyzeContent(byte[] data) {
			// A null reply, or one with no status byte, is reported as result 1 with no body.
			if (data == null || data.length <= 4) {
				result = 1;
				bufResp = null;
			} else {
				if (data[4] == 0x30) {
					result = 0;
				} else if (data[4] == 0x31) {
					result = 1;
				} else {
					result = data[4];
				}
				// Every byte after the status byte is copied out; a reply that ends at the status
				// byte gives a null body.
				if (data.length > 5) {
					bufResp = new byte[data.length - 5];
					System.arraycopy(data, 5, bufResp, 0, data.length-5);
				} else {
					bufResp = null;
				}
			}
		}
	}

	public static class SMsgAVIoctrlDmGainGetReq extends AVIoctrlMessage {

		public int dm_gain;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x2A, 0x00, 0x00};
		}

		/**
		 * The value is read as a signed byte at index 5, so replies shorter than 6 bytes throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public void analyzeContent(byte[] data) {
			dm_gain = data[5];
		}
	}

	public static class SMsgAVIoctrlDateTimeSetReq extends AVIoctrlMessage {

		public int result;

		/**
		 * Builds a command 0x53 frame with a 7-byte payload: a two-byte year, then month, day,
		 * hour, minute and second.
		 */
		public static byte[] parseContent(Date date) {
			byte[] data = new byte[11];

			data[0] = 0x00;
			data[1] = (byte) (0x53 & 0xff);
			data[2] = 0x00;
			data[3] = 0x07;

			int year, month, day, hour, min, second;

			// A null argument sends the current time. The deprecated Date getters report fields in
			// the default time zone.
			if (date != null) {
				year = date.getYear() + 1900;
				month = date.getMonth();
				day = date.getDate();
				hour = date.getHours();
				min = date.getMinutes();
				second = date.getSeconds();
			} else {
				Date date2 = new Date();
				year = date2.getYear() + 1900;
				month = date2.getMonth();
				day = date2.getDate();
				hour = date2.getHours();
				min = date2.getMinutes();
				second = date2.getSeconds();
			}

			// The year goes out little-endian, with the low byte at index 4 and the high byte at
			// index 5, unlike the big-endian length field.
			data[5] = (byte) ((year & 0xff00) >> 8 & 0xff);
			data[4] = (byte) (year & 0xff);
			// Date.getMonth is zero-based, so January, which is 0, is sent as 1.
			++month;
			data[6] = (byte) (month & 0xff);
			data[7] = (byte) (day & 0xff);
			data[8] = (byte) (hour & 0xff);
			data[9] = (byte) (min & 0xff);
			data[10] = (byte) (second & 0xff);

			return data;
		}

		/**
		 * Applies the usual status mapping. The reply must have at least 5 bytes, or the read at
		 * index 4 throws.
		 */
		public void analyzeContent(byte[] data) {
			if (data[4] == 0x30) {
				result = 0;
			} else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlRectimeSetReq extends AVIoctrlMessage {

		public int rectime;
		public int result;

		public static byte[] parseContent(int rectime) {
			// The record time is sent big-endian in two bytes; for example, 300 becomes 0x01,
			// 0x2C. Values above 65535 keep only their low 16 bits.
			return new byte[]{0x00, 0x55, 0x00, 0x02, (byte)((rectime & 0xff00) >> 8), (byte)(rectime & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == 0x30) {
				result = 0;
			} else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlResetReq extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent() {
			return new byte[]{(byte)0xFF, 0x19, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	/**
	 * Reads the record state together with a variable list of capability entries; any capability
	 * the reply does not supply keeps the default from initCaps.
	 */
	public static class SMsgAVIoctrlRecstateCapabilityGetReq extends AVIoctrlMessage {

		public int recstate;
		public String ResolutionCap;
		public String SnapshotCap;
		public byte micCap;
		public byte AudiosampleCap;
		public byte MotiondetectCap;
		public byte GsensorCap;
		public byte GpsCap;

		public static byte[] parseContent() {
			// Uses the same code as the plain record-state query but adds a one-byte payload of
			// 0x01, which selects this longer reply.
			return new byte[]{0x00, 0x12, 0x00, 0x01, 0x01};
		}

		/**
		 * Defaults are applied on every decode before parsing, so a short or empty reply leaves
		 * exactly these values.
		 */
		public void initCaps() {
			ResolutionCap = "1,2,3";
			SnapshotCap = "12,8,1,2,20,3,0";
			micCap = 1;
			AudiosampleCap = 0x20;
			MotiondetectCap = 0;
			GsensorCap = 0;
			GpsCap = 0;
		}

		public void analyzeContent(byte[] data) {
			int offset = 0;
			// The remaining byte count comes from the actual array length after the four-byte
			// header, not from the length field in the frame.
			int len = data.length - 4;

			initCaps();

			if(data.length < 6)
				return;

			byte id;
			byte n;
			offset = 4;
			// If the length field at index 2 is 2 or less, there is no room for entries after the
			// status and state bytes, so only the defaults apply.
			if(ByteUtils.readShort(data, 2) <= 2) {
				return;
			}

			// The status sits at index 4 and the state at index 5; the count and offset then step
			// past both bytes.
			recstate = data[offset+1];
			len -= 2;
			offset += 2;
			// Sequence of (id, count, values...) capability entries
			while(len >= 2) {
				id = data[offset++];
				n = data[offset++];
				len -= 2;
				// The count is a signed byte, so any count of 128 or more reads as negative and
				// stops parsing, as does a count larger than the bytes left. Fields already parsed
				// are kept.
				if(n < 0 || n > len)
					break;
				// A zero-count entry consumes only its two header bytes, and the loop continues.
				if(n == 0)
					continue;
				// Values are joined as signed decimals. For example, the entry 01 03 01 02 03
				// gives "1,2,3", and a byte of 0x80 would appear as -128.
				if(id == 0x01) {			//resolution
					String s = "";
					if(len >= n) {
						s += data[offset];
						for(int i=1;i<n;i++) {
							s = s + "," + data[offset+i];
						}
					}
					ResolutionCap = s;
				} else if(id == 0x02) {		//Snapshot
					String s = "";
					if(len >= n) {
						s += data[offset];
						for(int i=1;i<n;i++) {
							s = s + "," + data[offset+i];
						}
					}
					SnapshotCap = s;
				} else if(id == 0x03) {		//mic
					// Single-value capabilities take the first value byte only; any further bytes
					// are skipped by the advance of n below.
					micCap = data[offset];
				} else if(id == 0x04) {		//Audiosample
					AudiosampleCap = data[offset];
				} else if(id == 0x05) {		//Motiondetect
					MotiondetectCap = data[offset];
				} else if(id == 0x06) {		//Gsensor
					GsensorCap = data[offset];
				} else if(id == 0x07) {		//Gps
					GpsCap = data[offset];
				}
				// Entries with unknown ids are skipped in the same way, so new ids do not break
				// parsing.
				len -= n;
				offset += n;
			}
		}
	}

	public static class SMsgAVIoctrlRecstateGetReq extends AVIoctrlMessage {

		public int recstate;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x12, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// The state is a signed byte at index 5; a reply shorter than 6 bytes throws.
			recstate = data[5];
		}
	}

	public static class SMsgAVIoctrlMdGetReq extends AVIoctrlMessage {

		public int mdswitch;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x16, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Only an exactly 8-byte reply is decoded; any other length leaves mdswitch at its
			// previous value.
			if(data.length == 8) {
				mdswitch = data[5];
			}
		}
	}

	public static class SMsgAVIoctrlRecordLockReq extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x03, 0x00, 0x00};
		}

		public String sLockedRecFileName;

		public void analyzeContent(byte[] data) {
			// The payload length is data[3] read as a signed byte, so only lengths from 13 to 127
			// are accepted, and the array must actually hold that many bytes after the header.
			if(data.length >= 4 && data[3] >= 13 && data.length >= data[3] + 4) {
				// The raw status byte is stored here without the 0x30/0x31 mapping used elsewhere.
				result = data[4];
				// The file name is the payload minus its status byte; for example, data[3] of 13
				// gives 12 name bytes starting at index 5.
				byte[] filebuf = new byte[data[3]-1];
				System.arraycopy(data, 5, filebuf, 0, data[3]-1);
				try {
					sLockedRecFileName = new String(filebuf, "ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				// On rejection, result is -1 and sLockedRecFileName keeps whatever it held before.
				result = -1;
			}
		}
	}

	public static class SMsgAVIoctrlRectimeGetReq extends AVIoctrlMessage {

		public int rectime;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x15, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Only an exactly 7-byte reply is decoded, as a big-endian unsigned 16-bit value; for
			// example, 0x01, 0x2C gives 1*256+44 = 300. Any other length falls back to 30.
			if(data.length == 7) {
				rectime = data[5] & 0xff;
				rectime *= 256;
				rectime += data[6] & 0xff;
			} else {
				rectime = 30;
			}
		}
	}

	public static class SMsgAVIoctrlResolutionGetReq extends AVIoctrlMessage {

		public int resolution;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x14, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// A signed byte is read at index 5, so values of 0x80 or more come out negative.
			resolution = data[5];
		}
	}

	public static class SMsgAVIoctrlResolutionSetReq extends AVIoctrlMessage {

		public int resolution;
		public int result;

		public static byte[] parseContent(int resolution) {
			// Only the low 8 bits of the argument are sent, so 256 would go out as 0.
			return new byte[]{0x00, 0x54, 0x00, 0x01, (byte)(resolution & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlParkingCTGetReq extends AVIoctrlMessage {

		public int pct;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x2D, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// A reply too short to reach index 5 yields 0 instead of throwing.
			if(data.length >= 6) {
				pct = data[5];
			} else {
				pct = 0;
			}
		}
	}

	public static class SMsgAVIoctrlParkingCTSetReq  extends AVIoctrlMessage {

		public int pct;
		public int result;

		public static byte[] parseContent(int pct) {
			return new byte[]{0x00, 0x6D, 0x00, 0x01, (byte)(pct & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlApsettingSetReq  extends AVIoctrlMessage {

		public int result;

		/**
		 * Builds the 168-byte access point write frame from the block cached by
		 * SMsgAVIoctrlApsettingGetReq, with the caller's changes applied.
		 */
		public static byte[] parseContent(String sSSID, String sPASSWORD, int channelnumber) {
			byte[] data = new byte[168];
			data[0] = (byte)0xFF;
			data[1] = 0x14;
			data[2] = 0x00;
			data[3] = (byte)0xA4;	//164

			// With no cached block, the frame keeps its header but its 164 payload bytes are all
			// zero.
			if(apsetting_buffer == null || apsetting_buffer.length < 164)
				return data;

			// The channel goes at block index 162, which is frame index 166, the byte the get
			// reply reads the channel from.
			apsetting_buffer[162] = (byte)channelnumber;

			// An SSID of 4 to 31 characters is written to bytes 0 to 31 with zero padding. Any
			// other length leaves the cached SSID in place. Each char is cast to a byte, so only
			// its low 8 bits survive.
			if(sSSID.length() >= 4 && sSSID.length() < 32) {
				for(int i=0;i<32;i++) {
					if(i < sSSID.length())
						apsetting_buffer[i] = (byte)sSSID.charAt(i);
					else
						apsetting_buffer[i] = (byte)0x00;
				}
			}

			// A password of 8 to 32 characters goes to bytes 32 to 63. A 32-character password
			// fills the field with no trailing zero.
			if(sPASSWORD.length() >= 8 && sPASSWORD.length() <=32) {
				for(int i=0;i<32;i++) {
					if(i < sPASSWORD.length())
						apsetting_buffer[i+32] = (byte)sPASSWORD.charAt(i);
					else
						apsetting_buffer[i+32] = (byte)0x00;
				}
			}

			// The shared block itself was modified, so these edits remain in apsetting_buffer for
			// later calls.
			System.arraycopy(apsetting_buffer, 0, data, 4, 164);

			return data;
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == (byte)0x30)
				result = 0;
			else if(data[4] == (byte)0x31)
				result = 1;
			else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlApsettingGetReq  extends AVIoctrlMessage {

		public int channelnumber;
		public String sSSID;
		public String sPASSWORD;

		public static byte[] parseContent() {
			return new byte[]{(byte)0xFF, 0x13, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// A reply shorter than 168 bytes clears the fields and drops the cached block, so a
			// following set would send an all-zero payload.
			if(data.length < 168) {
				channelnumber = 0;
				sSSID = "";
				sPASSWORD = "";
				apsetting_buffer = null;
				return;
			}

			// Frame index 166 is block index 162, the channel byte that the set frame writes.
			channelnumber = data[166];
			apsetting_buffer = new byte[164];
			System.arraycopy(data, 4, apsetting_buffer, 0, 164);

			int namelen = 0;
			int passwordlen = 0;
			// The SSID length is the count of bytes before the first zero within bytes 0 to 31.
			for(int i=0;i<32;i++) {
				if((apsetting_buffer[i] != 0) && i < 32)
					namelen++;
				else
					break;
			}
			// The password is scanned from byte 32 up to the first zero or index 160. A password
			// filling all 32 bytes without a zero therefore runs on into the following nonzero
			// bytes.
			for(int i=32;i<160;i++) {
				if((apsetting_buffer[i] != 0) && i < 160)
					passwordlen++;
				else
					break;
			}

			byte[] namebuffer = new byte[namelen];
			System.arraycopy(apsetting_buffer, 0, namebuffer, 0, namelen);
			byte[] passwordbuffer = new byte[passwordlen];
			System.arraycopy(apsetting_buffer, 32, passwordbuffer, 0, passwordlen);

			sSSID = "";
			sPASSWORD = "";
			try {
				// If decoding fails, the fields keep the empty strings set just above.
				sSSID = new String(namebuffer, "ASCII");
				sPASSWORD = new String(passwordbuffer, "ASCII");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class SMsgAVIoctrlSetRecReq extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent(int recstate) {
			// Only the low 8 bits of recstate are sent as the single payload byte.
			return new byte[]{0x00, 0x52, 0x00, 0x01, (byte)(recstate & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == (byte)0x30)
				result = 0;
			else if(data[4] == (byte)0x31)
				result = 1;
			else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlFreqSetReq  extends AVIoctrlMessage {

		public int frequency;
		public int result;

		public static byte[] parseContent(int freq) {
			return new byte[]{0x00, 0x5B, 0x00, 0x01, (byte)(freq & 0xff)};
		}

		/**
		 * This reply uses the same status mapping; it needs at least 5 bytes.
		 */
		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlModeSetReq  extends AVIoctrlMessage {

		public int w_mode;
		public int result;

		public static byte[] parseContent(int w_mode) {
			return new byte[]{0x00, 0x6C, 0x00, 0x01, (byte)(w_mode & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlModeGetReq extends AVIoctrlMessage {

		public int w_mode;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x2C, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// A signed byte is read at index 5; a reply shorter than 6 bytes throws.
			w_mode = data[5];
		}
	}

	public static class SMsgAVIoctrlGsensorGetReq  extends AVIoctrlMessage {

		public int gsensor;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x28, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			if(data.length >= 6) {
				gsensor = data[5];
			} else {
				gsensor = 0;
			}
		}
	}

	public static class SMsgAVIoctrlGsensorSetReq  extends AVIoctrlMessage {

		public int gsensor;
		public int result;

		public static byte[] parseContent(int gsensor) {
			return new byte[]{0x00, 0x68, 0x00, 0x01, (byte)(gsensor & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == (byte) 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlAudioRecSetReq  extends AVIoctrlMessage {

		public int audio_record;
		public int result;

		public static byte[] parseContent(int audio_record) {
			return new byte[]{0x00, 0x6B, 0x00, 0x01, (byte)(audio_record & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == (byte) 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlAudioRecGetReq  extends AVIoctrlMessage {

		public int audio_record;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x2B, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Signed byte at index 5, with no length check.
			audio_record = data[5];
		}
	}

	public static class SMsgAVIoctrlMdSetReq extends AVIoctrlMessage {

		public int mdswitch;
		public int result;

		public static byte[] parseContent(int mdswitch) {
			// The payload is 3 bytes: the switch value followed by the fixed bytes 0x01 and 0x0A.
			return new byte[]{0x00, 0x56, 0x00, 0x03, (byte)(mdswitch & 0xff), 0x01, 0x0A};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlWbSetReq  extends AVIoctrlMessage {

		public int whitebalance;
		public int result;

		public static byte[] parseContent(int whitebalance) {
			return new byte[]{0x00, 0x63, 0x00, 0x01, (byte)(whitebalance & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlEscStateReq extends AVIoctrlMessage {

		public int batteryLevel;
		public int remainVideoSecond;
		public int remainPicNumber;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x25, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// The battery level is a signed byte at index 5; this line runs outside the try, so a
			// short reply throws here.
			batteryLevel = data[5];
			remainPicNumber = 0;
			remainVideoSecond = 0;
			try {
				// The picture count is read first, at index 10, then the video seconds at index 6.
				// If one read throws, that field and any field not yet read stay 0.
				remainPicNumber = ByteUtils.readInt(data, 10);
				remainVideoSecond = ByteUtils.readInt(data, 6);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static class SMsgAVIoctrlVersionGetReq extends AVIoctrlMessage {

		public String versioninfo;

		public static byte[] parseContent() {
			return new byte[]{0x00, (byte)0xA0, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			versioninfo = "";
			// A 32-byte reply yields the 28 bytes after the header; a 21-byte reply with status 0
			// yields the 16 bytes after the status. Anything else gives an empty string. new
			// String uses the default charset and keeps any zero padding as characters.
			if(data.length == 32) {
				byte[] bufver = new byte[28];
				System.arraycopy(data, 4, bufver, 0, 28);
				versioninfo = new String(bufver);
			} else if(data.length == 21 && data[4] == 0x00) {
				byte[] bufver = new byte[16];
				System.arraycopy(data, 5, bufver, 0, 16);
				versioninfo = new String(bufver);
			}
		}
	}

	public static class SMsgAVIoctrlSetSnapshotReq extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x51, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == (byte)0x30)
				result = 0;
			else if(data[4] == (byte)0x31)
				result = 1;
			else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlSetBurstshotReq extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent() {
			// Unlike the snapshot request, this one carries a one-byte payload of 0x01.
			return new byte[]{0x00, 0x59, 0x00, 0x01, 0x01};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == (byte)0x30)
				result = 0;
			else if(data[4] == (byte)0x31)
				result = 1;
			else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlBurstGetReq extends AVIoctrlMessage {

		public int burstnumber;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x24, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Only an exactly 6-byte reply with status 0 is decoded, as an unsigned byte;
			// otherwise the count falls back to 1.
			if(data.length == 6 && data[4] == 0x00) {
				burstnumber = data[5] & 0xff;
			} else {
				burstnumber = 1;
			}
		}
	}

	public static class SMsgAVIoctrlBurstSetReq extends AVIoctrlMessage {

		public int burstnumber;
		public int result;

		public static byte[] parseContent(int burstnumber) {
			// Only the low 8 bits of the burst number are sent.
			return new byte[]{0x00, 0x64, 0x00, 0x01, (byte)(burstnumber & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlWbGetReq extends AVIoctrlMessage {

		public int whitebalance;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x23, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Signed byte at index 5; a reply shorter than 6 bytes throws.
			whitebalance = data[5];
		}
	}

	public static class SMsgAVIoctrlImagesizeGetReq extends AVIoctrlMessage {

		public int imagesize;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x22, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			imagesize = data[5];
		}
	}

	public static class SMsgAVIoctrlImagesizeSetReq extends AVIoctrlMessage {

		public int imagesize;
		public int result;

		public static byte[] parseContent(int imagesize) {
			return new byte[]{0x00, 0x62, 0x00, 0x01, (byte)(imagesize & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlFreqGetReq extends AVIoctrlMessage {

		public int frequency;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x1B, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Signed byte at index 5; a reply shorter than 6 bytes throws.
			frequency = data[5];
		}
	}

	public static class SMsgAVIoctrlEvGetReq  extends AVIoctrlMessage {

		public int ev;

		public static byte[] parseContent() {
			return new byte[]{0x00, 0x29, 0x00, 0x00};
		}

		public void analyzeContent(byte[] data) {
			// Signed byte at index 5, so negative exposure values survive the conversion to int.
			ev = data[5];
		}
	}

	public static class SMsgAVIoctrlEvSetReq  extends AVIoctrlMessage {

		public int ev;
		public int result;

		public static byte[] parseContent(int ev) {
			return new byte[]{0x00, 0x69, 0x00, 0x01, (byte)(ev & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlDmGainSetReq  extends AVIoctrlMessage {

		public int dm_gain;
		public int result;

		public static byte[] parseContent(int dm_gain) {
			return new byte[]{0x00, 0x6A, 0x00, 0x01, (byte)(dm_gain & 0xff)};
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == (byte) 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlFileCmdReq  extends AVIoctrlMessage {

		public String sFileName;
		public int CmdType;
		public int result;

		/**
		 * Builds a delete, protect or unprotect frame carrying an 11-byte file name; the command
		 * code is supplied by the caller.
		 */
		public static byte[] parseContent(String sFileName, int CmdType) {
			byte[] data = null;

			// Any other code returns null instead of a frame.
			if(CmdType == IOTYPE_USER_IPCAM_FILE_DELETE_REQ ||
					CmdType == IOTYPE_USER_IPCAM_FILE_PROTECT_REQ ||
					CmdType == IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ ) {
				data = new byte[15];
				data[0] = 0x00;
				// All three file codes fit in one byte, so byte 0 stays 0x00 and byte 1 holds the
				// code.
				data[1] = (byte)(CmdType & 0xFF);
				data[2] = 0x00;
				data[3] = 0x0B;
				// Exactly 11 bytes of the name, encoded in the default charset, are copied. Longer
				// names are cut to 11 bytes, and a shorter encoding makes arraycopy throw.
				System.arraycopy(sFileName.getBytes(), 0, data, 4, 11);
			}

			return data;
		}

		public void analyzeContent(byte[] data) {
			if (data[4] == (byte) 0x30) {
				result = 0;
			} else if (data[4] == (byte) 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	public static class SMsgAVIoctrlFmtsdReq  extends AVIoctrlMessage {

		public int result;

		public static byte[] parseContent() {
			// The format request carries a one-byte payload of 0x01.
			return new byte[]{0x00, 0x5F, 0x00, 0x01, 0x01};
		}

		public void analyzeContent(byte[] data) {
			if(data[4] == 0x30)
				result = 0;
			else if (data[4] == 0x31) {
				result = 1;
			} else {
				result = data[4];
			}
		}
	}

	/**
	 * Per-file record whose fields are filled by callers; bmpFileThumbStatus starts at 0, and the
	 * other fields start at Java defaults.
	 */
	public static class SFileInfo {
		public int bmpFileThumbStatus = 0;
		public boolean bFileProtect;
		public String sFilePath;
		public String sFileName;
		public String sDateTime;
		public String sFileLengthTxt;
		public long nFileLength;
	}

	/**
	 * Pairs a decoded thumbnail bitmap with the name of the file it belongs to.
	 */
	public static class SThumbNail {
		public Bitmap bmpThumbnail;
		public String sFileName;
	}
}
