package eu.ixvetix.streamer.callback;

/**
 * Told by FileMuxerWorker when the recorded audio and video have been joined into one movie file.
 */
public interface MovieCreatorCallBack {
	void onMovieCreated(String moviePath);
}
