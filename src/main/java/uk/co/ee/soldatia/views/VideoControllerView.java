/*
 * Drives a player through the MediaPlayerControl interface with a play/pause button and a seek bar
 * whose range is fixed at 0 to 1000. setAnchorView inflates the controls, wires their listeners
 * and moves this view into the anchor; until it runs the control fields are null, which is why
 * setProgress and updatePausePlay check them. show needs both an anchor and a player, then starts
 * the mRefresh loop, which redraws progress, times and the button once a second and reposts itself
 * until the view leaves its window. Seek bar positions map to player positions as thousandths of
 * the duration.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import uk.co.ee.soldatia.R;

/**
 * Play/pause button, seek bar and times for a player, laid over the bottom of the anchor view.
 * Without an anchor nothing is shown, so show() is harmless for screens that never anchor it.
 * While attached it refreshes itself every second.
 */
public class VideoControllerView extends FrameLayout {

    private static final int REFRESH_MS = 1000;

    /**
     * Set by setMediaPlayer; while it is null, show returns early and the seek handler and refresh
     * steps do nothing.
     */
    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private ImageButton mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;

    public VideoControllerView(Context context) {
        super(context);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        // Clears the controls of an earlier call, so anchoring again leaves a single set.
        removeAllViews();
        View controls = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this, false);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mPauseButton = (ImageButton) controls.findViewById(R.id.vc_pause);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });
        mProgress = (SeekBar) controls.findViewById(R.id.vc_progress);
        // Progress is kept in thousandths of the duration rather than milliseconds, so a video of
        // any length fits the bar.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // Widened to long before multiplying: a 5,000,000 ms video at progress 500
                    // seeks to 2,500,000 ms, whereas 5,000,000 × 500 would overflow an int.
                    int position = (int) ((long) mPlayer.getDuration() * progress / 1000L);
                    // Seeks only in a direction the player allows; the bar is redrawn either way,
                    // so a refused seek snaps it back to the real position.
                    if (position < mPlayer.getCurrentPosition() ? mPlayer.canSeekBackward() : mPlayer.canSeekForward()) {
                        mPlayer.seekTo(position);
                    }
                    setProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        mCurrentTime = (TextView) controls.findViewById(R.id.vc_time_current);
        mEndTime = (TextView) controls.findViewById(R.id.vc_time_total);
        // A view can have only one parent, so it is detached from any earlier anchor before being
        // added to the new one.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mAnchor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void show() {
        if (mAnchor == null || mPlayer == null) {
            return;
        }
        setVisibility(VISIBLE);
        updatePausePlay();
        // Removing before posting keeps a single refresh chain however often show is called.
        removeCallbacks(mRefresh);
        post(mRefresh);
    }

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            setProgress();
            updatePausePlay();
            // Reposting itself keeps the loop running every REFRESH_MS until onDetachedFromWindow
            // removes it.
            postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mRefresh);
        super.onDetachedFromWindow();
    }

    private void setProgress() {
        if (mPlayer == null || mProgress == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            // For example 45,000 ms of 180,000 ms gives 250; a zero or negative duration leaves
            // the bar as it was rather than dividing by it.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage times ten puts it on the same 0 to 1000 scale as the progress.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
    }

    private void updatePausePlay() {
        if (mPlayer == null || mPauseButton == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            if (mPlayer.canPause()) {
                mPlayer.pause();
            }
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private static String stringForTime(int timeMs) {
        // Whole seconds only: 3,725,000 ms gives 3725 s and shows as 1:02:05, while 125,000 ms,
        // under an hour, shows as 02:05.
        int totalSeconds = timeMs / 1000;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
    }

    /**
     * The player the controls drive.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
