/*
 * Carries a push message, an owned flag and an event identifier, filled either by the full
 * constructor or by the empty one plus setters.
 */
package uk.co.ee.soldatia.models;

public class PushDataModel {
	
	public static final String KEY_MESSAGE = "message";

	private String mMessage;
	private boolean mOwned;
    private String mEventIdentifier;

	
	public PushDataModel(String message, boolean owned, String eventIdentifier) {
		mMessage = message;
		mOwned = owned;
        mEventIdentifier = eventIdentifier;
	}

	/**
	 * Leaves both strings null and owned false until the setters run.
	 */
	public PushDataModel() {
		
	}
	
	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public boolean isOwned() {
		return mOwned;
	}

	public void setOwned(boolean owned) {
		mOwned = owned;
	}

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        mEventIdentifier = eventIdentifier;
    }
}
