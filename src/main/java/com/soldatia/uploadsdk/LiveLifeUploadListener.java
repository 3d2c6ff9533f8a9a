/*
 * Callbacks an app implements to learn of upload start, per-event byte and percent progress,
 * completion and error messages.
 */
package com.soldatia.uploadsdk;

public interface LiveLifeUploadListener {
    public void onUploadStarted(String eventIdentifier);
    public void onUpload(String eventIdentifier, long bytesUploaded, int percent);
    public void onUploadEnded(String eventIdentifier);
    public void onError(String error);
}
