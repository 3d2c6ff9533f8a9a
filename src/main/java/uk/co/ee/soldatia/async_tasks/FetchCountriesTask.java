/*
 * Fetches the country list from the server and parses the "content" array into CountryModel
 * objects, with names taken from "country" and phone codes from "code".
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.CountryModel;

public class FetchCountriesTask extends BaseJsonResultTask {

    public FetchCountriesTask(TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    public BaseTask clone() {
        return new FetchCountriesTask(mCallbacks);
    }

    @Override
    protected Object doInBackground(String... params) {

        mRequestManager.setUrl(RequestManager.FETCH_COUNTRIES);

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        List<CountryModel> content = new ArrayList<CountryModel>();

        CountryModel country;
        // The cast throws if the content is not an array, and createResult then reports wrong
        // data.
        JSONArray jCountries = (JSONArray)jContent;
        // An entry lacking "country" or "code" makes getString throw, which turns the whole list
        // into a WRONG_DATA_FROM_SERVER error.
        for (int i = 0; i < jCountries.length(); i++) {
            country = new CountryModel();
            JSONObject jCountry = jCountries.getJSONObject(i);
            country.setName(jCountry.getString("country"));
            country.setPhoneCode(jCountry.getString("code"));
            if (country.getPhoneCode() != null) {
                // The suffix "(0)" is appended to each code, so a code "44" is stored as "44(0)".
                country.setPhoneCode(country.getPhoneCode() + "(0)");
            }
            content.add(country);
        }

        return content;
    }

}
