/*
 * Stand-in for the outside software H.264 decoder, used only on liveRtsp's unused software
 * path. No served package decodes H.264 in plain Java, so this one keeps the frame size it is
 * given and reports every decode as failed (-1); the app's picture comes from MediaCodec instead.
 */
package com.microembed.sccodec;

public class VideoDecoder {
	private int width;
	private int height;

	public void init(int codec, int threads, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int decode(byte[] in, int inLen, byte[] out, int outSize) {
		return -1;
	}

	public int frameWidth() {
		return width;
	}

	public int frameHeight() {
		return height;
	}
}
