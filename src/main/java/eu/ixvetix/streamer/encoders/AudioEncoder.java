package eu.ixvetix.streamer.encoders;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import eu.ixvetix.streamer.FfmpegNdk;
import eu.ixvetix.streamer.RtmpStreamer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Encodes the microphone's 16-bit mono samples to AAC with MediaCodec. The audio thread feeds the
 * samples in; a worker thread hands the encoded packets to FfmpegNdk's queue under stream index 1
 * and, when recording, also writes them to the audio file. The codec configuration goes to FfmpegNdk
 * first and tells the streamer that audio has started.
 */
public class AudioEncoder {

	private static final String TAG = "AudioEncoder";
	private static final String MIME = "audio/mp4a-latm";
	static final int STREAM_INDEX = 1;
	/** Samples in one AAC frame. */
	private static final int AAC_FRAME_SAMPLES = 1024;

	private final int sampleRate;
	private final MediaCodec codec;
	private MediaMuxer muxer;
	private int muxerTrack = -1;
	private final Object codecLock = new Object();
	private volatile boolean running = false;
	private Thread worker;

	public AudioEncoder(int sampleRate, int bitRate, boolean recordingEnabled, String audioFilePath) {
		this.sampleRate = sampleRate;
		MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		try {
			codec = MediaCodec.createEncoderByType(MIME);
			if (recordingEnabled) {
				muxer = new MediaMuxer(audioFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot make the audio encoder", e);
		}
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/** The number of samples to read at a time: one AAC frame. */
	public int findBufferSize() {
		return AAC_FRAME_SAMPLES;
	}

	public void start() {
		synchronized (codecLock) {
			codec.start();
			running = true;
		}
		worker = new Thread(new Worker(), "audio encoder");
		worker.start();
	}

	/** Ends the worker, which then releases the codec and closes the audio file. */
	public void stop() {
		running = false;
	}

	public void joinWorkers() throws InterruptedException {
		if (worker != null) {
			worker.join();
			worker = null;
		}
	}

	/**
	 * Queues the first samples of buf, split over as many input buffers as they need; pts is in
	 * microseconds. Samples that come before start or after stop are dropped.
	 */
	public void addAudioData(ShortBuffer buf, int samples, long pts) {
		synchronized (codecLock) {
			int done = 0;
			while (running && done < samples) {
				int index = codec.dequeueInputBuffer(VideoEncoder.TIMEOUT_US);
				if (index < 0) {
					continue;
				}
				ByteBuffer input = codec.getInputBuffers()[index];
				input.clear();
				input.order(ByteOrder.LITTLE_ENDIAN);
				int count = Math.min(samples - done, input.remaining() / 2);
				for (int i = 0; i < count; i++) {
					input.putShort(buf.get(done + i));
				}
				codec.queueInputBuffer(index, 0, count * 2, pts + 1000000L * done / sampleRate, 0);
				done += count;
			}
		}
	}

	private class Worker implements Runnable {
		@Override
		public void run() {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			try {
				while (running) {
					int index = codec.dequeueOutputBuffer(info, VideoEncoder.TIMEOUT_US);
					if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat format = codec.getOutputFormat();
						ByteBuffer extradata = Extradata.of(format);
						FfmpegNdk.setAudioProbeData(extradata, extradata.remaining(), sampleRate, 16);
						if (muxer != null) {
							muxerTrack = muxer.addTrack(format);
							muxer.start();
						}
						RtmpStreamer.getInstance().hadFirstAudioPacket();
					} else if (index >= 0) {
						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
							ByteBuffer output = codec.getOutputBuffers()[index];
							output.limit(info.offset + info.size);
							output.position(info.offset);
							if (muxerTrack >= 0) {
								muxer.writeSampleData(muxerTrack, output, info);
								output.position(info.offset);
							}
							if (RtmpStreamer.getInstance().allowStreaming()) {
								FfmpegNdk.enqueuePacket(output, STREAM_INDEX, info.size, info.flags, info.presentationTimeUs);
							}
						}
						codec.releaseOutputBuffer(index, false);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "audio encoding failed", e);
			}
			synchronized (codecLock) {
				codec.stop();
				codec.release();
			}
			if (muxer != null) {
				if (muxerTrack >= 0) {
					muxer.stop();
				}
				muxer.release();
			}
		}
	}
}
