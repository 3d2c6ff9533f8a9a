/*
 * Fetches a Facebook friends list on the background thread, either through the FacebookManager
 * singleton's blocking request or through a GET on a given link. The raw text then goes to
 * handleResult, which parses it with ParseUtils.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks.facebook_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.facebook.FacebookManager;

public class FetchFacebookFriendsTask extends BaseFacebookTask {

    /**
     * Null selects the FacebookManager path, and a non-null value is used as the GET URL; clone
     * carries it over unchanged.
     */
    private String mLink = null;

    public FetchFacebookFriendsTask(TaskCallbacks callbacks, String link) {
        super(callbacks);
        mLink = link;
    }

    @Override
    protected Object doInBackground(String... params) {
        /**
         * If link is null, we will just fetch if earlier provided ones, else
         * proceed With new link
         */
        String rawResponse;
        if (mLink == null) {
            rawResponse = FacebookManager.Singleton.getInstance()
                    .requestFriendsAndWait();
        } else {
            mRequestManager.setUrl(mLink);
            Pair<Integer, String> answer = mRequestManager.makeGetRequest();
            // Only the body is kept and answer.first is not read, so a null body is what leads
            // handleResult to build an error result.
            rawResponse = answer.second;
        }
        return handleResult(rawResponse);
    }

    @Override
    public BaseTask clone() {
        return new FetchFacebookFriendsTask(mCallbacks, mLink);
    }

    @Override
    protected Object parseResult(String rawResponse) {
        return ParseUtils.parseFacebookFriends(rawResponse);
    }

}
