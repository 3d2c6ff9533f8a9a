/*
 * Uploads a video file in fixed-size chunks on a background task, resumes past a byte count sent
 * in an earlier attempt, and once every byte is sent posts a request marking the event's replay as
 * used. The listener hears of the start and end of each run. The chunk URL carries the event
 * folder; when none is given, the folder is read from the first chunk response's "event" object
 * and the URL is rebuilt. Building a URL with a folder also sends a JPEG of the video's first
 * frame, once, when a preview was requested. stopUpload sets a flag that is checked between
 * chunks.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class TaskUpload extends TaskNetworkBase {
	private static final String TAG = TaskUpload.class.getSimpleName();
	/**
	 * Size in bytes of each read and each sent chunk; it is not final, so a change affects tasks
	 * built later.
	 */
	public static int CHUNK_SIZE = 512000;
	
	private File mFile;
	private String mEventFolder;
	private String mEventIdentifier;
	private LiveLifeUploadListener mListener;
	private boolean mUploadPreview = false;
	private boolean mUploadVideo = false;
	private long mUploadedEarlier;
	/**
	 * Written by stopUpload from another thread and read by the upload loop, hence volatile.
	 */
	private volatile boolean mStopped = false;
	
	private Gson mGson;
	
	private class UploadParams {
		String fileData;
	}
	
	public TaskUpload(Context context, LiveLifeUploadListener listener, TaskCallbacks callback, HttpClient client,
			File file, String eventFolder, String identifier, 
			boolean uploadPreview, boolean uploadVideo, long uploadedEarlier) {
		super(context, callback, client);
		mFile = file;
		mEventFolder = eventFolder;
		mEventIdentifier = identifier;
		mListener = listener;
		mUploadPreview = uploadPreview;
		mUploadVideo = uploadVideo;
		mUploadedEarlier = uploadedEarlier;
		mGson = new Gson();
	}
		
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onUploadStarted(mEventIdentifier);
		}
	}
	
	@Override
	protected Object doInBackground(String... values) {
		Answer answer = null;
		// The folder may still be null here; parseResult then sets the URL again once the server
		// names a folder.
		mRequestManager.setUrl(createUrl(mEventFolder));

		if (mUploadVideo) {
			InputStream fileInputStream = null;
			try {
				byte[] buffer = new byte[CHUNK_SIZE];
				int read;
				long uploaded = 0;
				fileInputStream = new FileInputStream(mFile);
				long fileSize = mFile.length();
				// The flag is checked after each read, so a chunk read when stopping is never
				// sent.
				while ((read = fileInputStream.read(buffer)) != -1 && !mStopped) {
					uploaded += read;
					// chunks already sent in an earlier attempt are skipped
					if (uploaded > mUploadedEarlier) {
						// Arrays.copyOf trims the last, partial chunk to the bytes actually read.
						Pair<Integer, String> result = mRequestManager.uploadChunk(Arrays.copyOf(buffer, read), mRequestManager.mUrl, mFile.getName());						
						answer = parseResult(result);
						if (answer.isError()) {
							return answer;
						}
						onProgressUpdate(new Progress(calculatePercent(uploaded, fileSize), uploaded, mEventIdentifier));
					}
				}
				
				// Reached after a stop; the last chunk answer is returned, or null if no chunk was
				// sent.
				if (uploaded < fileSize) {
					return answer;
				}
				
				answer = requestUseReplay();
	
			} catch (FileNotFoundException e) {
				Logger.i(TAG, e.toString());
				// Read failures give a null result rather than an error Answer.
				answer = null;
			} catch (IOException e) {
				Logger.i(TAG, e.toString());
				answer = null;
			} finally {
				if (fileInputStream != null) {
					try { 
						fileInputStream.close(); 
					} catch (IOException e) { }
				}
			}
		}
		// With mUploadVideo false nothing is sent and null is returned.
		return answer;
	}
	
	private int calculatePercent(long base, long total) {
		// Multiplies before dividing in long math: 512000 of 2048000 gives 25.
		return (int)(100 * base / total);
	}
	
	public void stopUpload() {
		mStopped = true;
	}
	
	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (mListener != null) {
			mListener.onUploadEnded(mEventIdentifier);
		}
	}
	
	// generate Answer object from raw response
	@SuppressWarnings("boxing")
	private Answer parseResult(Pair<Integer, String> result) {
		Answer answer = new Answer();
		// A null response counts as an error; a response whose JSON fails to parse is only logged.
		if (result == null) {
			answer.setError(true);
		} else {
			int answerCode = (int)result.first;
			answer.setAnswerCode(answerCode);
			try {
				JSONObject jAnswer = new JSONObject(result.second);
				answer.setError(jAnswer.getBoolean("error"));
				// A folder from the server is used only when none was known, so the URL is rebuilt
				// at most once this way.
				if (jAnswer.has("event") && mEventFolder == null) {
					mEventFolder = jAnswer.getJSONObject("event").getString("uploadFolder");
					mRequestManager.setUrl(createUrl(mEventFolder));
				}
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
			}
		}
		return answer;
	}
	
	private String createUrl(String uploadFolder) {
		String url = "https://prod.uploadservice.example/api/v1/event/replay-chunk-file";
		if (uploadFolder != null) {
			url += "?eventUploadFolder=" + uploadFolder;
			if (mUploadPreview) {
				uploadPreview();
			}
		}
		
		return url;
	}
	
	private Answer requestUseReplay() {
		Answer answer = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("eventIdentifier", mEventIdentifier);
			mRequestManager.setParams(obj.toString());
			// Replaces the chunk URL and parameters, so this must be the last request of the
			// upload.
			mRequestManager.setUrl("https://prod.uploadservice.example/api/v1/event/" + mEventIdentifier + "/use-replay");
			answer = parseResult(mRequestManager.makePostRequest());
		} catch (Exception e) {
			Logger.i(TAG, e.toString());
		}
		return answer;
	}
	
	private void uploadPreview() {
		// createUrl runs more than once per upload, so only its first call sends the preview.
		mUploadPreview = false;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mFile.getAbsolutePath());
			Bitmap frame = retriever.getFrameAtTime(0);
			retriever.release();
			// With no frame no preview is sent, and the video upload goes on.
			if (frame != null) {
				mRequestManager.uploadFile(createFileFromBitmap(frame), mEventFolder, createUrl(mEventFolder));
			}
		} catch (Exception e) {
			Logger.i(TAG, e.toString());
		}
	}
	
	private File createFileFromBitmap(Bitmap bitmap) {	
		// The same cache file is written over on every preview.
		File f = new File(mContext.getCacheDir(), "preview.jpeg");
		try {
			f.createNewFile();
		} catch (IOException e) {
			Logger.i(TAG, e.toString());
		}
		// converting bitmap image to jpeg
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] bitmapdata = bos.toByteArray();
		//write the bytes in file
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(f);
			fos.write(bitmapdata);
			fos.close();
		} catch (FileNotFoundException e) {
			Logger.i(TAG, e.toString());
		} catch (IOException e) {
			Logger.i(TAG, e.toString());
		}
		return f;
	}
}
