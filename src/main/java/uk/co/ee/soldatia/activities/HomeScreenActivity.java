/*
 * Runs the home screen: a four-position rotating menu over a live camera preview, with a
 * notification badge and a countdown to a scheduled stream. Positions 0 to 3 map to the programme
 * guide, capture, circles and future event; each touch area previews its state on ACTION_DOWN and
 * rotates on ACTION_UP, launching the next screen at once or from onRotateEnded when a rotation is
 * still running. Server data arrives through onTaskResultSuccess: user updates (fetched after user
 * restore and after each push) set the badge, live events, future event and countdown, and decide
 * where the menu rests. The future-event path builds a dialog, fetches circles, shows the dialog
 * once both the list and the rotation are done, and on Done adds the event, starts the countdown
 * and optionally texts circle members.
 */
package uk.co.ee.soldatia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.SmsManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.CirclesListAdapter;
import uk.co.ee.soldatia.async_tasks.FetchUserUpdatesTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchMyCirclesTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.AddEventTask;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.helpers.callbacks.SimpleAnimationListener;
import uk.co.ee.soldatia.helpers.camera_utils.VideoRecorder;
import uk.co.ee.soldatia.helpers.circle_utils.CircleUtils;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.PushDataModel;
import uk.co.ee.soldatia.models.task_params.EventParams;
import uk.co.ee.soldatia.models.task_results.FetchUserUpdatesResult;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.HoledImageView;
import uk.co.ee.soldatia.views.MaskRotateView;

/**
 * Receives rotation-end callbacks from the custom menu, touches on the five invisible hit areas,
 * the exit popup's OK and Cancel, and circle selections made in the future-event dialog.
 */
public class HomeScreenActivity extends BaseNotificationReceiverActivity implements
		MaskRotateView.OnRotateEndedListener, View.OnTouchListener,
		PopupConfirmFragment.OnConfirmListener, CirclesListAdapter.OnCircleSelectedListener {

	/**
	 * Read once in onCreate to choose the slide-in transition, then removed from the intent so it
	 * no longer carries the flag afterwards.
	 */
	public static final String FROM_LOGIN_SCREEN_EXTRA = "fromLoginScreen";
	/**
	 * Key for the pending future event handed to ShootingScreenActivity; it is put only while
	 * mFutureEvent is non-null.
	 */
	public static final String FUTURE_EVENT_EXTRA = "futureEvent";
	
	private ImageView mIvUserPic, mIvPlayBtn;
	private TextView mTvUserName, mTvWelcome, mTvNotificationsCount,
			mTvInfoUpper, mTvInfoMiddle, mTvInfoLower,
			mTvNotificationsCountLens, mTvCountDownTimerText, mTvCountDownTimerTime;
	private View mLeftMenuItemView, mRightMenuItemView, mCenterBottomMenuItemView,
			mCenterTopMenuItemView, mBottomMenuItemView;
	private MaskRotateView mCustomMenu;
	/**
	 * Camera preview shown through the background hole; recreated in every onResume and released
	 * in every onPause.
	 */
	private VideoRecorder mVideo;
	/**
	 * Full-screen image with a circular cut-out at the screen centre; the cut-out is drawn only in
	 * the capture state, so the camera shows through only there.
	 */
	private HoledImageView mBackground;
	/**
	 * Main-thread handler for delayed steps: the 1500 ms replay launch, hiding the circle list 100
	 * ms after a tap on the name field, and the refetch 1000 ms after a push.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Prevents handling menu icon touches.
	 * Makes sure we don't start activities more than once.
	 */
	private boolean mActivityLaunched;
	private LinearLayout mCountDownTimerLayout;
	private CountDownTimer mCountDownTimer;
	/**
	 * Last minutes/seconds split of the remaining countdown, rewritten on every tick.
	 */
	private int mCountDownTimerMinutes, mCountDownTimerSeconds;
	private LinearLayout mDoneButton, mAlertViaSmsButton;
	private CheckBox mAlertViaSmsCheckbox;
	private ListView mListCircles;
	private Dialog mFutureEventDialog;
	/**
	 * Index into the parsed begin_in_array; the minus and plus handlers keep it within 0 and
	 * length - 1, and Done reads the minutes at this index.
	 */
	private int mBeginInIndex;
	private TextView mFutureEventDialogAlertSMS, mFutureEventDialogDoneTextView;
	private LinearLayout mFutureEventDialogLayout;
	/**
	 * Cleared when the future-event dialog is rebuilt and set once the circles list result is
	 * handled; onRotateEnded shows the dialog only when it is true, so the dialog never opens
	 * before its list exists.
	 */
	private boolean mIsFetchMyCirclesTaskDone;
	/**Future SoldatiaPage event, retrieved with
	 * {@link uk.co.ee.soldatia.models.task_results.FetchUserUpdatesResult}
	 */
	private EventModel mFutureEvent;
	/**
	 * Live skeegles, retrieved with
	 * {@link uk.co.ee.soldatia.models.task_results.FetchUserUpdatesResult}
	 */
	private List<EventModel> mLiveEvents;
	/**
	 * Cap on visible rows in the circle list; beyond three circles the list scrolls inside a fixed
	 * height.
	 */
	private final int maxCircleSelectionHolderRows = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a start from the login screen gets the slide-up transition.
		if(getIntent().getBooleanExtra(FROM_LOGIN_SCREEN_EXTRA, false)){
			overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			getIntent().removeExtra(FROM_LOGIN_SCREEN_EXTRA);
		}
		
		setContentView(R.layout.activity_main);
		findViews();
		setFonts();
		prepareMenuItems();
		prepareHoleForCamera();
		setEveryResumeRestore(true);
		// The lens counter starts hidden.
		mTvNotificationsCountLens.setVisibility(TextView.INVISIBLE);

		// Built after the views are found and before onResume, which calls recreatePreview on it.
		mVideo = new VideoRecorder(this,
				(FrameLayout) findViewById(R.id.am_fl_camera));
		// The menu reports rotation ends here, which is where deferred launches happen.
		mCustomMenu.setCallback(this);
		// The first state shown is capture, matching the centred menu.
		setToCapture();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables menu touches after returning from any screen launched here.
		mActivityLaunched = false;
		mVideo.recreatePreview();
		
		// An open future-event dialog keeps the menu where it is; otherwise it snaps back to the
		// centre capture position.
		if(mFutureEventDialog == null || !mFutureEventDialog.isShowing())
			setMiddlePosition();
		
		//remove blocker view if exists
		View blockerView = findViewById(ViewManager.BLOCKER_VIEW_ID);
		// The blocker view was added by openShootingScreen; removing it on return uncovers the
		// home screen again.
		if(blockerView!= null){
			RelativeLayout relHolder = (RelativeLayout)findViewById(R.id.rel_holder);
			relHolder.removeView(blockerView);
		}
	}
	
	private void setMiddlePosition(){
		mCustomMenu.setToCenter();
		setToCapture();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Frees the camera while hidden; onResume recreates the preview.
		mVideo.release();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops ticks from updating views after destruction.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}

	/**
	 * Find all views
	 */
	private void findViews() {
		mCustomMenu = (MaskRotateView) findViewById(R.id.am_custom_menu);
		mIvPlayBtn = (ImageView) findViewById(R.id.am_iv_play);
		mIvUserPic = (ImageView) findViewById(R.id.am_iv_userpic);
		mTvWelcome = (TextView) findViewById(R.id.am_tv_welcome);
		mTvUserName = (TextView) findViewById(R.id.am_tv_name);
		mTvNotificationsCount = (TextView) findViewById(R.id.am_tv_notifications_count);
		mTvInfoUpper = (TextView) findViewById(R.id.am_tv_top_info);
		mTvInfoMiddle = (TextView) findViewById(R.id.am_tv_middle_info);
		mTvInfoLower = (TextView) findViewById(R.id.am_tv_bottom_info);
		mTvNotificationsCountLens = (TextView) findViewById(R.id.am_tv_notificaions_count_lens);

		mLeftMenuItemView = findViewById(R.id.am_v_touch_left);
		mRightMenuItemView = findViewById(R.id.am_v_touch_right);
		mCenterTopMenuItemView = findViewById(R.id.am_v_touch_top);
		mCenterBottomMenuItemView = findViewById(R.id.am_v_touch_center);
		mBottomMenuItemView = findViewById(R.id.am_v_touch_bottom);
		mBackground = (HoledImageView) findViewById(R.id.am_iv_background);

		mCountDownTimerLayout = (LinearLayout) findViewById(R.id.am_count_down_holder);
		mTvCountDownTimerText = (TextView) findViewById(R.id.am_tv_count_down_timer_text);
		mTvCountDownTimerTime = (TextView) findViewById(R.id.am_tv_count_down_timer_time);
	}

	private void setFonts() {
		FontsManager.setFont(mTvWelcome, FontsManager.getMontserratRegular());
		FontsManager.setFont(mTvUserName, FontsManager.getMontserratBold());
		FontsManager.setFont(mTvNotificationsCount, FontsManager.getMontserratRegular());
		FontsManager.setFont(mTvInfoUpper, FontsManager.getMontserratRegular());
		FontsManager.setFont(mTvNotificationsCountLens, FontsManager.getLobster1_4());
		FontsManager.setFont(mTvInfoMiddle, FontsManager.getLeagueGothicRegular());
		FontsManager.setFont(mTvInfoLower, FontsManager.getMontserratRegular());
		
		FontsManager.setFont(mTvCountDownTimerText, FontsManager.getMontserratRegular());
		FontsManager.setFont(mTvCountDownTimerTime, FontsManager.getMontserratBold());
	}

	private void prepareMenuItems() {
		mLeftMenuItemView.setOnTouchListener(this);
		mCenterTopMenuItemView.setOnTouchListener(this);
		mRightMenuItemView.setOnTouchListener(this);
		mCenterBottomMenuItemView.setOnTouchListener(this);
		mBottomMenuItemView.setOnTouchListener(this);
	}

	/** Sets number of active streams to proper views */
	private void setStreamsNumber(int streamsNumber) {
		Resources res = getResources();

		// Zero shows the no-stream text plus the replay line; for example 1 gives "1 " plus the
		// singular word and 3 gives "3 " plus the plural, with the lower line hidden.
		if (streamsNumber == 0) {
			mTvInfoUpper.setText(res.getString(R.string.no_stream));
			mTvInfoLower.setVisibility(TextView.VISIBLE);
			mTvInfoLower.setText(res.getString(R.string.watch_the_replay));
		}

		else {
			String s = (streamsNumber > 1) ? res.getString(R.string.streams)
					: res.getString(R.string.stream);
			mTvInfoUpper.setText(streamsNumber + " " + s);
			
			// On API 21 and above the middle line is shrunk to 19sp when streams are listed.
			if(Build.VERSION.SDK_INT>=21){
				mTvInfoMiddle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
			}
			
			mTvInfoLower.setVisibility(TextView.GONE);
		}
	}

	private void establishNotificationsPosition() {
		int radius = (int) getResources().getDimension(R.dimen.lens_hight);
		int cX = DimensionsHandler.getScreenWidthPixels(this);
		int cY = DimensionsHandler.getScreenHeightPixels(this);

		int h = (cX - radius) / 2;
		int v = (cY - radius) / 2;
		v += (int) (radius * 0.3);// append to top margin
		// from center it should be a top left corner
		h += 0;
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTvNotificationsCountLens
				.getLayoutParams();
		rlp.leftMargin = h;
		rlp = (RelativeLayout.LayoutParams) mTvNotificationsCountLens
				.getLayoutParams();
		rlp.topMargin = v;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// While a launch is pending or the menu is rotating, touches are refused by returning
		// false; otherwise every touch on a registered area is consumed, even for ids not handled
		// below.
		if (!mActivityLaunched && !mCustomMenu.isRotating())
			switch (v.getId()) {
			case R.id.am_v_touch_left:
				handleEpgTouch(event);
				break;
			case R.id.am_v_touch_top:
				handleCaptureTouch(event);
				break;
			case R.id.am_v_touch_center:
				handleCenterTouch(event);
				break;
			case R.id.am_v_touch_right:
				handleCirclesTouch(event);
				break;
			case R.id.am_v_touch_bottom:
				handleFutureEventTouch(event);
				break;
			}
		else
			return false;
		return true;
	}

	private void handleEpgTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Unmasks slice 0 and previews the guide texts; skipped mid-rotation so the shown
			// state matches the menu.
			if (!mCustomMenu.isRotating()) {
				mCustomMenu.setMaskOn(false, 0);
				setToEpg();
			}
			break;

		case MotionEvent.ACTION_UP:

			// Rotates to slice 0 and masks it again; if the menu is already there no rotation runs
			// and the guide opens right here.
			mCustomMenu.moveToPosition(0);

			mCustomMenu.setMaskOn(true, 0);

			// Display epg activity.
			if (!mCustomMenu.isRotating()) {

				// Prevent next startActivity call.
				mActivityLaunched = true;

				Intent i = new Intent(this, EPGActivity.class);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	private void handleCaptureTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mCustomMenu.setMaskOn(false, 1);
			if (!mCustomMenu.isRotating())
				setToCapture();

			break;

		case MotionEvent.ACTION_UP:
			mCustomMenu.moveToPosition(1);
			mCustomMenu.setMaskOn(true, 1);

			// Display capture activity.
			if (!mCustomMenu.isRotating()) {
				// Prevent next startActivity call.
				mActivityLaunched = true;
				openShootingScreen();
			}
			break;
		default:
			break;
		}
	}
	
	/**Displays blocker view and creates {@link ShootingScreenActivity}, starting animation.*/
	private void openShootingScreen(){
		// A blocker view is added over the whole holder and its animation end starts the next
		// screen, so the home screen is covered before the transition; onResume removes it again.
		View blockerView = ViewManager.createBlockerView(this);
		blockerView.setId(ViewManager.BLOCKER_VIEW_ID);
		RelativeLayout relHolder = (RelativeLayout)findViewById(R.id.rel_holder);
		relHolder.addView(blockerView);
		
		int fromX = DimensionsHandler.getScreenWidthPixels(this);
		int fromY = DimensionsHandler.getScreenHeightPixels(this);
		
		// Slides from an offset of one full screen right and down to its place; on a 1080 by 1920
		// screen it starts 1080 px right and 1920 px down.
		TranslateAnimation tran = new TranslateAnimation(fromX, 0, fromY, 0);
		tran.setDuration(200);
		tran.setInterpolator(new DecelerateInterpolator());
		tran.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// Display capture activity.
				Intent i = new Intent(HomeScreenActivity.this,
						ShootingScreenActivity.class);
				// Add event in case there is an active event
				if (mFutureEvent != null) {
					i.putExtra(FUTURE_EVENT_EXTRA, mFutureEvent);
				}
				
				startActivity(i);
				
			};
		});
		// Blocks further menu touches until onResume.
		mActivityLaunched = true;
		blockerView.startAnimation(tran);
	}

	private void handleCirclesTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Slice 2 previews the circles texts on press; the launch follows the same
			// immediate-or-deferred rule as the guide slice.
			mCustomMenu.setMaskOn(false, 2);
			if (!mCustomMenu.isRotating())
				setToCircles();

			break;

		case MotionEvent.ACTION_UP:
			mCustomMenu.setMaskOn(true, 2);
			mCustomMenu.moveToPosition(2);

			// Display circles activity.
			if (!mCustomMenu.isRotating()) {
				mActivityLaunched = true;
				Intent i = new Intent(this, CirclesActivity.class);
				startActivity(i);
			}
			break;
		default:
			break;
		}
	}

	private void handleFutureEventTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The future-event slice previews the capture texts, since both lead to the shooting
			// screen.
			mCustomMenu.setMaskOn(false, 3);
			if (!mCustomMenu.isRotating())
				setToCapture();
			break;

		case MotionEvent.ACTION_UP:
			mCustomMenu.setMaskOn(true, 3);
			mCustomMenu.moveToPosition(3);

			/*
			 * If future event has not been set before, open dialog to set future event.
			 * 'Else' is about displaying shooting screen, *
			 */
			if (!mCustomMenu.isFutureEventSetup()) {
				// With no future event set, touches are blocked and a fresh dialog is built while
				// circles are fetched; the dialog is later shown by onTaskResultSuccess or
				// onRotateEnded, whichever finds both the list loaded and the rotation finished.
				mActivityLaunched = true;
				mIsFetchMyCirclesTaskDone = false;
				prepareFutureEventDialog();
				mTask = new FetchMyCirclesTask(this); // task in order to get Circles
				mTask.execute();
			} else if (!mCustomMenu.isRotating()) {
				// With a future event already set and no rotation running, shooting opens
				// directly.
				openShootingScreen();
			} else {
				// Mid-rotation with an event set, only the countdown is shown; onRotateEnded does
				// nothing for position 3 in that case.
				setCounterVisible(true);
			}
			break;
		default:
			break;
		}
	}

	private void handleCenterTouch(MotionEvent event) {
		// Only ACTION_DOWN acts here, and the action depends on which slice currently sits at the
		// centre.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			if (!mCustomMenu.isRotating()) {
				int currentItem = mCustomMenu.getCurrentItem();
				switch (currentItem) {

				/** EPG position touched. */
				case 0:
					int eventsNumber = getEventsNumber();
					// If only one event is available, open replay activity.
					if (eventsNumber == 1) {
						setOnWait(START_WAIT);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setOnWait(STOP_WAIT);
								EventModel event = mLiveEvents.get(0);
								Intent i = new Intent(
										HomeScreenActivity.this,
										ReplayActivity.class);
								i.putExtra("identifier",
										event.getIdentifier());
								i.putExtra("status", event.getStatus());
								i.putExtra("is_mine", event.isMine());
								startActivity(i);
							}
						}, 1500);
					} else {
						// Prevent next startActivity call.
						mActivityLaunched = true;
						Intent i = new Intent(this, EPGActivity.class);
						startActivity(i);
					}
					break;

				/** CAPTURE position touched. */
				case 1:
					// Prevent next startActivity call.
					mActivityLaunched = true;
					openShootingScreen();
					break;

				/** CIRCLES position touched. */
				case 2:
					// Prevent next startActivity call.
					mActivityLaunched = true;
					Intent i = new Intent(this, CirclesActivity.class);
					startActivity(i);
					break;

				/** FUTURE POSITION touched. */
				case 3:
					// Prevent next startActivity call.
					mActivityLaunched = true;
					openShootingScreen();
					break;
				}
			}
			break;
		}
	}

	/**
	 * Builds the dialog anew on each call; the views needed later by other methods (SMS label,
	 * checkbox, circle list, Done button) are kept in fields, while the rest live only in the
	 * listeners below.
	 */
	private void prepareFutureEventDialog() {
		// prepare inner layout
		mFutureEventDialogLayout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.dialog_future_event, null);

		// find views
		TextView futureEventDialogTitle = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_title_text_view);
		TextView futureEventDialogText = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_text_text_view);
		TextView futureEventDialogSelectCircles = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_select_circles);
		TextView futureEventDialogBeginIn = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_begin_in);

		mFutureEventDialogAlertSMS = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_alert_via_sms_tv);
		mAlertViaSmsButton = (LinearLayout) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_alert_via_sms);
		mAlertViaSmsCheckbox = (CheckBox) mAlertViaSmsButton
				.findViewById(R.id.dialog_future_event_alert_via_sms_checkbox);

		mFutureEventDialogDoneTextView = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_done_text_view);
		final EditText eventNameEditText = (EditText) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_event_name);
		final TextView beginInText = (TextView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_begin_in_text_view);

		// set fonts
		FontsManager.setFont(futureEventDialogTitle,
				FontsManager.getMontserratRegular());
		FontsManager.setFont(futureEventDialogText,
				FontsManager.getMontserratRegular());
		FontsManager.setFont(futureEventDialogSelectCircles,
				FontsManager.getMontserratRegular());
		FontsManager.setFont(futureEventDialogBeginIn,
				FontsManager.getMontserratRegular());
		FontsManager.setFont(mFutureEventDialogAlertSMS,
				FontsManager.getMontserratRegular());

		FontsManager.setFont(mFutureEventDialogDoneTextView,
				FontsManager.getMontserratBold());
		FontsManager.setFont(eventNameEditText,
				FontsManager.getMontserratRegular());
		FontsManager.setFont(beginInText, FontsManager.getMontserratBold());

		final ImageView close = (ImageView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel rather than dismiss, so the cancel listener runs futureEventDialogClose
				// and the menu and touch guard are restored.
				mFutureEventDialog.cancel();
			}
		});

		// initialize begin in field
		final int[] beginInArray;
		// The array holds minute counts as strings; an entry that is not an integer makes parseInt
		// throw NumberFormatException.
		String[] rawArray = getResources().getStringArray(R.array.begin_in_array);
		beginInArray = new int[rawArray.length];
		for (int i = 0; i < beginInArray.length; i++) {
			beginInArray[i] = Integer.parseInt(rawArray[i]);
		}
		final String minute = getResources().getString(R.string.minutes_short);

		// Defaults to the second-to-last entry, e.g. index 3 of five entries; the array needs at
		// least two entries or this index is -1.
		mBeginInIndex = beginInArray.length - 2; // choose default element
		beginInText.setText(beginInArray[mBeginInIndex] + " " + minute);

		// set minus/plus logic
		ImageView beginInMinus = (ImageView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_begin_in_minus);
		beginInMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first entry; the pre-decrement changes the index and the shown text
				// in one step.
				if (mBeginInIndex != 0) {
					beginInText.setText(String.valueOf(beginInArray[--mBeginInIndex]
							+ " " + minute));
				}
			}
		});

		ImageView beginInPlus = (ImageView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_begin_in_plus);
		beginInPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the last entry, mirroring the minus button.
				if (mBeginInIndex != beginInArray.length - 1) {
					beginInText.setText(String.valueOf(beginInArray[++mBeginInIndex]
							+ " " + minute));
				}
			}
		});

		// find views related to circle selection
		final LinearLayout circleSelectionHolder = (LinearLayout) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_selection_list_holder);
		mListCircles = (ListView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_selection_list);
		final ImageView selectionArrow = (ImageView) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_selection_arrow);
		RelativeLayout selectionLayout = (RelativeLayout) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_selection_layout);

		// open/close circle list after clicking on select circles layout
		selectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening sizes the holder from the current adapter count, swaps the arrow to its
				// pressed drawable and hides the keyboard; closing only hides and restores the
				// arrow.
				if (circleSelectionHolder.getVisibility() == LinearLayout.GONE) {
					circleSelectionHolder
					.setLayoutParams(prepareCircleSelectionHolderParams());
					circleSelectionHolder
					.setVisibility(LinearLayout.VISIBLE);
					selectionArrow
					.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.btn_btn_arrow_dropdown_red_p));
					// hide keyboard
					InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(eventNameEditText.getWindowToken(), 0);
				} else {
					circleSelectionHolder.setVisibility(LinearLayout.GONE);
					selectionArrow.setImageDrawable(getResources().getDrawable(
							R.drawable.btn_btn_arrow_dropdown_red));
				}
			}
		});

		// hide list if clicks on editText
		eventNameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the name field closes an open circle list after 100 ms and resets the
				// arrow.
				if (circleSelectionHolder.getVisibility() == LinearLayout.VISIBLE) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							circleSelectionHolder.setVisibility(LinearLayout.GONE);
						}
					}, 100);
					// toggle image
					selectionArrow.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_btn_arrow_dropdown_red));
				}
			}
		});

		// SMS checkbox integration with layout
		mAlertViaSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The whole row toggles the checkbox, so a tap anywhere on it counts.
				mAlertViaSmsCheckbox.setChecked(!mAlertViaSmsCheckbox.isChecked());
			}
		});

		// set done settings
		mDoneButton = (LinearLayout) mFutureEventDialogLayout
				.findViewById(R.id.dialog_future_event_done);
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<Integer> circleIds = extractSelectedCircleIds();
				// The date is sent as a relative string, e.g. 15 minutes gives "+15 minute".
				String date = "+" + beginInArray[mBeginInIndex] + " minute";
				String eventName = eventNameEditText.getText().toString();

				EventParams params = new EventParams()
						.setCircleIds(circleIds)
						.setDate(date)
						.setName(eventName);
				executeAddEventTask(params);

				// setup future event
				mCustomMenu.futureEventSetup(true);
				prepareFutureEventViews(beginInArray[mBeginInIndex] * 60 * 1000);
				setOnWait(START_WAIT);

				// send alert sms if this option is marked
				if (mAlertViaSmsCheckbox.isChecked()) {
					// The texts go out only when the box is checked, using the same minute value
					// as the event.
					sendAlertSms(beginInArray[mBeginInIndex]);
				}
				// Cancelling also runs futureEventDialogClose, which re-enables touches and
				// rotates the menu away from slice 3.
				mFutureEventDialog.cancel();
			}
		});

		// prepare dialog itself
		mFutureEventDialog = new Dialog(this);
		// No title and a transparent window background, so only the inflated layout's own shape is
		// visible.
		mFutureEventDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mFutureEventDialog.setContentView(mFutureEventDialogLayout);
		mFutureEventDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mFutureEventDialog
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				futureEventDialogClose();
			}
		});
	}

	/**
	 * if a selected circle is of type FB and it is the homescreen's FB
	 * wall circle, enable the alert via SMS button
	 */
	private void initializeAlertViaSmsButton() {
		// Called just before each show; it only ever forces the SMS option on and relabels it,
		// never back, so once a default Facebook circle is selected the row stays locked for that
		// dialog.
		List<CircleModel> selectedCircles = mCirclesAdapter.getSelectedCircles();
		if (!selectedCircles.isEmpty()) {
			for (CircleModel circle : selectedCircles) {
				if (circle.isFacebook() && circle.isDefault()) {
					mAlertViaSmsCheckbox.setChecked(true);
					mAlertViaSmsButton.setClickable(false);
					mFutureEventDialogAlertSMS.setText(getResources().getString(R.string.alert_via_notifications));
				}
			}
		}
	}

	/**
	 * @param beginIn - Minutes
	 */
	private void sendAlertSms(int beginIn) {
		String addressPart = null;
		String phoneNo;
		// Every member with a non-empty contact identifier in each selected non-Facebook circle
		// gets one message with the minutes formatted in; a member in two selected circles gets
		// two. The null service-centre address uses the default, and no sent or delivery intents
		// are given, so results are not reported back.
		SmsManager smsManager = SmsManager.getDefault();
		List<CircleModel> selectedCircles = mCirclesAdapter.getSelectedCircles();
		if (selectedCircles.size() > 0) {
			for (CircleModel circle : selectedCircles) {
				if (!circle.isFacebook() && circle.getMembersCount() > 0) {
					for (CircleMember member : circle.getMembers()) {
						phoneNo = member.getContactIdentifier();
						if (phoneNo != null && !phoneNo.isEmpty()) {
							String msg = String.format(getString(R.string.alert_msg), beginIn);
							smsManager.sendTextMessage(phoneNo, addressPart, msg, null, null);
						}
					}
				}
			}
		}
	}

	/**
	 * @return - Prepared parameters for layout<br>Layout height depends on number of items in
	 * circle list<br>Is used only by 'circle selection layout'
	 */
	private RelativeLayout.LayoutParams prepareCircleSelectionHolderParams() {
		// Height is min(count, 3) rows of item plus divider; with 46 px items and 2 px dividers,
		// five circles give 144 px, two give 96 px and none give 0.
		int circlesCount = mCirclesAdapter.getCount();
		int itemHeight = (int) getResources().getDimension(
				R.dimen.dialog_future_event_circle_list_item_height)
				+ (int) getResources().getDimension(R.dimen.dialog_future_event_circle_list_divider_height);
		int layoutHeight;

		if (circlesCount <= maxCircleSelectionHolderRows) {
			layoutHeight = circlesCount * itemHeight;
		} else {
			layoutHeight = maxCircleSelectionHolderRows * itemHeight;
		}

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				layoutHeight);
		// parameters are copied from xml
		rlp.addRule(RelativeLayout.BELOW, R.id.dialog_future_event_selection_arrow);

		return rlp;
	}

	private void executeAddEventTask(EventParams params) {
		// Overwrites mTask; its EventModel result is handled in onTaskResultSuccess.
		mTask = new AddEventTask(HomeScreenActivity.this, params, false);
		mTask.execute();
	}

	/** Executed when 'future event dialog' is cancelled */
	private void futureEventDialogClose() {
		// Re-enables menu touches, which handleFutureEventTouch had blocked.
		mActivityLaunched = false;
		// The rotation back must not open a screen, so the menu is told to skip its launch.
		mCustomMenu.doNotStartActivityAfterRotation();
		// With live events the menu returns to the guide, otherwise to capture; no move happens
		// when it already sits there.
		if (getEventsNumber() > 0) {
			if (mCustomMenu.getCurrentItem() != 0) {
				mCustomMenu.moveToPosition(0); // 0 -> EPG 
				mCustomMenu.setMaskOn(true, 0);
				setToEpg();
			}
		} else {
			if (mCustomMenu.getCurrentItem() != 1) {
				mCustomMenu.moveToPosition(1); // 1 -> CAPTURE
				mCustomMenu.setMaskOn(true, 1);
				setToCapture();
			}
		}
	}

	/** Configures views related to future event. Starts countdown. */
	private void prepareFutureEventViews(long timeTillFutureEvent) {
		// Only one countdown runs at a time; any previous one stops before the new value is
		// checked, so a negative value also leaves no timer running.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}

		if (timeTillFutureEvent < 0) {
			Logger.e(TAG, "time remaining till future event starts is not valid");
		} else {
			final Resources res = getResources();

			// Splits milliseconds into minutes and leftover seconds: 125000 ms gives 2 minutes and
			// 125 - 120 = 5 seconds, shown as "2:05" with the zero pad under 10.
			mCountDownTimerMinutes = (int) TimeUnit.MILLISECONDS
					.toMinutes(timeTillFutureEvent);
			mCountDownTimerSeconds = (int) TimeUnit.MILLISECONDS
					.toSeconds(timeTillFutureEvent)
					- mCountDownTimerMinutes * 60;
			mTvCountDownTimerText.setText(res.getString(R.string.you_stream_in));
			mTvCountDownTimerTime.setText(mCountDownTimerMinutes
					+ ":"
					+ (mCountDownTimerSeconds < 10 ? "0" + mCountDownTimerSeconds
							: mCountDownTimerSeconds));

			// Ticks every second with the same split; visibility of the counter is left to
			// setCounterVisible.
			mCountDownTimer = new CountDownTimer(timeTillFutureEvent, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					mCountDownTimerMinutes = (int) TimeUnit.MILLISECONDS
							.toMinutes(millisUntilFinished);
					mCountDownTimerSeconds = (int) TimeUnit.MILLISECONDS
							.toSeconds(millisUntilFinished)
							- mCountDownTimerMinutes * 60;
					mTvCountDownTimerText
							.setText(res.getString(R.string.you_stream_in));
					mTvCountDownTimerTime.setText(mCountDownTimerMinutes
							+ ":"
							+ (mCountDownTimerSeconds < 10 ? "0"
									+ mCountDownTimerSeconds
									: mCountDownTimerSeconds));
				}

				@Override
				public void onFinish() {
					// At zero the event is cleared so the counter hides and later shooting screens
					// get no future-event extra.
					mCustomMenu.futureEventSetup(false);
					setCounterVisible(false);
					mFutureEvent = null;
				}
			};
			mCountDownTimer.start();
		}
	}

	/** Makes counter invisible if no future event is active. */
	private void setCounterVisible(boolean visible) {
		// Shows the counter only when asked and a future event is set; every other case hides it.
		if (mCustomMenu.isFutureEventSetup() && visible)
			mCountDownTimerLayout.setVisibility(LinearLayout.VISIBLE);
		else
			mCountDownTimerLayout.setVisibility(LinearLayout.GONE);
	}

	private void prepareHoleForCamera() {
		// The hole sits at the screen centre with a 120 dp radius, e.g. (540, 960) with 360 px on
		// a 1080 by 1920 screen at density 3.
		int holeX = DimensionsHandler.getScreenWidthPixels(this) / 2;
		int holeY = DimensionsHandler.getScreenHeightPixels(this) / 2;
		int holeR = DimensionsHandler.convertDipToPixels(this, 120);
		mBackground.setHoleParams(holeX, holeY, holeR);
	}

	public void onHomeNotificationsClick(View v) {
		startActivity(new Intent(this, NotificationsActivity.class));
	}

	public void onSettingsClick(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void onUserPicClick(View v) {
		startActivity(new Intent(this, TimelineActivity.class));
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// A fragment on the back stack, such as this confirm popup, is closed by the normal back
		// handling; otherwise the exit popup is opened with fade animations inside rel_holder.
		if (fm.getBackStackEntryCount() > 0)
			super.onBackPressed();
		else {
			Fragment popupConfirm = new PopupConfirmFragment();
			Bundle args = new Bundle();
			args.putString("message",
					getString(R.string.exit_confirm));
			popupConfirm.setArguments(args);

			ViewManager.openFragment(popupConfirm,
					"confirm_fragment", this, R.anim.fadein, 0,
					0, R.anim.fadeout, R.id.rel_holder);
		}
	}

	@Override
	public void onOkClick() {
		// Closes this task's activities and then ends the process.
		finishAffinity();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		System.exit(0);
	}

	@Override
	public void onCancelClick() {
	}

	private void setToEpg() {
		// The guide state hides the countdown, shows the play button, removes the camera hole and
		// lists live streams.
		setCounterVisible(false);
		mIvPlayBtn.setVisibility(ImageView.VISIBLE);
		mBackground.drawHole(false);
		mTvInfoMiddle.setText(getResources().getString(R.string.available));
		setStreamsNumber(getEventsNumber());
	}

	/**
	 * @return Number of current live events.
	 */
	private int getEventsNumber() {
		// Zero until the first update fetch has set the live events.
		int result = 0;
		if (mLiveEvents != null) {
			result = mLiveEvents.size();
		}
		return result;
	}

	private void setToCapture() {
		// setStreamsNumber(0) is called to make the lower line visible again, and its texts are
		// then replaced with the capture wording.
		setCounterVisible(true);
		mIvPlayBtn.setVisibility(ImageView.GONE);
		setStreamsNumber(0);
		mBackground.drawHole(true);
		mTvInfoUpper.setText(getString(R.string.its_good));
		mTvInfoMiddle.setText(getString(R.string.time));
		mTvInfoLower.setText(getString(R.string.to_capture));
	}

	private void setToCircles() {
		// The circles state hides the countdown, play button and camera hole and uses the same
		// reset-then-overwrite order for the three text lines.
		setCounterVisible(false);
		mIvPlayBtn.setVisibility(ImageView.GONE);
		setStreamsNumber(0);
		mBackground.drawHole(false);
		mTvInfoUpper.setText(getString(R.string.manage));
		mTvInfoMiddle.setText(getString(R.string.your));
		mTvInfoLower.setText(getString(R.string.friends));
	}

	/**Execute async task and fetch user updates from backend API.*/
	private void fetchUserUpdates() {
		// Overwrites mTask, which onTaskResultSuccess checks before treating a result as user
		// updates.
		mTask = new FetchUserUpdatesTask(HomeScreenActivity.this);
		mTask.execute();
	}

	@Override
	public void onRotateEnded(int position, boolean startActivity) {
		// The flag is false for rotations whose launch was cancelled, as in
		// futureEventDialogClose.
		if (startActivity) {
			switch (position) {
			case 0:
				Intent epg = new Intent(this, EPGActivity.class);
				startActivity(epg);
				break;
			case 1:
				openShootingScreen();
				break;
			case 2:
				Intent i = new Intent(this, CirclesActivity.class);
				startActivity(i);
				break;
			case 3:
				// The dialog is shown here only if the circles already arrived; otherwise
				// onTaskResultSuccess shows it when they do, since by then the menu has stopped.
				if (!mCustomMenu.isFutureEventSetup()) {
					if (mIsFetchMyCirclesTaskDone) {
						initializeAlertViaSmsButton();
						mFutureEventDialog.show();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onTaskResultSuccess(ResultSuccess resultSuccess) {
		Object innerResult = resultSuccess.getContent();

		// Updates are routed by the type of mTask, which is the most recently started task,
		// together with the type of the content. Every task start in this class overwrites mTask,
		// so circles and an added event are told by their content alone: a push's update fetch
		// may have started meanwhile.
		if (mTask instanceof FetchUserUpdatesTask
				&& innerResult instanceof FetchUserUpdatesResult) {
			// The badge is refreshed from the unread count on every update.
			FetchUserUpdatesResult fetchUpdatesResult = (FetchUserUpdatesResult) innerResult;
			
			int unreadNotifications = fetchUpdatesResult.getNewNotifications();
			setNotificationsCount(unreadNotifications);
			
			// futureeventmodel -> countdowntimer
			mFutureEvent = fetchUpdatesResult.getFutureEvent();
			if (mFutureEvent != null) {
				// Remaining time uses the server's UTC time rather than the device clock, e.g. an
				// event at 10:30:00 with server time 10:20:00 gives 600000 ms, shown as "10:00".
				long timeTillFutureEvent = mFutureEvent.getDateTime().getMillis()
						- fetchUpdatesResult.getDateTimeUTC().getMillis();
				prepareFutureEventViews(timeTillFutureEvent);
				mCustomMenu.futureEventSetup(true);
			} else {
				mCustomMenu.futureEventSetup(false);
			}
			
			// live events
			mLiveEvents = fetchUpdatesResult.getAirEvents();
			// With live events the menu turns to the guide, and without them it returns to
			// capture; both moves are skipped while the dialog is open or the menu is rotating.
			if (mLiveEvents.size() > 0) {
				if (((mFutureEventDialog == null) || (!mFutureEventDialog.isShowing()))
						&& (!mCustomMenu.isRotating())) {
					mCustomMenu.setToLeft();
					setToEpg();
					setCounterVisible(false);
				}
			} else {
				//set to center only when dialog is not showing
				if (((mFutureEventDialog == null) || (!mFutureEventDialog.isShowing()))
						&& (!mCustomMenu.isRotating())) {
					mCustomMenu.setToCenter();
					setToCapture();
					// In the capture state the counter is shown only when a future event exists.
					if (mFutureEvent == null) {
						setCounterVisible(false);
					} else {
						setCounterVisible(true);
					}
				}
			}
		} else if (innerResult instanceof List<?>) {

			@SuppressWarnings("unchecked")
			List<CircleModel> circlesList = (List<CircleModel>) innerResult;
			// After a Facebook permission request the existing adapter is reused: the last
			// selected circle is deselected when either permission was not granted, and the
			// adapter is reattached; without an adapter the list is built fresh.
			if (!mRequestingPublishPermissions && !mRequestingFriendsPermissions) {
				prepareCirclesList(circlesList);
			} else {
				mRequestingPublishPermissions = false;
				mRequestingFriendsPermissions = false;
				if (mListCircles != null && mCirclesAdapter != null) {
					if (!mPublishPermissionsGranted || !mFriendsPermissionsGranted) {
						if (mLastSelectedCircle != null) {
							mCirclesAdapter.unselectCircle(mLastSelectedCircle);
						}
					}
					mListCircles.setAdapter(mCirclesAdapter);
				} else {
					prepareCirclesList(circlesList);
				}
			}
			// If the menu has stopped the dialog shows now; otherwise onRotateEnded shows it,
			// relying on the flag set just below.
			if (!mCustomMenu.isRotating()) {
				initializeAlertViaSmsButton();
				mFutureEventDialog.show();
			}

			mIsFetchMyCirclesTaskDone = true;
		} else if (innerResult instanceof EventModel) {
			// Added future event.
			mCustomMenu.futureEventSetup(true);
			fetchUserUpdates();
		}
	}

	private void prepareCirclesList(List<CircleModel> circlesList) {
		// Empty circles are dropped before the adapter is built.
		circlesList = CircleUtils.filterEmptyCircles(circlesList);

		mCirclesAdapter = new CirclesListAdapter(this, circlesList);
		mCirclesAdapter.initColorsAndFontsForDialog();
		mCirclesAdapter.setOnCircleSelectedListener(this);
		mCirclesAdapter.setOnAnyItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// color Done button if selection has been made
				if (mDoneButton != null) {
					// With nothing selected, Done turns grey and unclickable, so no event without
					// circles can be submitted; any selection makes it red and clickable.
					if (mCirclesAdapter.getSelectedCirclesIds().isEmpty()) {
						// turn to grey
						mFutureEventDialogDoneTextView.setTextColor(getResources()
								.getColor(R.color.grey));
						mDoneButton.setClickable(false);
						mDoneButton.findViewById(R.id.dialog_future_event_done_top_line)
						.setBackgroundColor(getResources().getColor(R.color.grey));
						mDoneButton.findViewById(R.id.dialog_future_event_done_bottom_line)
						.setBackgroundColor(getResources().getColor(R.color.grey));
					} else {
						// turn to red
						mFutureEventDialogDoneTextView.setTextColor(getResources()
								.getColorStateList(R.color.btn_red_selector));
						mDoneButton.setClickable(true);
						mDoneButton.findViewById(R.id.dialog_future_event_done_top_line)
						.setBackgroundColor(getResources().getColor(R.color.ll_red));
						mDoneButton.findViewById(R.id.dialog_future_event_done_bottom_line)
						.setBackgroundColor(getResources().getColor(R.color.ll_red));
					}
				}

				if (mAlertViaSmsButton != null
						&& mFutureEventDialogAlertSMS != null
						&& mAlertViaSmsCheckbox != null) {
					// alert via sms logic
					if (mCirclesAdapter.getSelectedCircles().size() == 1
							&& mCirclesAdapter.getSelectedCircles().get(0).isFacebook()
							&& mFutureEventDialogAlertSMS.getText().equals(
									getResources().getString(R.string.alert_via_sms))) {
						// check box and replace text
						mAlertViaSmsCheckbox.setChecked(true);
						mAlertViaSmsButton.setClickable(false);
						mFutureEventDialogAlertSMS.setText(getResources()
								.getString(R.string.alert_via_notifications));
					} else if (mFutureEventDialogAlertSMS.getText().equals(
							getResources().getString(R.string.alert_via_notifications))) {
						// uncheck and revert text
						mAlertViaSmsCheckbox.setChecked(false);
						mAlertViaSmsButton.setClickable(true);
						mFutureEventDialogAlertSMS.setText(getResources()
								.getString(R.string.alert_via_sms));
					}
				}
			}
		});

		// Only the first preselected Facebook circle triggers a permission check.
		for (CircleModel circle : mCirclesAdapter.getSelectedCircles()) {
			if (circle.isFacebook()) {
				mLastSelectedCircle = circle;
				checkFacebookPermission();
				break;
			}
		}

		// set list
		mListCircles.setAdapter(mCirclesAdapter);
	}

	@Override
	public void onCircleSelected(CircleModel circle) {
		// Remembered so it can be deselected if a permission request fails.
		mLastSelectedCircle = circle;
		if (circle.isFacebook()) {
			checkFacebookPermission();
		}
	}

	private void setNotificationsCount(int notificationsCount) {
		// Zero hides the badge instead of showing "0".
		if (notificationsCount == 0)
			mTvNotificationsCount.setVisibility(TextView.GONE);
		else {
			mTvNotificationsCount.setVisibility(TextView.VISIBLE);
			mTvNotificationsCount.setText(String.valueOf(notificationsCount));
		}
	}

	@Override
	public void onUserRestored() {
		super.onUserRestored();
		mTvUserName.setText(mUser.getFirstName()+" "+mUser.getLastName());
		// Shows the user's name and Facebook picture, then starts the first update fetch.
		PicturesHelper.setFbUserPic(mUser.getSocialUserId(), 69, this, mIvUserPic, null);
		fetchUserUpdates();
	}

	@Override
	protected void onNotificationReceived(PushDataModel pushData) {
		// A push triggers a refetch one second later; that fetch overwrites mTask, which is why
		// non-update results are told apart by content.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchUserUpdates();
			}
		}, 1000);
	}

}
