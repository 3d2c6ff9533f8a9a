/*
 * Runs a broadcast from camera preview to shutdown. onResume opens the camera and quality list,
 * and the start button runs a server task whose StartStreamResult reaches startStreamer. The
 * streamer's state and timeout callbacks are moved to the UI thread: a streaming state starts the
 * countdown, shows Share and joins the watchers socket. The button, the countdown, the streamer's
 * timeout and onPause all stop through stopStream. mStreaming and mStopping together decide who
 * frees the camera: onPause when no stop is in flight, the STOPPED state when one is. mTask is
 * shared by the stream and circle tasks, and onTaskResultSuccess tells their results apart by
 * type.
 */
package uk.co.ee.soldatia.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import eu.ixvetix.streamer.CameraPreview;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.callback.ConnectionNotifier;
import eu.ixvetix.streamer.callback.MovieCreatorCallBack;
import eu.ixvetix.streamer.manager.CameraManager;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.QualityListAdapter;
import uk.co.ee.soldatia.async_tasks.WatchersCheckerDisconnectionTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchMyCirclesTask;
import uk.co.ee.soldatia.async_tasks.stream_tasks.StartStreamTask;
import uk.co.ee.soldatia.async_tasks.stream_tasks.StartStreamWithEventTask;
import uk.co.ee.soldatia.async_tasks.stream_tasks.StopStreamTask;
import uk.co.ee.soldatia.fragments.ShareCircleFragment;
import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.GPSHelper;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.helpers.camera_utils.VideoSizeHelper;
import uk.co.ee.soldatia.helpers.network_utils.NetworkUtils;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckParams;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_params.StartStreamParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.models.task_results.StartStreamResult;
import uk.co.ee.soldatia.services.UploadService;
import uk.co.ee.soldatia.views.ShootingScreenTimer;

/**
 * Shows the camera and streams it live: the server makes the event (or takes the future event the
 * screen was opened for) and gives the stream link, RtmpStreamer sends to it, the viewers of the
 * stream are listed, and the stream stops at the user's stream length. With recording on, the
 * stream is also kept as a local movie of the event.
 */
public class ShootingScreenActivity extends BaseWatchersCheckerActivity implements
        RtmpStreamer.StreamerStateCallback, ConnectionNotifier, MovieCreatorCallBack,
        ShootingScreenTimer.OnTimeOutListener, AdapterView.OnItemClickListener {

    /** Bitrates in kbps. */
    private static final int RECORDING_BIT_RATE = 2000;
    /**
     * All four bitrates go to mStreamer.init together; RECORDING_BIT_RATE is passed whether or not
     * recording was enabled.
     */
    private static final int VIDEO_BIT_RATE = 800;
    private static final int MIN_BIT_RATE = 200;
    private static final int MAX_BIT_RATE = 1500;

    /**
     * The shared instance from RtmpStreamer.getInstance, so its settings carry over from one
     * stream to the next unless set again.
     */
    private RtmpStreamer mStreamer;
    /**
     * Null means no camera is open; onResume opens one only then, and releaseCamera sets it back
     * to null.
     */
    private CameraManager mCameraManager;
    private FrameLayout mPreviewHolder;
    private RelativeLayout mRelHolder;
    private TextView mTvTimer;
    private TextView mTvStart;
    private TextView mTvShare;
    private ListView mLvQuality;
    private QualityListAdapter mQualityAdapter;
    /**
     * Exists only while a stream is live: made when the streamer reports streaming, stopped and
     * cleared in stopStream.
     */
    private ShootingScreenTimer mTimer;
    /**
     * When null, starting makes a new event at the phone's position instead of streaming into this
     * one.
     */
    private EventModel mFutureEvent;
    /**
     * True when either notification extra was set; onBackPressed then opens the home screen before
     * finishing.
     */
    private boolean mFromNotification;
    /**
     * True from startStreamer until stopStream; the start button uses it to choose between
     * starting and stopping.
     */
    private boolean mStreaming;
    /**
     * True from stopStream until the streamer reports STOPPED; while it is set, onPause leaves the
     * camera for onStreamerStateChanged to free.
     */
    private boolean mStopping;
    /**
     * Set from the server's start result, then used by the stop task, the watchers socket and the
     * recorded movie's file name.
     */
    private String mEventIdentifier;
    /**
     * The HLS link of the start result, passed to the share fragment.
     */
    private String mWebLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shooting_screen);
        // mInflater belongs to the base class and is assigned here, before findViews runs.
        mInflater = LayoutInflater.from(this);
        findViews();
        setFonts();
        mFutureEvent = (EventModel) getIntent().getSerializableExtra(HomeScreenActivity.FUTURE_EVENT_EXTRA);
        // Either extra marks a start from a notification, directly or by way of the login screen.
        mFromNotification = getIntent().getBooleanExtra("start_from_notification", false) ||
                getIntent().getBooleanExtra(KEY_START_FROM_NOTIFICATION_FROM_LOGIN_ACTIVITY, false);
        mStreamer = RtmpStreamer.getInstance();
    }

    @Override
    protected void findViews() {
        // The base class's findViews runs first; mWatchersLayout, added to the scroll view at the
        // end, is not created in this method.
        super.findViews();
        mRelHolder = (RelativeLayout) findViewById(R.id.rel_holder);
        mPreviewHolder = (FrameLayout) findViewById(R.id.ss_fl_preview);
        mTvTimer = (TextView) findViewById(R.id.ss_tv_timer);
        mTvWatchers = (TextView) findViewById(R.id.watchers_count);
        mLvQuality = (ListView) findViewById(R.id.ss_lv_quality);
        mLvQuality.setOnItemClickListener(this);
        mTvStart = (TextView) findViewById(R.id.ss_tv_start);
        mTvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStreaming) {
                    // false stops the streamer but keeps the camera preview, so the user can go
                    // live again from the same screen.
                    stopStream(false);
                } else {
                    startStream();
                }
            }
        });
        mTvShare = (TextView) findViewById(R.id.ss_tv_share);
        mTvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in mTask like the stream tasks; onTaskResultSuccess checks that mTask is
                // this type before taking a list as circles.
                mTask = new FetchMyCirclesTask(ShootingScreenActivity.this);
                mTask.execute();
            }
        });
        ((HorizontalScrollView) findViewById(R.id.watchers_scroll_layout)).addView(mWatchersLayout);
    }

    private void setFonts() {
        FontsManager.setFont(mTvWatchers, FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvTimer, FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvStart, FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvShare, FontsManager.getMontserratRegular());
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause with a stop in flight, the camera can still be open here; it is kept
        // rather than opened twice.
        if (mCameraManager == null) {
            openCamera();
        }
    }

    /**
     * Opens the camera, lists its qualities (the tallest chosen) and shows its preview at the chosen
     * one.
     */
    private void openCamera() {
        mCameraManager = new CameraManager();
        List<Camera.Size> sizes = VideoSizeHelper.getSupportedVideoSizes(mCameraManager.getCamera().getParameters());
        List<Camera.Size> qualities = VideoSizeHelper.getPSizes(sizes);
        // A copy of the full supported list is used when getPSizes finds no sizes.
        mQualityAdapter = new QualityListAdapter(this, qualities.isEmpty() ? new ArrayList<Camera.Size>(sizes) : qualities);
        mLvQuality.setAdapter(mQualityAdapter);
        Camera.Size size = mQualityAdapter.getSelectedSize();
        // The streamer's resolution follows the adapter's default row before the user taps any
        // row.
        mStreamer.setResolution(size.width, size.height);
        mPreviewHolder.addView(new CameraPreview(this, mCameraManager));
    }

    private void releaseCamera() {
        if (mCameraManager != null) {
            // The preview view goes before the camera is released, and the null field lets
            // onResume open a fresh camera.
            mPreviewHolder.removeAllViews();
            mCameraManager.getCamera().release();
            mCameraManager = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mQualityAdapter.setPositionSelected(position);
        Camera.Size size = mQualityAdapter.getSelectedSize();
        mStreamer.setResolution(size.width, size.height);
        // The camera parameters are rebuilt from the streamer after its resolution changes; the
        // list is hidden while streaming, so this only happens before going live.
        mCameraManager.createCameraParameters(mStreamer);
    }

    /**
     * Asks the server for a stream: into the future event the screen was opened for, or else into a
     * new event at this phone's position.
     */
    private void startStream() {
        // findMyDevice picks this phone's entry from the user's devices; its token goes to either
        // start task.
        DeviceModel device = sDeviceManager.findMyDevice(mUser.getDevices());
        String network = NetworkUtils.getNetworkType(this);
        if (mFutureEvent != null) {
            mTask = new StartStreamTask(this, device.getDeviceToken(), mFutureEvent.getIdentifier(), network);
        } else {
            // GPSHelper gives null for both coordinates when it knows no position, and they are
            // passed on as they are.
            GPSHelper gps = GPSHelper.getInstance(this);
            mTask = new StartStreamWithEventTask(this, StartStreamParams.newStartStreamParamsBuilder()
                    .setDeviceAccessToken(device.getDeviceToken())
                    .setNetworkType(network)
                    .setPosition(gps.getLatitude(), gps.getLongitude())
                    .build());
        }
        mTask.execute();
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        Object content = resultSuccess.getContent();
        // A start result is matched by content type, whichever of the two start tasks ran.
        if (content instanceof StartStreamResult) {
            StartStreamResult result = (StartStreamResult) content;
            mEventIdentifier = result.getEventIdentifier();
            mWebLink = result.getHlsLink();
            startStreamer(result.getStreamLink());
        } else if (mTask instanceof FetchMyCirclesTask && content instanceof List) {
            openShareFragment((List) content);
        }
    }

    private void startStreamer(String streamLink) {
        // Recording needs both the setting and free space; otherwise it is turned off explicitly,
        // since the shared streamer keeps its earlier setting.
        if (SharedPrefs.isRecordingEnabled() && FileUtils.isEnoughSpaceAvailable()) {
            mStreamer.enableRecording();
            // Finished movies land in the local videos directory and come back through
            // onMovieCreated.
            mStreamer.setMovieDirectory(FileUtils.getLocalVideosDir());
            mStreamer.setMovieCreatorCallBack(this);
        } else {
            mStreamer.disableRecording();
        }
        mStreamer.enableAdaptiveBitRate();
        Camera.Size size = mQualityAdapter.getSelectedSize();
        // The selected size is read again here, and this activity is passed as each of the three
        // listeners.
        mStreamer.init(mCameraManager, streamLink, RECORDING_BIT_RATE, VIDEO_BIT_RATE, MIN_BIT_RATE, MAX_BIT_RATE,
                size.width, size.height, this, this, this);
        // Set before startStreamer, because onStreamerStateChanged ignores a streaming state
        // unless mStreaming is already true.
        mStreaming = true;
        mLvQuality.setVisibility(View.GONE);
        mTvStart.setText(R.string.stop);
        mStreamer.startStreamer();
    }

    /**
     * Stops the stream on the phone and on the server and leaves the viewer list. Closing the
     * session also stops the camera preview.
     */
    private void stopStream(boolean closeSession) {
        // Does nothing unless streaming, so the button, the timer, the timeout and onPause can all
        // call it without stopping twice.
        if (mStreaming) {
            mStreaming = false;
            // Marks a stop in flight until the STOPPED state clears it.
            mStopping = true;
            // Cleared so the countdown cannot call onTimeout after the stream has ended.
            if (mTimer != null) {
                mTimer.stopCountDown();
                mTimer = null;
            }
            if (closeSession) {
                mStreamer.stopSession();
            } else {
                mStreamer.stopStreamer();
            }
            if (mViewersChecker != null) {
                // The disconnection task runs without a screen owner, and the field is cleared so
                // the next stream starts without this checker.
                new WatchersCheckerDisconnectionTask(null, mViewersChecker).execute();
                mViewersChecker = null;
            }
            // The viewer list and its views are emptied so the next stream starts with no watchers
            // shown.
            mWatchers.clear();
            mWatchersLayout.removeAllViews();
            mTvShare.setVisibility(View.GONE);
            // The quality list comes back so a new resolution can be picked before the next
            // stream.
            mLvQuality.setVisibility(View.VISIBLE);
            mTvStart.setText(R.string.go_live);
            // Not the screen's task: it has to reach the server even when the screen is closing.
            new StopStreamTask(null, sDeviceManager.findMyDevice(mUser.getDevices()).getDeviceToken(),
                    mEventIdentifier).execute();
        }
    }

    @Override
    public void event(final int newState) {
        // Called by the streamer; the work moves to the UI thread because it changes views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStreamerStateChanged(newState);
            }
        });
    }

    private void onStreamerStateChanged(int newState) {
        // A streaming state counts only while mStreaming is true, so one arriving after a stop has
        // begun starts no timer and no socket.
        if (newState == RtmpStreamer.NEW_STATE_STREAMING && mStreaming) {
            // The countdown runs for the user's stream length and calls onTimeout when it ends.
            mTimer = new ShootingScreenTimer(this, mRelHolder, mTvTimer, mUser.getStreamLength());
            mTimer.startCountDown(this);
            mTvShare.setVisibility(View.VISIBLE);
            connectToSocket();
        } else if (newState == RtmpStreamer.NEW_STATE_STOPPED) {
            // Ready for a second stream.
            mStopping = false;
            mStreamer.reset();
            // If the screen paused during the stop, onPause left the camera open because mStopping
            // was true; it is released here.
            if (!mIsRunning) {
                releaseCamera();
            }
        }
    }

    @Override
    public void onTimeout() {
        // Called by ShootingScreenTimer when its countdown ends.
        stopStream(false);
    }

    @Override
    public void timeout() {
        // The streamer's timeout callback; it moves to the UI thread like event and then stops as
        // the button would.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopStream(false);
            }
        });
    }

    /**
     * Names the movie after its event, where the timeline and the replay find it, and uploads it
     * when the upload setting asks for that.
     */
    @Override
    public void onMovieCreated(String moviePath) {
        File movie = FileUtils.getOutputMediaFile(mEventIdentifier);
        // If the rename fails, the movie stays at moviePath and is not uploaded.
        if (new File(moviePath).renameTo(movie) && FileUtils.needToUploadFile(this)) {
            // The upload gets a new EventModel with only the identifier set.
            EventModel event = new EventModel();
            event.setIdentifier(mEventIdentifier);
            UploadService.startUploadService(this, movie, event, 0, true, true);
        }
    }

    private void openShareFragment(List circles) {
        Bundle args = new Bundle();
        // The circle list goes into the Bundle as a Serializable; mWebLink holds the start
        // result's HLS link.
        args.putSerializable(ShareCircleFragment.LIST_CIRCLES, (Serializable) circles);
        args.putString(ShareCircleFragment.RTMP_LINK, mWebLink);
        ShareCircleFragment fragment = new ShareCircleFragment();
        fragment.setArguments(args);
        ViewManager.openFragment(fragment, ShareCircleFragment.FRAGMENT_TAG, this, R.anim.fadein, 0, 0,
                R.anim.fadeout, R.id.rel_holder);
    }

    @Override
    protected void connectToSocket() {
        // Joins the watchers socket in STREAM mode for the current event.
        connectToSocket(WatchersCheckParams.MyActionType.STREAM, mEventIdentifier);
    }

    @Override
    public void onSocketConnectionError(int errorCode) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // A stream ends with the screen; the camera is freed once it has stopped.
        if (mStreaming) {
            stopStream(true);
        } else if (!mStopping) {
            // Only when no stop is in flight; otherwise the STOPPED state frees the camera once
            // mIsRunning is false.
            releaseCamera();
        }
    }

    @Override
    public void onBackPressed() {
        // Open fragments, such as the share list, are closed before the screen itself.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            // Opened from a notification, nothing lies beneath: the home screen comes first.
            if (mFromNotification) {
                startActivity(new Intent(this, HomeScreenActivity.class));
            }
            finish();
        }
    }
}
