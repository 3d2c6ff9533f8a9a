package uk.co.ee.soldatia.models;

/**
 * A country of the phone-code picker: its name and dial code. Sorted by name.
 */
public class CountryModel implements Comparable<CountryModel> {

    private String mName;
    private String mPhoneCode;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhoneCode() {
        return mPhoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        mPhoneCode = phoneCode;
    }

    @Override
    public int compareTo(CountryModel another) {
        return mName.compareTo(another.mName);
    }
}
