/*
 * Base for fragments that run a BaseTask and receive its callbacks. onPreExecute shows a progress
 * overlay, and onPostExecute hides it and sends the result to onTaskResultSuccess or
 * onTaskResultError, which subclasses override. Results are dropped when the host is not a
 * BaseSoldatiaActivity.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.widget.RelativeLayout;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.BaseSoldatiaActivity;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.CustomProgressBar;

public abstract class BaseAsyncFragment extends BaseFragment implements BaseTask.TaskCallbacks {
	protected CustomProgressBar mProgressBar;
	protected BaseTask mTask;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created on attach, so it exists before any task callback calls setOnWait.
		mProgressBar = new CustomProgressBar(activity);
	}

	protected void setOnWait(boolean enable) {
		// Does nothing before the view is inflated or when the layout has no rel_holder
		// RelativeLayout, so a layout must include that container to show the spinner.
		if (mRootView != null) {
			RelativeLayout container = (RelativeLayout) mRootView.findViewById(R.id.rel_holder);
			if (container != null) {
				mProgressBar.setContainer(container);
				if (enable) {
					mProgressBar.show();
				} else {
					mProgressBar.hide();
				}
			}
		}
	}

	@Override
	public void onPreExecute() {
		setOnWait(true);
	}

	@Override
	public void onProgressUpdate(Object... progress) {}

	@Override
	public void onPostExecute(Object result) {
		setOnWait(false);
		BaseSoldatiaActivity baseActivity = getSoldatiaActivity();
		if (baseActivity != null) {
			// The activity's check decides which cast applies. A detached fragment gets null from
			// getActivity and skips both hooks.
			if (BaseSoldatiaActivity.resultContainsError(result)) {
				onTaskResultError((ResultError)result);
			} else {
				onTaskResultSuccess((ResultSuccess)result);
			}
		}
	}

	protected void onTaskResultSuccess(ResultSuccess result) {}

	/**
	 * By default, error handling is passed to the host activity.
	 */
	protected void onTaskResultError(ResultError result) {
		BaseSoldatiaActivity baseActivity = getSoldatiaActivity();
		if (baseActivity != null) {
			baseActivity.onTaskResultError(result);
		}
	}

	protected BaseSoldatiaActivity getSoldatiaActivity() {
		Activity activity = getActivity();
		// Null when the host activity is not a BaseSoldatiaActivity.
		activity = (activity instanceof BaseSoldatiaActivity) ? activity : null;
		return (BaseSoldatiaActivity) activity;
	}
}
