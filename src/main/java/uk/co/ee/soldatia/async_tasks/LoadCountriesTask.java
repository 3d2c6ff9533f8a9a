/*
 * Reads countries.json from the app assets in the background, with no network request. It returns
 * a sorted list of CountryModel built from each entry's "name" and "dial_code".
 */
package uk.co.ee.soldatia.async_tasks;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.models.CountryModel;

public class LoadCountriesTask extends BaseTask {

    private static final String TAG = LoadCountriesTask.class.getSimpleName();

    private Context context;

    public LoadCountriesTask(BaseTask.TaskCallbacks callbacks, Context context) {
        super(callbacks);
        this.context = context;
    }

    /**
     * Static, so the parsing can be used without running a task.
     */
    public static List<CountryModel> parseAnswer(String jSon) {
        List<CountryModel> countries = new ArrayList<CountryModel>();
        try {
            JSONArray array = new JSONArray(jSon);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);

                // isNull is true for both a missing key and a JSON null, so entries without a dial
                // code are skipped.
                if (!object.isNull("dial_code")) {
                    CountryModel c = new CountryModel();
                    c.setName(object.getString("name"));
                    c.setPhoneCode(object.getString("dial_code"));
                    countries.add(c);
                }
            }
        } catch (Exception e) {
            // Parsing stops at the first failure; entries read before it are kept, and text that
            // cannot be read as an array gives an empty list.
            Logger.i(TAG, Log.getStackTraceString(e));
        }

        // Orders the countries by CountryModel's natural ordering.
        Collections.sort(countries);
        return countries;
    }

    @Override
    protected Object doInBackground(String... params) {
        return parseAnswer(FileUtils.loadFileFromAsset(context, "countries.json"));
    }

    @Override
    public BaseTask clone() {
        return new LoadCountriesTask(mCallbacks, context);
    }
}
