/*
 * Result for failures, holding the server's errorId, -1 when the body could not be parsed, or 0
 * when there was no body.
 */
package com.soldatia.uploadsdk;

class ResultError extends ResultBase {
	protected int mErrorId;

	public ResultError() {
	}
	
	public int getErrorId() {
		return mErrorId;
	}
	
	public void setErrorId(int errorId) {
		mErrorId = errorId;
	}
}
