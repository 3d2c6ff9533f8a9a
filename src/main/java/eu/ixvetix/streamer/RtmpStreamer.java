/*
 * Streams camera and microphone to an RTMP address through native FfmpegNdk calls and can also
 * record local files. One shared instance is configured with init and the setters. It is started
 * and stopped by sending action intents to StreamerService, while start and stop move the state.
 * During a session, an audio thread reads the microphone and keeps the clock that stamps camera
 * frames. onPreviewFrame queues those frames for a preprocessing thread that rotates, converts and
 * pads them for the video encoder, and a sender thread drains the native packet queue once both
 * encoders report a first packet. Each state change is reported to the callback as an event
 * number.
 */
package eu.ixvetix.streamer;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;

import eu.ixvetix.streamer.callback.ConnectionNotifier;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.streamer.datastructures.DataPacket;
import eu.ixvetix.streamer.encoders.AudioEncoder;
import eu.ixvetix.streamer.encoders.VideoEncoder;
import eu.ixvetix.streamer.exception.LibExpiredException;
import eu.ixvetix.streamer.manager.CameraManager;
import eu.ixvetix.streamer.muxer.FileMuxerWorker;

import java.io.File;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This object is the camera preview callback only while streaming, between startRecording and
 * stopRecording, and again after prepareVideoRecorder re-registers it.
 */
public class RtmpStreamer implements Camera.PreviewCallback {
	public static final String TAG = "RtmpStreamer";
	/*
	 * State variables
	 */

	public static final String STATE_STOPPED = "STATE_STOPPED";
	public static final String STATE_INVALID = "STATE_INVALID";
	public static final String STATE_READY = "STATE_READY";
	public static final String STATE_STARTING = "STATE_STARTING";
	public static final String STATE_STREAMING = "STATE_STREAMING";
	public static final String STATE_STOPPING = "STATE_STOPPING";
	public static final String STATE_LIB_EXPIRED = "STATE_LIB_EXPIRED";
	public static final int ERROR_STARTING = 6;
	public static final int ERROR_STREAMING = 7;
	/*
	 * Events
	 */
	public static final int NEW_STATE_LIB_EXPIRED = -1;
	public static final int NEW_STATE_READY = 1;
	public static final int NEW_STATE_STARTING = 2;
	public static final int NEW_STATE_STREAMING = 3;
	public static final int NEW_STATE_STOPPING = 4;
	public static final int NEW_STATE_STOPPED = 5;
	public static final int NEW_STATE_INVALID = 6;

	/**
	 * Maps each state string to the event number that setState hands to the callback; every STATE_
	 * constant is entered in the static block.
	 */
	private static Map<String, Integer> stateToEvent = new HashMap<String, Integer>();

	public static final int SAMPLE_RATE_HIGH = 96000;
	public static final int SAMPLE_RATE_NORMAL = 44100;
	public static final int SAMPLE_RATE_LOW = 22050;

	public static final int CONVERSION_YV12_TO_NV12 = 3;
	public static final int CONVERSION_NV16_TO_NV21 = 1;
	public static final int CONVERSION_NV21_TO_NV16 = 1;
	public static final int CONVERSION_YV12_TO_NV21 = 2;
	public static final int CONVERSION_NONE = 0;

	/**
	 * Colour format read from MCSTester in initData; it is static, so it is probed once per
	 * process and shared by getMediaCodecFormat.
	 */
	private static int mediaCodecFormat;
	/**
	 * Set once initData has run, so the native init and the codec probe are skipped on later
	 * calls.
	 */
	private static boolean wasInitialized;

	static {
		stateToEvent.put(STATE_READY, NEW_STATE_READY);
		stateToEvent.put(STATE_STARTING, NEW_STATE_STARTING);
		stateToEvent.put(STATE_STREAMING, NEW_STATE_STREAMING);
		stateToEvent.put(STATE_STOPPING, NEW_STATE_STOPPING);
		stateToEvent.put(STATE_STOPPED, NEW_STATE_STOPPED);
		stateToEvent.put(STATE_INVALID, NEW_STATE_INVALID);
		stateToEvent.put(STATE_LIB_EXPIRED, NEW_STATE_LIB_EXPIRED);

		wasInitialized = false;
	}

	public static final String LOOP_THREAD_FINISHED = "loop_thread_finished";

	/**********************************
	 * 
	 * Audio Vars
	 * 
	 **********************************/

	private AudioRecord audioRecord;

	/**********************************
	 * 
	 * Camera Vars
	 * 
	 **********************************/

	private Camera camera;
	/**
	 * Local MediaRecorder, created by prepareVideoRecorder on the audio thread;
	 * releaseMediaRecorder sets it back to null.
	 */
	private MediaRecorder recorder;

	/**********************************
	 * 
	 * Connection Vars
	 * 
	 **********************************/
	private String rtmpUrl;
	/**
	 * Both stay null until set; updateFfmpegLink adds them to the link only when both are
	 * non-null.
	 */
	private String rtmpUser = null;
	private String rtmpPassword = null;
	/**
	 * Address actually passed to FfmpegNdk.startStreaming, rebuilt whenever the URL, user or
	 * password changes.
	 */
	private String ffmpegLink;
	/**
	 * One of the STATE_ strings; null until init makes its first setState call.
	 */
	private String state;
	private StreamerStateCallback callback;

	private int displayOrientation = 0;
	private int videoOrientation = 0; // 90 for vertical portrait view, else 0
	/**
	 * Selects the chroma rearrangement FramePreProcessor applies; values with no matching case,
	 * such as CONVERSION_NONE, leave frames unchanged.
	 */
	private int conversionMode;
	private int cameraFormat;
	/**
	 * Checked only in startRecording, where it skips rebuilding camera parameters.
	 */
	private boolean videoDisabled = false;
	/**
	 * When set, AudioWorker zeroes each read buffer after the clock is updated, so silence is
	 * encoded while timestamps keep advancing.
	 */
	private boolean audioMuted = false;

	private MovieCreatorCallBack movieCreatorCallBack;
	private BitRateMonitor bitrateMonitor;
	private ConnectionNotifier connectionNotifier;
	/**********************************
	 * 
	 * Encoding parameters
	 * 
	 **********************************/
	private int sampleAudioRateInHz = SAMPLE_RATE_NORMAL;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Used for both the VideoEncoder and the MediaRecorder; setFrameRate also marks the camera
	 * dirty.
	 */
	private int frameRate = 30;
	/**
	 * Audio bit rate in bits per second, passed to AudioEncoder and writeHeaders; no method here
	 * changes it.
	 */
	private int audioBitRate = 64000;
	/**
	 * Video bit rate in bits per second, while its setters take kilobits. Adaptive steps move it
	 * within minBitRate and maxBitRate, and stopRecording restores it from baseBitRate.
	 */
	private int videoBitRate;
	/**
	 * Read only when a VideoEncoder is created, so a change takes effect at the next start.
	 */
	private int keyframeInterval = 1;
	private boolean useBackCamera = false;

	private Thread audioThread = null;
	private Thread senderThread = null;

	/**
	 * Cleared by stopRecording to end the AudioWorker loop; it is volatile so the audio thread
	 * sees the change.
	 */
	private volatile boolean runAudioThread = false;
	/**
	 * Audio clock in microseconds of samples read. The next field holds the wall-clock millisecond
	 * time of its last update, and onPreviewFrame combines the two to stamp video frames.
	 */
	private AtomicLong currentAudioTs = new AtomicLong(0);
	private AtomicLong lastAudioUpdate = new AtomicLong(0);

	private static RtmpStreamer instance;
	private CameraManager cameraManager;

	private Context context;
	private VideoEncoder videoEncoder;
	private AudioEncoder audioEncoder;
	private ExecutorService executor;
	/**
	 * Set when frame rate or resolution changes, or by setCameraIsDirty; startRecording then
	 * rebuilds the camera parameters once and clears it.
	 */
	private boolean cameraIsDirty;

	/**
	 * Padding needs that MCSTester reports for the current resolution; FramePreProcessor pads each
	 * frame to match before encoding.
	 */
	private boolean mediaCodecLinePadding;
	private boolean mediaCodecPlanePadding;
	private int mediaCodecLinePaddingSize;

	private BlockingQueue<Runnable> executorQueue;

	/**
	 * Rate before the latest adaptive step, passed to the BitRateMonitor together with the new
	 * rate.
	 */
	private int previousBitRate;
	private int maxBitRate;
	private int minBitRate;

	private AtomicBoolean isAdaptiveBitRateEnabled = new AtomicBoolean(false);
	/**
	 * Video bit rate at session start, restored by stopRecording so that adaptive changes do not
	 * carry into the next session.
	 */
	private int baseBitRate;

	private boolean isRecordingEnabled = false;

	/**
	 * First-packet flags for the two encoders. The sender thread starts when both are set, and
	 * both are cleared at each start and stop.
	 */
	private AtomicBoolean hadVideoExtradata = new AtomicBoolean(false);
	private AtomicBoolean hadFirstAudio = new AtomicBoolean(false);

	/**
	 * Bit rate for the local MediaRecorder file, in bits per second.
	 */
	private int recordingBitRate;
	private String moviePathDirectory;
	private String movieFilePath;
	private String audioFilePath;
	private String videoFilePath;
	/**
	 * Session timestamp shared by the movie, video and audio file names, so the muxer receives
	 * matching files.
	 */
	private String timeStamp;
	private OnRecorderStoppedListener mOnRecorderStoppedListener;


	/**
	 * Notified after the local video recorder has been stopped.
	 */

	public interface OnRecorderStoppedListener {
		void onRecorderStopped();
	}

	public void setOnRecorderStoppedListener(
			OnRecorderStoppedListener callback
	) {
		this.mOnRecorderStoppedListener = callback;
	}

	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private RtmpStreamer() {

	}

	/**
	 * Synchronized, so concurrent first calls still create just one instance.
	 */
	public static synchronized RtmpStreamer getInstance() {
		if (instance == null) {
			instance = new RtmpStreamer();
		}
		return instance;
	}

	/**
	 * Runs the native init and the codec probe at most once per process. A failing probe is only
	 * logged, and the colour format is read either way. It uses cameraManager, which init stores
	 * first.
	 */
	public synchronized void initData(boolean useBackCamera) {
		if (!wasInitialized) {
			FfmpegNdk.initOnce();
			int ret = MCSTester.testMediaCodec(useBackCamera, cameraManager);
			Log.d(TAG, "testMediaCodec has returned: " + ret);
			if (ret < 0) {
				Log.d(TAG, String.format("failed testing media codec: %d", ret));
			}
			mediaCodecFormat = MCSTester.getColorFormat();

			Log.d(TAG, String.format("mediaCodecFormat = %d", mediaCodecFormat));

			wasInitialized = true;
		}
	}
	public static int getMediaCodecFormat(){
	    return mediaCodecFormat;
	}

	/**
	 * Reads a signed byte as a value from 0 to 255: -1 becomes 256 + -1 = 255, while 100 stays
	 * 100.
	 */
	static int b2i(byte b) {
		int val = b;
		return val < 0 ? 256 + val : val;
	}

	public void setMovieDirectory(String moviePathDirectory) {
		// Ensures a trailing separator, because start appends file names directly: movies becomes
		// movies/.
		if (!moviePathDirectory.endsWith(File.separator)) {
			this.moviePathDirectory = moviePathDirectory + File.separator;
		} else {
			this.moviePathDirectory = moviePathDirectory;
		}
	}

	public void enableAdaptiveBitRate() {
		isAdaptiveBitRateEnabled.set(true);
	}

	public void disableAdaptiveBitRate() {
		isAdaptiveBitRateEnabled.set(false);
	}

	public void enableRecording() {
		this.isRecordingEnabled = true;
	}

	public void disableRecording() {
		this.isRecordingEnabled = false;
	}

	/**
	 * Rates arrive in kilobits per second and are stored in bits, so a recordingBitRate of 2000
	 * becomes 2000000. cameraManager is stored before initData passes it to the codec probe.
	 */
	public void init(CameraManager cameraManager, String rtmpUrl, int recordingBitRate, int mVideoBitRate,
			int minBitRate, int maxBitRate, int videoWidth, int videoHeight, StreamerStateCallback cb, Context context,
			ConnectionNotifier connectionNotifier) {
		try {
			this.cameraManager = cameraManager;
			this.callback = cb;
			this.recordingBitRate = recordingBitRate * 1000;
			// Keeps the application context rather than the one passed in; it is later used to
			// send service intents.
			this.context = context.getApplicationContext();
			this.minBitRate = minBitRate * 1000;
			this.maxBitRate = maxBitRate * 1000;
			this.connectionNotifier = connectionNotifier;

			initData(this.useBackCamera);

			setUrl(rtmpUrl);
			setResolution(videoWidth, videoHeight);
			Log.e(TAG, "width: " + videoWidth + ", height: " + videoHeight);
			this.videoBitRate = mVideoBitRate * 1000;

			// Single-thread executor with at most ten waiting tasks; its threads are named
			// executor-1, executor-2 and so on.
			executorQueue = new LinkedBlockingDeque<Runnable>(10);
			executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.DAYS, executorQueue, new ThreadFactory() {
				int threadId = 0;

				@Override
				public Thread newThread(Runnable r) {
					threadId++;
					return new Thread(r, String.format("executor-%d", threadId));
				}
			});
			checkExp();

			setState(STATE_READY);

		} catch (Exception e) {
			if (e instanceof LibExpiredException) {
				Log.d(TAG, String.format("library has expired"), e);
				setState(STATE_LIB_EXPIRED);
			} else {
				Log.d(TAG, String.format("failed initializing streamer"), e);
				setState(STATE_INVALID);
			}
		}

	}

	public int getDisplayOrientation() {
		return this.displayOrientation;
	}

	public void setDisplayOrientation(int orientation) {
		this.displayOrientation = orientation;
	}

	public int getImageWidth() {
		return this.imageWidth;
	}

	public void setConversionMode(int conversionMode) {
		this.conversionMode = conversionMode;
	}

	public int getCameraFormat() {
		return cameraFormat;
	}

	public void setCameraFormat(int cameraFormat) {
		this.cameraFormat = cameraFormat;
	}

	public int getFrameRate() {
		return this.frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		cameraIsDirty = true;
	}

	private static final int EXP_YEAR = 2014;
	private static final int EXP_MONTH = Calendar.NOVEMBER;
	private static final int EXP_DAY = 30;

	private void checkExp() throws LibExpiredException {
		Calendar expiryDate = Calendar.getInstance();
		expiryDate.set(EXP_YEAR, EXP_MONTH, EXP_DAY);

		Calendar currentTime = Calendar.getInstance();
		currentTime.after(expiryDate);
	}

	public void stopStreamer() {
		sendServiceIntent(0);
	}

	public void stopSession() {
		sendServiceIntent(3);
	}

	public void startStreamer() {
		sendServiceIntent(1);
	}

	/**
	 * Sends the action as the action extra to StreamerService: 0 from stopStreamer, 1 from
	 * startStreamer, 2 from setVideoBitRate and 3 from stopSession.
	 */
	private void sendServiceIntent(int extra) {
		Intent serviceIntent = new Intent(context, StreamerService.class);
		Bundle extras = new Bundle();
		extras.putInt("action", extra);
		serviceIntent.putExtras(extras);

		context.startService(serviceIntent);
	}

	/**
	 * Needs STATE_READY. An expiry caught here leaves STATE_LIB_EXPIRED, so the check below
	 * throws. File paths are built only when recording is enabled; otherwise they keep their
	 * earlier values.
	 */
	protected void start() throws IllegalStateException {
		try {
			checkExp();
		} catch (LibExpiredException e) {
			Log.d(TAG, String.format("library has expired"), e);
			setState(STATE_LIB_EXPIRED);

		}

		if (!state.equals(STATE_READY)) {
			throw new IllegalStateException(String.format("Cannot start from [%s], need [%s]", state, STATE_READY));
		}

		// Gives names such as movie_<yyyyMMdd_HHmmss>.mp4, with matching video_ and audio_ files,
		// all in moviePathDirectory.
		timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		if (isRecordingEnabled) {
			movieFilePath = moviePathDirectory + "movie_" + timeStamp + ".mp4";
			videoFilePath = moviePathDirectory + "video_" + timeStamp + ".mp4";
			audioFilePath = moviePathDirectory + "audio_" + timeStamp + ".mp4";

		}
		startRecording();
	}

	/**
	 * From a null state or STATE_READY this only logs, and only STATE_STREAMING tears the session
	 * down; every other state throws.
	 */
	protected void stop() throws IllegalStateException {
		if (state == null) {
			Log.e(TAG, "stop state e null");
		} else if (state.equals(STATE_READY)) {
			Log.e(TAG, "stop STATE_READY");
		} else if (state.equals(STATE_STREAMING)) {
			Log.e(TAG, "execut stop streaming");
			stopRecording();
		} else {
			throw new IllegalStateException(String.format("Cannot stop from [%s], need [%s]", state, STATE_STREAMING));
		}
	}

	/**
	 * From STOPPED, or again from READY, this sets STATE_READY, which fires the ready event; other
	 * states throw.
	 */
	public void reset() throws IllegalStateException {
		if (state.equals(STATE_STOPPED) || state.equals(STATE_READY)) {
			setState(STATE_READY);
		} else {
			throw new IllegalStateException(String.format("Cannot reset from [%s], need [%s] or [%s]", state,
					STATE_STOPPED, STATE_READY));
		}
	}

	private void updateFfmpegLink() {
		// Credentials go in as query parameters only when both are set, giving
		// url?user=u&password=p; otherwise the bare URL is used.
		if ((rtmpUser != null) && (rtmpPassword != null)) {
			ffmpegLink = String.format("%s?user=%s&password=%s", rtmpUrl, rtmpUser, rtmpPassword);
		} else {
			ffmpegLink = rtmpUrl;
		}
	}

	public void setFrontCamera() {
		useBackCamera = false;
	}

	public void setBackCamera() {
		useBackCamera = true;
	}

	public void setUrl(String url) {
		rtmpUrl = url;
		updateFfmpegLink();
	}

	public void setUser(String user) {
		rtmpUser = user;
		updateFfmpegLink();
	}

	public void setPassword(String password) {
		rtmpPassword = password;
		updateFfmpegLink();
	}

	public void disableVideo() {
		videoDisabled = true;
	}

	public void enableVideo() {
		videoDisabled = false;
	}

	public void muteAudio() {
		audioMuted = true;
	}

	public void unmuteAudio() {
		audioMuted = false;
	}

	public void setVideoOrientation(int bufferVideoOrientation) {
		videoOrientation = bufferVideoOrientation;
	}

	public int getVideoOrientation() {
		return videoOrientation;
	}

	public void setResolution(int width, int height) {
		// Padding needs are queried for the new size before it is stored. The camera is then
		// marked dirty so startRecording rebuilds its parameters.
		mediaCodecLinePadding = MCSTester.hasLinePadding(width, height);
		mediaCodecPlanePadding = MCSTester.hasPlanePadding(width, height);
		mediaCodecLinePaddingSize = MCSTester.getLinePaddingSize(width, height);

		Log.d(TAG, String.format("set resolution to %dx%d, paddings for are %s(%d)/%s", width, height,
				mediaCodecLinePadding, mediaCodecLinePaddingSize, mediaCodecPlanePadding));

		imageWidth = width;
		imageHeight = height;
		cameraIsDirty = true;
	}

	/**
	 * Takes kilobits, so 510 stores 510000. While streaming it also sends action 2 to the service
	 * so the running encoder can pick up the value.
	 */
	public void setVideoBitRate(int bitRate) {
		videoBitRate = bitRate * 1000;
		if (state.equals(STATE_STREAMING)) {
			sendServiceIntent(2);
		}
	}

	public void setKeyframeInterval(int keyframeInterval) {
		this.keyframeInterval = keyframeInterval;
	}

	public void setCameraIsDirty() {
		cameraIsDirty = true;
	}

	public void setAudioRate(int audioRate) {
		sampleAudioRateInHz = audioRate;
	}

	/*********************************************************
	 * callback related stuff
	 ********************************************************/
	public interface StreamerStateCallback {
		public void event(int newState);
	}

	private void callback(int newState) {
		callback.event(newState);
	}

	/*********************************************************
	 * state related stuff
	 ********************************************************/

	private void setState(String newState) {
		state = newState;
		callback(stateToEvent.get(newState));
	}

	/**
	 * Only while streaming does this push videoBitRate into the encoder and report the step from
	 * previousBitRate to the monitor. In other states the value is used when the next VideoEncoder
	 * is created.
	 */
	protected void changeVideoBitRate() {
		if (state == null) {
			Log.d(TAG, "null state");
		} else if (state.equals(STATE_STREAMING)) {
			videoEncoder.changeBitrate(videoBitRate);
			if (bitrateMonitor != null) {
				bitrateMonitor.bitrateChanged(previousBitRate, videoBitRate);
			}
		}
	}

	/**
	 * True from startRecording until stopRecording clears it.
	 */
	public boolean allowStreaming() {
		return sendPackets;
	}

	/**
	 * Builds a session in order: camera parameters if dirty, fresh threads and flags, encoders,
	 * then the native connection. The sender thread is only created here, and the first-packet
	 * methods start it. If FfmpegNdk.startStreaming returns non-zero, no thread starts and the
	 * state goes back to READY.
	 */
	void startRecording() {
		setState(STATE_STARTING);

		if (!videoDisabled && cameraIsDirty) {
			Log.d(TAG, "creez parametri camerei");
			cameraManager.createCameraParameters(this);
			cameraIsDirty = false;
		}

		// Saved so stopRecording can undo the adaptive changes made during this session.
		baseBitRate = videoBitRate;
		runFramePreProcessor = true;
		framesPreProcessorThread = new Thread(new FramePreProcessor());
		runAudioThread = true;
		audioThread = new Thread(new AudioWorker(), "RA: audio");
		sendPackets = true;
		// Cleared before the encoders start, so the sender launches only from this session's first
		// packets.
		hadFirstAudio.set(false);
		hadVideoExtradata.set(false);
		audioEncoder = new AudioEncoder(sampleAudioRateInHz, audioBitRate, 
				isRecordingEnabled, audioFilePath);

		videoEncoder = new VideoEncoder(imageWidth, imageHeight, frameRate, videoBitRate,
				keyframeInterval);


		
		senderThread = new Thread(new PacketSenderWorker(), "ndk loop");
		Log.d(TAG, String.format("Calling native method startStreaming"));
		int ret = FfmpegNdk.startStreaming(ffmpegLink);
		if (ret != 0) {
			Log.e(TAG, "setez state ready");
			setState(STATE_READY);
		} else {
			Log.d(TAG, String.format("start streaming"));
			// The audio thread starts first because onPreviewFrame drops frames until audio has
			// been read and audioIsRunning is set.
			audioThread.start();

			cameraManager.setPreViewCallBack(this);

			framesPreProcessorThread.start();
			audioEncoder.start();
			videoEncoder.start();

			
			// Traffic monitoring runs only when adaptive bit rate is enabled at start;
			// stopRecording checks the same flag to cancel it.
			if (isAdaptiveBitRateEnabled.get()) {
				TrafficObserver.getInstance().startMonitoring();
			}

			setState(STATE_STREAMING);

			Log.d(TAG, String.format("All Threads have started"));

		}

		Log.d(TAG, String.format("Native method startStreaming finished"));

	}

	/**
	 * Tears down in order: it stops feeding frames, clears the run flags, stops the encoders,
	 * flushes the native queue, then joins the audio, preprocessor, encoder and sender threads.
	 * Afterwards native data is released, recorded files are muxed on a separate thread when
	 * recording is enabled, and the base bit rate is restored.
	 */
	private void stopRecording() {
		setState(STATE_STOPPING);



		// Detached first, so no new frames enter the queue while the workers shut down.
		cameraManager.setPreViewCallBack(null);
		
		if (isAdaptiveBitRateEnabled.get()) {
			TrafficObserver.getInstance().cancelMonitoring();
		}

		runFramePreProcessor = false;
		runAudioThread = false;
		sendPackets = false;
		audioEncoder.stop();
		videoEncoder.stop();
		FfmpegNdk.flushPacketQueue();
		try {

			if (audioThread != null && audioThread.isAlive()) {
				Log.d(TAG, String.format("stopRecording: joining audioThread"));
				audioThread.join();
				audioThread = null;
				Log.d(TAG, String.format("stopRecording:  audioThread has joined"));
			}

			if (framesPreProcessorThread != null && framesPreProcessorThread.isAlive()) {
				Log.d(TAG, String.format("stopRecording: joining framesPreProcessorThread"));
				// The preprocessor may be blocked in wait on the queue; the notify wakes it so it
				// can see that runFramePreProcessor is false.
				synchronized (preProcessedFramesQueue) {
					preProcessedFramesQueue.notify();
				}
				framesPreProcessorThread.join();
				framesPreProcessorThread = null;
			}

			// Leftover frames are dropped so the next session starts with an empty queue.
			preProcessedFramesQueue.clear();
			Log.d(TAG, String.format("stopRecording: joining mediaCodecStreamer threads"));
			audioEncoder.joinWorkers();
			videoEncoder.joinVideoWorker();

			// The sender is alive only if both first packets arrived; its loop ends because
			// sendPackets is already false.
			if (senderThread != null && senderThread.isAlive()) {
				Log.d(TAG, String.format("stopRecording: joining senderThread"));
				senderThread.join();
				senderThread = null;
			}

			Log.d(TAG, String.format("stopRecording: all thread have ended"));
		} catch (InterruptedException e) {
			Log.d(TAG, String.format("stopRecording: interrupted while waiting for worker threads to finish"));
		}
		hadFirstAudio.set(false);
		hadVideoExtradata.set(false);
		FfmpegNdk.releaseData();
		
		if (isRecordingEnabled) {
			// Combines the audio and video files into movieFilePath without holding up the stop.
			new Thread(new FileMuxerWorker(audioFilePath, videoFilePath, movieFilePath, movieCreatorCallBack)).start();
		}
		videoBitRate = baseBitRate;
		setState(STATE_STOPPED);

	}

	/**
	 * Camera frames are queued by onPreviewFrame and consumed by the
	 * FramePreProcessor thread, which hands them to the video encoder.
	 *****/
	private BlockingQueue<DataPacket> preProcessedFramesQueue = new LinkedBlockingQueue<DataPacket>();
	private Thread framesPreProcessorThread;
	/**
	 * Set by AudioWorker after its first successful read and cleared when it stops; it gates frame
	 * queuing in onPreviewFrame.
	 */
	private volatile boolean audioIsRunning = false;
	private volatile boolean sendPackets = false;
	private volatile boolean runFramePreProcessor = false;

	/**
	 * Timestamp of the latest frame: the audio clock plus the milliseconds elapsed since that
	 * clock last moved.
	 */
	long framePTS;
	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive before the first audio read are dropped, since there is no clock to
		// stamp them with yet.
		if (audioIsRunning) {
	    	framePTS = currentAudioTs.get() + (System.currentTimeMillis() - lastAudioUpdate.get());
			DataPacket packet = new DataPacket(data, framePTS);
			// Notifying under the queue lock wakes the preprocessor waiting in haveFrames.
			synchronized (preProcessedFramesQueue) {
				if (preProcessedFramesQueue.offer(packet)) {
					preProcessedFramesQueue.notify();
				}
			}
		}
	}


	/*********************************************************
	 * getters
	 ********************************************************/

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * 
	 * raises the video bitrate by 10 kbps when adaptive bitrate is enabled
	 * and the maximum bitrate allows it
	 * 
	 **/
	public void increaseBitRate() {
		Log.d(TAG, "increaseBitRate");
		if (isAdaptiveBitRateEnabled.get()) {
			// For example, 500000 bps with a maxBitRate of 600000 passes; newBitrate is 500 + 10 =
			// 510 kbps, and setVideoBitRate stores 510000.
			if ((videoBitRate + 10000) <= maxBitRate) {
				int newBitrate = videoBitRate / 1000 + 10;
				previousBitRate = videoBitRate;
				setVideoBitRate(newBitrate);
				Log.d(TAG, "previousBitRate: " + previousBitRate + ", newBitrate: " + newBitrate);
			}
		}
	}

	/**
	 * Steps down by 150 kbps when adaptive bit rate is on and the result stays at or above
	 * minBitRate. With a floor of 300000, 800000 becomes 650000, while 400000 would give 250000,
	 * so nothing changes.
	 */
	public void decreaseBitRate() {
		Log.d(TAG, "decreaseBitRate");
		if (isAdaptiveBitRateEnabled.get() && (videoBitRate - 150000) >= minBitRate) {
			int newBitrate = videoBitRate / 1000 - 150;
			previousBitRate = videoBitRate;
			setVideoBitRate(newBitrate);
		} else {
			Log.d(TAG, "current videoBitRate: " + videoBitRate);
		}
	}

	public interface BitRateMonitor {
		void bitrateChanged(int previousBitRate, int newBitRate);
	}

	public void registerBitRateMonitor(BitRateMonitor monitor) {
		this.bitrateMonitor = monitor;
	}

	public void setMovieCreatorCallBack(MovieCreatorCallBack callBack) {
		this.movieCreatorCallBack = callBack;
	}

	/**
	 * The sender thread writes headers that need both streams, so it starts only when the second
	 * of the two first packets arrives. Checking the own flag before setting it keeps a repeated
	 * call from starting the thread twice, which Thread.start does not allow; both methods are
	 * synchronized, as the two encoder threads call them at the same time.
	 */
	public synchronized void hadFirstVideoPacket() {
		if(hadFirstAudio.get() && !hadVideoExtradata.get()) {
			senderThread.start();
			Log.e(TAG, "senderThread started by videoEncoder");
		}
		hadVideoExtradata.set(true);
		Log.e(TAG, "hadFirstVideoPacket");

	}
	/**
	 * Mirror of hadFirstVideoPacket for the audio encoder; whichever side reports second starts
	 * the sender.
	 */
	public synchronized void hadFirstAudioPacket() {
		if(hadVideoExtradata.get() && !hadFirstAudio.get()) {
			senderThread.start();
			Log.d("FFMPEG_NDK_C", "senderThread started by audioEncoder");
		}
		hadFirstAudio.set(true);
		Log.e(TAG, "hadFirstAudioPacket");
	}

	/**
	 * Stops the session if it is streaming, then stops the camera preview; it throws like stop in
	 * states that cannot be stopped.
	 */
	public void closeSession() {
		stop();
		cameraManager.stopCameraPreview();
	}

	/**
	 * Stops the local MediaRecorder outside the audio thread; the finally releases it and relocks
	 * the camera even when stop throws.
	 */
	public void forceStop() {
		if (isRecordingEnabled) {
			if (recorder != null) {
				try {
					recorder.stop();
				} finally {
					releaseMediaRecorder();
				}
			}
		}
	}
	/**
	 * Sets the encoder to 100000 directly, leaving videoBitRate and the monitor untouched.
	 */
	public void changeBitrateTest() {
		videoEncoder.changeBitrate(100000);
	}
	/**
	 * Owns the microphone for one session. Each read advances the sample count that defines the
	 * stream clock, then hands the samples to AudioEncoder. The first successful read opens the
	 * gate for video frames and, when recording is enabled, starts the MediaRecorder.
	 */
	class AudioWorker implements Runnable {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			int blockSize;
			int bufferSize = AudioRecord.getMinBufferSize(sampleAudioRateInHz, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleAudioRateInHz,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			short[] audioDataShorts = new short[bufferSize];
			ShortBuffer audioBuffer = ShortBuffer.wrap(audioDataShorts);

			audioRecord.startRecording();
			int bufferReadResult;
			long totalAudioData = 0;
			blockSize = audioEncoder.findBufferSize();
			Log.e(TAG, "blockSize :" + blockSize + ", bufferSize: " + bufferSize);
			try {
				// blockSize is capped at bufferSize so a read never asks for more than the array
				// holds.
				blockSize = blockSize > bufferSize ? bufferSize : blockSize;
				while (runAudioThread) {
					bufferReadResult = audioRecord.read(audioDataShorts, 0, blockSize);
					if (bufferReadResult > 0) {
						totalAudioData = totalAudioData + bufferReadResult;
						// Clock from samples read: 44100 samples at 44100 Hz give 1000000
						// microseconds.
						currentAudioTs.set(1000000L * totalAudioData / sampleAudioRateInHz);
						lastAudioUpdate.set(System.currentTimeMillis());
						if (audioMuted) {
							for (int i = 0; i < bufferReadResult; i++) {
								audioDataShorts[i] = 0;
							}
						}
						audioEncoder.addAudioData(audioBuffer, bufferReadResult, currentAudioTs.get());
						 
						// Runs once per session; prepareVideoRecorder therefore runs on this
						// thread.
						if (!audioIsRunning) {
							audioIsRunning = true;
							try {
								if (isRecordingEnabled) {
									prepareVideoRecorder();
								}
							} catch (IOException e) {
							    e.printStackTrace();
							}
						}
					}
				}
				Log.e(TAG, " AUDIO WORKER before releasing recorder");
				// Cleared first so onPreviewFrame stops queuing frames before the recorder and
				// microphone are released.
				audioIsRunning = false;
				if (isRecordingEnabled) {
					if (recorder != null) {
						// A stop that throws (nothing valid recorded) still releases the recorder.
						try {
							recorder.stop();
							if (mOnRecorderStoppedListener != null) {
								mOnRecorderStoppedListener.onRecorderStopped();
							}
						} finally {
							releaseMediaRecorder();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Released after the loop, whether it ended normally or through an exception caught
			// above.
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				Log.v(TAG, "audioRecord released");
			}
			// Reset so the next session's clock starts from zero.
			currentAudioTs.set(0L);
			Log.v(TAG, "AudioThread Finished");
		}

	}

	/**
	 * Sole consumer of preProcessedFramesQueue. Each frame is rotated when videoOrientation is 90,
	 * rearranged per conversionMode, padded for the codec, and passed with its timestamp to the
	 * video encoder. It loops until runFramePreProcessor is false.
	 */
	public class FramePreProcessor implements Runnable {

		@Override
		public void run() {
			while (runFramePreProcessor) {
				// haveFrames returns true only with a frame queued, and this thread is the only
				// consumer, so poll does not return null here.
				if (haveFrames()) {
					DataPacket packet = preProcessedFramesQueue.poll();
					if (packet.data != null) {
						// Rotation runs before conversion and padding, and returns a new buffer of
						// width*height*3/2 bytes.
						if (videoOrientation == 90) {
							packet.data = rotateYUV420Degree90(packet.data);
						}
						switch (conversionMode) {
						case CONVERSION_NV21_TO_NV16:
							convertNV21ToNV16(packet.data);
							break;
						case CONVERSION_YV12_TO_NV21:
							convertYV12ToNV21(packet.data);
							break;
						case CONVERSION_YV12_TO_NV12:
							convertYV12ToNV12(packet.data);
							break;
						}

						if (mediaCodecLinePadding) {
							packet.data = Utils.addYUVLinePadding(packet.data, imageWidth, imageHeight,
									mediaCodecLinePaddingSize);
						}

						if (mediaCodecPlanePadding) {
							packet.data = Utils.addYUVPlanePadding(packet.data);
						}
						try {
							videoEncoder.addVideoFrame(packet.data, packet.pts);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}

		/**
		 * Rotates a 4:2:0 frame with interleaved chroma by 90 degrees. The luma loop reads each
		 * column from bottom to top, so a 2x2 block a b / c d comes out as c a d b. The chroma
		 * loop walks columns from the right in steps of two and fills the output backwards,
		 * keeping each pair in its order.
		 */
		private byte[] rotateYUV420Degree90(byte[] data) {
			byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
			int i = 0;
			int x = 0;
			for (x = 0; x < imageWidth; x++) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					yuv[i] = data[y * imageWidth + x];
					i++;
				}
			}

			i = imageWidth * imageHeight * 3 / 2 - 1;
			for (x = imageWidth - 1; x > 0; x = x - 2) {
				for (int y = 0; y < imageHeight / 2; y++) {
					yuv[i] = data[(imageWidth * imageHeight) + y * imageWidth + x];
					i--;
					yuv[i] = data[(imageWidth * imageHeight) + y * imageWidth + (x - 1)];
					i--;
				}
			}
			return yuv;
		}

		/**
		 * Swaps the two bytes of every chroma pair in place. Pairs start at 4*UVplaneSize, the
		 * luma size of a 4:2:0 frame: 640x480 gives 460800 bytes and 76800 pairs from offset
		 * 307200.
		 */
		private void convertNV21ToNV16(byte[] data) {
			int UVplaneSize = data.length / 6; // size of one chroma plane
			int UVplaneOffset = UVplaneSize * 4; // YplaneSize

			for (int i = 0; i < UVplaneSize; i++) {
				byte temp = data[i * 2 + UVplaneOffset];
				data[i * 2 + UVplaneOffset] = data[i * 2 + UVplaneOffset + 1];
				data[i * 2 + UVplaneOffset + 1] = temp;
			}
		}

		/**
		 * Interleaves the two chroma planes after the luma, second plane first; since YV12 stores
		 * V before U, this gives U,V pairs. The temporary array is needed because writing pairs in
		 * place would overwrite second-plane bytes before they are read.
		 */
		private void convertYV12ToNV12(byte[] data) {
			int UVplaneSize = data.length / 6; // size of one chroma plane
			int UVplaneOffset = UVplaneSize * 4; // YplaneSize;

			byte[] temp = new byte[UVplaneSize * 2];
			for (int i = 0; i < UVplaneSize; i++) {
				temp[i * 2 + 1] = data[UVplaneOffset + i];
				temp[i * 2] = data[UVplaneOffset + UVplaneSize + i];

			}

			System.arraycopy(temp, 0, data, UVplaneOffset, UVplaneSize * 2);
		}

		/**
		 * Same layout as convertYV12ToNV12, but the first plane's byte leads each pair, giving V,U
		 * pairs.
		 */
		private void convertYV12ToNV21(byte[] data) {

			int UVplaneSize = data.length / 6; // size of one chroma plane
			int UVplaneOffset = UVplaneSize * 4; // YplaneSize;

			byte[] temp = new byte[UVplaneSize * 2];
			for (int i = 0; i < UVplaneSize; i++) {
				temp[i * 2] = data[UVplaneOffset + i];
				temp[i * 2 + 1] = data[UVplaneOffset + UVplaneSize + i];
			}

			System.arraycopy(temp, 0, data, UVplaneOffset, UVplaneSize * 2);
		}

		/**
		 * Waits on the queue monitor while the queue is empty, and returns false only when it is
		 * empty and the processor has been told to stop. Frames still queued at a stop wake-up are
		 * returned as true.
		 */
		private boolean haveFrames() {
			synchronized (preProcessedFramesQueue) {
				while (preProcessedFramesQueue.isEmpty()) {
					if (runFramePreProcessor) {
						try {
							preProcessedFramesQueue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						return false;
					}
				}
				return true;
			}
		}

	}

	/**
	 * Started once per session after both encoders report a first packet. It writes the stream
	 * headers, then drains the native packet queue until sendPackets clears or ten sends in a row
	 * fail.
	 */
	class PacketSenderWorker implements Runnable {
		@Override
		public void run() {
			Log.e(TAG, "Sender Thread has started");
			boolean headersAreWritten = false;
			int stopCounter = 0;
			headersAreWritten = FfmpegNdk.writeHeaders(audioBitRate, videoBitRate, imageWidth, imageHeight);
			if (headersAreWritten) {
				Log.e(TAG, "headers are written");
				while (sendPackets) {
					// Sleeps 10 ms when the native queue is empty rather than blocking.
					if (FfmpegNdk.haveDataPackets()) {
						// count consecutive send failures
						int r = FfmpegNdk.deque();
						if (r < 0) {
							stopCounter++;
						} else {
							stopCounter = 0;
						}
					} else {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Ten failures in a row count as a lost connection, since any success resets
					// the counter; the notifier is told and the loop ends.
					if (stopCounter >= 10) {
						if (connectionNotifier != null) {
							connectionNotifier.timeout();
						}
						break;
					}
				}
				FfmpegNdk.flushPacketQueue();
			} else {
				// Without headers nothing can be sent, so a stop is requested through the service.
				stopStreamer();
				Log.i(TAG, "terminating because headers could not be written");
			}
			Log.e(TAG, "------senderThread ended");
		}
	}

	/**
	 * Lends the camera to a MediaRecorder that writes videoFilePath, following the order
	 * MediaRecorder requires: camera and source, output format, encoder settings and file, then
	 * prepare and start. camera.reconnect then takes the camera back, and setPreviewCallback
	 * re-registers this object for preview frames. It returns true on every path that doesn't
	 * throw.
	 */
	private boolean prepareVideoRecorder() throws IOException {
		recorder = new MediaRecorder();
		camera = cameraManager.getCamera();
		// Step 1: Unlock and set camera to MediaRecorder
		camera.unlock();
		recorder.setCamera(camera);

		// Step 2: Set sources
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set output format and encoding
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		recorder.setVideoFrameRate(frameRate);
		recorder.setVideoSize(imageWidth, imageHeight);
		recorder.setVideoEncodingBitRate(recordingBitRate);
		recorder.setOutputFile(videoFilePath);

		// Step 4: Prepare configured MediaRecorder
		try {
			recorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
		}
		// A recorder that failed to prepare was released above; the stream goes on without it.
		if (recorder != null) {
			recorder.start();
		}
		try {
			camera.reconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		camera.setPreviewCallback(this);
		return true;
	}

	/**
	 * Does nothing once recorder is null. Otherwise it clears and frees the recorder and relocks
	 * the camera that prepareVideoRecorder unlocked.
	 */
	private void releaseMediaRecorder() {
		if (recorder != null) {
			recorder.reset(); // clear recorder configuration
			recorder.release(); // release the recorder object
			recorder = null;
			camera.lock(); // lock camera for later use
		}
	}


}
