package uk.co.ee.soldatia.models;

/**
 * What the screen shows for a failed task: a message, the app's own error code and how it is shown.
 */
public class ErrorModel {

    public enum ErrorShowTypes {
        TOAST, POP_UP, SILENT
    }

    private String mMessage;
    private int mInternalCode;
    private ErrorShowTypes mShowType;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getInternalCode() {
        return mInternalCode;
    }

    public void setInternalCode(int internalCode) {
        mInternalCode = internalCode;
    }

    public ErrorShowTypes getShowType() {
        return mShowType;
    }

    public void setShowType(ErrorShowTypes showType) {
        mShowType = showType;
    }
}
