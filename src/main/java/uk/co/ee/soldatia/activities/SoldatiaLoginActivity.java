/*
 * Runs the sign-in screen. A looping intro video plays behind the logo, and a ticked terms
 * checkbox gates the connect button, which runs a terms task and then calls authorize(). The base
 * class then reports the outcome. onRegistrationRequired slides the connect button back in.
 * onSMSConfirmationRequired raises the logo and swaps in the phone fragment, where a number starts
 * RequestSmsTask, its success opens the code fragment, and each code goes out as ConfirmSmsTask,
 * whose success calls requestMyUser. When the user is restored, the server release version decides
 * between an update dialog and forwarding to the home screen or to the activity named in
 * notification extras, with the shared mTask field telling onTaskResultSuccess which request
 * finished.
 */
package uk.co.ee.soldatia.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.async_tasks.auth_tasks.ConfirmSmsTask;
import uk.co.ee.soldatia.async_tasks.auth_tasks.RequestSmsTask;
import uk.co.ee.soldatia.async_tasks.auth_tasks.TermsAndConditionsTask;
import uk.co.ee.soldatia.fragments.ChooseCountryFragment;
import uk.co.ee.soldatia.fragments.InputPhoneFragment;
import uk.co.ee.soldatia.fragments.PopupTermsFragment;
import uk.co.ee.soldatia.fragments.SmsConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.GPSHelper;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.models.CountryModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_params.ConfirmSmsParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public class SoldatiaLoginActivity extends BaseSoldatiaActivity implements ChooseCountryFragment.OnCountrySelectedListener, InputPhoneFragment.OnPhoneEnteredListener, SmsConfirmFragment.OnCodeEnteredListener, MediaPlayer.OnErrorListener {

    /**
     * Intent extra key. When it is true, onResume shows the changed-terms dialog and then removes
     * the extra, so a later resume of the same intent does not show the dialog again.
     */
    public static String TAC_CHANGED_EXTRA = "tac_changed";
    private VideoView mVideoView;
    private Button mBtnFacebook;
    private CheckBox mTermsCheckBox;
    private ImageView mIvLogo;
    private View mTermsOfUserHolder;

    /**
     * Row index of the last country chosen, handed to ChooseCountryFragment so the picker reopens
     * at that row; it stays -1 until a first selection arrives.
     */
    private int mLastCountryPosition = -1;

    /**
     * Pixel sizes read once in initDimensions. They set the logo's vertical offset and how far the
     * connect button travels off screen.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mFacebookWidth;
    private int mLogoHeight;

    /**
     * Duration of the slide animations, read from an integer resource; moveFacebookBtn uses 0
     * instead when asked not to animate.
     */
    private int mAnimTime;

    /**
     * Codes submitted since the activity started or since the last resend. onCodeEntered refuses
     * after three, and only onResendClick puts the count back to zero.
     */
    private int mCodeTries;
    /**
     * Number the last SMS was requested for. Resend reuses it and does nothing while it is still
     * null.
     */
    private String mLastPhoneNumber;
    /**
     * Marks the pending RequestSmsTask as a resend, so its success shows a toast instead of
     * opening the code fragment a second time.
     */
    private boolean mResendingSms = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs. It is cleared only just before this activity forwards to
        // another screen and finishes.
        SharedPrefs.putLoginActivityAlive(true);
        super.onCreate(savedInstanceState);
        GPSHelper.getInstance(this).stopUsingGPS(20);
        // When no launch is needed, the activity finishes at once, without a layout and with none
        // of the view fields assigned.
        if (!launchRequired(savedInstanceState)) {
            finish();
        } else {
            setContentView(R.layout.activity_login_facebook);

            // Order matters here: views must be found before the logo can be positioned, and
            // initDimensions must fill the screen sizes that positionViews divides.
            findViews();
            initDimensions();
            positionViews();
            setShowProgressBarInCenter(false);

            setFonts();

            mAnimTime = getResources().getInteger(R.integer.anim_time);

            ((TextView) findViewById(R.id.af_tv_terms_of_use)).setText(getString(R.string.terms_of_user).toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Launch is needed when this activity is the root of its task or was opened with the
     * from_settings extra. The saved state argument is not read.
     */
    private boolean launchRequired(Bundle savedInstanceState) {
        boolean fromSettings = getIntent().getBooleanExtra("from_settings", false);
        return isTaskRoot() || fromSettings;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewManager.closeKeyboard(this);
        // The video is restarted on every resume, because onStop stops playback and prepareVideo
        // sets the URI again.
        prepareVideo();
        if (getIntent().getBooleanExtra(TAC_CHANGED_EXTRA, false)) {
            prepareTacDialog();
            getIntent().removeExtra(TAC_CHANGED_EXTRA);
        }
    }

    /**
     * Builds a title-less dialog with a transparent window background. Its OK area cancels the
     * dialog and opens the terms popup over rel_holder under the "terms-fragment" tag that
     * onBackPressed checks.
     */
    private void prepareTacDialog() {

        LinearLayout tacDialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_tac_changed, null);
        final Dialog tacDialog = new Dialog(this);

        LinearLayout okLayout = (LinearLayout) tacDialogLayout.findViewById(R.id.dialog_tac_changed_ok_layout);
        TextView okTextView = (TextView) tacDialogLayout.findViewById(R.id.dialog_tac_changed_ok);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tacDialog.cancel();
                ViewManager.openFragment(new PopupTermsFragment(), "terms-fragment", v.getContext(), R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
            }
        });

        FontsManager.setFont((TextView) tacDialogLayout.findViewById(R.id.dialog_tac_changed_text), FontsManager.getMontserratBold());
        FontsManager.setFont(okTextView, FontsManager.getMontserratRegular());

        tacDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tacDialog.setContentView(tacDialogLayout);
        tacDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tacDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideoView.stopPlayback();
    }

    private void setFonts() {
        FontsManager.setFont(mBtnFacebook, FontsManager.getMontserratRegular());
        FontsManager.setFont((TextView) findViewById(R.id.af_tv_i_agree_to_the), FontsManager.getMontserratRegular());
        FontsManager.setFont((TextView) findViewById(R.id.af_tv_terms_of_use), FontsManager.getMontserratBold());
    }

    /**
     * Slides the connect button between offset 0 and a point left of the screen by half the screen
     * width plus the button width. For example, a 1080 px screen and a 600 px button give -(540 +
     * 600) = -1140. Hiding leaves the button VISIBLE but off screen, while the terms row is shown
     * or removed at once, without animation.
     */
    private void moveFacebookBtn(boolean appear, boolean animate) {
        int animationTime;
        if (animate) {
            animationTime = mAnimTime;
        } else {
            animationTime = 0;
        }
        if (appear) {
            mBtnFacebook.setVisibility(View.VISIBLE);
            ViewManager.assignTranslationXAnimation(mBtnFacebook, animationTime, -(mScreenWidth / 2 + mFacebookWidth), 0, null);
        } else {
            ViewManager.assignTranslationXAnimation(mBtnFacebook, animationTime, 0, -(mScreenWidth / 2 + mFacebookWidth), null);
        }
        if (appear) {
            mTermsOfUserHolder.setVisibility(View.VISIBLE);
        } else {
            mTermsOfUserHolder.setVisibility(View.GONE);
        }
    }

    private void findViews() {
        mVideoView = (VideoView) findViewById(R.id.af_vv_video);
        mBtnFacebook = (Button) findViewById(R.id.af_btn_connect);
        mIvLogo = (ImageView) findViewById(R.id.af_iv_logo);

        mTermsOfUserHolder = findViewById(R.id.af_ll_terms_holder);
        mTermsCheckBox = (CheckBox) findViewById(R.id.af_chb_agree);
        // Ticking the box only swaps the button background between solid and transparent. The real
        // gate is the isChecked test in onFacebookClick.
        mTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mBtnFacebook.setBackground(getResources().getDrawable(R.drawable.btn_fbconnect));
                } else {
                    mBtnFacebook.setBackground(getResources().getDrawable(R.drawable.btn_fbconnect_transparent));
                }
            }
        });
    }

    private void initDimensions() {
        // getDimension returns pixels as a float, and the int cast drops the fraction.
        mFacebookWidth = (int) getResources().getDimension(R.dimen.facebook_width);
        mLogoHeight = (int) getResources().getDimension(R.dimen.glyph_logo_height);

        mScreenHeight = DimensionsHandler.getScreenHeightPixels(this);
        mScreenWidth = DimensionsHandler.getScreenWidthPixels(this);
    }

    /**
     * For example, a 1920 px tall screen and a 200 px logo give a top margin of 960 - 100 = 860.
     */
    private void positionViews() {
        // center the logo vertically on the screen
        ((RelativeLayout.LayoutParams) mIvLogo.getLayoutParams()).topMargin = mScreenHeight / 2 - mLogoHeight / 2;
    }

    /**
     * Picks the high-quality clip on screens whose density is above 1 and the standard clip
     * otherwise. For example, 1.5 selects video_intro_hq and 1.0 selects video_intro. It then
     * plays the clip through an android.resource URI built from the package name and raw id.
     */
    private void prepareVideo() {
        int videoId;
        float density = getResources().getDisplayMetrics().density;

        if (density > 1) {
            videoId = R.raw.video_intro_hq;
        } else {
            videoId = R.raw.video_intro;
        }
        String uriPath = "android.resource://uk.co.ee.soldatia/" + videoId;
        mVideoView.setVideoURI((Uri.parse(uriPath)));
        mVideoView.setOnErrorListener(this);
        mVideoView.start();
    }

    /**
     * With neither the country picker nor the terms popup found by tag, back moves the whole task
     * to the background instead of finishing this activity. Otherwise the default back handling
     * applies.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment countryFragment = fragmentManager.findFragmentByTag("choose_country_fragment");
        Fragment termsFragment = fragmentManager.findFragmentByTag("terms-fragment");

        if (countryFragment == null && termsFragment == null) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Raises the logo by a sixth of the screen height (for example -320 px on a 1920 px screen),
     * slides the phone fragment into af_rel_fragment_holder and slides the connect button out.
     */
    private void openPhoneNumberFragment() {
        ViewManager.assignTranslationYAnimation(mIvLogo, mAnimTime, 0, -mScreenHeight / 6);
        ViewManager.openFragment(new InputPhoneFragment(), "input-number-fragment", this, R.anim.from_right_to_center, R.anim.from_center_to_left, 0, R.anim.fadeout, R.id.af_rel_fragment_holder);
        moveFacebookBtn(false, true);
    }

    // Press on the terms notice opens the terms popup
    public void onTermsClick(View v) {
        ViewManager.openFragment(new PopupTermsFragment(), "terms-fragment", this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    /**
     * The number is kept so resend can repeat it. Assigning mTask is what lets onTaskResultSuccess
     * recognise this request when it completes.
     */
    private void requestSms(String phoneNumber) {

        mLastPhoneNumber = phoneNumber;

        mTask = new RequestSmsTask(this, phoneNumber);
        mTask.execute();
    }

    /**
     * Restarts the code count, marks the request as a resend, records the resend on the user and
     * hides the pressed view. Resend is therefore available once per screen, and not at all before
     * a first number was entered.
     */
    public void onResendClick(View v) {
        if (null != mLastPhoneNumber) {
            mCodeTries = 0;
            requestSms(mLastPhoneNumber);
            mResendingSms = true;
            mUser.setSmsResendUsed(true);
            v.setVisibility(View.GONE);
        }
    }

    // Press on the button to select country
    public void onCountryChooseClick(View view) {
        // This tag must match the lookup in onBackPressed, so that back closes the picker instead
        // of sending the task to the background.
        String tag = "choose_country_fragment";
        Fragment fragmentToOpen = ChooseCountryFragment.createInstance(mLastCountryPosition);
        ViewManager.openFragment(fragmentToOpen, tag, this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
        ViewManager.closeKeyboard(this);
    }

    // Press on the facebook button
    public void onFacebookClick(View v) {
        // Offline, only the no-connection dialog appears. With the box unticked, nothing happens.
        // Otherwise the terms task runs and the wait indicator starts; authorize() is then called
        // from onPostExecute whatever result the task returns.
        if (!isNetworkAvailable()) {
            showNoInternetDialog(1);
        } else if (mTermsCheckBox.isChecked()) {
            new TermsAndConditionsTask(new BaseTask.TaskCallbacks() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgressUpdate(Object... progress) {
                }

                @Override
                public void onPostExecute(Object result) {
                    authorize();
                }
            }).execute();
            setOnWait(START_WAIT);
        }
    }

    // Press on the SMS connect button opens the SMS confirmation screen
    public void onSmsConnectClick(View v) {
        openSmsConfirmFragment();
    }

    /**
     * Opens into the same container as the phone fragment, so the code screen takes the phone
     * screen's place.
     */
    private void openSmsConfirmFragment() {
        ViewManager.openFragment(new SmsConfirmFragment(), "sms_confirm_fragment", this, R.anim.from_right_to_center, R.anim.from_center_to_left, 0, R.anim.from_center_to_left, R.id.af_rel_fragment_holder);
    }

    /**
     * Builds the optional update dialog, which cannot be cancelled. Yes opens the app's store
     * listing and leaves the dialog up. No closes it and forwards exactly as onUserRestored does
     * when no update is pending.
     */
    private void prepareUpdateAppDialog() {
        LinearLayout updateDialogLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_update_app, null);
        final Dialog updateDialog = new Dialog(this);

        RelativeLayout confirmLayout = (RelativeLayout) updateDialogLayout.findViewById(R.id.dialog_update_app_confirm);

        TextView agreeTV = (TextView) confirmLayout.findViewById(R.id.dialog_update_app_yes);

        agreeTV.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           Intent intent = new Intent(Intent.ACTION_VIEW);
                                           intent.setData(Uri.parse("market://details?id=uk.co.ee.soldatia"));
                                           startActivity(intent);
                                       }
                                   }
        );

        TextView disagreeTV = (TextView) confirmLayout.findViewById(R.id.dialog_update_app_no);
        disagreeTV.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              updateDialog.cancel();
                                              // Notification launches carry the target activity's
                                              // name plus its extras. Any other launch goes to the
                                              // home screen, flagged as coming from login.
                                              if (getIntent().getBooleanExtra("start_from_notification_from_login_activity", false)) {
                                                  String activityName = getIntent().getStringExtra("start_activity_name");
                                                  Intent intent = null;
                                                  // The names are tested one after another, so the
                                                  // intent is built only for the matching name and
                                                  // carries that target's own extras.
                                                  if (activityName.equals("EPGActivity"))
                                                      intent = new Intent(SoldatiaLoginActivity.this, EPGActivity.class);

                                                  if (activityName.equals("HomeScreenActivity")) {
                                                      intent = new Intent(SoldatiaLoginActivity.this, HomeScreenActivity.class);
                                                      intent.putExtra("fromLoginScreen", true);
                                                  }
                                                  if (activityName.equals("ShootingScreenActivity")) {
                                                      intent = new Intent(SoldatiaLoginActivity.this, ShootingScreenActivity.class);
                                                      if (getIntent().getSerializableExtra("futureEvent") != null) {
                                                          intent.putExtra("futureEvent", getIntent().getSerializableExtra("futureEvent"));
                                                      }
                                                  }
                                                  if (activityName.equals("ReplayActivity")) {
                                                      intent = new Intent(SoldatiaLoginActivity.this, ReplayActivity.class);
                                                      intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
                                                      intent.putExtra("is_mine", getIntent().getBooleanExtra("is_mine", false));
                                                      intent.putExtra("status", getIntent().getIntExtra("status", -1));
                                                  }
                                                  // The forwarded intent is marked as a notification
                                                  // launch that passed through login, and the alive
                                                  // flag is cleared before this activity finishes.
                                                  intent.putExtra("start_from_notification_from_login_activity", true);
                                                  SharedPrefs.putLoginActivityAlive(false);
                                                  startActivity(intent);
                                                  finish();
                                              } else {
                                                  SharedPrefs.putLoginActivityAlive(false);
                                                  startActivity(new Intent(SoldatiaLoginActivity.this, HomeScreenActivity.class).putExtra("fromLoginScreen", true));
                                                  finish();
                                              }
                                          }


                                      }
        );

        TextView textTV = (TextView) updateDialogLayout.findViewById(R.id.dialog_update_app_text);

        FontsManager.setFont(textTV, FontsManager.getMontserratBold());
        FontsManager.setFont(agreeTV, FontsManager.getMontserratRegular());
        FontsManager.setFont(disagreeTV, FontsManager.getMontserratRegular());

        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        updateDialog.setContentView(updateDialogLayout);
        updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        updateDialog.setCancelable(false);

        // Back while the dialog shows finishes every activity in the affinity and ends the
        // process. Returning true consumes every key, so no key reaches the dialog's default
        // handling.
        updateDialog.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {

                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            if (updateDialog != null && updateDialog.isShowing()) {
                                finishAffinity();
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                System.exit(0);
                            }
                        }
                        return true;
                    }
                }
        );
        updateDialog.show();
    }

    /**
     * Replaces the stored intent, so getIntent in onResume and onUserRestored reads the newest
     * launch's extras rather than those of the first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    /**
     * Builds the mandatory variant: its only action opens the store listing, and neither cancel
     * nor back leads into the app, since back ends the process.
     */
    private void prepareUpdateAppDialogMandatory() {
        LinearLayout updateDialogMandatoryLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_update_app_mandatory, null);
        final Dialog updateDialogMandatory = new Dialog(this);

        LinearLayout confirmLayout = (LinearLayout) updateDialogMandatoryLayout.findViewById(R.id.dialog_update_app_mandatory_confirm);
        TextView confirmTV = ((TextView) confirmLayout.findViewById(R.id.dialog_update_app_ok));

        confirmTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=uk.co.ee.soldatia"));
                startActivity(intent);
            }
        });

        FontsManager.setFont((TextView) updateDialogMandatoryLayout.findViewById(R.id.dialog_update_app_mandatory_text), FontsManager.getMontserratBold());
        FontsManager.setFont(confirmTV, FontsManager.getMontserratRegular());

        updateDialogMandatory.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateDialogMandatory.setContentView(updateDialogMandatoryLayout);
        updateDialogMandatory.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        updateDialogMandatory.setCancelable(false);

        updateDialogMandatory.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode,
                                         KeyEvent event) {

                        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                            if (updateDialogMandatory != null && updateDialogMandatory.isShowing()) {
                                finishAffinity();
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                                System.exit(0);
                            }
                        }
                        return true;
                    }
                }
        );
        updateDialogMandatory.show();
    }

    /**
     * Compares dot-separated versions numerically, part by part, and returns -1, 0 or 1. A missing
     * part counts as zero, so "1.2" equals "1.2.0". Numeric comparison makes "1.10" versus "1.9"
     * return 1, and "1.2" versus "1.2.1" return -1. A part that is not a number makes parseInt
     * throw NumberFormatException.
     */
    private int compareVersion(String version1, String version2) {

        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");
        int i = 0;
        while (i < arr1.length || i < arr2.length) {
            if (i < arr1.length && i < arr2.length) {
                if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[i])) {
                    return -1;
                } else if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[i])) {
                    return 1;
                }
            } else if (i < arr1.length) {
                if (Integer.parseInt(arr1[i]) != 0) {
                    return 1;
                }
            } else if (i < arr2.length) {
                if (Integer.parseInt(arr2[i]) != 0) {
                    return -1;
                }
            }
            i++;
        }

        return 0;
    }

    /**
     * Stores the row for the next picker opening and passes the country to the phone fragment, if
     * one is in the holder.
     */
    @Override
    public void onCountrySelected(CountryModel country, int position) {
        // save country position
        mLastCountryPosition = position;

        // update the country
        InputPhoneFragment phoneFragment = (InputPhoneFragment) getSupportFragmentManager().findFragmentById(R.id.af_rel_fragment_holder);
        if (null != phoneFragment) {
            phoneFragment.updateCountry(country);
        }
    }

    @Override
    public void onPhoneEntered(String phone) {

        // Only null and the empty string are rejected; any other text, including spaces, is sent
        // as given.
        if (phone != null && !phone.equals("")) { // check if phone is not empty
            requestSms(phone);
        } else { // no phone
            String error = getResources().getString(R.string.wrong_phone);
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCodeEntered(String code) {
        // Counts 0, 1 and 2 send a code, so the fourth code gets the no-more-tries toast. The
        // number sent comes from CurrentUserModel, not from mLastPhoneNumber.
        if (mCodeTries < 3) {
            String phoneNumber = CurrentUserModel.getInstance().getPhoneNumber();
            confirmSms(phoneNumber, code);
            mCodeTries++;
            setOnWait(START_WAIT);
        } else {
            Toast.makeText(this, getString(R.string.no_more_tries), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The base class's registration path gets its default handling, and the connect button then
     * slides back in with the terms row.
     */
    @Override
    protected void onRegistrationRequired() {
        super.onRegistrationRequired();
        moveFacebookBtn(true, true);
    }

    /**
     * After the base handling, the phone entry step replaces the connect button.
     */
    @Override
    protected void onSMSConfirmationRequired() {
        super.onSMSConfirmationRequired();
        openPhoneNumberFragment();
    }

    /**
     * Assigning mTask lets onTaskResultSuccess tell a confirmation apart from an SMS request.
     */
    private void confirmSms(String phoneNumber, String confirmationCode) {
        ConfirmSmsParams params = new ConfirmSmsParams(phoneNumber, confirmationCode);
        mTask = new ConfirmSmsTask(this, params);
        mTask.execute();
    }

    /**
     * Error code 19 logs the user out and reopens login; every other code gets the base class's
     * retry.
     */
    @Override
    public void onRetryClicked(int errorCode) {
        switch (errorCode) {
            case 19:
                logOutAndOpenLogin();
                break;
            default:
                super.onRetryClicked(errorCode);
        }
    }

    @Override
    protected void onUserRestored() {
        super.onUserRestored();

        // Only a server release strictly newer than the installed version (compareVersion returns
        // 1) shows an update dialog, mandatory or optional depending on the user model. Equal or
        // older versions go straight on.
        if (compareVersion(CurrentUserModel.getInstance().getCurrentReleaseVersion(), getVersion()) == 1) {
            if (CurrentUserModel.getInstance().updateIsMandatory()) {
                prepareUpdateAppDialogMandatory();
            } else {
                prepareUpdateAppDialog();
            }
        } else {
            // Same forwarding as the optional dialog's No button: either the activity named in the
            // notification extras or the home screen.
            if (getIntent().getBooleanExtra("start_from_notification_from_login_activity", false)) {
                String activityName = getIntent().getStringExtra("start_activity_name");
                Intent intent = null;
                if (activityName.equals("EPGActivity"))
                    intent = new Intent(SoldatiaLoginActivity.this, EPGActivity.class);

                if (activityName.equals("HomeScreenActivity")) {
                    intent = new Intent(SoldatiaLoginActivity.this, HomeScreenActivity.class);
                    intent.putExtra("fromLoginScreen", true);
                }
                if (activityName.equals("ShootingScreenActivity")) {
                    intent = new Intent(SoldatiaLoginActivity.this, ShootingScreenActivity.class);
                    if (getIntent().getSerializableExtra("futureEvent") != null) {
                        intent.putExtra("futureEvent", getIntent().getSerializableExtra("futureEvent"));
                    }
                }
                if (activityName.equals("ReplayActivity")) {
                    intent = new Intent(SoldatiaLoginActivity.this, ReplayActivity.class);
                    intent.putExtra("identifier", getIntent().getStringExtra("identifier"));
                    intent.putExtra("is_mine", getIntent().getBooleanExtra("is_mine", false));
                    intent.putExtra("status", getIntent().getIntExtra("status", -1));
                }
                intent.putExtra("start_from_notification_from_login_activity", true);
                SharedPrefs.putLoginActivityAlive(false);
                startActivity(intent);
                finish();
            } else {
                SharedPrefs.putLoginActivityAlive(false);
                startActivity(new Intent(SoldatiaLoginActivity.this, HomeScreenActivity.class).putExtra("fromLoginScreen", true));
                finish();
            }
        }

    }

    /**
     * The type of mTask shows which request finished. SMS request success either confirms a resend
     * or opens the code screen, and confirmation success fetches the user, which leads to
     * onUserRestored. Other task types get no handling here.
     */
    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        if (mTask instanceof RequestSmsTask) {
            if (mResendingSms) {
                mResendingSms = false;
                Toast.makeText(this, getString(R.string.sms_resent), Toast.LENGTH_SHORT).show();
            } else {
                openSmsConfirmFragment();
            }
        } else if (mTask instanceof ConfirmSmsTask) {
            requestMyUser();
        }
    }

    /**
     * Returning false leaves the playback error unhandled here, so the player's default error
     * handling goes ahead.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
