/*
 * Keeps a first-in, first-out queue of copied media chunks, each tagged with a timestamp and a
 * type. AddItem appends a copy at the tail, the Get methods read the head, and RemoveItem drops
 * the head. ClearAllForVideo prunes the queue in place.
 */
package com.meldelio.trendvisionsplit;

import java.util.ArrayList;

public class MediaBuffer {
	public final static int MEDIA_TYPE_ERROR = 0;
	public final static int MEDIA_TYPE_MJPG = 1;
	public final static int MEDIA_TYPE_H264 = 2;
	public final static int MEDIA_TYPE_PCM = 3;

	public final static int H264_NO264 = 0;
	public final static int H264_IFRAME = 37;
	public final static int H264_PFRAME = 33;
	public final static int H264_SPS = 39;
	public final static int H264_PPS = 40;
	public ArrayList<MediaItem> mAudioList = null;

	public class MediaItem {
		public byte[] mBuffer = null;
		public int mLength = 0;
		public long mTimeStamp = 0;
		public int mMediaType = MEDIA_TYPE_ERROR;

		public MediaItem(int ml, long nt, int ntype) {
			mBuffer = new byte[ml];
			mLength = ml;
			mTimeStamp = nt;
			mMediaType = ntype;
		}
	}

	public MediaBuffer() {
		mAudioList = new ArrayList<MediaItem>();
	}

	/**
	 * Entries typed MEDIA_TYPE_ERROR are skipped, yet true is returned either way; tLen bytes are
	 * copied, so the item buffer is exactly tLen long.
	 */
	public boolean AddItem(byte[] tBuffer, int tLen, long tTime, int nType) {
		if (nType != MEDIA_TYPE_ERROR) {
			MediaItem newI = new MediaItem(tLen, tTime, nType);
			System.arraycopy(tBuffer, 0, newI.mBuffer, 0, tLen);
			mAudioList.add(newI);
		}
		return true;
	}

	public boolean AddItem(byte[] tBuffer, int startIndex, int tLen,
			long tTime, int nType) {
		if (nType != MEDIA_TYPE_ERROR) {
			MediaItem newI = new MediaItem(tLen, tTime, nType);
			System.arraycopy(tBuffer, startIndex, newI.mBuffer, 0, tLen);
			mAudioList.add(newI);
		}
		return true;
	}

	/**
	 * The tail is dropped only when two or more items exist, so this call never empties the queue.
	 */
	public void RemoveNewestItem() {
		if (mAudioList.size() > 1) {
			mAudioList.remove(mAudioList.size() - 1);
		}
	}

	public void RemoveItem() {
		if (mAudioList.size() > 0) {
			mAudioList.remove(0);
		}
	}

	public MediaItem GetItem() {
		if (mAudioList.size() > 0) {
			return mAudioList.get(0);
		}
		return null;
	}

	/**
	 * -1 signals an empty queue.
	 */
	public long GetItemTs() {
		if (mAudioList.size() > 0) {
			return mAudioList.get(0).mTimeStamp;
		}
		return -1;
	}

	public int GetItemLength() {
		if (mAudioList.size() > 0) {
			return mAudioList.get(0).mLength;
		}
		return 0;
	}

	public int GetSize() {
		if (mAudioList != null) {
			return mAudioList.size();
		} else {
			return 0;
		}
	}

	public int GetByteSumSize() {
		int tLen = 0;
		if (mAudioList != null) {
			for (int i = 0; i < mAudioList.size(); i++) {
				tLen += mAudioList.get(i).mLength;
			}
			return tLen;
		} else {
			return 0;
		}
	}

	// drops leading MJPG items and every H264 item that is not an I-frame
	public void ClearAllForVideo() {
		int iIndex = 0;
		// Example: [H264 with byte 4 = H264_IFRAME, H264 with byte 4 = H264_PFRAME, PCM] keeps the
		// first item, removes the second without advancing iIndex, then keeps the PCM item. MJPG
		// is tested at the head only.
		while (mAudioList.size() > 0 && iIndex < mAudioList.size()) {
			if (mAudioList.get(0).mMediaType == MEDIA_TYPE_MJPG) {
				mAudioList.remove(0);
			} else {
				if (mAudioList.get(iIndex).mMediaType == MEDIA_TYPE_H264) {
					// Buffers shorter than five bytes are kept, since byte 4 cannot be read from
					// them.
					if (mAudioList.get(iIndex).mBuffer.length >= 5
							&& mAudioList.get(iIndex).mBuffer[4] != H264_IFRAME) {
						mAudioList.remove(iIndex);
					} else {
						iIndex++;
					}
				} else {
					iIndex++;
				}
			}
		}
	}
}
