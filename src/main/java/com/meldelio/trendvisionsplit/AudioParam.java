/*
 * Plain field holder for three audio values: channel, frequency and sample bits.
 */
package com.meldelio.trendvisionsplit;

public class AudioParam {
	int mChannel;
	int mFrequency;
	int mSampBit;
}
