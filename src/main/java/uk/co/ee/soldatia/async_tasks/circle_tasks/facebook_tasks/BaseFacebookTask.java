/*
 * Turns a raw Facebook response string into a result for the UI. A non-null string becomes a
 * success whose content is produced by the subclass's parseResult, while null becomes an
 * error-flagged result and is never parsed.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks.facebook_tasks;

import uk.co.ee.soldatia.async_tasks.BaseNetworkTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_results.ResultBase;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public abstract class BaseFacebookTask extends BaseNetworkTask {

	public BaseFacebookTask(TaskCallbacks callbacks) {
		super(callbacks);
	}

	protected ResultBase handleResult(String rawResponse) {
		/**
		 * If there is error, handle it and sent it to UI
		 */
		ResultBase result;
		if (rawResponse != null) {
			result = new ResultSuccess();
			((ResultSuccess) result).setContent(parseResult(rawResponse));
		} else {
			result = new ResultError();
			result.setError(true);
		}
		return result;
	}

	/**
	 * Called only with a non-null response, so implementations need no null check.
	 */
	protected abstract Object parseResult(String rawResponse);

}
