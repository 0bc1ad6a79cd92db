/*
 * Wraps an Android MediaCodec H.264 ("video/avc") decoder that draws its output straight onto a
 * Surface. Open tears down any earlier codec, then creates, configures and starts a new one.
 * onFrame feeds one encoded frame per call and drains whatever decoded output is ready, and Close
 * stops and releases the codec. All three run under mLock, so a frame is never fed to a codec that
 * is being torn down. bOpen is true only between a successful start and the next Close.
 */
package com.brasario.ctl;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class HDeCoderH264
{
	public AtomicBoolean bOpen = new AtomicBoolean(false);
	/**
	 * Assigned by Open and cleared by Close; onFrame only reads it while holding mLock.
	 */
	private volatile MediaCodec mMediaDeCodec = null;
	private Object mLock = new Object();

	public boolean Open(int nWidth, int nHeight, Surface surface)
	{
		boolean bcheck = true;
		// Close takes mLock itself, so it runs before the block; calling Open on an open decoder
		// therefore restarts it.
		Close();

		synchronized (mLock)
		{
			try
			{
				mMediaDeCodec = MediaCodec.createDecoderByType("video/avc");
				 if (mMediaDeCodec == null) {
			         return false;
			     }
				 MediaFormat mMediaFormat = MediaFormat.createVideoFormat("video/avc", nWidth, nHeight);
			     if (mMediaFormat == null) {
			         return false;
			     }
			     this.mMediaDeCodec.configure(mMediaFormat, surface, null, 0);
			     this.mMediaDeCodec.start();
			     // bOpen turns true only after start succeeds; if configure or start throws, the
			     // codec stays assigned but onFrame skips it until the next Close or Open releases
			     // it.
			     bOpen.compareAndSet(false, true);
			}
			catch (Exception e)
			{
				bcheck = false;
				e.printStackTrace();
			}
		}
		return bcheck;
	}

	public void Close()
	{
		synchronized (mLock)
		{
			try
			{
				if (mMediaDeCodec != null) {
			         // stop is called only when the flag shows the codec was started; release runs
			         // in either case.
			         if (bOpen.compareAndSet(true, false)) {
			             mMediaDeCodec.stop();
			         }
			         this.mMediaDeCodec.release();
			         mMediaDeCodec = null;
			     }
				 bOpen.compareAndSet(true, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public int onFrame(byte[] src, int srcLen, long timeus, boolean render)
	{
		int nOutputSize = 0;
		synchronized (mLock)
		{
			if (mMediaDeCodec != null && isOpen()) {
				try{
					ByteBuffer[] inputBuffers = mMediaDeCodec.getInputBuffers();
			        // A timeout of -1 waits without limit for a free input buffer while holding
			        // mLock, so Close also waits until one is free.
			        int inputBufferIndex = mMediaDeCodec.dequeueInputBuffer(-1L);
			        if (inputBufferIndex >= 0)
			        {
			        	ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			        	inputBuffer.clear();
			        	// A frame larger than the buffer is dropped; the buffer still goes back empty.
			        	int len = srcLen > inputBuffer.remaining() ? 0 : srcLen;
			        	inputBuffer.put(src, 0, len);
			        	mMediaDeCodec.queueInputBuffer(inputBufferIndex, 0, len, timeus, 0);
			        }

					MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
					// A timeout of 0 polls instead of waiting, so the picture for this input may
					// only come out on a later call.
					int outputBufferIndex = mMediaDeCodec.dequeueOutputBuffer(bufferInfo, 0);
					// Nothing is drained on INFO_OUTPUT_BUFFERS_CHANGED.
					if ((outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) || (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {

					} else {
					if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat newFormat = mMediaDeCodec.getOutputFormat();
					} else {
					if(outputBufferIndex >= 0)
					{
						// Drains every output buffer that is ready now; render true draws each one
						// to the Surface as it is released.
						while(outputBufferIndex >= 0)
						{
							// Codec-config buffers are counted as zero bytes of output.
							if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			             		bufferInfo.size = 0;
			             	}

							if (bufferInfo.size != 0) {
			             		nOutputSize += bufferInfo.size;
			             	}

							mMediaDeCodec.releaseOutputBuffer(outputBufferIndex, render);
							outputBufferIndex = mMediaDeCodec.dequeueOutputBuffer(bufferInfo, 0);
						}
					}
					}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// The total byte size of non-config output drained by this call; it is 0 when the decoder
		// is closed, when nothing is ready, or after an exception.
		return nOutputSize;
	}

	public boolean isOpen() {
		return bOpen.get();
	}

}
