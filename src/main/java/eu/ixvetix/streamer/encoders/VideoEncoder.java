package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.datastructures.DataPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the camera frames to H.264 with MediaCodec, in the colour format the encoder test found.
 * One worker thread feeds the frames in and hands the encoded packets to FfmpegNdk's queue under
 * stream index 0; the codec configuration goes to FfmpegNdk first and tells the streamer that
 * video has started.
 */
public class VideoEncoder {

	private static final String TAG = "VideoEncoder";
	private static final String MIME = "video/avc";
	static final int STREAM_INDEX = 0;
	static final long TIMEOUT_US = 10000;

	private final int width;
	private final int height;
	private final int frameRate;
	private final MediaCodec codec;
	private final BlockingQueue<DataPacket> frames;
	private volatile boolean running = false;
	private Thread worker;

	public VideoEncoder(int width, int height, int frameRate, int bitRate, int keyframeInterval) {
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		// At most one second of frames waits for the encoder; later ones are dropped.
		frames = new LinkedBlockingQueue<DataPacket>(frameRate);
		MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, RtmpStreamer.getMediaCodecFormat());
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
		try {
			codec = MediaCodec.createEncoderByType(MIME);
		} catch (IOException e) {
			throw new IllegalStateException("no H.264 encoder", e);
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	public void start() {
		running = true;
		codec.start();
		worker = new Thread(new Worker(), "video encoder");
		worker.start();
	}

	/** Ends the worker, which then releases the codec. */
	public void stop() {
		running = false;
	}

	public void joinVideoWorker() throws InterruptedException {
		if (worker != null) {
			worker.join();
			worker = null;
		}
	}

	public void changeBitrate(int bitRate) {
		Bundle parameters = new Bundle();
		parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
		codec.setParameters(parameters);
	}

	/** Waits at most one frame time for room, then drops the frame. */
	public void addVideoFrame(byte[] yuv, long pts) throws InterruptedException {
		if (running && !frames.offer(new DataPacket(yuv, pts), 1000 / frameRate, TimeUnit.MILLISECONDS)) {
			Log.d(TAG, "frame dropped");
		}
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			try {
				while (running) {
					DataPacket frame = frames.poll(TIMEOUT_US, TimeUnit.MICROSECONDS);
					if (frame != null) {
						int index = codec.dequeueInputBuffer(TIMEOUT_US);
						if (index >= 0) {
							ByteBuffer input = codec.getInputBuffers()[index];
							input.clear();
							input.put(frame.data);
							codec.queueInputBuffer(index, 0, frame.data.length, frame.pts, 0);
						}
					}
					drain(info);
				}
			} catch (Exception e) {
				Log.d(TAG, "video encoding failed", e);
			}
			frames.clear();
			codec.stop();
			codec.release();
		}

		private void drain(MediaCodec.BufferInfo info) {
			int index;
			while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					ByteBuffer extradata = Extradata.of(codec.getOutputFormat());
					FfmpegNdk.setVideoProbeData(extradata, extradata.remaining(), width, height, STREAM_INDEX, frameRate);
					RtmpStreamer.getInstance().hadFirstVideoPacket();
				} else if (index >= 0) {
					// The configuration already went out with the format; a packet leaves only while
					// the streamer sends.
					if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0
							&& RtmpStreamer.getInstance().allowStreaming()) {
						ByteBuffer output = codec.getOutputBuffers()[index];
						output.limit(info.offset + info.size);
						output.position(info.offset);
						FfmpegNdk.enqueuePacket(output, STREAM_INDEX, info.size, info.flags, info.presentationTimeUs);
					}
					codec.releaseOutputBuffer(index, false);
				}
			}
		}
	}
}
