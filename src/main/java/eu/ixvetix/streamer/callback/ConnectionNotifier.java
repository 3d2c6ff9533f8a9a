package eu.ixvetix.streamer.callback;

/**
 * Told by the sender thread when packets could not be sent ten times in a row. The sender loop has
 * ended by then, so the listener is the one that stops the stream.
 */
public interface ConnectionNotifier {
	void timeout();
}
