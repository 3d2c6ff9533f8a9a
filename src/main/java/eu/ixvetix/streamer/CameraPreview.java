package eu.ixvetix.streamer;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eu.ixvetix.streamer.manager.CameraManager;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private CameraManager cameraManager;
    private RtmpStreamer streamer;

	public CameraPreview(Context context, CameraManager cameraManager) {
        super(context);

        this.cameraManager = cameraManager;
        streamer = RtmpStreamer.getInstance();

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        
        // Camera parameters are prepared before the callback is registered, so they exist before
        // any surface event starts the preview.
        cameraManager.createCameraParameters(streamer);
        
        mHolder.addCallback(this);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
    	Log.d(TAG,"surfaceCreated");
        try {
            // attach the surface and start camera preview
            cameraManager.getCamera().setPreviewDisplay(getHolder());
            cameraManager.cameraPreview();
            
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
            Log.d(TAG, String.format("Failed starting camera with preview: %s", e));
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.d(TAG,"surfaceDestroyed");
        try {
            // stop the preview.
            cameraManager.stopCameraPreview();
        } catch ( Exception e ){
        	//supress the exception.
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Log.d(TAG,"surfaceChanged");
        // The preview is stopped before it is restarted on the changed surface.
    	
        if (mHolder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
        	cameraManager.stopCameraPreview();
        } catch (Exception e){
          // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        Log.d(TAG,"actual width: "+ this.getWidth()+", actual height: "+ this.getHeight());
        Log.d(TAG,"width: "+ w+", height: "+ h);
        
        try {
        	// The surface is attached again before restarting, so the preview follows the new size
        	// or format.
        	cameraManager.getCamera().setPreviewDisplay(mHolder);
        	cameraManager.cameraPreview();
        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
