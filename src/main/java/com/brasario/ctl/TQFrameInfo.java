package com.brasario.ctl;

/**
 * One frame handed from the native stream to the player.
 */
public class TQFrameInfo {
	public int nFrameAV;
	public int nFrameIdr;
	public int nFrameType;
	public int nFrameWidth;
	public int nFrameHeight;
	public byte[] mFrameData;
	public int nFrameLen;
	public long nFrametime;
}
