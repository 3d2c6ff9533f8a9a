package eu.ixvetix.streamer;

/**
 * Frame layout helpers for encoders whose input buffers are wider or larger than the camera frame.
 */
public class Utils {

	/** Luma plane alignment of the encoders that need plane padding. */
	static final int PLANE_ALIGNMENT = 2048;

	/**
	 * Adds padSize bytes after every line of a 4:2:0 semi-planar frame: height luma lines and
	 * height / 2 chroma lines, each width bytes long.
	 */
	public static byte[] addYUVLinePadding(byte[] data, int width, int height, int padSize) {
		int lines = height + height / 2;
		byte[] padded = new byte[lines * (width + padSize)];
		for (int line = 0; line < lines; line++) {
			System.arraycopy(data, line * width, padded, line * (width + padSize), width);
		}
		return padded;
	}

	/**
	 * Moves the chroma plane of a 4:2:0 frame to the next multiple of PLANE_ALIGNMENT after the luma
	 * plane; the luma plane is two thirds of the frame.
	 */
	public static byte[] addYUVPlanePadding(byte[] data) {
		int lumaSize = data.length * 2 / 3;
		int chromaOffset = (lumaSize + PLANE_ALIGNMENT - 1) / PLANE_ALIGNMENT * PLANE_ALIGNMENT;
		byte[] padded = new byte[chromaOffset + data.length - lumaSize];
		System.arraycopy(data, 0, padded, 0, lumaSize);
		System.arraycopy(data, lumaSize, padded, chromaOffset, data.length - lumaSize);
		return padded;
	}
}
