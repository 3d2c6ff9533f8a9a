/*
 * A phone-book contact. The number becomes the contactIdentifier, the name goes into the
 * first-name field with an empty last name, and the type is PHONE.
 */
package uk.co.ee.soldatia.models;

public class CircleMemberPhone extends CircleMember {

    private static final long serialVersionUID = 656l;

    /**
     * Both transient, so lookupKey and phoneContactID are lost through Java serialization and left
     * out of Gson output.
     */
    private transient String lookupKey;
    private transient int phoneContactID;

    public CircleMemberPhone() {
        super();
    }

    public CircleMemberPhone(String phoneNumber, String name, String lookupKey, int phoneContactId) {
        super(CircleMember.MemberTypes.PHONE, phoneNumber, name, "");
        this.phoneContactID = phoneContactId;
        this.lookupKey = lookupKey;

    }

    public int getPhoneContactID() {
        return phoneContactID;
    }

    public void setPhoneContactID(int phoneContactID) {
        this.phoneContactID = phoneContactID;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }
}
