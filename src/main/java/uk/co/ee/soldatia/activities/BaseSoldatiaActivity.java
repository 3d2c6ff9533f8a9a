/*
 * Base activity that restores a signed-in session and reroutes notification launches. On resume it
 * logs in through the Facebook manager, authenticates with the server using the Facebook token,
 * fetches the current user, makes sure a GCM registration id exists, and then adds or updates this
 * device before marking the user restored. Each step runs as a task stored in the shared mTask
 * field, and LLTasksCallbacks picks the next step from that field's runtime type, so every step
 * must assign mTask before executing. Task errors are mapped to an ErrorModel shown as a toast, a
 * retry popup or not at all. When started by another app, it returns the Facebook login data as
 * its result instead.
 */
package uk.co.ee.soldatia.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.CirclesListAdapter;
import uk.co.ee.soldatia.async_tasks.BaseNetworkTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.async_tasks.FetchMyUserTask;
import uk.co.ee.soldatia.async_tasks.RegisterGCMTask;
import uk.co.ee.soldatia.async_tasks.auth_tasks.AuthenticationTask;
import uk.co.ee.soldatia.async_tasks.device_tasks.AddDeviceTask;
import uk.co.ee.soldatia.async_tasks.device_tasks.UpdateDeviceTask;
import uk.co.ee.soldatia.fragments.InputPhoneFragment;
import uk.co.ee.soldatia.helpers.DeviceManager;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.Errors;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.GCMManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.helpers.facebook.FacebookManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.ErrorModel;
import uk.co.ee.soldatia.models.UserData;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_params.AuthParams;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

/**
 * Subclasses react to the session through the hooks onUserRestored, onRegistrationRequired,
 * onSMSConfirmationRequired and onTaskResultSuccess; the last three do nothing here.
 */
public class BaseSoldatiaActivity extends BaseAsyncActivity implements
        FacebookManager.FacebookCallbacks {

    public static final String TAG = SoldatiaLoginActivity.class.getName();

    /**
     * Set to true on the intent that forwards a notification launch to SoldatiaLoginActivity, from
     * both onCreate and onResume.
     */
    public static final String KEY_START_FROM_NOTIFICATION_FROM_LOGIN_ACTIVITY = "start_from_notification_from_login_activity";

    /** Application id sent on authentication.*/
    protected static final String APP_ID = "YOUR_APPLICATION_ID";

    /**
     * Internal codes stored in ErrorModel and appended to the shown message by
     * Utils.getErrorString; they are separate from the Errors ids received from tasks.
     */
    public static final int PHONE_NUMBER_BAD_FORMAT = 310;
    public static final int PHONE_NUMBER_USED = 311;
    public static final int WRONG_FB_TOKEN = 300;
    public static final int ACTIVATION_CODE_WRONG = 313;
    public static final int EVENT_UNAVAILABLE = 332;
    public static final int CIRCLE_BAD_IDENTIFIER = 341;
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int UNEXPECTED_ANSWER = 700;

    /**
     * Codes passed to the no-internet dialog; onRetryClicked handles RETRY_LOGIN itself and passes
     * every other code to the superclass.
     */
    public static final int RETRY_AUTHORIZE = 1;
    public static final int RETRY_SMS_REQUEST = 2;
    public static final int RETRY_SMS_CONFIRM = 3;
    public static final int RETRY_LOGIN = 4;

    /** Whether the user has been restored. */
    protected boolean mUserRestored = false;

    /** Whether the user is being restored. */
    private boolean mRestoring = false;

    /** The boolean that indicate
     * restore user check on every resume. */
    private boolean mEveryResumeCheck = false;

    /** Last circle selected by the user. */
    protected CircleModel mLastSelectedCircle;
    /**
     * Instance of FacebookManager and GcmManager
     */
    protected FacebookManager mFacebookManager;
    protected GCMManager mGcmManager;

    private boolean mOpeningSession = false;

    /**
     * Device built by registerMyDevice and kept so that, after AddDeviceTask succeeds, the
     * server's device token can be set on the same object before it is added to the user.
     */
    private DeviceModel mAddingDevice;

    /** Telling us whether it is necessary to return logged in data. */
    protected boolean mLoginFromOtherApp = false;

    /** Just container for the current user.*/
    protected CurrentUserModel mUser;


    /** Flag which is set to true,
     * when the user cancels the uninstall popup. */
    private static boolean sUninstallCancelled = false;

    /** The device management helper class. */
    protected static DeviceManager sDeviceManager;

    /**
     * Uninstall prompt; kept so manageNewApp can skip a second prompt while one is showing and
     * onDestroy can dismiss it.
     */
    PopupWindow mPopupWindow;

    /**
     * Id given to the popup's root view when it is inflated.
     */
    private final int ID_UNINSTALL_POPUP = 23;

    /**
     * The uninstall prompt is offered only when a package with this name is installed.
     */
    private static final String NEW_PACKAGE_NAME = "com.soldatia.app";

    /**
     * Callbacks shared by the authentication, GCM registration and device tasks; authToSoldatia
     * creates them, so registerGCM and registerMyDevice depend on that call having happened first.
     */
    private LLTasksCallbacks mCallbacks;

    /** The object that holds
     * previous cloned task. */
    protected BaseTask mClonedTask;

    protected CirclesListAdapter mCirclesAdapter;
    protected static final int CONFIRM_ACTION_UNINSTALL = 2;

    /** Flag indicating, whether
     * publish permission is being requested. */
    protected boolean mRequestingPublishPermissions = false;

    /** Flag indicating, whether
     * friends permission is being requested. */
    protected boolean mRequestingFriendsPermissions = false;

    /** Flag indicating, whether publish permission has been granted.*/
    protected boolean mPublishPermissionsGranted = false;

    /** Flag indicating, whether friends permissions has been granted.*/
    protected boolean mFriendsPermissionsGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A notification launch of any activity other than the login one, while the login activity
        // is alive, is handed to that activity; finish() only schedules the close, so the rest of
        // onCreate still runs.
        if (getIntent().getBooleanExtra("start_from_notification", false) &&
                SharedPrefs.isLoginActivityAlive() &&
                !(this instanceof SoldatiaLoginActivity)) {
            finish();
            String activityName = getIntent().getStringExtra("start_activity_name");
            Intent intent = new Intent(this, SoldatiaLoginActivity.class);
            // Only two targets carry extra data: ShootingScreenActivity gets futureEvent when it
            // is present, and ReplayActivity gets identifier, is_mine (default false) and status
            // (default -1).
            if (activityName.equals("ShootingScreenActivity") &&
                    getIntent().getSerializableExtra("futureEvent") != null)
                intent.putExtra("futureEvent", getIntent().getSerializableExtra("futureEvent"));
            if (activityName.equals("ReplayActivity")) {
                intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
                intent.putExtra("is_mine", getIntent().getBooleanExtra("is_mine", false));
                intent.putExtra("status", getIntent().getIntExtra("status", -1));
            }
            // SINGLE_TOP lets an existing login activity at the top of the task receive the intent
            // instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("start_activity_name", activityName);
            intent.putExtra(KEY_START_FROM_NOTIFICATION_FROM_LOGIN_ACTIVITY, true);
            startActivity(intent);
        }

        super.onCreate(savedInstanceState);

        // In other-app mode the GCM manager, the user and the device manager are not set up, so
        // mUser stays null; onResume then only takes the makeLogin path and never reads it.
        mLoginFromOtherApp = getIntent().getBooleanExtra("from_other_app", false);
        mFacebookManager = FacebookManager.Singleton.getInstance();

        if (!mLoginFromOtherApp) {
            mGcmManager = new GCMManager(this);

            mUser = CurrentUserModel.getInstance();

            // The device manager is static, so it is created once per process and shared by every
            // activity built on this class.
            if (sDeviceManager == null)
                sDeviceManager = new DeviceManager(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The uninstall check runs on each resume, but it does nothing once the prompt is showing
        // or was cancelled.
        manageNewApp();
        // The manager is re-initialised on each resume with this activity as its callback target,
        // so Facebook results reach the current instance.
        mFacebookManager.init(this, this);

        // mRestoring blocks a second login while one is in progress. Otherwise, with a stored
        // token and the logged-in flag, the session is treated as restored; a notification launch
        // with no session goes to the login activity; any other case starts login.
        if (mLoginFromOtherApp && !mRestoring) {
            makeLogin();
        } else if (!mRestoring) {
            if (mUser.getFacebookAccessToken() != null && SharedPrefs.isLoggedIn()) {
                // Example: on the first resume mUserRestored is false, so onUserRestored runs; on
                // later resumes it runs again only if setEveryResumeRestore(true) was called.
                if (!mUserRestored || mEveryResumeCheck) {
                    onUserRestored();
                }
            } else if (getIntent().getBooleanExtra("start_from_notification", false)){
                // Same forwarding as in onCreate, but without FLAG_ACTIVITY_SINGLE_TOP, and it
                // applies even when the login activity is not alive.
                finish();
                String activityName = getIntent().getStringExtra("start_activity_name");
                Intent intent = new Intent(this, SoldatiaLoginActivity.class);
                if (activityName.equals("ShootingScreenActivity") &&
                        getIntent().getSerializableExtra("futureEvent") != null)
                    intent.putExtra("futureEvent", getIntent().getSerializableExtra("futureEvent"));
                if (activityName.equals("ReplayActivity")) {
                    intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
                    intent.putExtra("is_mine", getIntent().getBooleanExtra("is_mine", false));
                    intent.putExtra("status", getIntent().getIntExtra("status", -1));
                }
                intent.putExtra("start_activity_name", activityName);
                intent.putExtra(KEY_START_FROM_NOTIFICATION_FROM_LOGIN_ACTIVITY, true);
                startActivity(intent);
            }
            else {
                makeLogin();
            }
            // Activation happens only outside other-app mode and only when no restore is in
            // progress, while onPause always deactivates.
            AppEventsLogger.activateApp(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Retry click handling.
     * @param code The code for retry action.
     */
    @Override
    public void onRetryClicked(int code) {
        // Retrying login rechecks the network. If it is still offline the dialog is shown again;
        // otherwise login restarts and the wait indicator is shown.
        if (code == RETRY_LOGIN) {
            if (!isNetworkAvailable()) {
                showNoInternetDialog(code);
            } else {
                removeNoInternetDialog();
                makeLogin();
                mRestoring = true;
                setOnWait(START_WAIT);
            }
        } else {
            super.onRetryClicked(code);
        }
    }

    /**
     * Performing some processing after the user is restored.
     */
    protected void onUserRestored() {
        // Ends a restore by clearing the in-progress flag, marking the user restored and saving
        // the logged-in flag; subclasses that override it need to call it to keep these flags
        // right.
        mRestoring = false;
        mUserRestored = true;
        SharedPrefs.putLoggedIn(true);
    }

    /**
     * Called by makeLogin when no login is saved, and by onLoginCanceled outside the
     * circle-permission case.
     */
    protected void onRegistrationRequired() {

    }

    /**
     * Called when the authentication result lists "mustConfirmAccount".
     */
    protected void onSMSConfirmationRequired() {

    }

    /**
     * Changing the previously set every resume restore check.
     * @param everyResumeRestore If it should be checked on every resume.
     */
    protected void setEveryResumeRestore(boolean everyResumeRestore) {
        // With true, onResume calls onUserRestored on every resume while the token and logged-in
        // flag are present, not just the first time.
        mEveryResumeCheck = everyResumeRestore;
    }

    /**
     * Function is called, when user logs in using facebook
     * and receives all basic data about user from facebook.
     * @param facebookId User id.
     * @param facebookToken User token.
     * @param tokenExpirationTime User token expiration time.
     * @param userName User first name.
     * @param userSurname User last name.
     */
    public void onFacebookLoggedIn(String facebookId, String facebookToken, long tokenExpirationTime, String userName, String userSurname) {
        // Stores the data in the shared CurrentUserModel, where authToSoldatia reads the token and
        // social id; the expiration time is not stored.
        mUser.setFacebookAccessToken(facebookToken);
        mUser.setSocialUserId(facebookId);
        mUser.setFirstName(userName);
        mUser.setLastName(userSurname);
    }

    protected void requestMyUser() {
        // The callbacks recognise the fetch by finding a FetchMyUserTask in mTask when the result
        // arrives.
        mTask = new FetchMyUserTask(new LLTasksCallbacks());
        mTask.execute();
    }

    @Override
    public void onPostExecute(Object result) {
        // Results delivered to the activity are split by type: a ResultError goes to the error
        // mapping, and anything else is treated as a ResultSuccess.
        super.onPostExecute(result);

        if (resultContainsError(result)) {
            onTaskResultError((ResultError) result);
        } else {
            onTaskResultSuccess((ResultSuccess) result);
        }
    }

    /**
     * Check for the error result.
     * @param result The result.
     * @return Whether the result contains the error.
     */
    public static boolean resultContainsError(Object result) {
        // instanceof is false for null, so a null result is not counted as an error.
        boolean error = false;
        if (result instanceof ResultError) {
            error = true;
        }
        return error;
    }

    public void onTaskResultError(ResultError result) {
        // Example: Errors.ACTIVATION_CODE_EXPIRED gives the wrong_code text, internal code 313 and
        // a toast. NOT_LOGGED_IN restarts login silently. The two brute-force cases log out and
        // set no message, so showError displays nothing.
        int errorId = result.getErrorId();
        ErrorModel errorModel = new ErrorModel();

        switch (errorId) {
            case Errors.WRONG_DATA_FROM_SERVER:
                errorModel.setMessage(getString(R.string.server_error));
                errorModel.setInternalCode(UNEXPECTED_ANSWER);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.POP_UP);
                break;
            case Errors.NOT_LOGGED_IN:
                makeLogin();
                errorModel.setShowType(ErrorModel.ErrorShowTypes.SILENT);
                break;
            case Errors.CONFIRMATION_REQUIRED:
            // These cases show a toast and also log out and open the login screen; the toast is
            // still shown after logOutAndOpenLogin has finished this activity.
            case Errors.FB_EXCEPTION:
            case Errors.FB_WRONG_TOKEN:
            case Errors.FB_EXCEPTION_USER_TOKEN:
                errorModel.setMessage(getString(R.string.failed_to_login));
                errorModel.setInternalCode(WRONG_FB_TOKEN);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                logOutAndOpenLogin();
                break;
            case Errors.PHONE_NUMBER_PARSE_ERROR:
            case Errors.SMS_SERVER_ISSUE:
                errorModel.setMessage(getString(R.string.wrong_phone));
                errorModel.setInternalCode(PHONE_NUMBER_BAD_FORMAT);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                break;
            case Errors.PHONE_NUMBER_USED:
                errorModel.setMessage(getString(R.string.number_used));
                errorModel.setInternalCode(PHONE_NUMBER_USED);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                break;
            case Errors.ACTIVATION_CODE_WRONG:
            case Errors.ACTIVATION_CODE_EXPIRED:
                errorModel.setMessage(getString(R.string.wrong_code));
                errorModel.setInternalCode(ACTIVATION_CODE_WRONG);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                break;
            case Errors.CIRCLE_NOT_EXISTS:
                errorModel.setMessage(getString(R.string.circle_does_not_exist));
                errorModel.setInternalCode(CIRCLE_BAD_IDENTIFIER);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                break;
            case Errors.EVENT_NOT_EXIST_OR_NOT_YOUR:
            case Errors.EVENT_CANT_VIEW:
                errorModel.setMessage(getString(R.string.event_cant_view));
                errorModel.setInternalCode(EVENT_UNAVAILABLE);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.TOAST);
                break;
            case Errors.SERVER_UNAVAILABLE:
                errorModel.setMessage(getString(R.string.server_unavailable));
                errorModel.setInternalCode(101);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.POP_UP);
                break;
            case Errors.INTERNAL_SERVER_ERROR:
                errorModel.setMessage(getString(R.string.server_error));
                errorModel.setInternalCode(INTERNAL_SERVER_ERROR);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.POP_UP);
                break;
            case Errors.SMS_CONFIRM_BRUTEFORCE:
            case Errors.SMS_RESEND_BRUTEFORCE:
                logOutAndOpenLogin();
                break;
            default:
                errorModel.setMessage(getString(R.string.server_error));
                errorModel.setInternalCode(UNEXPECTED_ANSWER);
                errorModel.setShowType(ErrorModel.ErrorShowTypes.POP_UP);
                break;
        }

        showError(errorModel);
    }

    private void showError(ErrorModel errorModel) {
        // Nothing is shown without a message or a show type, so a model the switch left empty,
        // such as in the brute-force cases, stays silent.
        if (errorModel == null || errorModel.getMessage() == null || errorModel.getShowType() == null) {
            return;
        }
        if (errorModel.getShowType() == ErrorModel.ErrorShowTypes.SILENT) {
            return;
        }

        String errorMessageRaw = errorModel.getMessage();
        String errorCodeString = getString(R.string.error_code);
        int errorCodeInternal = errorModel.getInternalCode();
        // The final text combines the raw message, the localized error_code label and the internal
        // code, for example 313 for a wrong activation code.
        String errorMessageFinal = Utils.getErrorString(errorMessageRaw, errorCodeString, errorCodeInternal);
        ErrorModel.ErrorShowTypes type = errorModel.getShowType();
        if (type != null) {
            switch (type) {
                case TOAST:
                    Toast.makeText(BaseSoldatiaActivity.this, errorMessageFinal,
                            Toast.LENGTH_LONG).show();
                    break;
                case POP_UP:
                    // The retry dialog gets code -1, which does not match RETRY_LOGIN, so a retry
                    // from it goes to the superclass handler.
                    showRetryDialog(-1, errorMessageFinal);
                    break;
                default:
                    break;
            }
        }
    }

    public void onTaskResultSuccess(ResultSuccess result) {

    }

    /**
     * Starting the manual login process for the user.
     */
    protected void makeLogin() {
        // Login depends on the saved logged-in flag: with it, the Facebook session is restored;
        // without it, the subclass handles registration.
        if (SharedPrefs.isLoggedIn()) {
            authorize();
        } else {
            onRegistrationRequired();
        }
    }

    protected void authorize() {
        // When offline, the dialog uses RETRY_LOGIN so its retry comes back through
        // onRetryClicked. Otherwise only public_profile is requested, and the outcome arrives in
        // onLoggedInOrRestored, onLoginCanceled or onNoToken.
        if (!isNetworkAvailable()) {
            showNoInternetDialog(RETRY_LOGIN);
        } else {
            removeNoInternetDialog();
            mRestoring = true;
            mFacebookManager.loginOrRestore(Arrays.asList("public_profile"));
        }
    }

    /** Start Soldatia auth process. */
    private void authToSoldatia() {
        // New callbacks are kept in mCallbacks so the later GCM and device tasks reuse them; the
        // token and social id come from onFacebookLoggedIn.
        mCallbacks = new LLTasksCallbacks();
        AuthParams authParams = new AuthParams();
        authParams.setSocialNetworkType("Facebook");
        authParams.setSocialNetworkUserId(mUser.getSocialUserId());
        authParams.setApplicationId(APP_ID);
        authParams.setSocNetwAccessToken(mUser.getFacebookAccessToken());

        mTask = new AuthenticationTask(mCallbacks, authParams);
        mTask.execute();
    }

    protected String getVersion() {
        PackageInfo pInfo = null;
        try {
            // Looks up this app's own package with no flags to read its version name, which is
            // sent with each device registration.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
        return pInfo.versionName;
    }

    /** Registration of gcm. */
    private void registerGCM() {
        // The new registration id comes back in the RegisterGCMTask branch of the callbacks, which
        // saves it and then analyses the devices.
        mTask = new RegisterGCMTask(mCallbacks, this);
        mTask.execute();
    }

    protected void makeLogout() {
        // The in-memory token is cleared first because onResume checks it; the logged-in flag is
        // written after the preferences are wiped, so it ends up explicitly false.
        mUser.setFacebookAccessToken(null);
        SharedPrefs.clearSharedPrefs();

        mFacebookManager.logOut();

        InputPhoneFragment.setCurrentCountry(null);

        SharedPrefs.putLoggedIn(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login screens report back through activity results, so they must be forwarded
        // for the manager's login flow to finish.
        mFacebookManager.onActivityResult(requestCode, resultCode, data);
    }

    private void analyzeDevices(String regId, boolean newRegId) {
        // Compares the server's device list with the local registration mark to pick one of three
        // cases.
        List<DeviceModel> devices = mUser.getDevices();
        boolean myDevicePresent = sDeviceManager.isMyDevicePresent(devices);
        if (sDeviceManager.isMyDeviceRegisteredLocally()) {
            if (myDevicePresent) {
                // send device data to the server
                registerMyDevice(regId, true);
            } else {
                // Registered locally but missing from the server's list: the session is dropped
                // and the user is sent to the login screen.
                logOutAndOpenLogin();
            }
        } else {
            // Not registered locally: the device is marked locally, then updated if the server
            // already lists it or added otherwise. For example, on a fresh install whose device
            // the server already knows, this sends an UpdateDeviceTask.
            sDeviceManager.registerMyDeviceLocally();
            registerMyDevice(regId, myDevicePresent);
        }
    }

    protected void logOutAndOpenLogin() {
        makeLogout();
        // The login activity is opened with from_settings set, and this activity finishes so it is
        // not left behind it.
        Intent intent = new Intent(this, SoldatiaLoginActivity.class);
        intent.putExtra("from_settings", true);
        startActivity(intent);
        finish();
    }

    private void registerMyDevice(String regId, boolean update) {
        // A new device model is built on each call, with the registration id and this app's
        // version name.
        mAddingDevice = sDeviceManager.createMyDevice();
        mAddingDevice.setRegId(regId);
        mAddingDevice.setDeviceAppVersion(getVersion());
        // The choice of task decides which success branch runs: an add stores the returned token,
        // while an update just completes the restore.
        mTask = update ? new UpdateDeviceTask(mCallbacks, mAddingDevice)
                : new AddDeviceTask(mCallbacks, mAddingDevice);
        mTask.execute();
    }

    /**
     * Chains the restore steps. Each result is matched against the task currently held in mTask,
     * not the task that produced it, so mTask must still point to that task when the result
     * arrives.
     */
    private class LLTasksCallbacks implements BaseTask.TaskCallbacks {

        @Override
        public void onPreExecute() {
            // A network task started while offline is cancelled before it runs, and mRestoring is
            // cleared so a later resume can start login again.
            if (mTask instanceof BaseNetworkTask) {
                if (!isNetworkAvailable()) {
                    mTask.cancel(true);
                    mRestoring = false;
                    showNoInternetDialog(0);
                } else {
                    setOnWait(START_WAIT);
                }
            } else {
                setOnWait(START_WAIT);
            }
        }

        @Override
        public void onProgressUpdate(Object... progress) {
        }

        @Override
        public void onPostExecute(Object result) {
            // The wait indicator is stopped before anything else, so it is also stopped on errors.
            setOnWait(STOP_WAIT);

            if (resultContainsError(result)) {
                // Clearing the flag lets the next onResume or a retry start login again.
                mRestoring = false;
                onTaskResultError((ResultError) result);
            } else {
                ResultSuccess resultSuccess = (ResultSuccess) result;
                Object content = resultSuccess.getContent();

                // Authentication returns a list of strings; any other content type ends the chain
                // with no further step.
                if (mTask instanceof AuthenticationTask) {
                    if (content instanceof ArrayList) {
                        ArrayList<String> info = (ArrayList<String>) content;
                        // Checks run in order: "mustConfirmAccount" goes to the SMS hook;
                        // "tac_confirmed" with a saved login resets the flag and opens the login
                        // activity with TAC_CHANGED_EXTRA; any other list goes on to fetch the
                        // user.
                        if (info.contains("mustConfirmAccount")) {
                            onSMSConfirmationRequired();
                        } else if (info.contains("tac_confirmed") && SharedPrefs.isLoggedIn()) {
                            SharedPrefs.putLoggedIn(false);
                            // The activity is finished before the login activity is started, with
                            // a fade transition between them.
                            Intent intent = new Intent(BaseSoldatiaActivity.this, SoldatiaLoginActivity.class);
                            intent.putExtra(SoldatiaLoginActivity.TAC_CHANGED_EXTRA, true);
                            finish();
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                            startActivity(intent);
                        } else {
                            // New callbacks replace the shared ones for the steps that follow;
                            // requestMyUser gives its own fetch task a separate new instance.
                            mCallbacks = new LLTasksCallbacks();
                            requestMyUser();
                        }
                    }
                } else if (mTask instanceof FetchMyUserTask) {
                    if (content instanceof UserData) {
                        UserData userData = (UserData) content;
                        mUser.readUserData(userData);

                        // An empty id means no GCM registration is stored, so registration runs
                        // first, and its result leads to device analysis.
                        String regId = mGcmManager.getRegistrationId();
                        if (regId.isEmpty()) {
                            registerGCM();
                        } else {
                            analyzeDevices(regId, false);
                        }
                    }
                } else if (mTask instanceof AddDeviceTask) {
                    if (content instanceof String) {
                        // The token returned for the new device is set on mAddingDevice, which is
                        // then added to the user and marked locally before the restore completes.
                        String deviceToken = (String) content;
                        // updating the user info
                        mAddingDevice.setDeviceToken(deviceToken);
                        mUser.addDevice(mAddingDevice);
                        sDeviceManager.registerMyDeviceLocally();
                        onUserRestored();
                    }
                } else if (mTask instanceof UpdateDeviceTask) {
                    // An update success completes the restore without checking its content.
                    onUserRestored();
                } else if (mTask instanceof RegisterGCMTask) {
                    if (content instanceof String) {
                        String regId = (String) content;
                        // The new id is saved before device analysis, so later restores take the
                        // stored-id path.
                        mGcmManager.storeRegistrationId(regId);
                        analyzeDevices(regId, true);
                    }
                }
            }
        }
    }

    public void onBackClick(View v) {
        // Makes a view click act the same as the back button.
        onBackPressed();
    }

    /**
     * Method used to read which circles were selected and get their IDs.
     * @return list of circle ids user has selected for posting tweet.
     */
    protected List<Integer> extractSelectedCircleIds() {
        // Returns an empty list when there is no circle adapter.
        if (mCirclesAdapter != null)
            return mCirclesAdapter.getSelectedCirclesIds();
        else {
            return new ArrayList<>();
        }
    }

    @Override
    public void onLoggedInOrRestored(String accessToken, String fbId, String firstName, String lastName, long expiresIn) {
        // In other-app mode the Facebook data goes back to the caller as RESULT_OK extras and the
        // activity closes. Otherwise the data is stored and server authentication starts.
        mOpeningSession = false;
        if (mLoginFromOtherApp) {
            Intent intent = new Intent();
            intent.putExtra("facebook_token", accessToken);
            intent.putExtra("facebook_user_id", fbId);
            intent.putExtra("first_name", firstName);
            intent.putExtra("last_name", lastName);
            intent.putExtra("token_expiration_time", expiresIn);
            setOnWait(STOP_WAIT);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            onFacebookLoggedIn (fbId, accessToken, expiresIn, firstName, lastName);
            authToSoldatia();
        }
    }

    @Override
    public void onNoToken() {
        // No usable Facebook session means a full logout and a return to the login screen.
        logOutAndOpenLogin();
    }

    protected void checkFacebookPermission() {
        // Each missing permission is requested separately, and a flag records which request is
        // open so that onLoginCanceled can undo the circle selection.
        if (!mFacebookManager.isPermissionGranted("publish_actions")) {
            mRequestingPublishPermissions = true;
            mFacebookManager.loginOrRestore(Arrays.asList("publish_actions"));
        }
        if (!mFacebookManager.isPermissionGranted("user_friends")) {
            mRequestingFriendsPermissions = true;
            mFacebookManager.loginOrRestore(Arrays.asList("user_friends"));
        }
    }

    @Override
    public void onLoginCanceled() {
        // Cancelling a permission request made while choosing circles unselects the last circle
        // picked; any other cancel ends the session attempt and hands over to registration. The
        // requesting flags are not reset here.
        if (mCirclesAdapter != null && mLastSelectedCircle != null) {
            if (mRequestingPublishPermissions) {
                mCirclesAdapter.unselectCircle(mLastSelectedCircle);
            } else if (mRequestingFriendsPermissions) {
                mCirclesAdapter.unselectCircle(mLastSelectedCircle);
            }
        } else {
            mOpeningSession = false;
            onRegistrationRequired();
        }
    }

    @Override
    public void onLoginSuccess(String permission) {
        // Only user_friends and publish_actions set a granted flag; public_profile and any other
        // value change nothing.
        switch (permission) {
            case "user_friends":
                mFriendsPermissionsGranted = true;
                break;
            case "publish_actions":
                mPublishPermissionsGranted = true;
                break;
            case "public_profile":
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the popup so it does not outlive the activity's window.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Offers to uninstall this app when the new app package is installed.
     */
    private void manageNewApp() {
        // The static cancel flag keeps the prompt away for the rest of the process once the user
        // declines, even in other activities.
        if ((!sUninstallCancelled) && (mPopupWindow == null || !mPopupWindow.isShowing())) {
            final View view = findViewById(R.id.rel_holder);
            // The prompt appears only in layouts whose rel_holder view is a RelativeLayout, which
            // also serves as the popup's anchor.
            if (view != null && view instanceof RelativeLayout) {
                PackageManager packageManager = getPackageManager();

                boolean newAppInstalled = false;
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent, so
                    // the flag is set only if the call returns.
                    packageManager.getPackageInfo(NEW_PACKAGE_NAME,
                            PackageManager.GET_ACTIVITIES);
                    newAppInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {

                }
                if (newAppInstalled) {
                    String text = getString(R.string.uninstall);
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    View popupView = layoutInflater.inflate(R.layout.fragment_confirm_popup, null);

                    popupView.setId(ID_UNINSTALL_POPUP);
                    mPopupWindow = new PopupWindow(
                            popupView);

                    // The popup is sized to the full screen.
                    mPopupWindow.setHeight(DimensionsHandler.getScreenHeightPixels(this));
                    mPopupWindow.setWidth(DimensionsHandler.getScreenWidthPixels(this));

                    TextView tvOk = (TextView) popupView.findViewById(R.id.fcp_tv_ok);
                    TextView tvCancel = (TextView) popupView.findViewById(R.id.fcp_tv_cancel);
                    TextView tvMessage = (TextView) popupView.findViewById(R.id.tv_message);

                    FontsManager.setFont(tvMessage, FontsManager.getMontserratRegular());
                    FontsManager.setFont(tvOk, FontsManager.getMontserratRegular());
                    FontsManager.setFont(tvCancel, FontsManager.getMontserratRegular());

                    tvMessage.setText(text);

                    tvOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_DELETE with this app's own package URI asks the system to
                            // uninstall this app.
                            Intent intent = new Intent(Intent.ACTION_DELETE);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                            mPopupWindow.dismiss();
                        }
                    });
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Declining sets the static flag, so the prompt is not offered again
                            // while the process lives.
                            sUninstallCancelled = true;
                            mPopupWindow.dismiss();
                        }
                    });
                    // The popup is shown after one second, on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have closed during the delay, so the popup is shown
                            // only if it is neither finishing nor destroyed.
                            if (!isFinishing() && !isDestroyed()) {
                                mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                            }
                        }
                    }, 1000);
                }
            }
        }
    }
}
