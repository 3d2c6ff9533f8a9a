/*
 * Turns a raw HTTP answer, a pair of status code and body, into a ResultSuccess or ResultError for
 * the network tasks. Subclasses make the request in doInBackground and call createResult. They
 * supply createContent to convert the "content" field when the answer's "error" flag is false.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

abstract class TaskJsonResult extends TaskNetworkBase
{
    private static final String TAG = TaskJsonResult.class.getSimpleName();

    public TaskJsonResult(TaskCallbacks callbacks) {
        super(callbacks);
    }

    /**
     * Receives whatever "content" holds, whether an object, an array or a primitive, and may
     * throw; createResult catches any exception.
     */
    protected abstract Object createContent(Object jContent) throws JSONException;

    protected ResultBase createResult(Pair<Integer, String> answer)
    {
        int resultCode = 0;
        ResultBase result;
        // A null answer, or code 0 with an empty body, counts as no answer from the server: error
        // id 20, which SoldatiaLogin maps to ERROR_SERVER_UNAVAILABLE.
        if (answer == null || (answer.first == 0 && (answer.second == null || answer.second.length() == 0)))
        {
            result = new ResultError();
            ((ResultError)result).setErrorId(20);
        }
        else
        {
            resultCode = answer.first;
            String resultBody = answer.second;
            if (resultBody.length() > 0) {
                try
                {
                    JSONObject jBody = new JSONObject(resultBody);
                    boolean error = jBody.getBoolean("error");
                    if (error)
                    {
                        result = new ResultError();
                        int errorId = jBody.getInt("errorId");
                        result.setError(error);
                        ((ResultError)result).setErrorId(errorId);
                    }
                    else
                    {
                        result = new ResultSuccess();
                        Object jContent = jBody.get("content");
                        Object content = createContent(jContent);
                        ((ResultSuccess)result).setContent(content);
                    }
                }
                catch (Exception e)
                {
                    // Bad JSON, missing keys and wrong content types all end here with id -1,
                    // which SoldatiaLogin reports as ERROR_UNKNOWN.
                    Logger.i(TAG, e.toString());
                    result = new ResultError();
                    result.setError(true);
                    ((ResultError)result).setErrorId(-1);
                }
            }
            else
            {
                // A nonzero code with an empty body gives a ResultError without setting an error
                // id.
                result = new ResultError();
            }
        }
        // The HTTP code is recorded on every result; it stays 0 for the no-answer case.
        result.setResultCode(resultCode);
        return result;
    }
}
