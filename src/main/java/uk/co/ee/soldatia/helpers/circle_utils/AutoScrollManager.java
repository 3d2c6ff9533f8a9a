/*
 * Scrolls a ScrollView on its own while a drag sits in the top or bottom fifth of the screen. init
 * must run first to store the scroll view and work out the thresholds from the screen height. Each
 * drag position passed to manageAutoScroll is turned into a screen coordinate, which sets the
 * scroll direction and a "required" flag. A self-reposting runnable then moves the view by a fixed
 * step until a later call clears that flag. A single shared instance holds all of this state.
 */
package uk.co.ee.soldatia.helpers.circle_utils;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.ScrollView;

import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class AutoScrollManager {

  private static AutoScrollManager sInstance;

  /**
   * Creates the instance on the first call, so every caller works on the same scroll view, flags
   * and thresholds.
   */
  public static AutoScrollManager getInstance() {
    if (sInstance == null) {
      sInstance = new AutoScrollManager();
    }
    return sInstance;
  }

  private AutoScrollManager() {
  }

  /**
   * Pixels scrolled per step
   */
  private static int SCROLL_STEP = 5;
  /**
   * Delay in milliseconds between scroll steps
   */
  private static int DELAY_TIME = 5;

  private ScrollView mScrollView;
  private Context mContext;
  private int mScreenHeight;
  private int mBottomTreshold;
  private int mTopTreshold;
  private int mCurrentInputY;
  private int mCurrentAction;
  private boolean mScrolling = false;
  private boolean mAutoScrollRequired = false;
  private boolean mScrollDown = true;
  private int mCurrentY;

  public void init(ScrollView scrollView) {
    mScrollView = scrollView;
    mContext = mScrollView.getContext();
    mScreenHeight = DimensionsHandler.getScreenHeightPixels(mContext);
    mAutoScrollRequired = false;
    initTresholds();
  }

  private void initTresholds() {
    // Integer pixel thresholds: for a 1920 px screen, the bottom zone starts at 1920 - 384 = 1536
    // and the top zone ends at 384.
    mBottomTreshold = mScreenHeight - (mScreenHeight / 5);
    mTopTreshold = mScreenHeight / 5;
  }

  public void manageAutoScroll(int y, View viewReceivedDrag, int action) {
    // The flag is cleared before each decision, so any position outside the edge zones stops the
    // running scroller on its next step. Before init, mScrollView is null and nothing happens.
    mAutoScrollRequired = false;
    if (mScrollView != null) {
      int[] xy = new int[2];
      //this gets the screen coordinates of the view that received the drag
      viewReceivedDrag.getLocationOnScreen(xy);
      // y is relative to the view that got the event, so the view's screen top is added to compare
      // against the screen thresholds; a view at 300 with y 100 gives 400.
      int viewPosition = xy[1] + y;

      mCurrentInputY = viewPosition;
      mCurrentAction = action;

      determineAutoScrollRequired();

      // mScrolling prevents a second runnable from being posted. The running one reads mScrollDown
      // on each step, so a change of direction takes effect without reposting.
      if (!mScrolling && mAutoScrollRequired) {
        mScrollView.post(mScroller);
      }
    }
  }

  private Runnable mScroller = new Runnable() {

    @Override
    public void run() {
      if (mAutoScrollRequired) {
        mScrolling = true;
        mCurrentY = mScrollView.getScrollY();
        if (mScrollDown) {
          mCurrentY = mCurrentY + SCROLL_STEP;
        }
        else {
          mCurrentY = mCurrentY - SCROLL_STEP;
        }
        mScrollView.scrollTo(0, mCurrentY);
        // 5 px every 5 ms, as long as the flag stays set; once it is cleared, the else branch
        // resets mScrolling so a later call can post again.
        mScrollView.postDelayed(this, DELAY_TIME);
      }
      else {
        mScrolling = false;
      }

    }
  };

  private void determineAutoScrollRequired() {
    // Start, end, drop and exit events never scroll, whatever the position. The top zone is
    // checked before the bottom zone.
    if (analyzeByAction()) {
      mAutoScrollRequired = false;
    }
    else if (mCurrentInputY <= mTopTreshold) {
      mScrollDown = false;
      mAutoScrollRequired = true;
    }
    else if (mCurrentInputY >= mBottomTreshold) {
      mScrollDown = true;
      mAutoScrollRequired = true;
    }
    else {
      mAutoScrollRequired = false;
    }
  }

  private boolean analyzeByAction() {
    boolean byAction = mCurrentAction == DragEvent.ACTION_DRAG_ENDED ||
        mCurrentAction == DragEvent.ACTION_DROP ||
        mCurrentAction == DragEvent.ACTION_DRAG_STARTED;
    boolean byActionAndView = mCurrentAction == DragEvent.ACTION_DRAG_EXITED;
    return (byAction || byActionAndView);
  }
}
