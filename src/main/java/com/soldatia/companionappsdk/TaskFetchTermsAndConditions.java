/*
 * Makes no request: doInBackground returns null, so the callbacks receive a null result, and
 * createContent produces nothing. The locale passed in is only stored.
 */
package com.soldatia.companionappsdk;

import org.json.JSONException;

public class TaskFetchTermsAndConditions extends TaskJsonResult
{
    private String mLocale;

    public TaskFetchTermsAndConditions(TaskCallbacks callbacks, String locale) {
        super(callbacks);
        mLocale = locale;
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
