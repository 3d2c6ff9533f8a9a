/*
 * A successful result holding an untyped content object, which callers must cast to the type they
 * expect.
 */
package com.soldatia.companionappsdk;

class ResultSuccess extends ResultBase {

	protected Object mContent;

	public Object getContent() {
		return mContent;
	}

	public void setContent(Object content) {
		mContent = content;
	}

}
