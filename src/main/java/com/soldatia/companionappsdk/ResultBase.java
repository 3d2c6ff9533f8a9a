/*
 * Common base for results, with an error flag and a result code.
 */
package com.soldatia.companionappsdk;

class ResultBase {

	protected boolean mError;
	/**
	 * transient leaves the code out of serialization, so it has to be set through setResultCode.
	 */
	protected transient int mResultCode;

	public boolean isError() {
		return mError;
	}

	public void setError(boolean error) {
		mError = error;
	}

	public void setResultCode(int responseCode) {
		mResultCode = responseCode;
	}

	public int getResultCode() {
		return mResultCode;
	}
}
