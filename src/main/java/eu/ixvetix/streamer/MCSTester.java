package eu.ixvetix.streamer;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import eu.ixvetix.streamer.manager.CameraManager;

/**
 * Probes the device's H.264 encoder: the colour format it takes, and whether its input lines or
 * planes are laid out wider than the camera frame.
 */
public class MCSTester {

	private static final String TAG = "MCSTester";
	static final String VIDEO_MIME = "video/avc";

	private static int colorFormat = -1;
	private static String encoderName;
	private static int probedWidth;
	private static int probedStride;

	/**
	 * Configures and starts an encoder at the camera's preview size. Returns 0 when it runs, a
	 * negative number when it can't be made or started.
	 */
	static int testMediaCodec(boolean useBackCamera, CameraManager cameraManager) {
		Camera.Size size = cameraManager.getCamera().getParameters().getPreviewSize();
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createEncoderByType(VIDEO_MIME);
			encoderName = codec.getName();
			MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, size.width, size.height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, getColorFormat());
			format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			MediaFormat input = codec.getInputFormat();
			probedWidth = size.width;
			probedStride = input.containsKey("stride") ? input.getInteger("stride") : size.width;
			codec.start();
			codec.stop();
			return 0;
		} catch (Exception e) {
			Log.d(TAG, "encoder test failed", e);
			return -1;
		} finally {
			if (codec != null) {
				codec.release();
			}
		}
	}

	/**
	 * The first YUV 4:2:0 format, semi-planar before planar, that the device's H.264 encoder takes;
	 * semi-planar when none is listed.
	 */
	static int getColorFormat() {
		if (colorFormat < 0) {
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
			boolean planar = false;
			for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				if (!info.isEncoder()) {
					continue;
				}
				for (String type : info.getSupportedTypes()) {
					if (type.equalsIgnoreCase(VIDEO_MIME)) {
						for (int format : info.getCapabilitiesForType(type).colorFormats) {
							if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
								return colorFormat = format;
							}
							planar |= format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
						}
					}
				}
			}
			if (planar) {
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			}
		}
		return colorFormat;
	}

	/** Whether the encoder's input lines are longer than the frame width, as its test showed. */
	static boolean hasLinePadding(int width, int height) {
		return getLinePaddingSize(width, height) > 0;
	}

	static int getLinePaddingSize(int width, int height) {
		return width == probedWidth && probedStride > width ? probedStride - width : 0;
	}

	/** Qualcomm encoders want the chroma plane on a 2048-byte boundary. */
	static boolean hasPlanePadding(int width, int height) {
		return encoderName != null && encoderName.startsWith("OMX.qcom.") && (width * height) % Utils.PLANE_ALIGNMENT != 0;
	}
}
