/*
 * Plays an event's video in landscape: a live HLS stream when the fetched status is NOW, otherwise
 * a replay MP4 link, with a file found on the device as the fallback. Work runs as a chain:
 * onUserRestored wires the surface and starts FetchEventInfoTask; its result sets mEventStatus and
 * starts FetchEventLinksTask; that result picks a link and calls setupPlayer, whose async prepare
 * ends in onPrepared, which starts playback and a one-second clock. Player errors are retried on a
 * main-thread handler before falling back to the local file or finishing with a toast. All of this
 * shares the single mTask field and is torn down in onPause.
 */
package uk.co.ee.soldatia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.event_tasks.EventFacebookUploadTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventInfoTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventLinksTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.ReportEventTask;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckParams;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_results.BaseLinksFetchResult;
import uk.co.ee.soldatia.models.task_results.FetchReplayLinks;
import uk.co.ee.soldatia.models.task_results.FetchStreamLinksResult;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.VideoControllerView;

/**
 * Acts as its own surface callback, MediaPlayer listener, controller backend for
 * VideoControllerView and confirm-popup listener, so every callback reads and writes the same
 * mPlayer and status fields.
 */
public class ReplayActivity extends BaseWatchersCheckerActivity implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        PopupConfirmFragment.OnConfirmListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = ReplayActivity.class.getSimpleName();
    private MediaPlayer mPlayer;
    private VideoControllerView mController;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout mBottomPanel;
    private SurfaceView mVideoSurface;
    /**
     * Last percentage reported by onBufferingUpdate, returned to the controller as is.
     */
    private int mBufferPercent;
    /**
     * Cached by onPrepared from the player; getDuration returns 0 until the first prepare
     * completes.
     */
    private int mCurrentDuration;
    private Handler mTimeHandler;
    private TextView mCurrentTime;
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private String mIdentifier;
    /**
     * Counts scheduled IO-error retries; it is incremented only inside the retry runnable, so
     * onError allows five retries before falling back.
     */
    private int mRetries;
    /**
     * Starts as the intent's "mp4Link" extra and is replaced by the fetched HLS or MP4 link, or
     * set to null when the fetch gives none.
     */
    private String mStreamingLink;
    private View mTvStreamEnded;
    private long mLastLikedTime;
    private EventModel mCurrentEvent;
    private boolean mMine;
    private boolean mFromNotification;
    private final int LIKE_DELAY = 0;
    private View mIvReport;
    /**
     * Starts from the intent's "status" extra and is overwritten by the fetched event's status
     * before any link is requested.
     */
    private int mEventStatus = EventModel.UNDEFINED;
    /**
     * Bound to the main looper so onPause can drop every pending retry with
     * removeCallbacksAndMessages(null).
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forced to landscape, which adjustSizeOfVideo's screen proportion then reflects.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_replay);
        mInflater = LayoutInflater.from(this);
        findViews();
        prepareMediaControls();
        restoreEventDataFromIntent();
        // Needs findViews to have run, since it styles mTvWatchers and mCurrentTime.
        setFonts();
        setEveryResumeRestore(true);
        mStreamingLink = getIntent().getStringExtra("mp4Link");
    }

    @Override
    public void onResume() {
        super.onResume();
        // With LIKE_DELAY at 0, resetting this lets the first tap after a resume pass the gap
        // check in the surface click listener.
        mLastLikedTime = 0;
    }

    @Override
    public void onUserRestored() {
        super.onUserRestored();
        prepareSurface();
        fetchEventInfo();
    }

    private void setFonts() {
        FontsManager.setFont(mTvWatchers, FontsManager.getMontserratRegular());
        FontsManager.setFont(mCurrentTime, FontsManager.getMontserratRegular());
    }

    private void releaseMediaPlayer() {
        // Stopping the timer before release keeps timeUpdate from polling a released player.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            stopTimer();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void startTimer() {
        // A timer still running from an earlier prepare is stopped, so only one chain ever runs.
        stopTimer();
        mTimeHandler = new Handler();
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // Posting with no delay shows the first position at once; timeUpdate then reposts itself
        // every 1000 ms until stopTimer removes it.
        mTimeHandler.postDelayed(timeUpdate, 0);
    }

    private void stopTimer() {
        mFormatter = null;
        mFormatBuilder = null;
        if (mTimeHandler != null) {
            mTimeHandler.removeCallbacks(timeUpdate);
            mTimeHandler = null;
        }
    }

    private Runnable timeUpdate = new Runnable() {
        @Override
        public void run() {
            setProgress();
            mTimeHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Runs on every tick of timeUpdate; with no player it leaves the label unchanged.
     */
    public void setProgress() {
        if (mPlayer != null) {
            int position = mPlayer.getCurrentPosition();
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(position));
            }
        }
    }

    /**
     * Needs startTimer to have created mFormatBuilder and mFormatter. Example: 3725000 ms gives
     * 3725 s, so 1 hour, 2 minutes, 5 seconds and "1:02:05"; 65000 ms has no hours and gives
     * "01:05". Clearing the builder first stops each call from appending to the last result.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onBackPressed() {
        // An open popup such as the report confirmation is popped first instead of leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            boolean updateAfterReplay = getIntent().getBooleanExtra("update-after-replay", false);
            // The caller gets RESULT_OK with the identifier only when it asked with the
            // "update-after-replay" extra.
            if (updateAfterReplay) {
                Intent data = new Intent();
                data.putExtra("identifier", mIdentifier);
                setResult(Activity.RESULT_OK, data);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            if (mFromNotification) {
                // A launch from a notification has no screen beneath it, so the home screen is
                // started before finishing.
                startActivity(new Intent(this, HomeScreenActivity.class));
            }
            finish();
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        mVideoSurface = (SurfaceView) findViewById(R.id.ar_video_surface);
        mTvWatchers = (TextView) findViewById(R.id.watchers_count);
        mCurrentTime = (TextView) findViewById(R.id.stream_timer);
        mTvStreamEnded = findViewById(R.id.ar_tv_stream_ended);
        mIvReport = findViewById(R.id.ar_iv_report);
        mBottomPanel = (RelativeLayout) findViewById(R.id.bottom_panel);
        ((HorizontalScrollView) findViewById(R.id.watchers_scroll_layout)).addView(mWatchersLayout);
    }

    private void prepareSurface() {
        mVideoSurface.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the video send likes only for a live event; replays ignore them.
                if (mEventStatus == EventModel.NOW) {
                    long sinceLastLike = System.currentTimeMillis() - mLastLikedTime;
                    // As in connectToSocket, with no device of this user no like is sent.
                    DeviceModel device = sDeviceManager.findMyDevice(mUser.getDevices());
                    if (sinceLastLike > LIKE_DELAY && device != null) {
                        WatchersCheckParams params = WatchersCheckParams.newBuilder()
                                .setActionType(WatchersCheckParams.MyActionType.LIKE)
                                .setAppId("YOUR_APP_ID")
                                .setDeviceToken(device.getDeviceToken())
                                .setEventIdentifier(mIdentifier)
                                .setUserIdentifier(mUser.getUserIdentifier())
                                .build();
                        mViewersChecker.like(params);
                        mLastLikedTime = System.currentTimeMillis();
                    }
                }
            }
        });
        surfaceHolder = mVideoSurface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    }

    private void restoreEventDataFromIntent() {
        mIdentifier = getIntent().getStringExtra("identifier");
        // Only a first guess: fetchEventInfo replaces it before any link is requested.
        mEventStatus = getIntent().getIntExtra("status", EventModel.UNDEFINED);
        mMine = getIntent().getBooleanExtra("is_mine", false);
        // Either notification extra marks the launch, which onBackPressed uses to reopen the home
        // screen.
        mFromNotification = getIntent().getBooleanExtra("start_from_notification", false) ||
                getIntent().getBooleanExtra("start_from_notification_from_login_activity", false);
    }

    private void fetchEventInfo() {
        mTask = new FetchEventInfoTask(this, mIdentifier);
        mTask.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The player, a pending retry and the socket are torn down on every pause; playback is
        // rebuilt only through the fetch chain started from onUserRestored.
        mRetryHandler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        if (mViewersChecker != null && mViewersChecker.isConnected()) {
            mViewersChecker.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        Object content = resultSuccess.getContent();
        // The branch is chosen from the current mTask, so a result is acted on only while its task
        // is the latest one assigned; an EventFacebookUploadTask result matches no branch and does
        // nothing.
        if (mTask instanceof FetchEventLinksTask && (content instanceof BaseLinksFetchResult)) {
            mCurrentEvent = new EventModel();
            // The content is cast by status: live events expect stream links with an HLS URL, all
            // others replay links with an MP4 URL.
            if (mEventStatus == EventModel.NOW) {
                mStreamingLink = ((FetchStreamLinksResult) content).getHlsLink();
            } else {
                mStreamingLink = ((FetchReplayLinks) content).getMp4Link();
            }
            mCurrentEvent.setStreamingLink(mStreamingLink);
            checkLinkError();
        } else if (mTask instanceof ReportEventTask) {
            Toast.makeText(this, getString(R.string.reported), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra("identifier", mIdentifier);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (mTask instanceof FetchEventInfoTask && (content instanceof EventModel)) {
            EventModel event = (EventModel) content;
            mEventStatus = event.getStatus();
            manageViews();
            // Links are requested only after the status is known, since FetchEventLinksTask is
            // given mEventStatus.
            fetchLinks();
        }
    }

    private void manageViews() {
        // Live events show the bottom panel and hide report; any other status hides the panel,
        // shows report and clears the stream-ended label.
        if (mEventStatus == EventModel.NOW) {
            mBottomPanel.setVisibility(View.VISIBLE);
            mIvReport.setVisibility(View.GONE);
        } else {
            mBottomPanel.setVisibility(View.GONE);
            mIvReport.setVisibility(View.VISIBLE);
            mTvStreamEnded.setVisibility(View.GONE);
        }
    }

    public void onReportClick(View view) {
        Bundle bundle = new Bundle(1);
        String message = getResources().getString(R.string.complaint_message);
        bundle.putString("message", message);
        PopupConfirmFragment popup = new PopupConfirmFragment();
        popup.setArguments(bundle);
        // The popup calls back onOkClick or onCancelClick on this activity.
        ViewManager.openFragment(popup, "confirm_fragment", this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    public void onShareClick(View view) {
        mTask = new EventFacebookUploadTask(this, mIdentifier);
        mTask.execute();
    }

    private void fetchLinks() {
        mTask = new FetchEventLinksTask(this, mIdentifier, mEventStatus);
        mTask.execute();
    }

    private void checkLinkError() {
        // A null link skips the socket and goes straight to the on-device file or the error toast.
        if (mStreamingLink != null) {
            if (mEventStatus == EventModel.NOW) {
                connectToSocket();
            }
            setupPlayer(mStreamingLink);
        } else {
            tryToFindOnLocal();
        }
    }

    private void setupPlayer(String source) {
        // The retry runnable and the local fallback can reach here late, so a finishing activity
        // builds no player.
        if (!isFinishing() && !isDestroyed()) {
            Logger.d("source", source);
            try {
                // Retries and the local fallback call this again, so any previous player is
                // released before a new one takes the surface.
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(source);
                mPlayer.setDisplay(surfaceHolder);
                mPlayer.setOnBufferingUpdateListener(this);
                mPlayer.setOnInfoListener(this);
                mPlayer.setOnCompletionListener(this);
                mPlayer.setOnPreparedListener(this);
                mPlayer.setOnVideoSizeChangedListener(this);
                mPlayer.setOnSeekCompleteListener(this);
                mPlayer.setOnErrorListener(this);
                mPlayer.prepareAsync();
                ReplayActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // setOnWait(START_WAIT) here is paired with setOnWait(STOP_WAIT) in onPrepared and onError.
                ReplayActivity.this.setOnWait(START_WAIT);
                // Returning here skips showError, which runs only after one of the four caught
                // exceptions and finishes the activity.
                return;
            } catch (IllegalArgumentException e) {
                Logger.i(TAG, Log.getStackTraceString(e));
            } catch (SecurityException e) {
                Logger.i(TAG, Log.getStackTraceString(e));
            } catch (IllegalStateException e) {
                Logger.i(TAG, Log.getStackTraceString(e));
            } catch (IOException e) {
                Logger.i(TAG, Log.getStackTraceString(e));
            }
            showError();
        }
    }

    private void adjustSizeOfVideo() {
        int videoWidth = mPlayer.getVideoWidth();
        int videoHeight = mPlayer.getVideoHeight();

        float videoProportion = (float) videoWidth / (float) videoHeight;

        int screenWidth = DimensionsHandler.getScreenWidthPixels(this);
        int screenHeight = DimensionsHandler.getScreenHeightPixels(this);
        float screenProportion = (float) screenWidth / (float) screenHeight;

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();

        // Fits the video inside the screen keeping its proportion. Example: 1280x720 (1.78) on
        // 1920x1200 (1.6) is wider, so 1920x1080; 960x720 (1.33) on 1920x1080 (1.78) is narrower,
        // so 1440x1080.
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) screenHeight);
            lp.height = screenHeight;
        }
        mVideoSurface.setLayoutParams(lp);
    }


    private void prepareMediaControls() {
        mController = new VideoControllerView(this);
    }

    private void setViewsToMine(boolean isMine) {
        if (isMine) {
            // The owner of an event gets no report button; anyone else sees it.
            ViewManager.setVisibility(findViewById(R.id.ar_iv_report), false);
        } else {
            ViewManager.setVisibility(findViewById(R.id.ar_iv_report), true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        mController.setMediaPlayer(this);
        // The on-screen controller is anchored only for past or local events, so a live stream
        // gets no seek bar.
        if (mEventStatus == EventModel.PAST ||
                mEventStatus == EventModel.FUTURE_LOCAL) {
            mController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
            // The report button is shown here and then hidden again by setViewsToMine when the
            // event is the user's own.
            findViewById(R.id.ar_iv_report).setVisibility(View.VISIBLE);
        }

        mCurrentDuration = mPlayer.getDuration();
        mController.show();
        mPlayer.start();
        startTimer();
        setOnWait(STOP_WAIT);
        if (mEventStatus == EventModel.PAST ||
                mEventStatus == EventModel.FUTURE_LOCAL) {
            setViewsToMine(mMine);
        }
    }

    @Override
    protected void connectToSocket() {
        connectToSocket(WatchersCheckParams.MyActionType.WATCH, mIdentifier);
    }

    @Override
    public void onSocketConnectionError(int errorCode) {

    }

    @Override
    public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
        boolean result = false;
        Logger.d("ON_ERROR", "what = " + what + " extra = " + extra);
        ReplayActivity.this.setOnWait(STOP_WAIT);
        // Only the unknown/IO pair is handled and returns true; any other error returns false,
        // which makes MediaPlayer call onCompletion next.
        if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == MediaPlayer.MEDIA_ERROR_IO)) {
            // Five retries run, one second apart; the sixth such error reaches the fallback below.
            if (mRetries < 5) {
                if (isFinishing() || isDestroyed()) {
                    // Returning false here lets the error go on to onCompletion without scheduling
                    // a retry.
                    return result;
                }
                ReplayActivity.this.setOnWait(START_WAIT);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setupPlayer(mStreamingLink);
                        mRetries++;
                    }
                };
                // The retry is skipped if the activity is already finishing, and setupPlayer
                // checks again when the delayed runnable runs; onPause cancels a pending one.
                mRetryHandler.postDelayed(runnable, 1000);
            } else if (mEventStatus == EventModel.PAST ||
                    mEventStatus == EventModel.FUTURE_LOCAL) {
                tryToFindOnLocal();
            } else {
                // Other statuses (a live stream) show the error, and the activity finishes.
                showError();
            }
            result = true;
        }
        return result;
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.video_soon), Toast.LENGTH_LONG).show();
        ReplayActivity.this.finish();
    }

    private void tryToFindOnLocal() {
        // Looks up an on-device copy by event identifier; with none, the error toast shows and the
        // activity closes.
        File localVideo = FileUtils.findLLVideoOnLocal(mIdentifier);
        if (localVideo != null) {
            setupPlayer(localVideo.getAbsolutePath());
        } else {
            showError();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void start() {
        // These control methods serve VideoControllerView and do nothing when no player exists,
        // for example after onPause.
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        return mCurrentDuration;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayer != null) {
            mPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercent;
    }

    /**
     * The controller is always told pause and both seek directions are allowed, whatever the
     * source is.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Full screen is never reported and toggling is a no-op, since the activity is already fixed
     * to landscape.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        hideProgressBar();
        // Only a live stream marks its end: the label shows, the watcher count is set to 1 and the
        // clock stops; a finished replay keeps its timer running.
        if (mEventStatus == EventModel.NOW) {
            mTvStreamEnded.setVisibility(View.VISIBLE);
            mTvWatchers.setText(String.valueOf(1));
            stopTimer();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The new width and height are read back from mPlayer rather than from the arguments.
        adjustSizeOfVideo();
    }

    @Override
    public void onOkClick() {
        // Runs after the report popup is confirmed; success shows a toast, returns RESULT_OK with
        // the identifier and finishes.
        mTask = new ReportEventTask(this, mIdentifier);
        mTask.execute();
    }

    @Override
    public void onCancelClick() {

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Logger.d("ON_INFO", "what = " + what + " extra = " + extra);
        // The progress bar shows while buffering starts and hides on any other info event;
        // returning false marks the event as not handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showProgressBar(false);
        } else {
            hideProgressBar();
        }
        return false;
    }
}
