/*
 * Models one event with its video links, owner, circles and status, serializable by Java
 * serialization. The raw date string and the parsed DateTime are separate, and compareTo orders
 * events by the parsed value only, so initDateTime must run after the date is set.
 * absorbFieldsFromOtherEvent refreshes an existing instance from another in place.
 */
package uk.co.ee.soldatia.models;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.ee.soldatia.models.data.CurrentUserModel;

public class EventModel implements Comparable<EventModel>, Serializable {

    /**
     * Values for mStatus and mWhen; setStatus writes both.
     */
    public static final int UNDEFINED = -1;
    public static final int FUTURE = 0;
    public static final int NOW = 1;
    public static final int FUTURE_LOCAL = 2;
    public static final int PAST = 3;

    public static final long serialVersionUID = 7777l;

    public static final String KEY_IDENTIFIER = "identifier";

    public static final String KEY_STATUS = "status";

    public static final String KEY_MP4_LINK = "mp4Link";

    public static final String KEY_MINE = "is_mine";

    private String mIdentifier;

    private String mName;

    private String mPreviewLink;
    private String mStreamingLink;

    /**
     * Raw date text. mDateTime is derived from it only by initDateTime; setDate does not refresh
     * it.
     */
    private String mDate;
    private DateTime mDateTime;
    private boolean isPublic = false;

    private List<Integer> mCircleIds;

    /**
     * Numeric event id, separate from the string mIdentifier.
     */
    private int mEventId;
    private String mUploadFolder;
    private CircleMember mOwner;
    private String mDescription;
    private int mWhen;
    private int mStatus;
    private int mUploadProgress;
    private int mViews;

    private String mVideoDuration;

    public EventModel() {
    }

    public EventModel(String name, String date, String description, List<Integer> circleIds) {
        mName = name;
        mDate = date;
        mCircleIds = circleIds;
        mDescription = description;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public List<Integer> getCircleIds() {
        return mCircleIds;
    }

    public void setCircleIds(List<Integer> circleIds) {
        this.mCircleIds = circleIds;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String mIdentifier) {
        this.mIdentifier = mIdentifier;
    }

    public CircleMember getOwner() {
        return mOwner;
    }

    public void setOwner(CircleMember mOwner) {
        this.mOwner = mOwner;
    }

    public String getPreviewLink() {
        return mPreviewLink;
    }

    public void setPreviewLink(String previewLink) {
        this.mPreviewLink = previewLink;
    }

    /**
     * Parses with the ISO date-time pattern without milliseconds. It needs a full date and time
     * with seconds and a zone offset such as Z; other text makes parseDateTime throw
     * IllegalArgumentException. A null date leaves mDateTime unchanged.
     */
    public void initDateTime() {
        if (mDate != null) {
            DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis();
            mDateTime = dtf.parseDateTime(mDate);
        }
    }

    public String getStreamingLink() {
        return mStreamingLink;
    }

    public void setStreamingLink(String mStreamingLink) {
        this.mStreamingLink = mStreamingLink;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Status and when move together here. setWhen alone changes only mWhen, so the two can differ
     * afterward.
     */
    public void setStatus(int status) {
        mStatus = status;
        mWhen = status;
    }

    public String getUploadFolder() {
        return mUploadFolder;
    }

    public void setUploadFolder(String mUploadFolder) {
        this.mUploadFolder = mUploadFolder;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public int getEventId() {
        return mEventId;
    }

    public void setEventId(int mEventId) {
        this.mEventId = mEventId;
    }

    public int getWhen() {
        return mWhen;
    }

    public void setWhen(int mWhen) {
        this.mWhen = mWhen;
    }

    public int getUploadProgress() {
        return mUploadProgress;
    }

    public void setUploadProgress(int mUploadProgress) {
        this.mUploadProgress = mUploadProgress;
    }

    public DateTime getDateTime() {
        return mDateTime;
    }

    /**
     * Needs mOwner and its identifier to be non-null, or this throws NullPointerException. The
     * owner's identifier is transient in CircleMember, so it is null after Java deserialization
     * unless set again.
     */
    public boolean isMine() {
        CurrentUserModel myUser = CurrentUserModel.getInstance();

        return mOwner.getIdentifier().equals(myUser.getUserIdentifier());
    }

    public int getViews() {
        return mViews;
    }

    public void setViews(int views) {
        this.mViews = views;
    }

    public String getVideoDuration() {
        return mVideoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.mVideoDuration = videoDuration;
    }

    /**
     * Copies every field except isPublic, which keeps this event's own value. Lists and the owner
     * are shared by reference, not copied. mWhen is taken from the other event directly rather
     * than derived from its status.
     */
    public void absorbFieldsFromOtherEvent(EventModel otherEvent) {
        mCircleIds = otherEvent.getCircleIds();
        mDate = otherEvent.getDate();
        mDateTime = otherEvent.getDateTime();
        mDescription = otherEvent.getDescription();
        mEventId = otherEvent.getEventId();
        mIdentifier = otherEvent.getIdentifier();
        mName = otherEvent.getName();
        mOwner = otherEvent.getOwner();
        mPreviewLink = otherEvent.getPreviewLink();
        mStatus = otherEvent.getStatus();
        mStreamingLink = otherEvent.getStreamingLink();
        mUploadFolder = otherEvent.getUploadFolder();
        mUploadProgress = otherEvent.getUploadProgress();
        mVideoDuration = otherEvent.getVideoDuration();
        mViews = otherEvent.getViews();
        mWhen = otherEvent.getWhen();
    }

    /**
     * Compares parsed DateTimes, earlier first. If either side has no parsed date, the result is
     * 0, so such an event counts as equal to any other when sorting.
     */
    @Override
    public int compareTo(EventModel another) {

        int result = 0;
        DateTime otherDateTime = another.getDateTime();

        if (mDateTime != null && otherDateTime != null) {
            result = mDateTime.compareTo(otherDateTime);
        }

        return result;

    }

}
