/*
 * Holds one notification's message, date string, event identifier, owner, type code and read flag,
 * and orders notifications by their parsed DateTime. initDateTime must run after setDate so that
 * compareTo has a DateTime to compare; until then compareTo returns 0.
 */
package uk.co.ee.soldatia.models;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class NotificationModel implements Comparable<NotificationModel> {

	private DateTime mDateTime;
	private int mId;
	private String mMessage;
	private String mDate;
    private String mEventIdentifier;
	private CircleMember mOwner;
	private int mNotificationType;
	private boolean mReadStatus;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        mEventIdentifier = eventIdentifier;
    }

    public CircleMember getOwner() {
		return mOwner;
	}

	public void setOwner(CircleMember owner) {
		mOwner = owner;
	}

	public DateTime getDateTime() {
		return mDateTime;
	}

	public void setDateTime(DateTime dateTime) {
		mDateTime = dateTime;
	}

	public int getNotificationType() {
		return mNotificationType;
	}

	public void setNotificationType(int notificationType) {
		mNotificationType = notificationType;
	}

	public boolean isRead() {
		return mReadStatus;
	}

	public void setRead(boolean readStatus) {
		mReadStatus = readStatus;
	}

	/**
	 * Parses mDate in ISO form without milliseconds. A null date leaves mDateTime as it was. A
	 * string in another layout makes parseDateTime throw IllegalArgumentException.
	 */
	public void initDateTime() {
		if (mDate != null) {
			DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis();
			mDateTime = dtf.parseDateTime(mDate);
		}
	}

	/**
	 * Orders by DateTime, with the earlier one first. If either side has no parsed DateTime, the
	 * result is 0, so the two count as equal for sorting.
	 */
	@Override
	public int compareTo(NotificationModel other) {
		DateTime dt = other.getDateTime();
		int result = 0;
		if (mDateTime != null && dt != null) {
			result = mDateTime.compareTo(dt);
		}
		return result;
	}

}
