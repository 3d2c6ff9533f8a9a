/*
 * Loads the FFmpeg shared libraries and the ffmpegndk JNI library when the class is first used,
 * and declares the native calls the streaming code makes, from setup and stream start through
 * header writing and packet queueing to release, plus test hooks. initOnce is the guarded way to
 * run the native init.
 */
package eu.ixvetix.streamer;

import android.util.Log;

import java.nio.ByteBuffer;

public class FfmpegNdk {
	private final static String TAG = "FFMPEG_NDK_JAVA";
	private static boolean wasInitialized = false;
	
	static {
        // load library
        Log.d(FfmpegNdk.TAG,
            String.format("loading ffmpegndk library"));

        try {
            // Dependencies load before ffmpegndk so that its own loading can link against them.
            System.loadLibrary("avutil-52");
            System.loadLibrary("swresample-0");
            System.loadLibrary("avcodec-55");
            System.loadLibrary("avformat-55");
            System.loadLibrary("ffmpegndk");
        } catch (Exception | UnsatisfiedLinkError e) {
        	e.printStackTrace();
            Log.d(FfmpegNdk.TAG,
                String.format("failed loading ffmpegndk: %s", e));
        }
	}
	
	/**
	 * Synchronized so that concurrent callers run init at most once; the flag is set only after
	 * init returns, so if init throws, the next call tries again.
	 */
	public static synchronized void initOnce() {
		if (wasInitialized == false) {
			init();
			wasInitialized = true;
		}
	}
    
    /** Returns if ready to get packet */
    static public native boolean haveDataPackets();
    
    /** Initializes the native library. */
    static public native void init();

    /** Starts streaming to the given url. */
    static public native int startStreaming(String rtmpUrl);
    
    /** Flush packet queue. */
    static public native void flushPacketQueue();
    
    /** get packet(s). */
    static public native int deque();
    
    /** release data. */
    static public native void releaseData();

    public static native void setVideoProbeData(ByteBuffer mData,
			int mSize, int width, int height, int type, int rate);
    
    public static native void setAudioProbeData(ByteBuffer mData,
			int mSize, int rate, int bits);
    
    public static native boolean writeHeaders(int fps, int bitrate, int width, int height);
    
    public static native void enqueuePacket(ByteBuffer mData,
			int index, int mSize, int flags, long pts);
    
    public static native int incTimeout(int val);
    
    public static native void changeDropLimit(int nval);
    
    public static native void enqueueTestPacket(ByteBuffer mFrame, int mFrameSize,
			int mFrameCount, int mFrameRate);
    
    public static native int getTestU(int i);
    
    public static native int getTestV(int i);
    
    public static native int getTestFrame(byte[] apu, int index);
    
    public static native int readFrameCounter();
    
    public static native int cleanupAfterTest(int i);
    
    public static native int testVideo(int i);
    
}
