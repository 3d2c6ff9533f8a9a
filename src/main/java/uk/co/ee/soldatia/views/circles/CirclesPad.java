/*
 * Lays out circles in a zigzag chain down the pad. The first circle sits at the padded corner, and
 * each later one is placed on the opposite side of the previous circle. Its angle from the
 * previous centre is tried downward one degree at a time until it fits between the horizontal
 * limits. Positions are stored in dp on each CircleVisual and turned into pixel margins. Removing
 * or sorting circles clears the views and re-adds every circle in collection order. When the chain
 * nears the bottom, a listener is told once and the left limit moves right.
 */
package uk.co.ee.soldatia.views.circles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesCollection;

public class CirclesPad extends RelativeLayout {
    /**
     * Measured in dp; also the first circle's coordinates and the starting left limit.
     */
    public static final int PADDING = 20;

    /**
     * Left-edge limit for placement, raised by checkIfNearAddButton and put back to PADDING by the
     * remove and sort methods.
     */
    private int mLeftMinX = PADDING;
    private int mPaddingPixels;
    /**
     * Screen width in dp minus the padding, computed once in the constructor.
     */
    private int mRightMaxX;
    /**
     * Scale factors for the centre-to-centre distance, so neighbours end up 5–15% farther apart
     * than touching (up to 25% for the small set).
     */
    private double[] mHypotenuseModifiers = {1.05, 1.1, 1.15};
    private double[] mHypotenuseModifiersForSmall = {1.05, 1.1, 1.15, 1.2, 1.25};
    private CirclesCollection mCircles = new CirclesCollection();
    private OnBottomReachedListener mCallback;

    public CirclesPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaddingPixels = DimensionsHandler.convertDipToPixels(getContext(), CirclesPad.PADDING);
        mRightMaxX = DimensionsHandler.getScreenWidthDp(getContext()) - CirclesPad.PADDING;
    }

    public void addCircles(List<CircleVisual> circle) {
        for (CircleVisual c : circle)
            addCircle(c);
    }

    public void addCircle(CircleVisual circle) {
        int diameter = DimensionsHandler.convertDipToPixels(getContext(), circle.getDiameterDp());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(diameter, diameter);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_TOP);

        if (mCircles.getCirclesNumber() == 0) {
            circle.setCoordinates(PADDING, PADDING);
            params.topMargin = mPaddingPixels;
            params.leftMargin = mPaddingPixels;
            circle.setLeft(true);
        } else {
            findPositionForCircle(circle);
            params.topMargin = circle.getMarginTopPixels();
            params.leftMargin = circle.getMarginLeftPixels();
        }

        circle.setLayoutParams(params);
        // Must follow positioning, because findPositionForCircle treats the last entry in the
        // collection as the previous circle.
        mCircles.addCircle(circle);
        addView(circle);
    }

    private void findPositionForCircle(CircleVisual circle) {

        CircleVisual prev = mCircles.getCircle(mCircles.getCirclesNumber() - 1);
        circle.setLeft(!prev.isLeft());
        int prevDiameter = prev.getDiameterDp();
        int diameter = circle.getDiameterDp();
        // Centre of the previous circle, e.g. a 100 dp circle at (20,20) gives (70,70).
        int y = prev.getMarginTopDp() + prevDiameter / 2;
        int x = prev.getMarginLeftDp() + prevDiameter / 2;
        int startAngle = 57;

        checkIfNearAddButton(prev.getMarginTopDp(), prevDiameter, diameter);

        CoordsCalcResult res;
        // The modifier is drawn again on every attempt, and the angle keeps falling past zero
        // until some attempt stays inside the limits.
        do {
            int radius = prevDiameter / 2 + diameter / 2;

            res = tryAngle(startAngle, x, y, radius, diameter, circle.isLeft());
            startAngle--;

        } while (!res.success);

        circle.setCoordinates(res.x, res.y);
    }

    private CoordsCalcResult tryAngle(int angle, int x, int y, int hypotenuse, int diameter, boolean left) {
        CoordsCalcResult res = new CoordsCalcResult();

        double mod = chooseRandomModifier(diameter);

        // Example: touching distance 100 with modifier 1.1 gives 110; at 57 degrees, sin gives
        // x2=92 and cos gives y2=59.
        int distance = (int) (hypotenuse * mod);

        int x2 = (int) (Math.sin(Math.toRadians(angle)) * distance);
        int y2 = (int) (Math.cos(Math.toRadians(angle)) * distance);

        int realX, realY;
        // Continuing the example on the right side: realX=70+92=162, whose right edge 212 must
        // stay under mRightMaxX, and the top-left result is (112,79).
        if (left) {
            realX = x - x2;
            if (realX - diameter / 2 < mLeftMinX)
                return res;
        } else {
            realX = x + x2;
            if (realX + diameter / 2 > mRightMaxX)
                return res;
        }
        realY = y + y2;
        res.success = true;
        res.x = realX - diameter / 2;
        res.y = realY - diameter / 2;
        return res;
    }

    private double chooseRandomModifier(int diameter) {
        // Only a diameter of exactly 110 uses the wider set; every other size uses the narrower
        // one.
        return diameter == 110 ? mHypotenuseModifiersForSmall[Utils.randInt(0, mHypotenuseModifiersForSmall.length - 1)] : mHypotenuseModifiers[Utils.randInt(0, mHypotenuseModifiers.length - 1)];
    }

    /**
     * Only acts while mLeftMinX is still PADDING, so the 110 dp shift and the callback happen at
     * most once until removal or sorting resets it.
     */
    private void checkIfNearAddButton(int y, int prevDiameter, int currDiameter) {
        if (mLeftMinX == PADDING) {
            int height = DimensionsHandler.getScreenHeightDp(getContext());

            // Compares the previous top plus both diameters with the screen height minus 110 dp.
            if (y + prevDiameter + currDiameter > height - 110) {
                mLeftMinX += 110;
                if (mCallback != null)
                    mCallback.onBottomReached();
            }
        }
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        mCallback = listener;
    }

    public void removeCircle(String circleId) {
        // Resetting before the redraw lets the bottom check and callback fire again.
        mLeftMinX = PADDING;
        mCircles.removeCircle(circleId);
        redrawCircles();
    }

    public void removeAllCircles() {
        mLeftMinX = PADDING;
        removeAllViews();
        mCircles.removeAllCircles();
    }

    public void redrawCircles() {
        removeAllViews();

        // Copied first because the collection is cleared, and addCircle refills it one circle at a
        // time.
        List<CircleVisual> circles = new ArrayList<CircleVisual>();
        circles.addAll(mCircles.getAllCircles());
        mCircles.removeAllCircles();

        for (CircleVisual c : circles) {
            // Clears the old position so addCircle places the first circle at the corner and
            // chains the rest from it.
            c.resetValues();
            addCircle(c);
        }
    }

    public void sortCircles() {
        mLeftMinX = PADDING;
        mCircles.sortCircles();
        redrawCircles();
    }

    public int getCirclesNumber() {
        return mCircles.getCirclesNumber();
    }

    public void updateCircles() {
        for (CircleVisual cv : mCircles) {
            cv.synchronizeWithModel();
        }
    }

    public interface OnBottomReachedListener {
        public void onBottomReached();
    }

    private class CoordsCalcResult {
        /**
         * These defaults mean a failed attempt; tryAngle returns the object unchanged when a bound
         * is crossed.
         */
        int x = -1, y = -1;
        boolean success = false;
    }
}
