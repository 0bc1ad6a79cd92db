/*
 * Stand-in for the outside decoder's queued frame: its bytes and type (1 = key frame).
 */
package com.microembed.sccodec;

public class mFrameData {
	public byte[] dataBytes;
	public int dataType;
}
