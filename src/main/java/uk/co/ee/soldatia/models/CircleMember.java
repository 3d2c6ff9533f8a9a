/*
 * Models one contact in a circle, serializable both by Java serialization and by Gson. Members
 * sort by their lowercased full name but are equal only when their contactIdentifier matches, so
 * sorting and equality look at different fields.
 */
package uk.co.ee.soldatia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import uk.co.ee.soldatia.helpers.circle_utils.CircleUtils;

public class CircleMember implements Serializable, Comparable<CircleMember> {

    public final static long serialVersionUID = 7778l;
    public static final String KEY_NAME = "user_name";
    public static final String KEY_IMAGE_LINK = "image_link";
    public static final String KEY_USER_IDENTIFIER = "user_identifier";
    public static final String KEY_CONTACT_IDENTIFIER = "contact_identifier";

    /**
     * Gson writes FACEBOOK as "Facebook" and PHONE as "Phone". SERVER has no annotation, so it
     * goes out under its constant name.
     */
    public enum MemberTypes {
        @SerializedName("Facebook")
        FACEBOOK, @SerializedName("Phone")
        PHONE, SERVER
    }

    /**
     * Transient: left out of Java serialization and, by Gson's default, of JSON output, so it
     * reads 0 after deserialization.
     */
    protected transient int id;
    protected MemberTypes contactType;
    protected String contactIdentifier;
    protected String contactFirstName;
    protected String contactLastName;
    /**
     * Also transient, so a deserialized member has a null userIdentifier even when the sender had
     * one. getIdentifier and setIdentifier reach this field, not contactIdentifier.
     */
    protected transient String userIdentifier;
    protected String imageLink;

    public CircleMember() {
    }

    public CircleMember(MemberTypes contactType,
                        String contactIdentifier, String contactFirstName, String contactLastName) {
        this.contactType = contactType;
        this.contactIdentifier = contactIdentifier;
        this.contactFirstName = contactFirstName;
        this.contactLastName = contactLastName;
    }

    public MemberTypes getContactType() {
        return contactType;
    }

    public void setContactType(MemberTypes contactType) {
        this.contactType = contactType;
    }

    public String getContactIdentifier() {
        return contactIdentifier;
    }

    public void setContactIdentifier(String identifier) {
        this.contactIdentifier = identifier;
    }

    public String getContactFirstName() {
        return contactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        this.contactFirstName = contactFirstName;
    }

    public String getContactLastName() {
        return contactLastName;
    }

    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }

    public String getIdentifier() {
        return userIdentifier;
    }

    public void setIdentifier(String identifier) {
        this.userIdentifier = identifier;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /**
     * Joins both names through CircleUtils, lowercases the result with the default locale and
     * compares the strings. Because of the lowercasing, two names that differ only in letter case
     * compare as 0 and keep no order between them.
     */
    @Override
    public int compareTo(CircleMember another) {
        String firstNameOther = another.getContactFirstName();
        String lastNameOther = another.getContactLastName();

        Locale locDef = Locale.getDefault();
        String otherNameLower = CircleUtils.concatenateContactNames(firstNameOther, lastNameOther).toLowerCase(locDef);
        String thisNameLower = CircleUtils.concatenateContactNames(contactFirstName, contactLastName).toLowerCase(locDef);
        return thisNameLower.compareTo(otherNameLower);
    }

    /**
     * Two members with a null contactIdentifier are equal, since Objects.equals treats two nulls
     * as equal. hashCode uses the same field, so hash-based sets keep one entry per identifier.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CircleMember))
            return false;
        CircleMember that = (CircleMember) o;
        return Objects.equals(getContactIdentifier(), that.getContactIdentifier());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getContactIdentifier());
    }
}
