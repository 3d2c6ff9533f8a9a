package eu.ixvetix.streamer.exception;

/**
 * Thrown by the streamer's expiry check.
 */
public class LibExpiredException extends Exception {
}
