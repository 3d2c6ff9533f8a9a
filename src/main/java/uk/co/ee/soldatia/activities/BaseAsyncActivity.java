/*
 * Runs one background task per screen through mTask. A blocking progress bar shows when the task
 * starts and hides when it posts its result. The task is cancelled on destroy unless that has been
 * disabled, and a clone of the last task is executed when the retry popup is clicked. The retry
 * popup goes into R.id.rel_holder under the tag "retry_fragment", and removeNoInternetDialog looks
 * it up by the same tag.
 */
package uk.co.ee.soldatia.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.fragments.PopupRetryFragment;
import uk.co.ee.soldatia.helpers.ViewManager;

public abstract class BaseAsyncActivity extends BaseProgressBarActivity implements BaseTask.TaskCallbacks,PopupRetryFragment.OnRetryClickListener{
	
	/**
	 * Subclasses assign this before each execute; onRetryClicked and onDestroy act on whatever it
	 * holds last.
	 */
	protected BaseTask mTask;
	/**
	 * When false, onDestroy leaves a running task alone so it can finish after the screen closes.
	 */
	private boolean mStopTaskOnDestroy = true;
	protected boolean mDestroyed;

	protected void enableStopTaskOnDestroy() {
		mStopTaskOnDestroy = true;
	}

	protected void disableStopTaskOnDestroy() {
		mStopTaskOnDestroy = false;
	}

	@Override
	public void onPreExecute() {
		setOnWait(true);
	}
	
	protected void removeNoInternetDialog() {
		FragmentManager fm = getSupportFragmentManager();
		// Must match the tag used in showRetryDialog, or the popup is never found.
		Fragment noInternetFragment = fm.findFragmentByTag("retry_fragment");
		if (noInternetFragment != null) {
			fm.beginTransaction().remove(noInternetFragment).commit();
		}
	}

	@Override
	public void onProgressUpdate(Object... progress) {
	}

	@Override
	public void onPostExecute(Object result) {
		setOnWait(false);
	}
	
	protected boolean isNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as unavailable.
		return activeInfo != null && activeInfo.isConnected();
	}

	private PopupRetryFragment prepareRetryFragment(int retryKey, String msgErr) {
		Bundle args = new Bundle();
		args.putInt("retry_key", retryKey);
		args.putString("message_key",msgErr);
		return PopupRetryFragment.createInstance(args);
	}


	protected void showNoInternetDialog(int retryKey) {
		// Passes a null message, so the popup gets no custom error text.
		showRetryDialog(retryKey, null);
	}

	protected void showRetryDialog(int retryKey,
			String errorMessage) {
		PopupRetryFragment retryFragment = prepareRetryFragment(
				retryKey, errorMessage);
		ViewManager.openFragment(retryFragment, "retry_fragment", this,
				R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mDestroyed = true;

		// Skipped when stopping is disabled, when there is no task, or when it is already
		// cancelled.
		if (mStopTaskOnDestroy && mTask != null && !mTask.isCancelled()) {
			mTask.cancel(true);
		}
	}
	
	@Override
	public void onRetryClicked(int retryKey) {
		if (mTask != null) {
			// Executes a clone of the last task, not the finished instance, and the clone becomes
			// the new mTask.
			mTask = mTask.clone();
			mTask.execute();
		}
	}

}
