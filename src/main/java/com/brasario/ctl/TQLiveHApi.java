/*
 * A process-wide object through which native code in the "live555" library reports video data and
 * play results. Each report is passed on to the single registered LiveCallBack, and each video
 * buffer is wrapped in a TQFrameInfo first.
 */
package com.brasario.ctl;

public class TQLiveHApi {

    static {

        System.loadLibrary("live555");
    }

	private static TQLiveHApi liveAPI =null;
    public LiveCallBack videoDataOfCallBack=null;

    public interface LiveCallBack {
        void RespVideoDate(TQFrameInfo frameInfo);
        void RespPlayFail(int result);
        void RespPlaySuccess(int result);
    }

	public static TQLiveHApi getInstance(){
		if(liveAPI==null){
			liveAPI=new TQLiveHApi();
		}
		return liveAPI;
	}

	public void setCallBack(LiveCallBack obj){

		videoDataOfCallBack=obj;
	}

	/**
	 * The width and height arguments are not used: every buffer is tagged 848x480, marked IDR,
	 * stamped with nanoTime, and passed by reference without a copy. setCallBack must be called
	 * before the first report arrives.
	 */
	public void RespVideoDate(byte[] data,int width,int height,int length){
        TQFrameInfo frameInfo=new TQFrameInfo();
        frameInfo.nFrameAV=0;
        frameInfo.nFrameIdr=1;
        frameInfo.nFrameType=0;
        frameInfo.nFrameWidth=848;
        frameInfo.nFrameHeight=480;
        frameInfo.mFrameData=data;
        frameInfo.nFrameLen=length;
        frameInfo.nFrametime=System.nanoTime();
        videoDataOfCallBack.RespVideoDate(frameInfo);
    }

    public void RespPlayFail(int result){
        videoDataOfCallBack.RespPlayFail(result);
    }

    public void RespPlaySuccess(int result){
        videoDataOfCallBack.RespPlaySuccess(result);
    }

    /**
     * The three native methods are bound to the library loaded in the static block.
     */
    public native void InitRTSP();

	public native int StartVideo(byte[] tmpByte);

    public native void StopVideo();

}
