/*
 * Shows the people watching an event as a row of picture circles and animates a circle when that
 * watcher sends a like. A subclass assigns mInflater and mTvWatchers, calls findViews, then calls
 * connectToSocket with an action and an event identifier. The socket client built there reports
 * audience changes and likes back through the callback methods, which hand the work to the UI
 * thread. Audience changes are reconciled against mWatchers, and each circle is tagged with its
 * watcher's id so that a like can find its circle by tag. A separate private simulation path fills
 * the row with sample circles and drives likes from timers.
 */
package uk.co.ee.soldatia.activities;

import android.animation.LayoutTransition;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckParams;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersChecker;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerCallback;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerImpl;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerImpl.Watcher;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.views.CircularImageView;

public abstract class BaseWatchersCheckerActivity extends BaseWakefulActivity implements WatchersCheckerCallback {

    /**
     * Only read in this class, so the subclass must assign it before findViews or any watcher is
     * added.
     */
    protected LayoutInflater mInflater;
    protected TextView mTvWatchers;
    /**
     * Replaced by each connectToSocket call that finds a device; volatile so a reference written
     * on one thread is seen by the others.
     */
    protected volatile WatchersChecker mViewersChecker;

    protected LinearLayout mWatchersLayout;

    /**
     * Watchers currently drawn, in the order they were added; only its size is compared with each
     * incoming list to choose between adding and removing.
     */
    protected LinkedList<Watcher> mWatchers = new LinkedList<>();

    /**
     * The row is inflated with no parent, so the subclass has to attach mWatchersLayout itself.
     * With the appear and disappear animators set to null, an added or removed circle shows or
     * vanishes at once, while its neighbours slide into place over 500 ms with no start delay.
     */
    protected void findViews() {
        mWatchersLayout = (LinearLayout) mInflater.inflate(R.layout.watchers_layout, null);

        LayoutTransition transition = new LayoutTransition();
        transition.setDuration(500);
        transition.setAnimator(LayoutTransition.DISAPPEARING, null);
        transition.setAnimator(LayoutTransition.APPEARING, null);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);

        mWatchersLayout.setLayoutTransition(transition);
    }

    @Override
    public void onViewersAudienceChanged(final String eventId, final List<Watcher> watchers) {
        // Views may only be touched on the UI thread, so the count and the row update are posted
        // there whatever thread the checker calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvWatchers.setText(String.valueOf(watchers.size()));
                watcherListChanged(watchers);
            }
        });
    }

    protected abstract void connectToSocket();

    /**
     * Joins the event's viewer list as the given action. Connects only while running and with an
     * identifier; if no device of this user is found, no socket is opened.
     */
    protected void connectToSocket(WatchersCheckParams.MyActionType actionType, String eventIdentifier) {
        if (mIsRunning && eventIdentifier != null) {
            DeviceModel device = sDeviceManager.findMyDevice(mUser.getDevices());
            if (device != null) {
                WatchersCheckParams params = WatchersCheckParams.newBuilder()
                        .setActionType(actionType)
                        .setAppId("YOUR_APP_ID")
                        .setDeviceToken(device.getDeviceToken())
                        .setEventIdentifier(eventIdentifier)
                        .setUserIdentifier(mUser.getUserIdentifier())
                        .build();
                // The activity itself is passed as the callback, so audience and like events come
                // back to onViewersAudienceChanged and onWatcherLiked.
                mViewersChecker = new WatchersCheckerImpl(params, this, RequestManager.WEB_SOCKET_URL);
                mViewersChecker.connect();
            }
        }
    }

    @Override
    public abstract void onSocketConnectionError(int errorCode);

    /* --- Simulation code --- */
    private void addWatcher(){
        final List<View> users = new ArrayList<View>();

        RelativeLayout watcherCircle = (RelativeLayout) mInflater.inflate(R.layout.watcher_circle, null);
        watcherCircle.setTag("-1watcherCircle-1");

        CircularImageView watchersPicture = (CircularImageView)
                watcherCircle.findViewById(R.id.watcher_picture);

        String imageLink = "android.resource://uk.co.ee.soldatia/drawable/a5";
        PicturesHelper.setEpgPic(imageLink, BaseWatchersCheckerActivity.this, watchersPicture);
        mWatchersLayout.removeAllViews();
        mWatchersLayout.addView(watcherCircle);

        users.add(watcherCircle);
        final LayoutInflater layoutInflater = LayoutInflater.from(this);

        int delay = 0;

        for (int i = 0; i < 15; i++){

            final int index = i;

            final int picIndex;
            // Pictures cycle through five drawables: i = 7 gives 7 % 5 = 2; for i below 5 both
            // branches give the same value.
            if (i < 5){
                picIndex = i;
            }else{
                picIndex = i%5;
            }

            // The delay is also stored in delay, so after the loop it holds the last value, 14 *
            // 50 + 5000 = 5700 ms.
            mWatchersLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout watcherCircle = (RelativeLayout)
                            layoutInflater.inflate(R.layout.watcher_circle, null);

                    watcherCircle.setTag(new String(index + "watcherCircle" + index));

                    CircularImageView watchersPicture = (CircularImageView)
                            watcherCircle.findViewById(R.id.watcher_picture);

                    String imageLink = "android.resource://uk.co.ee.soldatia/drawable/a" + picIndex;
                    PicturesHelper.setEpgPic(imageLink, BaseWatchersCheckerActivity.this, watchersPicture);
                    mWatchersLayout.addView(watcherCircle, 0);

                    users.add(watcherCircle);
                }
            }, delay = i*50 + 5000);

        }

        // Sixteen entries, one per circle: the first like timer starts at 5700 ms and the last at
        // 5700 + 15 * 1000 = 20700 ms, after every circle has been added to users.
        for (int i = 0; i < 16; i++){

            final int index = i;
            mWatchersLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View testView = users.get(index);
                    testLike(testView);
                }
            }, delay + i * 1000);
        }
    }

    /**
     * Calls watcherLiked with the view's tag on every tick until 300000 ms have passed; the tick
     * interval is picked once per timer as nextInt(501) + 1500, giving 1500 to 2000 ms.
     */
    private void testLike(View view){
        final Random rand = new Random();
        final String tag = (String) view.getTag();
        new CountDownTimer(300000, rand.nextInt(501) + 500 + /*min ms for every user*/ 1000) {

            public void onTick(long millisUntilFinished) {
                watcherLiked(tag);
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Only the size difference is looked at: a longer list adds every entry not shown yet, a
     * shorter one removes one missing watcher, and a list of equal size changes nothing even if
     * its members differ. The incoming list has to be a LinkedList because of the casts.
     * Synchronized on the activity, as is watcherLiked.
     */
    private synchronized void watcherListChanged(List<Watcher> watchers) {
        if (watchers.size() > mWatchers.size()) {
            addWatchers((LinkedList<Watcher>) watchers);
        }
        else if (watchers.size() < mWatchers.size()) {
            removeWatcher((LinkedList<Watcher>) watchers);
        }
    }

    /**
     * With nothing shown yet the whole list is added in order; otherwise every entry not shown yet
     * is added. For example, 3 shown and 5 received adds the two new ones.
     */
    private void addWatchers(LinkedList<Watcher> watchers) {
        if (mWatchers.size() == 0) {
            for (Watcher watcher : watchers) {
                addWatcher(watcher);
            }
        } else {
            // remove uses Watcher equality, so a watcher counts as shown when an equal one is in
            // mWatchers.
            LinkedList<Watcher> newWatchers = new LinkedList<>(watchers);
            for (Watcher watcher : mWatchers) {
                newWatchers.remove(watcher);
            }
            for (Watcher watcher : newWatchers) {
                addWatcher(watcher);
            }
        }
    }

    /**
     * The watcher's id becomes the circle's tag, the key that removeWatcher and watcherLiked look
     * the circle up by.
     */
    private void addWatcher(Watcher watcher) {
        mWatchers.addLast(watcher);
        RelativeLayout watcherCircle = (RelativeLayout) mInflater
                .inflate(R.layout.watcher_circle, null);
        watcherCircle.setTag(watcher.getId());
        CircularImageView overlay = (CircularImageView) watcherCircle
                .findViewById(R.id.watcher_picture);
        PicturesHelper.setEpgPic(watcher.getImageLink(), BaseWatchersCheckerActivity.this, overlay);
        mWatchersLayout.addView(watcherCircle);
    }

    /**
     * Removes only the first shown watcher missing from the new list; if several left at once, the
     * others stay until a later, shorter list arrives.
     */
    private void removeWatcher(LinkedList<Watcher> watchers) {
        Watcher watcherToRemove = null;
        watchers.contains(watcherToRemove);
        for (Watcher watcher : mWatchers) {

            if (!watchers.contains(watcher)) {
                mWatchersLayout.removeView(mWatchersLayout
                        .findViewWithTag(watcher.getId()));
                watcherToRemove = watcher;
                break;
            }
        }
        mWatchers.remove(watcherToRemove);
    }

    @Override
    public void onWatcherLiked(final String watcherIdentifier) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                watcherLiked(watcherIdentifier);
            }
        });
    }

    /**
     * Makes the liked watcher's picture hop. A circle that is not first fades out over 50 ms,
     * moves to the front of the row, then jumps up while fading in; a circle already first jumps
     * at once. When the jump-up set ends, the bounce-down animation brings the picture back. An id
     * with no circle only logs the tags currently in the row and returns.
     */
    private synchronized void watcherLiked(String watcherIdentifier) {
        final View likedView = mWatchersLayout.findViewWithTag(watcherIdentifier);

        if (likedView == null){
            Logger.e(TAG, "================================");
            Logger.e(TAG, "watcherIdentifier = " + watcherIdentifier);
            Logger.e(TAG, "likedView == null");
            Logger.e(TAG, "likedView child count = " + mWatchersLayout.getChildCount());
            Logger.e(TAG,"likedView children TAGs:");
            for (int i = 0; i < mWatchersLayout.getChildCount(); i++){
                Logger.e(TAG,"child(" + i + ") " + mWatchersLayout.getChildAt(i).getClass().getName() +" TAG = " + mWatchersLayout.getChildAt(i).getTag());
            }
            Logger.e(TAG, "================================");
            return;
        }

        final View watcherPicture = likedView.findViewById(R.id.watcher_picture);

        final Animation anim = new TranslateAnimation(0, 0,
                -getResources().getDimension(R.dimen.watcher_picture_jump), 0);

        anim.setInterpolator(new BounceInterpolator());
        anim.setDuration(getResources().getInteger(R.integer.anim_jump_time));

        // setDuration on the set applies to every animation added to it, so the jump and any
        // fade-in both last 100 ms, and true makes them share one interpolator.
        final AnimationSet set = new AnimationSet(true);
        set.setDuration(100);
        set.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                watcherPicture.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }
        });


        Animation tranAnim = new TranslateAnimation(0, 0, 0,
                -getResources().getDimension(R.dimen.watcher_picture_jump));

        tranAnim.setDuration(100);
        set.addAnimation(tranAnim);

        // The circle is moved only after the fade-out has hidden it, so the move to the front is
        // not seen.
        if (!mWatchersLayout.getChildAt(0).equals(likedView)) {

            AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
            fadein.setDuration(100);
            set.addAnimation(fadein);

            AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
            fadeout.setDuration(50);
            fadeout.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Checked again because another like may have moved a circle to the front, or
                    // the watcher may have left, during the 50 ms fade.
                    if (likedView.getParent() == mWatchersLayout && !mWatchersLayout.getChildAt(0).equals(likedView)) {
                        mWatchersLayout.removeView(likedView);
                        mWatchersLayout.addView(likedView, 0);
                    }
                    watcherPicture.startAnimation(set);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }
            });
            watcherPicture.startAnimation(fadeout);
        }
        else {
            // If an earlier animation is still attached to the picture, a fade-in is added to the
            // set; otherwise the set only jumps.
            if (watcherPicture.getAnimation() != null) {
                AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
                fadein.setDuration(100);
                set.addAnimation(fadein);
                watcherPicture.startAnimation(set);
            } else {
                watcherPicture.startAnimation(set);
            }
        }
    }
}
