/*
 * Plays an event's video from the mp4Link extra on a SurfaceView through MediaPlayer, and lets the
 * user report or share the event. onCreate reads the extras, onUserRestored attaches the surface
 * callback, and surfaceCreated then builds and asynchronously prepares the player. onPrepared
 * starts playback and shows VideoControllerView, which controls the player through this class's
 * null-checked MediaPlayerControl methods. Playback errors restart the player up to 8 times, a
 * missing link hands over to ReplayActivity, and back press returns the identifier to the caller
 * when asked.
 */
package uk.co.ee.soldatia.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.event_tasks.EventFacebookUploadTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.ReportEventTask;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.views.VideoControllerView;

public class ViewStreamActivity extends BaseWakefulActivity implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        VideoControllerView.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, PopupConfirmFragment.OnConfirmListener, MediaPlayer.OnInfoListener {

    private static final String TAG = ReplayActivity.class.getSimpleName();

    private SurfaceView  mVideoSurface;

    private String mStreamingLinkDefault = "http://media.example/user-files/user1/video.mp4?AWSAccessKeyId=YOUR_ACCESS_KEY_ID&Expires=1421413644&Signature=YOUR_SIGNATURE";
    private String mStreamingLink;

    private String mIdentifier;

    private EventModel mCurrentEvent;

    /**
     * Status taken from the intent; PAST and FUTURE_LOCAL anchor the controller and show the
     * report button.
     */
    private int mEventStatus;

    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mPlayer;

    private VideoControllerView mController;

    /**
     * Updated each time the controller asks for the duration.
     */
    private int mDuration;

    /**
     * Latest buffering percentage reported by the player, handed to the controller.
     */
    private int mBufferPercent;

    /**
     * Restarts made after playback errors; it goes back to 0 once the error message is shown.
     */
    private int mRetries;

    /**
     * Set when onPause stops a playing video.
     */
    private boolean mPlayed;

    private boolean mMine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replay);
        findViews();
        prepareMediaControls();
        // The extras are stored here but used only after the surface exists, which is after
        // onUserRestored.
        mStreamingLink = getIntent().getStringExtra("mp4Link");
        mIdentifier = getIntent().getStringExtra("identifier");
        mEventStatus = getIntent().getIntExtra("status", EventModel.UNDEFINED);
        mMine = getIntent().getBooleanExtra("is_mine", false);
    }

    @Override
    public void onUserRestored() {
        super.onUserRestored();
        // Registering the surface callback only here means the player cannot be set up before the
        // user is restored.
        prepareSurface();
    }

    private void releaseMediaPlayer() {
        // stop is called only on a playing player, then the player is always released and dropped.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // check if fragment is opened or back should go to timeline
        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // The flag set by TimelineActivity decides whether the identifier goes back, so the
            // timeline refreshes only the event just watched.
            boolean updateAfterReplay = getIntent().getBooleanExtra(TimelineActivity.KEY_UPDATE_AFTER_REPLAY, false);
            if(updateAfterReplay) {
                Intent data = new Intent();
                data.putExtra("identifier", mIdentifier);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the rest of teardown.
        releaseMediaPlayer();
        super.onDestroy();
    }

    private void findViews() {
        mVideoSurface = (SurfaceView) findViewById(R.id.ar_video_surface);
    }

    private void prepareSurface() {
        mSurfaceHolder = mVideoSurface.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
    }

    private void checkLinkError() {
        if (mStreamingLink != null) {
            // With no link, ReplayActivity is started and this activity finishes.
            setupPlayer(mStreamingLink);
        } else {
            toReplayActivity();
            finish();
        }
    }

    private void setupPlayer(String source) {
        Logger.d("source", source);
        try {
            // A player kept from before, paused or completed, is released before it is replaced.
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(source);
            mPlayer.setDisplay(mSurfaceHolder);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnErrorListener(this);
            // Returns at once; the player then reports back through onPrepared or onError.
            mPlayer.prepareAsync();
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // setOnWait(START_WAIT) here pairs with setOnWait(STOP_WAIT) in onPrepared and onError.
            setOnWait(START_WAIT);
            // Returning here skips the no-video message, which only setup exceptions reach.
            return;
        } catch (IllegalArgumentException e) {
            // Setup exceptions are logged and the no-video message shown. No retry follows and
            // onError is not called.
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

    private void adjustSizeOfVideo() {
        int videoWidth = mPlayer.getVideoWidth();
        int videoHeight = mPlayer.getVideoHeight();
        // Fits the video inside the screen and keeps its shape. A 1280x720 video (1.78) on a
        // 1080x1920 screen (0.5625) is wider, so it gets width 1080 and height 607.
        float videoProportion = (float) videoWidth / videoHeight;
        int screenWidth = DimensionsHandler.getScreenWidthPixels(this);
        int screenHeight = DimensionsHandler.getScreenHeightPixels(this);
        float screenProportion = (float) screenWidth / screenHeight;
        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();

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

    /**
     * Hides the report button for the user's own events and shows it otherwise.
     */
    private void setViewsToMine(boolean mine) {
        if (mine) {
            ViewManager.setVisibility(findViewById(R.id.ar_iv_report), false);
        } else {
            ViewManager.setVisibility(findViewById(R.id.ar_iv_report), true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mController.setMediaPlayer(this);
        // Only these statuses anchor the controller to the video container; for other statuses it
        // is shown without that anchor.
        if (mEventStatus == EventModel.PAST || mEventStatus == EventModel.FUTURE_LOCAL) {
            mController.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
            findViewById(R.id.ar_iv_report).setVisibility(View.VISIBLE);
        }
        mController.show();
        mPlayer.start();
        setOnWait(STOP_WAIT);
        if (mEventStatus == EventModel.PAST || mEventStatus == EventModel.FUTURE_LOCAL) {
            // The visibility set above is then decided by ownership, which hides the button for
            // the user's own events.
            setViewsToMine(mMine);
        }
    }

    private void toReplayActivity() {
        // Only the identifier and is_mine are passed on; status and link are not.
        Intent args = getIntent();
        Intent intent = new Intent(this, ReplayActivity.class);
        intent.putExtra("identifier", args.getStringExtra("identifier"));
        intent.putExtra("is_mine", args.getBooleanExtra("is_mine", false));
        startActivity(intent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setOnWait(STOP_WAIT);
        // The check comes before the increment, so errors at counts 0 to 7 give 8 restarts and the
        // ninth error shows the message.
        if (mRetries < 8) {
            mPlayer.release();
            setupPlayer(mStreamingLink);
            mRetries++;
        } else {
            mRetries = 0;
            showError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a playing player is released here; a paused one is kept until setupPlayer or
        // onDestroy.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayed = true;
            mPlayer.stop();
            releaseMediaPlayer();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayed) {
            mPlayed = false;
        }
    }

    private void showError() {
        Toast.makeText(this, getString(R.string.no_video), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void start() {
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
        // Without a player the controller sees a duration of 0.
        if (mPlayer != null) {
            mDuration = mPlayer.getDuration();
            return mDuration;
        }

        return 0;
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

    @Override
    public boolean canPause() {
        // The controller is always allowed to pause and to seek both ways.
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

    @Override
    public boolean isFullScreen() {
        // Full screen is not offered, so the toggle below has nothing to do.
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Playback is set up each time the surface is created; setupPlayer releases any earlier
        // player.
        checkLinkError();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercent = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished video ends with a message pointing to the replay.
        Toast.makeText(this, getString(R.string.go_watch_replay), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are not handled here.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Called once the player knows the video size, so the surface is resized only then.
        adjustSizeOfVideo();
    }

    /**
     * The report and share controls of the shared activity_replay layout, as on the replay screen.
     */
    public void onReportClick(View view) {
        // The confirm popup shows the complaint message; onOkClick sends the report only if the
        // user confirms.
        Bundle bundle = new Bundle(1);
        bundle.putString("message", getResources().getString(R.string.complaint_message));
        PopupConfirmFragment popup = new PopupConfirmFragment();
        popup.setArguments(bundle);
        ViewManager.openFragment(popup, "confirm_fragment", this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    public void onShareClick(View view) {
        // Shares the event by its identifier through the Facebook upload task.
        mTask = new EventFacebookUploadTask(this, mIdentifier);
        mTask.execute();
    }

    @Override
    public void onOkClick() {
        // Runs after the report popup is confirmed, reporting the event by its identifier.
        mTask = new ReportEventTask(this, mIdentifier);
        mTask.execute();
    }

    @Override
    public void onCancelClick() {

    }
}
