/*
 * Value object that the upload task publishes as progress and LiveLifeUpload unpacks into the
 * arguments of LiveLifeUploadListener.onUpload.
 */
package com.soldatia.uploadsdk;

class Progress {
    private long bytesUploaded;
    private int percent;
    private String eventIdentifier;

    /**
     * The constructor takes percent before bytesUploaded, the reverse of the field and listener
     * order, so check the argument order at call sites.
     */
    public Progress(int percent, long bytesUploaded, String eventIdentifier) {
        this.bytesUploaded = bytesUploaded;
        this.percent = percent;
        this.eventIdentifier = eventIdentifier;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getEventIdentifier() {
        return eventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }

    public void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }
}
