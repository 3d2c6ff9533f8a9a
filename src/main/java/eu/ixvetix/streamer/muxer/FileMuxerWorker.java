/*
 * Copies the first track of the recorded video file and of the recorded audio file into a new
 * MPEG-4 movie file, all video samples first, then all audio. The callback gets the movie path
 * only when every step succeeds; any exception is logged and skips it. The extractors and the
 * muxer are released on every path.
 */
package eu.ixvetix.streamer.muxer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.util.Log;

import eu.ixvetix.streamer.callback.MovieCreatorCallBack;

import java.nio.ByteBuffer;

/**
 * Joins the session's recorded audio file and video file into one movie file, then tells the
 * callback. A failure is only logged.
 */
public class FileMuxerWorker implements Runnable {

	private static final String TAG = "FileMuxerWorker";
	/**
	 * Both copies reuse one buffer of this size, holding one sample at a time.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;

	private final String audioPath;
	private final String videoPath;
	private final String moviePath;
	private final MovieCreatorCallBack callBack;

	public FileMuxerWorker(String audioPath, String videoPath, String moviePath, MovieCreatorCallBack callBack) {
		this.audioPath = audioPath;
		this.videoPath = videoPath;
		this.moviePath = moviePath;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		MediaMuxer muxer = null;
		MediaExtractor video = new MediaExtractor();
		MediaExtractor audio = new MediaExtractor();
		try {
			video.setDataSource(videoPath);
			audio.setDataSource(audioPath);
			muxer = new MediaMuxer(moviePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			video.selectTrack(0);
			audio.selectTrack(0);
			// Both tracks must be added before start(); the muxer takes no new tracks afterwards.
			int videoTrack = muxer.addTrack(video.getTrackFormat(0));
			int audioTrack = muxer.addTrack(audio.getTrackFormat(0));
			muxer.start();
			ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
			copy(video, muxer, videoTrack, buffer);
			copy(audio, muxer, audioTrack, buffer);
			muxer.stop();
		} catch (Exception e) {
			Log.d(TAG, "failed making " + moviePath, e);
			// Returning here skips the callback; the finally block still releases everything.
			return;
		} finally {
			video.release();
			audio.release();
			if (muxer != null) {
				muxer.release();
			}
		}
		if (callBack != null) {
			callBack.onMovieCreated(moviePath);
		}
	}

	private void copy(MediaExtractor extractor, MediaMuxer muxer, int track, ByteBuffer buffer) {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// readSampleData returns a negative size at the end of the track, which ends the loop.
		while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
			info.offset = 0;
			info.presentationTimeUs = extractor.getSampleTime();
			info.flags = extractor.getSampleFlags();
			muxer.writeSampleData(track, buffer, info);
			extractor.advance();
		}
	}
}
