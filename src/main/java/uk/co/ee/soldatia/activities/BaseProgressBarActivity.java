/*
 * Gives every screen a CustomProgressBar. The bar attaches to the layout's R.id.rel_holder
 * container on the first show or hide; without that container, calls do nothing. The overloads all
 * lead to setOnWait(boolean, boolean), and onResume hides any bar left showing.
 */
package uk.co.ee.soldatia.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.views.CustomProgressBar;

public abstract class BaseProgressBarActivity extends BaseActivity {

	protected CustomProgressBar mProgressBar;
	/**
	 * Only START_WAIT shows the bar; STOP_WAIT or any other int hides it.
	 */
	public static final int START_WAIT = 0;
	public static final int STOP_WAIT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressBar = new CustomProgressBar(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mProgressBar.isShown()) {
			mProgressBar.hide();
		}
	}

	protected void setShowProgressBarInCenter(boolean isInCenter) {
		mProgressBar.setShowInCenter(isInCenter);
	}

	protected void setOnWait(int state) {
		boolean onWait = state == START_WAIT;
		setOnWait(onWait);
	}

	protected boolean isWaiting() {
		return mProgressBar.isShown();
	}

	protected void setOnWait(boolean onWait) {
		// Blocks the UI by default while waiting; showProgressBar lets callers choose.
		setOnWait(onWait, true);
	}

	protected void setOnWait(boolean onWait, boolean blockUi) {
		RelativeLayout container = (RelativeLayout) findViewById(R.id.rel_holder);
		if (container != null) {
			// The container is set only once; later calls reuse the first one found.
			if (mProgressBar.getContainer() == null) {
				mProgressBar.setContainer(container);
			}

			if (onWait) {
				mProgressBar.show(blockUi);
			} else {
				mProgressBar.hide();
			}
		}
	}

	protected void showProgressBar(boolean block) {
		setOnWait(true, block);
	}

	protected void hideProgressBar() {
		setOnWait(false);
	}
}
