/*
 * Names integer error codes as public constants in a class with no behaviour. The values are
 * neither contiguous nor ordered, so they cannot index an array or be treated as a range.
 */
package uk.co.ee.soldatia.helpers;

/**
 * Every field is a static final int set from a literal, so each is a compile-time constant that
 * can be used as a switch case label.
 */
public class Errors {

    public static final int ERROR = 0;

    public static final int WRONG_DATA_FROM_SERVER = -1;

    public static final int BAD_APP_ID = 11;

    public static final int NOT_LOGGED_IN = 4;

    public static final int CONFIRMATION_REQUIRED = 5;

    public static final int CIRCLE_DEFAULT_EXISTS = 8;

    public static final int CIRCLE_NOT_EXISTS = 9;

    public static final int EVENT_NOT_EXIST_OR_NOT_YOUR = 16;

    public static final int EVENT_CANT_VIEW = 17;

    public static final int ACTIVATION_CODE_WRONG = 26;

    public static final int ACTIVATION_CODE_EXPIRED = 27;

    public static final int INTERNAL_SERVER_ERROR = 503;

    public static final int FB_EXCEPTION_USER_TOKEN = 52;

    public static final int SMS_CONFIRM_BRUTEFORCE = 56;

    public static final int SMS_RESEND_BRUTEFORCE = 57;

    public static final int FB_EXCEPTION = 29;

    public static final int FB_WRONG_TOKEN = 30;

    public static final int SERVER_ISSUE = 32;

    public static final int SERVER_UNAVAILABLE = 101;

    public static final int PHONE_NUMBER_PARSE_ERROR = 23;

    public static final int PHONE_NUMBER_USED = 24;

    public static final int SMS_SERVER_ISSUE = 25;

}
