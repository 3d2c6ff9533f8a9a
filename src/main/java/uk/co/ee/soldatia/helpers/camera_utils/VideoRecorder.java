/*
 * Records video from a device camera into a file while showing a live preview inside a given
 * FrameLayout. One Camera object is kept and reused through getCameraInstance, and the preview
 * view is found again by its fixed id, so repeated preview calls replace or reattach it rather
 * than stacking views. A preview must exist before startRecording, because the recorder draws on
 * the preview's surface. The selected camera id is static and shared by every instance;
 * switchCameraSource toggles it and reopens the camera.
 */
package uk.co.ee.soldatia.helpers.camera_utils;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.views.CameraPreview;

public class VideoRecorder
{
	public static final String TAG = "VideoRecorder";
	/**
	 * Index passed to Camera.open; switchCameraId toggles it between 0 and 1.
	 */
	private static int currentCameraId = 0;
	private static int PREVIEW_ID = 777;
	private Camera mCamera;
	private CameraPreview mPreview;
	private MediaRecorder mRecorder;
	private File mFileCurrentWriting;
	private boolean isRecording = false;
	private Context mContext;
	private FrameLayout mPreviewLayout;
	private SurfaceHolder mSurfaceHolder;

	public static int getCurrentCameraId()
	{
		return VideoRecorder.currentCameraId;
	}

	public static void switchCameraId()
	{
		if (VideoRecorder.currentCameraId == 0)
		{
			VideoRecorder.currentCameraId = 1;
		}
		else
		{
			VideoRecorder.currentCameraId = 0;
		}
	}

	public VideoRecorder(Context context, FrameLayout previewLayout)
	{
		mContext = context;
		mPreviewLayout = previewLayout;
	}
	
	/**
	 * Always swaps in a new preview view bound to the current camera, dropping any existing one
	 * with the same id.
	 */
	public void recreatePreview()
	{
		mCamera = getCameraInstance();
		mPreview = (CameraPreview) mPreviewLayout.findViewById(PREVIEW_ID);
		if (mPreview != null)
		{
			mPreviewLayout.removeView(mPreview);
		}
		
		mPreview = new CameraPreview(mContext, mCamera);
		mPreview.setId(PREVIEW_ID);
		mPreviewLayout.addView(mPreview);
	}
	
	/**
	 * Returns without changes when no camera can be opened. An existing preview is reattached to
	 * the camera, and a new preview is added when none exists.
	 */
	public void preparePreview()
	{
		mCamera = getCameraInstance();
		if (mCamera == null)
		{
			return;
		}
		mPreview = (CameraPreview) mPreviewLayout.findViewById(PREVIEW_ID);
		if (mPreview != null)
		{
			try
			{
				mCamera.setPreviewDisplay(mPreview.getHolder());
				mCamera.startPreview();
			}
			catch (IOException e)
			{
				Logger.i(TAG, Log.getStackTraceString(e));
				// Replace the preview view so a fresh holder is used
				mPreviewLayout.removeView(mPreview);
				
				mPreview = new CameraPreview(mContext, mCamera);
				mPreview.setId(PREVIEW_ID);
				mPreviewLayout.addView(mPreview);
			}
		}
		else
		{
			mPreview = new CameraPreview(mContext, mCamera);
			mPreview.setId(PREVIEW_ID);
			mPreviewLayout.addView(mPreview);
		}
	}

	/**
	 * Returns the held camera if any, else opens the selected id; a failed open, such as when the
	 * camera is in use, yields null.
	 */
	private Camera getCameraInstance()
	{
		Camera camera = null;

		if (mCamera != null)
		{
			camera = mCamera;
		}
		else
		{
			try
			{
				camera = Camera.open(currentCameraId);
			}
			catch (Exception e)
			{
				// Camera unavailable; null is returned
			}
		}

		return camera;
	}

	/**
	 * The camera is unlocked so MediaRecorder can drive it. Sources are set before setProfile, and
	 * the explicit video size after it so that it overrides the profile's size. A failed prepare
	 * releases the recorder, which relocks the camera, and returns false.
	 */
	private boolean prepareRecorder(String fileName, Camera.Size videoSize)
	{
		boolean prepared = true;

		mCamera = getCameraInstance();
		if (mCamera == null)
		{
			return false;
		}
		mRecorder = new MediaRecorder();
		mCamera.unlock();

		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setProfile(CamcorderProfile.get(currentCameraId, CamcorderProfile.QUALITY_HIGH));
		mRecorder.setVideoSize(videoSize.width, videoSize.height);
		mFileCurrentWriting = FileUtils.getOutputMediaFile(fileName);
		mRecorder.setOutputFile(mFileCurrentWriting.toString());
		// Needs mPreview to be set, so a preview call must come first.
		mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

		try
		{
			mRecorder.prepare();
		}
		catch (IllegalStateException e)
		{
			Logger.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			prepared = false;
		}
		catch (IOException e)
		{
			Logger.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			prepared = false;
		}

		return prepared;
	}

	public void startRecording(String fileName, Camera.Size videoSize)
	{
		// Does nothing while a recording is already running.
		if (!isRecording)
		{
			if (prepareRecorder(fileName, videoSize))
			{
				mRecorder.start();
				isRecording = true;
			}
			else
			{
				// Does nothing when prepareRecorder has already cleared mRecorder.
				releaseMediaRecorder();
			}
		}
	}

	/**
	 * Releasing the camera first makes preparePreview open the newly selected id instead of
	 * reusing the old camera.
	 */
	public void switchCameraSource()
	{
		VideoRecorder.switchCameraId();
		releaseCamera();
		preparePreview();
	}
	
	public boolean isRecording()
	{
		return isRecording;
	}

	public File getCurrentVideoFile()
	{
		return mFileCurrentWriting;
	}

	public Camera getCamera()
	{
		return mCamera;
	}

	/**
	 * Does nothing unless recording; the recorder is stopped before it is released and the camera
	 * relocked.
	 */
	public void finishRecording()
	{
		if (isRecording)
		{
			mRecorder.stop();
			releaseMediaRecorder();
	        mCamera.lock();
			isRecording = false;
		}
	}

	/**
	 * The recorder goes first because releasing it relocks mCamera, which must still be held.
	 */
	public void release()
	{
		releaseMediaRecorder();
		releaseCamera();
	}

	public CameraPreview getCameraPreview()
	{
		return mPreview;
	}

	public void releaseMediaRecorder()
	{
		if (mRecorder != null)
		{
			mRecorder.reset(); // clear recorder configuration
			mRecorder.release(); // release the recorder object
			mRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	public void releaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}
}
