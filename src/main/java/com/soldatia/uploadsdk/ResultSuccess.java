/*
 * Result for a response whose "error" flag is false, holding whatever object createContent built
 * from its "content" field.
 */
package com.soldatia.uploadsdk;

class ResultSuccess extends ResultBase {

	protected Object mContent;

	public Object getContent() {
		return mContent;
	}
	
	public void setContent(Object content) {
		mContent = content;
	}
}
