/*
 * A small state machine for two kinds of drag on the circles pad. A long click on an ordinary
 * circle starts a circle drag; a touch-down on the camera icon starts a camera drag. onDrag sends
 * each event to a handler chosen by the target view: a circle, the layout holder or the recycle
 * bin. Drops and ends reset the state to nothing. Camera drags also drive AutoScrollManager, and
 * the outcomes are reported through the three listener interfaces.
 */
package uk.co.ee.soldatia.helpers.circle_utils;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.views.circles.CircleVisual;
import uk.co.ee.soldatia.views.circles.CirclesPad;

/**
 * This class takes care of handling the drag events. When a drag is initiated it
 * changes {@code mCurrentState} to reflect the currently performing drag type.
 *
 */
public class CirclesDragManager implements View.OnDragListener, View.OnTouchListener, View.OnLongClickListener {

  /**
   * The drag state for the circle
   */
  public static final int DRAGGING_CIRCLE = 1;
  /**
   * The drag state for the camera view
   */
  public static final int DRAGGING_CAMERA = 2;
  /**
   * The drag state it doesn't drag anything
   */
  public static final int DRAGGING_NOTHING = 0;

  /**
   * Starts at 0, which is DRAGGING_NOTHING; only one drag is tracked at a time.
   */
  private int mCurrentState;
  private CirclesPad mCirclesPad;
  /**
   * The model of the circle holding the camera icon when the camera drag began; it is sent to the
   * listener together with the drop target.
   */
  private CircleModel mOldDefault;
  private CircleModel mNewDefault;
  /**
   * The view hidden by startDragView; it is made visible or dropped when the drag finishes.
   */
  private View mViewOnDrag;
  private OnCircleDragListener mCircleDragListener;
  private OnCircleDeleteListener mCircleDeleteListener;
  private OnNewDefaultListener mNewDefaultListener;

  public CirclesDragManager(CirclesPad circlesPad) {
    this.mCirclesPad = circlesPad;
  }

  @Override
  public boolean onLongClick(View v) {
    boolean handled = false;
    if (v instanceof CircleVisual) {
      // Default, Facebook and "me" circles cannot be dragged, and a long click during another drag
      // is ignored.
      if (mCurrentState == DRAGGING_NOTHING) {
        CircleModel circleModel = ((CircleVisual) v).getCircleModel();
        boolean isDefault = circleModel.isDefault();
        boolean isFriends = circleModel.isFacebook();
        boolean isMe = circleModel.isMe();

        if (!isDefault && !isFriends && !isMe) {
          startDragView(v);
          mCurrentState = DRAGGING_CIRCLE;
          notifyDragStarted();
          handled = true;
        }
      }
    }
    return handled;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean handled = false;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if (v.getId() == CirclesFactory.CAMERAVIEW_ID) {
        if (mCurrentState == DRAGGING_NOTHING) {
          // The camera icon's parent is the CircleVisual the factory added it to, so its model is
          // the current default.
          mOldDefault = ((CircleVisual) v.getParent()).getCircleModel();
          startDragView(v);
          mCurrentState = DRAGGING_CAMERA;
          handled = true;
        }
      }
    }
    return handled;
  }

  @Override
  public boolean onDrag(View v, DragEvent event) {
    int action = event.getAction();

    if (mCurrentState == DRAGGING_CAMERA) {
      // Every event of a camera drag, on any view, goes to the scroller, so drop, end and exit
      // events stop scrolling.
      manageAutoScroll(event, v);
    }

    if (v instanceof CircleVisual) {
      handleDragOverCircle((CircleVisual) v, action);
    }
    else if (v.getId() == R.id.rel_holder) {
      handleDragOverLayout(action);
    }
    else if (v.getId() == R.id.ac_rel_add_button) {
      handleDragOverRecycleBin(action);
    }
    // Returning true for every event keeps the system delivering the rest of this drag to these
    // views.
    return true;
  }

  private void manageAutoScroll(DragEvent event, View viewReceivedDrag) {
    int y = (int) event.getY();
    AutoScrollManager.getInstance().manageAutoScroll(y, viewReceivedDrag, event.getAction());
  }

  private void handleDragOverCircle(CircleVisual circle, int action) {
    if (mCurrentState == DRAGGING_CAMERA) {
      switch (action) {
        case DragEvent.ACTION_DROP:

          circle.setBackgroundResource(R.drawable.circle_selector_red_white_p);
          circle.getCircleModel().setDefault(true);
          mNewDefault = circle.getCircleModel();

          if (mNewDefaultListener != null) {
            mNewDefaultListener.onNewDefault(mOldDefault, mNewDefault);
          }

          mCirclesPad.updateCircles();
          mCurrentState = DRAGGING_NOTHING;
          break;

        // Enter and exit switch the target's background so the user can see the prospective new
        // default.
        case DragEvent.ACTION_DRAG_ENTERED:
          circle.setBackgroundResource(R.drawable.circle_selector_red_white_p);
          break;

        case DragEvent.ACTION_DRAG_EXITED:
          circle.setBackgroundResource(R.drawable.circle_selector_white_green_p);
          break;
      }
    }
    else if (mCurrentState == DRAGGING_CIRCLE) {
      // A circle dropped on another circle only becomes visible again; nothing is reordered.
      if (action == DragEvent.ACTION_DROP) {
        mCurrentState = DRAGGING_NOTHING;
        if (mViewOnDrag != null) {
          mViewOnDrag.setVisibility(View.VISIBLE);
        }
        mViewOnDrag = null;
        notifyDragEnded();
      }
    }
  }

  private void handleDragOverLayout(int action) {
    if (mCurrentState == DRAGGING_CAMERA || mCurrentState == DRAGGING_CIRCLE) {
      switch (action) {
        // Leaving the holder, ending or dropping on it all finish the drag. A hidden circle is
        // shown again; otherwise the pad is refreshed.
        case DragEvent.ACTION_DRAG_EXITED:
        case DragEvent.ACTION_DRAG_ENDED:
        case DragEvent.ACTION_DROP:
          if (mViewOnDrag != null && mViewOnDrag instanceof CircleVisual) {
            mViewOnDrag.setVisibility(View.VISIBLE);
            notifyDragEnded();
          }
          else {
            mCirclesPad.updateCircles();
          }
          mViewOnDrag = null;
          mCurrentState = DRAGGING_NOTHING;
          break;
      }
    }
  }

  private void handleDragOverRecycleBin(int action) {
    if (action == DragEvent.ACTION_DROP) {
      // A circle dropped on the bin is handed to the delete listener. A camera dropped on the bin
      // only refreshes the pad. Either way the state is reset.
      if (mCurrentState == DRAGGING_CIRCLE) {
        if (mViewOnDrag != null && mViewOnDrag instanceof CircleVisual) {
          if (mCircleDeleteListener != null) {
            mCircleDeleteListener.onCircleDelete(((CircleVisual) mViewOnDrag).getCircleModel());
          }
          notifyDragEnded();
        }
      }
      else if (mCurrentState == DRAGGING_CAMERA) {
        if (mViewOnDrag != null && mViewOnDrag.getId() == CirclesFactory.CAMERAVIEW_ID) {
          mCirclesPad.updateCircles();
        }
      }
      mViewOnDrag = null;
      mCurrentState = DRAGGING_NOTHING;

    }
    else if (action == DragEvent.ACTION_DRAG_ENTERED) {
      // Enter and exit callbacks for the bin fire only for circle drags, not camera drags.
      if (mCurrentState == DRAGGING_CIRCLE) {
        if (mCircleDragListener != null) {
          mCircleDragListener.onRecycleBinEntered();
        }
      }
    }
    else if (action == DragEvent.ACTION_DRAG_EXITED) {
      if (mCurrentState == DRAGGING_CIRCLE) {
        if (mCircleDragListener != null) {
          mCircleDragListener.onRecycleBinExited();
        }
      }
    }
  }

  private void startDragView(View view) {
    // The clip carries an empty text item; what is being dragged is tracked in this manager's
    // fields rather than in the clip. The source view is hidden so only its shadow moves.
    ClipData.Item dragItem = new ClipData.Item("");
    String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
    ClipData data = new ClipData("", mimeTypes, dragItem);
    view.startDrag(data, new View.DragShadowBuilder(view), null, 0);
    view.setVisibility(View.INVISIBLE);
    mViewOnDrag = view;
  }

  public void setOnCircleDragListener(OnCircleDragListener onCircleDragListener) {
    this.mCircleDragListener = onCircleDragListener;
  }

  public void setOnCircleDeleteListener(OnCircleDeleteListener onCircleDeleteListener) {
    this.mCircleDeleteListener = onCircleDeleteListener;
  }

  public void setNewDefaultListener(OnNewDefaultListener newDefaultListener) {
    this.mNewDefaultListener = newDefaultListener;
  }

  private void notifyDragStarted() {
    if (this.mCircleDragListener != null) {
      this.mCircleDragListener.onCircleDragStarted();
    }
  }

  private void notifyDragEnded() {
    if (this.mCircleDragListener != null) {
      this.mCircleDragListener.onCircleDragEnded();
    }
  }

  public interface OnCircleDragListener {

    void onRecycleBinEntered();

    void onRecycleBinExited();

    void onCircleDragStarted();

    void onCircleDragEnded();
  }

  public interface OnCircleDeleteListener {

    void onCircleDelete(CircleModel deletedCircle);
  }

  public interface OnNewDefaultListener {

    void onNewDefault(CircleModel oldDefault, CircleModel newDefault);
  }
}
