/*
 * Shows the settings screen: the user's other cameras with delete buttons, plus two radio groups
 * that write the upload and recording modes to SharedPrefs. Device deletion and user fetches both
 * run through the shared mTask, and onTaskResultSuccess tells them apart by type, so a delete
 * leads to a refetch and a refetch rebuilds the camera list. Holding the version label for over
 * two seconds opens a password dialog, which leads on to a server, logging and countries dialog.
 * That choice is held in mChanges until a confirm dialog applies it, which logs out and restarts
 * the process at the login screen.
 */
package uk.co.ee.soldatia.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.MyCamerasAdapter;
import uk.co.ee.soldatia.async_tasks.FetchMyUserTask;
import uk.co.ee.soldatia.async_tasks.device_tasks.DeleteDeviceTask;
import uk.co.ee.soldatia.helpers.DeviceManager;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.UserData;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

/**
 * One onCheckedChanged serves both radio groups, since the button ids of the two groups are
 * distinct.
 */
public class SettingsActivity extends BaseSoldatiaActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * BASE_URLs and WEB_SOCKET_URLs are parallel arrays read with the same Changes.url index, so
     * they must keep the same length and order. Their order must also match the child order of the
     * server radio group, which setCorrectRadioButtonChecked relies on.
     */
    public static final String[] BASE_URLs = new String[]{"https://dev.backend.example", "https://preprod.backend.example", "https://www.backend.example", "https://newdev.backend.example"};
    public static final String[] WEB_SOCKET_URLs = new String[]{"wss://wss-dev.backend.example:8443", "wss://wss-preprod.backend.example:8443", "wss://wss.backend.example:8443", "wss://wss-newdev.backend.example"};
    private static final boolean mForReleasePurposes = false;
    private RadioGroup mRadioGroupUpload;
    private RadioGroup mRadioGroupRecording;
    private ListView mCamerasList;
    private Animation animation;
    /**
     * Time of the last ACTION_DOWN on the version label, read on ACTION_UP to measure how long it
     * was held.
     */
    private long mFirstClickedTime;
    /**
     * Pending server and logging choice, set by the settings dialog and applied or cleared by the
     * confirm dialog.
     */
    private Changes mChanges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViews();
        setFonts();
        // The saved modes are checked before the listeners are attached below, so restoring them
        // does not call onCheckedChanged and write the same values back.
        setCurrentUploadMode();
        setCurrentRecordingMode();
        setVersion();
        mRadioGroupUpload.setOnCheckedChangeListener(this);
        mRadioGroupRecording.setOnCheckedChangeListener(this);
        animation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
    }

    private void findViews() {
        mCamerasList = (ListView) findViewById(R.id.as_lv_cameras);
        mRadioGroupUpload = (RadioGroup) findViewById(R.id.as_rg_upload_options);
        mRadioGroupRecording = (RadioGroup) findViewById(R.id.as_rg_recording_options);
    }

    private void setFonts() {
        FontsManager.setFont((TextView) findViewById(R.id.as_tv_title), FontsManager.getMontserratRegular());
        FontsManager.setFont((TextView) findViewById(R.id.as_tv_my_cameras), FontsManager.getMontserratRegular());
        FontsManager.setFont((TextView) findViewById(R.id.as_tv_upload_options), FontsManager.getMontserratRegular());
        FontsManager.setFont((TextView) findViewById(R.id.as_tv_recording_options), FontsManager.getMontserratRegular());
        FontsManager.setFont((Button) findViewById(R.id.as_btn_disconnect), FontsManager.getMontserratRegular());
        setFontsInRadioGroup(mRadioGroupRecording);
        setFontsInRadioGroup(mRadioGroupUpload);
    }

    /**
     * Only RadioButton children get the font; any other child view in the group is skipped.
     */
    private void setFontsInRadioGroup(RadioGroup radioGroup) {
        int rgChildCount = radioGroup.getChildCount();
        for (int i = 0; i < rgChildCount; i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                FontsManager.setFont((RadioButton) child, FontsManager.getMontserratRegular());
            }
        }
    }

    /**
     * Filters the current device out of the user's device list, so a user cannot delete the phone
     * they are using from here. The list is built only after a FetchMyUserTask succeeds, not in
     * onCreate.
     */
    private void prepareList() {
        List<DeviceModel> devices = new DeviceManager(this).excludeMyDevice(mUser.getDevices());
        mCamerasList.setAdapter(new MyCamerasAdapter(this, devices));
    }

    public void onDisconnectClick(View v) {
        // Logs out before opening login, and this activity is not finished here.
        makeLogout();
        startLoginActivity();
    }

    public void onDeleteDeviceClick(View v) {
        // Expects the clicked view's tag to hold the DeviceModel of that row. Starting the task
        // replaces any earlier mTask.
        DeviceModel device = (DeviceModel) v.getTag();
        mTask = new DeleteDeviceTask(this, device);
        mTask.execute();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, SoldatiaLoginActivity.class);
        // Marks the login screen as opened from settings; the same extra is set by
        // Changes.execute.
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    private void setCurrentUploadMode() {
        int currentUploadMode = SharedPrefs.getUploadMode();
        switch (currentUploadMode) {
            case SharedPrefs.UPLOAD_MANUAL:
                mRadioGroupUpload.check(R.id.as_rb_manual);
                break;
            case SharedPrefs.UPLOAD_AUTO_WIFI:
                mRadioGroupUpload.check(R.id.as_rb_automatic_wifi);
                break;
            case SharedPrefs.UPLOAD_AUTO_ALL:
                mRadioGroupUpload.check(R.id.as_rb_automatic_all);
                break;
            // An unknown stored mode leaves no upload button checked.
            default:
                break;
        }
    }

    private void setCurrentRecordingMode() {
        boolean isRecordingEnabled = SharedPrefs.isRecordingEnabled();
        if (isRecordingEnabled) {
            mRadioGroupRecording.check(R.id.as_rb_on);
        } else {
            mRadioGroupRecording.check(R.id.as_rb_off);
        }
    }

    private void setVersion() {
        final TextView tvVersion = (TextView) findViewById(R.id.as_tv_version);
        String address = RequestManager.BASE_URL;
        String version;
        // The label is chosen by substring. A base URL whose host starts with dev contains "/dev"
        // after the scheme and gives "Dev". The new-dev and production hosts match neither test
        // and give an empty label.
        if (address.contains("/dev")) {
            version = "Dev";
        } else if (address.contains("/preprod")) {
            version = "Preprod";
        } else {
            version = "";
        }
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        // If the package info can't be read, the label keeps its layout text.
        if (pInfo != null) {
            String versionName = " " + pInfo.versionName;
            tvVersion.setText("Soldatia " + version + versionName);
        }

        // A long press on the version label opens the hidden password dialog
        tvVersion.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    // Returning true for ACTION_DOWN is what makes the view deliver the matching
                    // ACTION_UP to this listener.
                    case MotionEvent.ACTION_DOWN:
                        mFirstClickedTime = System.currentTimeMillis();
                        handled = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: down at 10000 ms and up at 12500 ms gives 2500, which is over
                        // 2000, so the dialog opens. A hold of exactly 2000 ms does not.
                        if (System.currentTimeMillis() - mFirstClickedTime > 2000) {
                            showPasswordDialog();
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }

    private void showPasswordDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        LinearLayout passwordLayout = (LinearLayout) li.inflate(R.layout.dialog_password, null);
        final EditText passwordEditText = (EditText) passwordLayout.findViewById(R.id.password_edit_text);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                .setView(passwordLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the next dialog appears.
                        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                        // The settings dialog opens only on an exact, case-sensitive match with
                        // the fixed string. Any other input just closes the dialog.
                        if (passwordEditText.getText().toString().equals("Ww")) {
                            showSettingsDialog();
                        }
                        dialog.cancel();
                    }
                });
        mBuilder.show();
    }

    private void showSettingsDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        RelativeLayout settingsLayout = (RelativeLayout) li.inflate(R.layout.dialog_settings, null);
        final RadioGroup radioGroup = (RadioGroup) settingsLayout.findViewById(R.id.server_radio_group);
        // Reflects the stored base URL in the server choices before the dialog is shown.
        setCorrectRadioButtonChecked(radioGroup);
        final CheckBox loggingCheckBox = (CheckBox) settingsLayout.findViewById(R.id.logging_checkbox);
        loggingCheckBox.setChecked(SharedPrefs.isLoggingEnabled());
        final CheckBox countriesCheckBox = (CheckBox) settingsLayout.findViewById(R.id.countries_checkbox);
        countriesCheckBox.setChecked(SharedPrefs.isAllCountriesEnabled());
        new AlertDialog.Builder(this)
                .setView(settingsLayout)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm dialog appears now but waits for a tap, so mChanges is
                        // already assigned below by the time its OK handler reads it.
                        showConfirmDialog();
                        int url;
                        switch (radioGroup.getCheckedRadioButtonId()) {
                            case R.id.radio_button_dev:
                                url = 0;
                                break;
                            case R.id.radio_button_preprod:
                                url = 1;
                                break;
                            case R.id.radio_button_new_dev:
                                url = 3;
                                break;
                            // Any other id, including -1 when nothing is checked, selects index 2,
                            // the third entry of both URL arrays.
                            default:
                                url = 2;
                                break;
                        }
                        mChanges = new Changes(url, loggingCheckBox.isChecked(), countriesCheckBox.isChecked());
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setNeutralButton(R.string.restore_defaults, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showConfirmDialog();
                        // Defaults use index 1 of both URL arrays, with logging and all countries
                        // turned on.
                        mChanges = new Changes(1, true, true);
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void setCorrectRadioButtonChecked(RadioGroup radioGroup) {
        // Compares each entry with the stored base URL and checks the radio child at the same
        // index. If no entry matches, nothing is checked. This cast assumes the first children of
        // the group are RadioButtons in array order.
        for (int i = 0; i < BASE_URLs.length; i++) {
            if (BASE_URLs[i].equals(SharedPrefs.getBaseUrl())) {
                ((RadioButton) radioGroup.getChildAt(i)).setChecked(true);
                break;
            }
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_message)
                .setTitle(R.string.confirm_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // mChanges may be null here if it was cleared by a cancel. In that case OK only
                // closes the dialog.
                if (mChanges != null) {
                    mChanges.execute();
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling drops the pending change, so a later confirm cannot apply it.
                mChanges = null;
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void fetchUserData() {
        mTask = new FetchMyUserTask(this);
        mTask.execute();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.as_rb_on:
                SharedPrefs.putRecordingEnabled(true);
                break;
            case R.id.as_rb_off:
                SharedPrefs.putRecordingEnabled(false);
                break;
            case R.id.as_rb_manual:
                SharedPrefs.setUploadMode(SharedPrefs.UPLOAD_MANUAL);
                break;
            case R.id.as_rb_automatic_wifi:
                SharedPrefs.setUploadMode(SharedPrefs.UPLOAD_AUTO_WIFI);
                break;
            case R.id.as_rb_automatic_all:
                SharedPrefs.setUploadMode(SharedPrefs.UPLOAD_AUTO_ALL);
                break;
        }
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        // mTask holds whichever task started last, so its type tells which result this is. A
        // delete triggers a refetch, and the refetched user data updates mUser and rebuilds the
        // list.
        if (mTask instanceof DeleteDeviceTask) {
            fetchUserData();
        } else if (mTask instanceof FetchMyUserTask) {
            UserData userData = (UserData) resultSuccess.getContent();
            mUser.readUserData(userData);
            prepareList();
        }
    }

    @Override
    public void onUserRestored() {
        super.onUserRestored();
        // Reloads the user once the base class restores it, which is what first fills the camera
        // list.
        fetchUserData();
    }

    /**
     * Snapshot of the dialog choices. url is an index into BASE_URLs and WEB_SOCKET_URLs and must
     * lie within both arrays.
     */
    private class Changes {

        private int url;
        private boolean loggingEnabled;
        private boolean allCountriesEnabled;

        Changes(int url, boolean loggingEnabled, boolean allCountriesEnabled) {
            this.url = url;
            this.loggingEnabled = loggingEnabled;
            this.allCountriesEnabled = allCountriesEnabled;
        }

        // Stores the new settings, then restarts the app at the login screen
        void execute() {
            // Preferences are written before the process is killed below, so the restarted app
            // reads the new values.
            SharedPrefs.setBaseUrl(BASE_URLs[url]);
            SharedPrefs.setWebSocketUrl(WEB_SOCKET_URLs[url]);
            SharedPrefs.putLoggingEnabled(loggingEnabled);
            SharedPrefs.putAllCountriesEnabled(allCountriesEnabled);
            makeLogout();
            Intent mStartActivity = new Intent(SettingsActivity.this, SoldatiaLoginActivity.class);
            mStartActivity.putExtra("from_settings", true);
            // Request code that identifies this PendingIntent. With FLAG_CANCEL_CURRENT, any
            // earlier pending intent with the same code is cancelled and replaced.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(SettingsActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The alarm fires 200 ms later and lives outside this process, so it can relaunch
            // login after System.exit ends the process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, mPendingIntent);
            // Closes every activity in this task before the process exits, so none of them is
            // restored on relaunch.
            finishAffinity();
            System.exit(0);
        }
    }
}
