package eu.ixvetix.streamer.manager;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import eu.ixvetix.streamer.RtmpStreamer;

/**
 * Holds the camera the streamer takes its frames from, opened on creation, and its preview.
 */
public class CameraManager {

	private Camera camera;
	private boolean previewing = false;

	public CameraManager() {
		camera = Camera.open();
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * Applies the streamer's resolution, frame format, frame rate and orientation. A size of 0 or an
	 * unknown format keeps the camera's own. A running preview is stopped for the change and
	 * started again, as the camera requires.
	 */
	public void createCameraParameters(RtmpStreamer streamer) {
		boolean wasPreviewing = previewing;
		if (wasPreviewing) {
			stopCameraPreview();
		}
		Camera.Parameters parameters = camera.getParameters();
		if (streamer.getImageWidth() > 0 && streamer.getImageHeight() > 0) {
			parameters.setPreviewSize(streamer.getImageWidth(), streamer.getImageHeight());
		}
		if (streamer.getCameraFormat() != ImageFormat.UNKNOWN) {
			parameters.setPreviewFormat(streamer.getCameraFormat());
		}
		parameters.setPreviewFrameRate(streamer.getFrameRate());
		camera.setParameters(parameters);
		camera.setDisplayOrientation(streamer.getDisplayOrientation());
		if (wasPreviewing) {
			cameraPreview();
		}
	}

	public void cameraPreview() {
		camera.startPreview();
		previewing = true;
	}

	public void stopCameraPreview() {
		previewing = false;
		camera.stopPreview();
	}

	public void setPreViewCallBack(Camera.PreviewCallback callback) {
		camera.setPreviewCallback(callback);
	}
}
