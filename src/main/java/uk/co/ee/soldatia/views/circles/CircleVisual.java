/*
 * Represents one circle on the pad as a clickable layout that holds its model, its top-left
 * position and diameter in dp, and which side it sits on. CirclesPad sets these values, then reads
 * them back as pixels to build layout margins. A tap opens OneCircleActivity with the model's id
 * and name. synchronizeWithModel shows the camera child and picks the background from the model's
 * default flag.
 */
package uk.co.ee.soldatia.views.circles;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.OneCircleActivity;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesDragManager;
import uk.co.ee.soldatia.models.CircleModel;

public class CircleVisual extends RelativeLayout implements Comparable<CircleVisual>, View.OnClickListener {

    private CircleModel model;
    /**
     * Top-left offsets in dp within the pad; the pixel getters convert them on each call.
     */
    private int x;
    private int y;
    private int diameter;
    /**
     * Side of the previous circle this one was placed on; CirclesPad flips it for each new circle.
     */
    private boolean left = true;

    public CircleVisual(Context context) {
        super(context);
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * One manager receives drag events, long clicks that start a drag, and touches on the camera
     * child. The child with id 999 must already be added, since findViewById returns null
     * otherwise.
     */
    public void setDragManager(CirclesDragManager dragManager) {
        setOnDragListener(dragManager);
        setOnLongClickListener(dragManager);
        // 999 is the id of the camera view inside the circle
        findViewById(999).setOnTouchListener(dragManager);
    }

    public void setCoordinates(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getMarginLeftDp() {
        return x;
    }

    public int getMarginTopDp() {
        return y;
    }

    public int getMarginLeftPixels() {
        return DimensionsHandler.convertDipToPixels(getContext(), x);
    }

    public int getMarginTopPixels() {
        return DimensionsHandler.convertDipToPixels(getContext(), y);
    }

    public void setDiameterDp(int diameter) {
        this.diameter = diameter;
    }

    public int getDiameterDp() {
        return diameter;
    }

    public int getDiameterPixels() {
        return DimensionsHandler.convertDipToPixels(getContext(), diameter);

    }

    public void setCircleModel(CircleModel model) {
        this.model = model;
    }

    public CircleModel getCircleModel() {
        return model;
    }

    public boolean isLeft() {
        return left;
    }

    public void setLeft(boolean left) {
        this.left = left;
    }

    /**
     * Diameter and model are kept so CirclesPad can place the same view again during a redraw.
     */
    public void resetValues() {
        x = 0;
        y = 0;
        left = true;
    }

    public void setCameraVisible(boolean visible) {
        View v = findViewById(999);
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public int compareTo(CircleVisual another) {
        // The arguments are swapped, so circles sort opposite to CircleModel's own order; a null
        // model on either side compares as equal.
        if (model != null && another.getCircleModel() != null) {
            return another.getCircleModel().compareTo(model);
        } else
            return 0;
    }

    public void synchronizeWithModel() {
        if (model != null) {
            setCameraVisible(model.isDefault());
            setBackgroundResource(model.isDefault() ? R.drawable.circle_selector_red_white_p : R.drawable.circle_selector_white_red_p);
        }
    }

    /**
     * Reads the model without a null check, so setCircleModel must run before the view can be
     * clicked.
     */
    @Override
    public void onClick(View v) {
        Context context = getContext();
        Intent i = new Intent(context, OneCircleActivity.class);
        i.putExtra("id", model.getId());
        i.putExtra("name", model.getName());
        context.startActivity(i);
    }
}
