/*
 * Models a named circle of members, with factories for the built-in me and facebook circles.
 * Circles sort with larger member counts first and ties broken by name. Marking a circle default
 * notifies an optional listener.
 */
package uk.co.ee.soldatia.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.models.data.CurrentUserModel;

public class CircleModel implements Comparable<CircleModel>, Serializable {

    public interface OnDefaultChangeListener {
        void onDefaultChanges();
    }

    /**
     * Reserved ids for built-in circles. ID_PHONEBOOK shares its value -1 with the default of id,
     * so a circle whose id was never set reads as the phonebook id.
     */
    public static final int ID_FACEBOOK = 0;
    public static final int ID_PHONEBOOK = -1;
    public static final int ID_ME = -2;
    public static final String NAME_FACEBOOK = "facebook";
    public static final String NAME_PHONEBOOK = "address book";
    public static final String NAME_ME = "me";
    private int id = -1;
    private String name;
    @SerializedName("is_default")
    private boolean isDefault = false;
    private List<CircleMember> members = new ArrayList<>();

    private OnDefaultChangeListener callback;

    public static final CircleModel createMeCircle() {
        CircleModel meCircle = new CircleModel();
        meCircle.setId(CircleModel.ID_ME);
        meCircle.setName(CircleModel.NAME_ME);
        // Its one member comes from the CurrentUserModel singleton at the moment this factory
        // runs.
        meCircle.addMember(CurrentUserModel.getInstance().asCircleMember());
        return meCircle;
    }

    public static final CircleModel createFacebookCircle() {
        CircleModel facebookCircle = new CircleModel();
        facebookCircle.setId(CircleModel.ID_FACEBOOK);
        facebookCircle.setName(CircleModel.NAME_FACEBOOK);
        return facebookCircle;
    }

    public CircleModel() {
    }

    public CircleModel(String name) {
        this.name = name;
    }

    public CircleModel(String name, boolean isDefault) {
        this(name);
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMembersCount() {
        return members.size();
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The listener fires only when setting true, and before the field changes, so during the
     * callback isDefault still returns the old value.
     */
    public void setDefault(boolean isDefault) {
        if (isDefault && callback != null) {
            callback.onDefaultChanges();
        }
        this.isDefault = isDefault;
    }

    public List<CircleMember> getMembers() {
        return members;
    }

    public void addMember(CircleMember member) {
        members.add(member);
    }

    /**
     * Stores the given list itself, so later changes by the caller show up in this circle.
     * getMembers likewise hands out the live list.
     */
    public void replaceMembers(List<CircleMember> members) {
        this.members = members;
    }

    /**
     * A null name throws NullPointerException here and in isMe.
     */
    public boolean isFacebook() {
        return name.toLowerCase(Locale.getDefault()).equals(NAME_FACEBOOK);
    }

    public boolean isMe() {
        return name.toLowerCase().equals(NAME_ME);
    }

    public void setOnDefaultChangeListener(OnDefaultChangeListener listener) {
        this.callback = listener;
    }

    /**
     * Fewer members sorts later: with 5 members against 3 this returns -1, so this circle comes
     * first. Equal counts fall back to case-sensitive name order.
     */
    @Override
    public int compareTo(CircleModel another) {
        return another.getMembersCount() == getMembersCount() ? getName().compareTo(
                another.getName()) : (another.getMembersCount() > getMembersCount() ? 1 : -1);
    }

}
