package eu.ixvetix.streamer.encoders;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * The codec configuration an encoder's output format carries (csd-0, then csd-1), in one direct
 * buffer; empty when the format has none.
 */
class Extradata {

	static ByteBuffer of(MediaFormat format) {
		ByteBuffer[] parts = {part(format, "csd-0"), part(format, "csd-1")};
		ByteBuffer extradata = ByteBuffer.allocateDirect(parts[0].remaining() + parts[1].remaining());
		for (ByteBuffer part : parts) {
			extradata.put(part);
		}
		extradata.flip();
		return extradata;
	}

	private static ByteBuffer part(MediaFormat format, String key) {
		ByteBuffer part = format.containsKey(key) ? format.getByteBuffer(key) : null;
		return part == null ? ByteBuffer.allocate(0) : part.duplicate();
	}
}
