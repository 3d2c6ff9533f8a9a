package com.soldatia.companionappsdk;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner laid over the container while a page loads. It is added in show(), so it stays above
 * views that were added to the container after setContainer().
 */
class ProgressBarCustom {

	private ProgressBar mProgressBar;
	private FrameLayout mContainer;

	public ProgressBarCustom(Context context) {
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setContainer(FrameLayout container) {
		mContainer = container;
	}

	public void show() {
		if (mContainer != null && mProgressBar.getParent() == null) {
			mContainer.addView(mProgressBar);
		}
	}

	public void hide() {
		if (mContainer != null) {
			mContainer.removeView(mProgressBar);
		}
	}
}
