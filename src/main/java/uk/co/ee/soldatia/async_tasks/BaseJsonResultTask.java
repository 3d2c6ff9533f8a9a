/*
 * Turns a network answer, a pair of status code and body, into a ResultSuccess or a ResultError
 * for the network tasks built on it. createResult reads the body as a JSON object with an "error"
 * flag. On success the "content" value goes to the subclass's createContent. Any exception during
 * parsing, including one thrown inside createContent, becomes a WRONG_DATA_FROM_SERVER error.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.Errors;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.models.task_results.ResultBase;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public abstract class BaseJsonResultTask extends BaseNetworkTask {

    private static final String TAG = BaseJsonResultTask.class.getSimpleName();

    /**
     * Available to subclasses, for example to serialize request bodies.
     */
    protected Gson mGson = new GsonBuilder().create();

    public BaseJsonResultTask(TaskCallbacks callbacks) {
        super(callbacks);
    }

    protected ResultBase createResult(Pair<Integer, String> answer) {

        ResultBase result;

        // A null answer, or code 0 with an empty body, is reported as SERVER_UNAVAILABLE; a
        // non-zero code with an empty body falls through to the WRONG_DATA_FROM_SERVER branch
        // below.
        if (answer == null || answer.first == 0 && (answer.second == null || answer.second.length() == 0)) {
            result = new ResultError();
            ((ResultError) result).setErrorId(Errors.SERVER_UNAVAILABLE);
        } else {
            String resultBody = answer.second;
            if (resultBody != null && resultBody.length() > 0) {
                try {
                    boolean error;

                    JSONObject jBody = new JSONObject(resultBody);

                    // getBoolean throws when "error" is absent, and getInt below throws when an
                    // error body lacks "errorId"; both end in the catch.
                    error = jBody.getBoolean("error");

                    if (error) {
                        result = new ResultError();
                        int errorId = jBody.getInt("errorId");
                        result.setError(error);
                        ((ResultError) result).setErrorId(errorId);
                    } else {
                        result = new ResultSuccess();
                        // jContent may be an object, an array or another JSON value, and
                        // createContent must cast it to what it expects.
                        Object jContent = jBody.get("content");
                        ((ResultSuccess) result).setContent(createContent(jContent));
                    }
                } catch (Exception e) {
                    Logger.i(TAG, Log.getStackTraceString(e));
                    result = createErrorResult();
                }
            } else {
                result = createErrorResult();
            }
        }

        return result;
    }

    private ResultError createErrorResult() {
        ResultError result = new ResultError();
        result.setError(true);
        result.setErrorId(Errors.WRONG_DATA_FROM_SERVER);
        return result;
    }

    protected abstract Object createContent(Object jContent) throws JSONException;
}
