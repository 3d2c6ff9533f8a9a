/*
 * A failed result: the constructor sets the inherited error flag to true, and the class adds a
 * numeric error id such as those in Errors.
 */
package com.soldatia.companionappsdk;

class ResultError extends ResultBase {

	protected int mErrorId;

	public ResultError() {
		super();
		mError = true;
	}

	public int getErrorId() {
		return mErrorId;
	}

	public void setErrorId(int errorId) {
		mErrorId = errorId;
	}

}
