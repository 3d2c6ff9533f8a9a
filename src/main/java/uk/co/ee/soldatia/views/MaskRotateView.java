/*
 * Draws four fixed icons inside a 280 dp lens and a red ring-segment selector, and turns the
 * selector about the lens centre to mark one of four positions. moveToPosition sets a target angle
 * (left −90, middle 0, right 90, bottom 180), then a Timer ticks every 10 ms and posts each step
 * to the main thread, turning the path 3 degrees per step until mRotation reaches the target, and
 * then tells the OnRotateEndedListener. setToCenter and setToLeft jump the path straight to a
 * position, with no animation and no callback. mRotation records the selector's angle while the
 * path itself is transformed in place, so each change to one is matched by an equal turn of the
 * other.
 */
package uk.co.ee.soldatia.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class MaskRotateView extends View {

    public static final int POSITION_LEFT = 0;
    public static final int POSITION_MIDDLE = 1;
    public static final int POSITION_RIGHT = 2;
    public static final int POSITION_BOTTOM = 3;
    private final int IC_SIZE_DP = 28;
    private final int FUTURE_EVENT_IC_WIDTH_DP = 15;
    private final int FUTURE_EVENT_IC_HEIGHT_DP = 22;
    /**
     * Selector angle in degrees for the right position; the left position uses its negative.
     */
    private final int TARGET = 90;
    private final int BOTTOM_TARGET = 180;
    private Paint mIconsPaint;
    /**
     * Starts in the middle, matching mRotation 0 and the selector path, which is built centred on
     * the top of the lens.
     */
    private int mCurrentPosition = POSITION_MIDDLE;
    private int mRotation;
    private int mTargetRotation;
    private boolean mRotating = false;
    private boolean mMoveRight = false;
    /**
     * Put back to true once passed to the listener, so doNotStartActivityAfterRotation affects
     * only one rotation end.
     */
    private boolean mStartActivity = true;
    private Point mCenter;

    // Bitmaps
    private Bitmap mEpgIc;
    private Bitmap mCaptureIc;
    private Bitmap mCirclesIc;
    private Bitmap mFutureEventIcNotSetup;
    private Bitmap mFutureEventIcSetup;
    /**
     * Degrees per tick; all targets are multiples of 3, so stepping lands on them exactly.
     */
    private final int mUpdateAngle = 3;
    private Path mSelectorPath;
    private Paint mSelectorPaint;
    /**
     * Set in loadBitmaps, which must run before initPoints and createSelectorPath because both
     * read it.
     */
    private int mLensSize;
    private Timer mTimer;
    private OnRotateEndedListener mCallback;
    /**
     * Timer tasks run on the timer's own thread, so each step is posted here to change the path
     * and invalidate on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Matrix mSelectorMatrix;
    private Matrix mLensMatrix;
    private Matrix mSelectorMask;
    private Matrix mLensMask;
    private Point mEpgPosition;
    private Point mCapturePosition;
    private Point mCirclesPosition;
    private Point mFutureEventPosition;
    private boolean mFutureEventSetup = false;

    @SuppressLint("NewApi")
    public MaskRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer lets the XOR selector paint combine with the icons drawn beneath it in
        // this view's own pixels.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // loadBitmaps sets mLensSize and the icon bitmaps that initPoints and createSelectorPath
        // read, so it must come first.
        loadBitmaps();
        initPoints();
        initPaints();
        createSelectorPath();
        mSelectorMatrix = new Matrix();
        mLensMatrix = new Matrix();
        mSelectorMask = new Matrix();
        mLensMask = new Matrix();
    }

    private void initPoints() {
        // Centre of the lens square, used as the pivot for every selector rotation.
        mCenter = new Point(mLensSize / 2, mLensSize / 2);
        mEpgPosition = new Point(DimensionsHandler.convertDipToPixels(getContext(), 10), DimensionsHandler.convertDipToPixels(getContext(), 130));
        mCapturePosition = new Point(mLensSize / 2 - mCaptureIc.getWidth() / 2, DimensionsHandler.convertDipToPixels(getContext(), 7));
        // At one pixel per dp, x = 280 − 10 − 25 = 245 at the same y of 130 as the replays icon,
        // placing it on the right side.
        mCirclesPosition = new Point(mLensSize - mEpgPosition.x - DimensionsHandler.convertDipToPixels(getContext(), 25), mEpgPosition.y);
        // Placed 31 dp above the lens's bottom edge, shifted right of the capture icon's x by a
        // quarter of its own width.
        mFutureEventPosition = new Point(mCapturePosition.x + mFutureEventIcNotSetup.getWidth() / 4, mLensSize - DimensionsHandler.convertDipToPixels(getContext(), 31));
    }

    private void initPaints() {
        mIconsPaint = new Paint();
        mSelectorPaint = new Paint();
        mSelectorPaint.setColor(Color.parseColor("#ee6559"));
        mSelectorPaint.setAntiAlias(true);
        mSelectorPaint.setStyle(Paint.Style.FILL);
        mSelectorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
    }

    private void loadBitmaps() {
        Resources res = getResources();
        mLensSize = DimensionsHandler.convertDipToPixels(getContext(), 280);
        int size = DimensionsHandler.convertDipToPixels(getContext(), IC_SIZE_DP);
        int futureHeight = DimensionsHandler.convertDipToPixels(getContext(), FUTURE_EVENT_IC_HEIGHT_DP);
        int futureWidth = DimensionsHandler.convertDipToPixels(getContext(), FUTURE_EVENT_IC_WIDTH_DP);

        // Each resource is decoded at full size, scaled to its target size, then the full-size
        // bitmap is recycled so only the scaled copy stays in memory.
        Bitmap tempBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_replays_off);
        mEpgIc = Bitmap.createScaledBitmap(tempBitmap, size, size, true);
        tempBitmap.recycle();

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_capture_off);
        mCaptureIc = Bitmap.createScaledBitmap(tempBitmap, size, size, true);
        tempBitmap.recycle();

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_circles_off);
        mCirclesIc = Bitmap.createScaledBitmap(tempBitmap, size, size, true);
        tempBitmap.recycle();

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_future_event_off);
        mFutureEventIcNotSetup = Bitmap.createScaledBitmap(tempBitmap, futureWidth, futureHeight, true);
        tempBitmap.recycle();

        tempBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_future_event_on);
        mFutureEventIcSetup = Bitmap.createScaledBitmap(tempBitmap, futureHeight, futureHeight, true);
        tempBitmap.recycle();
    }

    public void setMaskOn(boolean on, int position) {
        // Ignored while rotating or for a position other than the current one; SRC paints the
        // selector colour over what is beneath, XOR combines with it.
        if (!mRotating && mCurrentPosition == position) {
            mSelectorPaint.setXfermode(new PorterDuffXfermode(on ? PorterDuff.Mode.XOR : PorterDuff.Mode.SRC));
            invalidate();
        }
    }

    private void createSelectorPath() {
        mSelectorPath = new Path();
        // An outer arc from −115 sweeping +50 to −65 degrees, then an inner arc sweeping back −50
        // to −115, closed: a 50-degree ring segment, 32 dp thick, centred on −90, which is the top
        // since Android arc angles run clockwise from three o'clock.
        mSelectorPath.arcTo(getOvalRect(false), -115f, 50);
        mSelectorPath.arcTo(getOvalRect(true), -65f, -50);
        mSelectorPath.close();
    }

    private RectF getOvalRect(boolean inner) {
        RectF r = new RectF();
        // Inset equally on all sides, so the oval is a circle about the lens centre, e.g. the
        // outer one spans 5 dp to 275 dp.
        r.top = DimensionsHandler.convertDipToPixels(getContext(), inner ? 37 : 5);
        r.left = r.top;
        r.bottom = mLensSize - r.left;
        r.right = r.bottom;
        return r;
    }

    public void moveToPosition(int position) {
        // No-op when already at the position or while a rotation runs, so a request during the
        // animation is dropped.
        if (mCurrentPosition != position && !mRotating) {
            switch (position) {
                case POSITION_LEFT:
                    mTargetRotation = -TARGET;
                    break;
                case POSITION_MIDDLE:
                    mTargetRotation = 0;
                    break;
                case POSITION_RIGHT:
                    mTargetRotation = TARGET;
                    break;
                case POSITION_BOTTOM:
                    mTargetRotation = BOTTOM_TARGET;
                    break;
            }
            // A higher index means increasing angle; e.g. bottom (3) to left (0) gives false, so
            // mRotation goes from 180 down to −90, i.e. 90 steps of 3 degrees.
            mMoveRight = mCurrentPosition - position < 0 ? true : false;
            // Updated before the animation starts, so getCurrentItem already reports the target
            // while rotating.
            mCurrentPosition = position;
            mRotating = true;

            setupTimer();
        }
    }

    private void setupTimer() {
        mTimer = new Timer();
        // A fresh Timer per rotation, starting at once and ticking every 10 ms until the final
        // tick cancels it.
        mTimer.schedule(new RotationTimerTask(), 0, 10);
    }

    private Bitmap getFutureEventIcon() {
        return mFutureEventSetup ? mFutureEventIcSetup : mFutureEventIcNotSetup;
    }

    public boolean isFutureEventSetup() {
        return mFutureEventSetup;
    }

    public void futureEventSetup(boolean futureEventSetup) {
        // XOR of the old and new flags is true only when the value changes, so equal values skip
        // the redraw.
        if (mFutureEventSetup ^ futureEventSetup) {
            mFutureEventSetup = futureEventSetup;
            invalidate();
        }
    }

    public void doNotStartActivityAfterRotation() {
        mStartActivity = false;
    }

    @Override
    @SuppressLint("NewApi")
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mEpgIc, mEpgPosition.x, mEpgPosition.y, mIconsPaint);
        canvas.drawBitmap(mCaptureIc, mCapturePosition.x, mCapturePosition.y, mIconsPaint);
        canvas.drawBitmap(mCirclesIc, mCirclesPosition.x, mCirclesPosition.y, mIconsPaint);
        canvas.drawBitmap(getFutureEventIcon(), mFutureEventPosition.x, mFutureEventPosition.y, mIconsPaint);
        // Drawn after the icons so the selector's transfer mode combines with them.
        canvas.drawPath(mSelectorPath, mSelectorPaint);
    }

    private void update(boolean right) {
        if (right) {
            mRotation += mUpdateAngle;
        } else {
            mRotation -= mUpdateAngle;
        }

        // transform changes the path in place and the turns build up, so the matrix is reset to
        // hold only this step's delta.
        mSelectorMask.reset();
        mSelectorMask.preRotate(right ? mUpdateAngle : -mUpdateAngle, mCenter.x, mCenter.y);
        mSelectorMatrix.set(mSelectorMask);
        mSelectorPath.transform(mSelectorMatrix);

        invalidate();
    }

    /**
     * From right with mRotation 90, for example, it becomes 0 and the path turns −90; from the
     * middle it returns early.
     */
    public void setToCenter() {
        int angleRotation = 0;
        boolean invert = false;
        if (mCurrentPosition == POSITION_LEFT) {
            angleRotation = -90;
            mRotation -= angleRotation;
        } else if (mCurrentPosition == POSITION_RIGHT) {
            invert = true;
            angleRotation = -90;
            mRotation += angleRotation;
        } else if (mCurrentPosition == POSITION_BOTTOM) {
            angleRotation = 180;
            mRotation -= angleRotation;
            // For bottom the angle becomes −180, so the path turns +180 while mRotation drops by
            // 180; a half turn lands in the same place either way.
            angleRotation = -90 * 2;
        } else {
            return;
        }

        mCurrentPosition = POSITION_MIDDLE;
        mSelectorMask.reset();
        mSelectorMask.preRotate(invert ? angleRotation : -angleRotation, mCenter.x, mCenter.y);
        mSelectorMatrix.set(mSelectorMask);
        mSelectorPath.transform(mSelectorMatrix);

        invalidate();
    }

    public void setToLeft() {
        if (mCurrentPosition != POSITION_LEFT) {
            int angleRotation = 0;
            if (mCurrentPosition == POSITION_RIGHT) {
                angleRotation = 180;
                mRotation -= angleRotation;
            } else if (mCurrentPosition == POSITION_BOTTOM) {
                angleRotation = 270;
                mRotation -= angleRotation;
            } else {
                angleRotation = 90;
                mRotation -= angleRotation;
            }

            mCurrentPosition = POSITION_LEFT;
            mSelectorMask.reset();
            // turn the selector by the same amount the rotation changed
            mSelectorMask.preRotate(-angleRotation, mCenter.x, mCenter.y);
            mSelectorMatrix.set(mSelectorMask);
            mSelectorPath.transform(mSelectorMatrix);

            invalidate();
        }
    }

    public boolean isRotating() {
        return mRotating;
    }

    public void setCallback(OnRotateEndedListener callback) {
        mCallback = callback;
    }

    public int getCurrentItem() {
        return mCurrentPosition;
    }

    public static interface OnRotateEndedListener {

        public void onRotateEnded(int currentItem, boolean startActivity);
    }

    private class RotationTimerTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // E.g. middle to right: mRotation goes 0, 3, ... 90 over 30 updates, and the
                    // next tick, finding 90, ends the rotation.
                    if ((mMoveRight && mRotation < mTargetRotation)
                            || (!mMoveRight && mRotation > mTargetRotation)) {
                        update(mMoveRight);
                    } else {
                        // Ticks already posted can still run after cancel; only the first one to
                        // reach the target ends the rotation and calls the listener.
                        if (mRotating) {
                            mTimer.cancel();
                            mRotating = false;
                            if (mCallback != null) {
                                mCallback.onRotateEnded(mCurrentPosition, mStartActivity);
                                mStartActivity = true;
                            }
                        }
                    }
                }
            });
        }
    }
}
