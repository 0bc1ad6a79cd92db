/*
 * Receives H.264 NAL units from native live555 code and passes them to a registered callback as
 * TQFrameInfo. It caches the latest SPS and PPS so that each IDR slice is sent with both
 * prepended. It also holds a software decode path. InitPlayer sets up the shared VideoDecoder at
 * 1280x720 and starts a sendDataThread, which takes items from VideoQueue, waits for an I-frame,
 * decodes into mPixel and paces itself to about 40 ms per frame. stopVideoPlay stops the native
 * side and ends that thread through isVideoStop.
 */
package com.brasario.ctl;

import android.util.Log;

import com.microembed.sccodec.QueueOfVideoBuffer;
import com.microembed.sccodec.QueueOfVideoData;
import com.microembed.sccodec.VideoDecoder;
import com.microembed.sccodec.mFrameData;

import java.nio.ByteBuffer;

public class liveRtsp {

    static {

        System.loadLibrary("live555");
    }

    /**
     * Static, so every instance and every sendDataThread share one decoder.
     */
    private static VideoDecoder _decoders = new VideoDecoder();

    private static liveRtsp liveAPI = null;

    public LiveCallBack videoDataOfCallBack = null;
    private QueueOfVideoData VideoQueue = new QueueOfVideoData();
    private QueueOfVideoBuffer bufferQueue = new QueueOfVideoBuffer();
    private QueueOfVideoData writeDataQueue = new QueueOfVideoData();
    private int mFrameHeight;
    private int mFrameWidth;
    private byte[] mPixel;
    private int mPixelSize;

    private boolean VideoInited = false;
    private boolean isVideoStop = false;
    private mFrameData DataBuf = null;

    private long lastTick = 0;

    private Object synObj;

    private int decoderType;
    private int mEncode;
    private int mTime;
    private int mIFrame;
    private ByteBuffer buff;
    /**
     * While true, queued items are skipped without decoding; it is cleared by an item with
     * dataType 1 and set again after each decode failure.
     */
    private boolean waitIdata = true;

    public interface LiveCallBack {
        void RespVideoDate(TQFrameInfo frameInfo);
        void RespPlayFail(int result);
        void RespPlaySuccess(int result);
    }

    public static liveRtsp getInstance() {
        if (liveAPI == null) {
            liveAPI = new liveRtsp();
        }
        return liveAPI;
    }

    public void setCallBack(LiveCallBack obj) {
        videoDataOfCallBack = obj;
        synObj = new Object();
    }

    public void stopVideoPlay() {
        // StopVideo runs before the flag is set; sendDataThread notices isVideoStop at the top of
        // its next pass, and both queues are emptied.
        StopVideo();
        isVideoStop = true;
        VideoInited = false;
        VideoQueue.clear();
        bufferQueue.clear();
    }

    /**
     * The latest parameter sets survive across calls; each new SPS or PPS overwrites the one
     * before.
     */
    private volatile byte[] spsData = null;
    private volatile byte[] ppsData = null;
    private volatile byte[] idrData = null;
    public void RespVideoDate(byte[] Buf, int width, int height, int length) {

        // The low five bits of Buf[4] are the NAL unit type after a four-byte prefix: 7 is SPS, 8
        // is PPS and 5 is an IDR slice. Buf must therefore hold at least five bytes. SPS and PPS
        // units are only cached and never passed on alone.
        if ((Buf[4] & 0x1F) == 0x07) {
            spsData = new byte[length];
            System.arraycopy(Buf, 0, spsData, 0, length);
        } else if ((Buf[4] & 0x1F) == 0x08) {
            ppsData = new byte[length];
            System.arraycopy(Buf, 0, ppsData, 0, length);
        } else if ((Buf[4] & 0x1F) == 0x05 && spsData != null && ppsData != null) {
            idrData = new byte[length];
            System.arraycopy(Buf, 0, idrData, 0, length);
            // Only once an SPS and a PPS have arrived; before that an IDR slice passes on alone
            // below. They are joined in order SPS, PPS, IDR: 14 + 8 + 4000 bytes give a 4022-byte
            // frame.
            byte[] tempByte = new byte[spsData.length + ppsData.length + idrData.length ];
            System.arraycopy(spsData, 0, tempByte, 0, spsData.length);
            System.arraycopy(ppsData, 0, tempByte, spsData.length, ppsData.length);
            System.arraycopy(idrData, 0, tempByte, spsData.length + ppsData.length, idrData.length);
            TQFrameInfo frameInfo = new TQFrameInfo();
            frameInfo.nFrameAV = 0;
            frameInfo.nFrameIdr = 1;
            frameInfo.nFrameType = 0;
            frameInfo.nFrameWidth = 848;
            frameInfo.nFrameHeight = 480;
            frameInfo.mFrameData = tempByte;
            frameInfo.nFrameLen = tempByte.length;
            frameInfo.nFrametime = System.nanoTime();
            videoDataOfCallBack.RespVideoDate(frameInfo);
        } else {
            // Every other NAL unit, and an IDR slice that comes before both parameter sets, is
            // passed on as Buf itself without a copy.
            TQFrameInfo frameInfo = new TQFrameInfo();
            frameInfo.nFrameAV = 0;
            frameInfo.nFrameIdr = 1;
            frameInfo.nFrameType = 0;
            frameInfo.nFrameWidth = 848;
            frameInfo.nFrameHeight = 480;
            frameInfo.mFrameData = Buf;
            frameInfo.nFrameLen = length;
            frameInfo.nFrametime = System.nanoTime();
            videoDataOfCallBack.RespVideoDate(frameInfo);
        }
    }

    /**
     * The frame size is fixed at 1280x720, and the Encode, IFrame and Time values are only stored.
     */
    private void InitPlayer(int Encode, int IFrame, int Time) {
        mFrameWidth = 1280;
        mFrameHeight = 720;
        mEncode = Encode;
        mTime = Time;
        mIFrame = IFrame;

        Log.e("TQLiveSApi", "InitPlayer mFrameWidth:" + mFrameWidth + ",mFrameHeight:" + mFrameHeight);
        _decoders.init(2, 1, mFrameWidth, mFrameHeight);


        isVideoStop = false;

        if (mFrameWidth > -1 && mFrameHeight > -1) {
            VideoInited = true;
            // With the fixed size, this is 1280 * 720 * 3 = 2764800 bytes for the decode output.
            mPixelSize = mFrameWidth * mFrameHeight * 3;
            mPixel = new byte[mPixelSize];
            for (int i = 0; i < mPixel.length; i++) {
                mPixel[i] = 0;
            }
            // buff shares storage with mPixel; the loop only rewinds it after each decoded frame.
            buff = ByteBuffer.wrap(mPixel);
            // Each call starts a separate thread, and all of them read the same queue and decoder.
            new sendDataThread().start();
        }
    }

    public void RespPlayFail(int result) {
        videoDataOfCallBack.RespPlayFail(result);
    }

    public void RespPlaySuccess(int result) {
        videoDataOfCallBack.RespPlaySuccess(result);
    }

    class sendDataThread extends Thread {
        /**
         * Counts consecutive decode failures and resets to zero after any successful decode.
         */
        int decodeFailTimes = 0;

        public void run() {
            // Any exception, including an interrupt during sleep, ends the loop and the thread
            // without logging.
            try {
                // Polls continuously: when the queue is empty it loops again at once with no
                // sleep.
                while (!isVideoStop) {

                    if (VideoQueue.isEmpty()) {
                        continue;
                    }
                    DataBuf = VideoQueue.poll();
                    if (DataBuf == null || DataBuf.dataBytes.length <= 0) {
                        Log.i("TQLiveSApi", "liveRtsp.this.DataBuf == null");
                        continue;
                    }

                    // The item that ends the wait is decoded in this same pass.
                    if (waitIdata && DataBuf.dataType == 1) {
                        waitIdata = false;
                    }

                    if (waitIdata) {
                        Log.i("TQLiveSApi", "waitIdata");
                        continue;
                    }

                    // decode writes pixels into mPixel, limited to mPixelSize bytes, and returns
                    // -1 on failure.
                    int len = _decoders.decode(DataBuf.dataBytes, DataBuf.dataBytes.length, mPixel, mPixelSize);

                    // Takes up the size the decoder now reports, so a later re-init uses it.
                    if (mFrameWidth != _decoders.frameWidth() || mFrameHeight != _decoders.frameHeight()) {
                        mFrameWidth = _decoders.frameWidth();
                        mFrameHeight = _decoders.frameHeight();
                    }

                    if (len == -1) {
                        waitIdata = true;
                        Log.i("TQLiveSApi", "解码失败" + DataBuf.dataBytes.length);
                        decodeFailTimes++;
                        // On the second failure in a row, the decoder is re-initialised at the
                        // current size and the count starts again.
                        if (decodeFailTimes == 2) {
                            _decoders.init(2, 1, mFrameWidth, mFrameHeight);
                            decodeFailTimes = 0;
                        }
                        continue;
                    }

                    decodeFailTimes = 0;

                    buff.position(0);
                    // Targets 40 ms between frames. For example, 15 ms since the last frame gives
                    // 25; with 12 queued that becomes 6 * 25 / 10 = 15; with 30 queued it becomes
                    // 25 / 10 = 2 in integer division, so there is no sleep. Below 10 queued, the
                    // full 25 is used.
                    long needSleep = 40 - (System.currentTimeMillis() - lastTick);

					if (needSleep > 0 && needSleep < 150) {
						int queneSize = VideoQueue.size();

						if (queneSize >= 0) {
							if (queneSize >= 5) {
								if (queneSize >= 10) {
									if (queneSize < 25) {
										needSleep = 6 * needSleep / 10;
									} else {
										needSleep = 1 * needSleep / 10;
									}
								}
							}
							Log.e("TQLiveSApi", "needSleep:" + needSleep + ",VideoQueue size:" + VideoQueue.size());
							// Sleeps of 2 ms or less are skipped.
							if (needSleep > 2)
								Thread.sleep(needSleep);
						}
					}

                    lastTick = System.currentTimeMillis();
                }
            } catch (Exception e) {

            }
        }
    }

    public native void InitRTSP();

    public native int StartVideo(byte[] tmpByte);

    public native void StopVideo();

}
