package com.soldatia.uploadsdk;

/**
 * Outcome of one upload request: the HTTP code and the server's error flag.
 */
class Answer {
	private boolean mError;
	private int mAnswerCode;

	public boolean isError() {
		return mError;
	}

	public void setError(boolean error) {
		mError = error;
	}

	public void setAnswerCode(int answerCode) {
		mAnswerCode = answerCode;
	}
}
