/*
 * Shows one event's sharing and upload settings: its name, a preview image loaded from the server,
 * the circles it is shared with, and the upload state of its local video. On each resume it runs a
 * chain of async tasks: circles (only if the static cache is empty), then event info, then folder
 * info. Each result arrives in onTaskResultSuccess, which tells the results apart by the type of
 * mTask. Between onStart and onStop the fragment binds to UploadService to show and toggle this
 * event's upload. On detach it reports a changed circle selection to the host and hides its
 * container.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.CirclesListAdapter;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchMyCirclesTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventFolderInfo;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventInfoTask;
import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.circle_utils.CircleUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_results.EventFolderInfoResult;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.services.UploadService;

public class OneVideoFragment extends BaseAsyncFragment implements View.OnClickListener, ServiceConnection {
    public static final String KEY_EVENT = "event";
    private TextView mTvEventName;
    private EventModel mEvent;
    private ListView mListView;
    /**
     * Static cache shared by every instance; while non-null, onResume skips the circles fetch and
     * starts the chain at event info.
     */
    public static List<CircleModel> sCircles;
    private OnDetachListener mCallback;
    private ViewGroup mParent;
    private ProgressBar mUploadProgress;
    private ImageView mUploadButton;
    /**
     * Bytes the server already holds, taken from folder info or from updateUploadProgress;
     * startUpload hands this count to UploadService.
     */
    private long mUploadedBytes;
    private UploadService mUploadService;
    /**
     * Set from folder info: true when the server reports a preview size above zero, so startUpload
     * does not request the preview again.
     */
    private boolean mIsPreviewUploaded;

    /**
     * The event travels in the arguments bundle, and restoreData reads it back in onCreateView, so
     * instances must be built here.
     */
    public static OneVideoFragment createInstance(EventModel event) {
        OneVideoFragment result = new OneVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_EVENT, event);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so onDetach can hide this container and reveal its sibling list.
        mParent = container;
        mRootView =  inflater.inflate(R.layout.fragment_popup_video_settings, container, false);
        findViews();
        setFonts();
        // Must follow findViews, because it writes into mTvEventName, and precede prepareImage,
        // which needs mEvent's identifier.
        restoreData();
        setClickListeners();
        prepareImage();
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the binding made in onStart.
        getActivity().unbindService(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no cached circles the chain is circles, event info, folder info; otherwise it
        // starts at event info.
        if (sCircles == null) {
            restoreCircles();
        } else {
            restoreEventInfo();
        }

    }

    private void bindService() {
        Intent intent = new Intent(getActivity(), UploadService.class);
        // Without BIND_AUTO_CREATE the binding does not start the service; onServiceConnected
        // fires only while UploadService is running.
        getActivity().bindService(intent, this, Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    private void restoreEventInfo() {
        // Each fetch replaces mTask, and onTaskResultSuccess routes results by mTask's type, so
        // only the latest task's result is handled correctly.
        mTask = new FetchEventInfoTask(this, mEvent.getIdentifier());
        mTask.execute();
    }

    private void restoreCircles() {
        mTask = new FetchMyCirclesTask(this);
        mTask.execute();
    }

    private void restoreFolderInfo() {
        mTask = new FetchEventFolderInfo(this, mEvent.getIdentifier());
        mTask.execute();
    }

    private void restoreData() {
        mEvent = (EventModel) getArguments().getSerializable(KEY_EVENT);
        mTvEventName.setText(mEvent.getName());
        mRootView.findViewById(R.id.fps_iv_delete).setTag(mEvent);
    }

    private void setClickListeners() {
        mRootView.findViewById(R.id.fps_iv_close).setOnClickListener(this);
        mRootView.findViewById(R.id.rel_holder).setOnClickListener(this);
    }

    private void findViews() {
        mTvEventName = (TextView) mRootView.findViewById(R.id.fps_event_name);
        mListView = (ListView) mRootView.findViewById(R.id.fps_lv_circles);
        mUploadProgress = (ProgressBar) mRootView.findViewById(R.id.fps_pb_upload_progress);
        mUploadButton = (ImageView) mRootView.findViewById(R.id.fps_iv_upload);
    }

    private void prepareImage() {
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.fps_iv_image);
        // Builds BASE_URL + "/en/file/<identifier>/jpeg"; the placeholder is shown while Picasso
        // loads it.
        Uri uri = Uri.parse(RequestManager.BASE_URL + "/en/file/" + mEvent.getIdentifier() + "/jpeg");
        Picasso.with(getActivity()).load(uri).placeholder(R.drawable.preview_paceholder).into(imageView);
    }

    private void prepareListView() {
        if(sCircles != null) {
            // Circles left out by filterEmptyCircles are not listed; the event's circle ids tell
            // the adapter which rows start selected.
            List<CircleModel> circleModels = CircleUtils.filterEmptyCircles(sCircles);
            CirclesListAdapter adapter = new CirclesListAdapter(getActivity(), circleModels, mEvent.getCircleIds());
            mListView.setAdapter(adapter);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnDetachListener) {
            mCallback = (OnDetachListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mCallback != null) {
            // The host is told only when the adapter's selection differs from the event's stored
            // circle ids. With no adapter yet, nothing is reported.
            CirclesListAdapter adapter = (CirclesListAdapter) mListView.getAdapter();
            if(adapter != null) {
                List<Integer> circleIds = adapter.getSelectedCirclesIds();
                List<Integer> oldIds = mEvent.getCircleIds();
                if (!CircleUtils.areCircleIdsEquals(circleIds, oldIds) && mCallback != null) {
                    mCallback.onVideoSettingsFragmentDetached(circleIds, mEvent);
                }
            }
        }
        // Uses the container saved in onCreateView; its parent must contain amp_list, which
        // becomes visible again.
        mParent.setVisibility(View.GONE);
        ((View)(mParent.getParent())).findViewById(R.id.amp_list).setVisibility(View.VISIBLE);
    }

    private void setFonts() {
        mTvEventName.setTypeface(FontsManager.getMontserratRegular());
        ((TextView)mRootView.findViewById(R.id.fps_tv_you_share_this_with)).setTypeface(FontsManager.getMontserratRegular());
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess result) {
        if(mTask instanceof FetchEventInfoTask) {
            // The refreshed event replaces the one from the arguments, so the list reflects the
            // server's circle ids before folder info is fetched.
            mEvent = (EventModel) result.getContent();
            prepareListView();
            restoreFolderInfo();
        } else if(mTask instanceof FetchMyCirclesTask) {
            @SuppressWarnings("unchecked")
            List<CircleModel> content = (List<CircleModel>) result.getContent();
            // Filling the static cache lets later resumes of any instance skip this fetch.
            sCircles = content;
            restoreEventInfo();
        } else if(mTask instanceof FetchEventFolderInfo) {
            EventFolderInfoResult folderInfo = (EventFolderInfoResult) result.getContent();
            mIsPreviewUploaded = folderInfo.getPreviewSize() > 0;
            restoreUploadState(folderInfo);
        }
    }

    private void restoreUploadState(EventFolderInfoResult folderInfo) {
        // With no local video, progress is zeroed and the upload button gets no listener. The same
        // holds at 100 percent or more, when the button stays inert.
        File localVideo = FileUtils.findLLVideoOnLocal(mEvent.getIdentifier());
        mUploadedBytes = folderInfo.getVideoSize();
        if(localVideo == null) {
            mUploadProgress.setProgress(0);
        } else {
            mUploadedBytes = folderInfo.getVideoSize();
            long videoSize = localVideo.length();
            // Multiplying before dividing keeps integer precision. For example, 2,500,000 of
            // 10,000,000 bytes gives 25. An empty file, still being written, counts as 0.
            int uploadedPercent = videoSize > 0 ? (int) (mUploadedBytes * 100 / videoSize) : 0;
            mUploadProgress.setProgress(uploadedPercent);
            if(uploadedPercent < 100) {
                mUploadButton.setOnClickListener(this);
                if (isCurrentEventVideoUploading()) {
                    // The pause icon shows that the bound service is uploading this event right
                    // now.
                    mUploadButton.setImageResource(R.drawable.btn_upload_pause);
                } else {
                    mUploadButton.setImageResource(R.drawable.btn_upload_video);
                }
            }
        }
    }

    private void checkCurrentUploading() {
        // Runs once the service connects; if it is uploading this event, the button shows pause
        // and progress restarts at 0 until updateUploadProgress reports.
        String uploadingIdentifier = mUploadService.getCurrentEventIdentifierUploading();
        if(uploadingIdentifier != null && uploadingIdentifier.equals(mEvent.getIdentifier())) {
            mUploadButton.setImageResource(R.drawable.btn_upload_pause);
            mUploadProgress.setProgress(0);
        }
    }

    /**
     * Updates for other events are ignored; the stored byte count lets a later startUpload pass on
     * what the server already holds.
     */
    public void updateUploadProgress(String identifier, long uploadedBytes, int progress) {
        if(mEvent.getIdentifier().equals(identifier)) {
            mUploadedBytes = uploadedBytes;
            mUploadProgress.setProgress(progress);
            if(progress >= 100) {
                mUploadButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fps_iv_close:
            case R.id.rel_holder:
                // Closing is blocked with a toast while the list has zero circles selected; that
                // break leaves the switch before popBackStack. Before the list has an adapter, the
                // fragment closes freely.
                CirclesListAdapter adapter = (CirclesListAdapter) mListView.getAdapter();
                if(adapter != null) {
                    List<Integer> selectedIds = adapter.getSelectedCirclesIds();
                    if (selectedIds.isEmpty()) {
                        Context context = getActivity();
                        Toast.makeText(context, context.getResources().getString(R.string.select_one_circle), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                getFragmentManager().popBackStack();
                break;
            case R.id.fps_iv_upload:
                // Toggles: stops the running upload of this event, or starts one, and swaps the
                // icon to match.
                if(isCurrentEventVideoUploading()) {
                    mUploadService.stopCurrentUpload();
                    mUploadButton.setImageResource(R.drawable.btn_upload_video);
                } else {
                    startUpload();
                    mUploadButton.setImageResource(R.drawable.btn_upload_pause);
                }
                break;
        }
    }

    private boolean isCurrentEventVideoUploading() {
        // False until the service is bound.
        return mUploadService != null && mUploadService.isEventVideoUploading(mEvent.getIdentifier());
    }

    private void startUpload() {
        File videoFile = FileUtils.findLLVideoOnLocal(mEvent.getIdentifier());
        if(videoFile != null) {
            // The preview is requested only when folder info showed none on the server.
            boolean uploadPreview = !mIsPreviewUploaded;
            UploadService.startUploadService(getActivity(), videoFile, mEvent, mUploadedBytes, uploadPreview, true);
            // Binds again so the connection forms now that the service has been started.
            bindService();
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_video_to_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host activity; the new circle ids come from the adapter, and the event is
     * the one shown.
     */
    public interface OnDetachListener {
        void onVideoSettingsFragmentDetached(List<Integer> circleIds, EventModel event);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be UploadService's own binder, since it is cast to UploadServiceBinder.
        mUploadService = ((UploadService.UploadServiceBinder)service).getService();
        if(mUploadService != null) {
            checkCurrentUploading();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
