/*
 * Groups the countries parsed from a JSON asset into sections keyed by the first character of each
 * name, for a sectioned list. init fills the two static lists: initSections collects the distinct
 * initials in order of first appearance, then populateOneSection builds one (initial, countries)
 * pair for each section. getCountriesData returns the live list, which stays empty until init
 * runs.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.models.CountryModel;

public class CountryData {

    private static List<Pair<String, List<CountryModel>>> countriesData = new ArrayList<Pair<String, List<CountryModel>>>();

    private static List<String> sections = new ArrayList<String>();

    public static void init(Context context) {
        List<CountryModel> countriesList = ParseUtils.parseCountriesFromJson(context);
        initSections(countriesList);
        for (int i = 0; i < sections.size(); i++) {
            countriesData.add(populateOneSection(sections.get(i), countriesList));
        }
    }

    public static List<Pair<String, List<CountryModel>>> getCountriesData() {
        return countriesData;
    }

    /**
     * The loop stops at the first mismatch after a match, so countries sharing an initial must be
     * adjacent in the parsed list; for A, B, A, section A gets only the first A.
     */
    private static Pair<String, List<CountryModel>> populateOneSection(String section, List<CountryModel> allCountries) {
        List<CountryModel> sectionCountries = new ArrayList<CountryModel>();
        Pair<String, List<CountryModel>> result = new Pair<String, List<CountryModel>>(section, sectionCountries);
        boolean foundFirst = false;
        for (CountryModel country : allCountries) {
            if (String.valueOf(country.getName().charAt(0)).equals(section)) {
                foundFirst = true;
                result.second.add(country);
            } else {
                if (foundFirst) {
                    break;
                }
            }
        }
        return result;
    }

    private static void initSections(List<CountryModel> countries) {
        for (int i = 0; i < countries.size(); i++) {
            if (!sections.contains(String.valueOf(countries.get(i).getName().charAt(0)))) {
                sections.add(String.valueOf(countries.get(i).getName().charAt(0)));
            }
        }
    }

}
