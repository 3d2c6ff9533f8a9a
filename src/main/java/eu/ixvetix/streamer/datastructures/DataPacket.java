package eu.ixvetix.streamer.datastructures;

/**
 * One camera frame on its way to the video encoder, with its presentation time.
 */
public class DataPacket {
	public byte[] data;
	public long pts;

	public DataPacket(byte[] data, long pts) {
		this.data = data;
		this.pts = pts;
	}
}
