/*
 * A TextureView that plays H.264 frames through HDeCoderH264 onto its own surface. Frames handed
 * to OnFrameCache go into a queue. When the texture becomes available, the decoder opens at
 * 848x480 and a PlayRunnable thread takes frames, decodes and renders them, then sleeps so frames
 * come about 40 ms apart, with shorter sleeps when the queue backs up. Destroying the texture
 * wakes and ends that thread, closes the decoder and empties the queue.
 */
package com.example.truelike.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.brasario.ctl.HDeCoderH264;
import com.brasario.ctl.TQFrameInfo;

import java.util.ArrayDeque;
import java.util.Queue;

public class TQPlayView extends TextureView implements TextureView.SurfaceTextureListener {
	private static final String TAG = "TQPlayView";
	private volatile Surface mSurface = null;
	HDeCoderH264 mHWVDeCoderH264;

	/**
	 * Guarded by this through the synchronized methods; mValidAVFrameCount follows its size.
	 */
	private Queue<TQFrameInfo> mFrameQueue = new ArrayDeque<TQFrameInfo>();
	/**
	 * The newest accepted timestamp; starting at -1 lets the first frame in.
	 */
	private volatile long thisFrameTime = -1;
	private volatile int mValidAVFrameCount = 0;
	private volatile PlayRunnable mPlayRunnable = null;
	private Object synObj;

	public TQPlayView(Context context) {
		this(context, null);
	}

	public TQPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
		synObj = new Object();
		mHWVDeCoderH264 = new HDeCoderH264();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		mSurface = new Surface(surface);
		if (mPlayRunnable == null) {
			// Opened only when no play thread is current, always at 848x480 whatever the view
			// size.
			mHWVDeCoderH264.Open(848, 480, mSurface);
			mPlayRunnable = new PlayRunnable();
			new Thread(mPlayRunnable).start();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		mSurface = null;
		mPlayRunnable = null;
		// Wakes the play thread so it sees it is no longer current and ends.
		synchronized (synObj) {
			synObj.notifyAll();
		}
		if (mHWVDeCoderH264 != null) {
			mHWVDeCoderH264.Close();
		}
		RemoveAllFrame();
		return true;
	}

	/***
	 * 当SurfaceTexture每调用一次updateTexImage()时，调用这个方法
	 */
	long preTime = 0;

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Pacing in the play thread is measured from this, the time of the last texture update.
		preTime = System.currentTimeMillis();
	}

	public synchronized void OnFrameCache(TQFrameInfo stFrame) {

		if (stFrame == null) {
			return;
		}

		// Frames with equal timestamps are accepted; a frame older than the newest accepted one is
		// dropped.
		if (stFrame.nFrametime >= thisFrameTime) {
			thisFrameTime = stFrame.nFrametime;
			mFrameQueue.add(stFrame);
			mValidAVFrameCount++;
			// Taken while holding this; wakes the play thread if it is waiting on an empty queue.
			synchronized (synObj) {
				synObj.notifyAll();
			}
		}

	}

	private synchronized TQFrameInfo getOneFrame() {
		TQFrameInfo stFrame = null;
		if (mFrameQueue.size() > 0) {
			stFrame = mFrameQueue.poll();
			--mValidAVFrameCount;
		}
		return stFrame;
	}

	private synchronized void RemoveAllFrame() {
		if (mFrameQueue.size() > 0) {
			mFrameQueue.clear();
		}
	}

	public class PlayRunnable implements Runnable {
		@Override
		public void run() {
			TQFrameInfo stFrame = null;
			// Runs until the surface is destroyed; a new surface starts a new play thread.
			while (mPlayRunnable == this) {
				stFrame = getOneFrame();
				if (stFrame != null) {
					mHWVDeCoderH264.onFrame(stFrame.mFrameData,
							stFrame.nFrameLen, stFrame.nFrametime, true);
					// Frames are not paced until the first texture update has happened.
					if (preTime != 0) {
						long currTime = System.currentTimeMillis();
						// For example, an update 10 ms ago gives 30 ms; with 12 frames queued that
						// becomes 24 ms, and with 30 queued it becomes 21 ms. The value is
						// truncated to long for sleep.
						double sleepTime = (40 - (currTime - preTime));
						if (sleepTime > 0 && sleepTime < 150) {
							if (mValidAVFrameCount >= 10) {
								if (mValidAVFrameCount < 25)
									sleepTime = 0.8 * sleepTime;
								else
									sleepTime = 0.7 * sleepTime;
							}
							Log.i(TAG, "---------sleepTime-------："
									+ mValidAVFrameCount + "---"
									+ (long) sleepTime);
							try {
								Thread.sleep((long) sleepTime);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					synchronized (synObj) {
						try {
							// Waits with no timeout until OnFrameCache or
							// onSurfaceTextureDestroyed calls notifyAll.
							synObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
