/*
 * Moves the last child sideways with setTranslationX, between 0 (closed) and minus the first
 * child's width (open), following horizontal drags. trackDrag is shared by onInterceptTouchEvent
 * and onTouchEvent: it records the down point, decides when a move becomes a drag, clamps the
 * translation and on release picks open or close. slideTo then animates or sets the position and,
 * when it ends, records mOpen and notifies the listeners. Swiping needs mSwipeEnabled and at least
 * two children, and the listener list is copied before each notification so a listener can change
 * the list while being called.
 */
package uk.co.ee.soldatia.views.swipe_layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose top view (the last child) slides left under the finger to show the view beneath it
 * (the first child, laid at the row's right end). Released past half of that view's width, the
 * row opens; otherwise it closes again. Listeners hear the start of an opening, the open and the
 * close.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final int ANIMATION_DURATION = 200;

    private final List<SwipeListener> mSwipeListeners = new ArrayList<SwipeListener>();
    private final int mTouchSlop;
    /**
     * When false, or with fewer than two children, touches get the plain FrameLayout handling.
     */
    private boolean mSwipeEnabled = true;
    private boolean mDragging;
    /**
     * Set only when a slide ends, so during an animation it still holds the previous state.
     */
    private boolean mOpen;
    private float mDownX;
    private float mDownY;
    /**
     * Translation of the top view at the down event, so a drag that starts from the open position
     * continues from there.
     */
    private float mStartTranslation;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        mSwipeListeners.add(listener);
    }

    public void removeAllSwipeListeners() {
        mSwipeListeners.clear();
    }

    private void open(boolean smooth) {
        slideTo(-getBottomView().getWidth(), smooth, true);
    }

    public void close(boolean smooth) {
        slideTo(0, smooth, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only once trackDrag reports a drag, so taps and vertical scrolls still reach
        // the children.
        return canSwipe() && trackDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onTouchEvent(ev);
        }
        // Read before trackDrag, which may set mDragging on this very event.
        boolean wasDragging = mDragging;
        if (trackDrag(ev)) {
            if (!wasDragging) {
                // The press becomes a drag: the row's own click is called off.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
        } else {
            // Events that are not part of a drag get the normal view handling, so the row can
            // still be clicked.
            super.onTouchEvent(ev);
        }
        return true;
    }

    private boolean canSwipe() {
        return mSwipeEnabled && getChildCount() > 1;
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    /**
     * Follows a horizontal drag of the top view. Returns true while a drag is under way.
     */
    private boolean trackDrag(MotionEvent ev) {
        View surface = getSurfaceView();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartTranslation = surface.getTranslationX();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // The move must pass the touch slop and be more horizontal than vertical: with a
                // 16 px slop, dx 20 and dy 10 starts a drag, while dx 20 and dy 25 leaves the
                // gesture to the parent.
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    if (getParent() != null) {
                        // Keeps a scrolling parent, such as a list, from taking the rest of the
                        // gesture once the row is being dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // onStartOpen fires only when a drag begins from the closed state.
                    if (!mOpen) {
                        for (SwipeListener listener : new ArrayList<SwipeListener>(mSwipeListeners)) {
                            listener.onStartOpen(this);
                        }
                    }
                }
                if (mDragging) {
                    float maxOffset = getBottomView().getWidth();
                    // Clamped between minus the bottom view's width and zero: with a 200 px bottom
                    // view and a start of -200, dx +50 gives -150, while dx -30 stays at -200.
                    surface.setTranslationX(Math.max(-maxOffset, Math.min(0, mStartTranslation + dx)));
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                // With a 200 px bottom view, a release at -120 opens (120 is over 100) and a
                // release at -80 closes.
                if (-surface.getTranslationX() > getBottomView().getWidth() / 2f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
            default:
                return mDragging;
        }
    }

    private void slideTo(float translation, boolean smooth, final boolean open) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        // Listeners hear only of a real change in position or open state; mOpen is recorded either
        // way.
        final boolean moved = surface.getTranslationX() != translation || mOpen != open;
        Runnable end = new Runnable() {
            @Override
            public void run() {
                mOpen = open;
                if (!moved) {
                    return;
                }
                for (SwipeListener listener : new ArrayList<SwipeListener>(mSwipeListeners)) {
                    if (open) {
                        listener.onOpen(SwipeLayout.this);
                    } else {
                        listener.onClose(SwipeLayout.this);
                    }
                }
            }
        };
        // Cancels a slide already running; a cancelled animation skips its end action, so only the
        // newest slide updates mOpen and notifies.
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(translation).setDuration(ANIMATION_DURATION).withEndAction(end);
        } else {
            surface.setTranslationX(translation);
            // Without animation the end steps run at once, before slideTo returns.
            end.run();
        }
    }
}
