/*
 * Builds a spinner overlay once (an indeterminate ProgressBar inside its own RelativeLayout layer)
 * and attaches it to or detaches it from a caller-supplied container. show and hide do nothing
 * until a container is set, and mIsShown keeps repeated calls from adding or removing twice. The
 * layer is clickable, so it takes touches meant for views beneath it; in blocking mode it fills
 * the container, otherwise it wraps the spinner in the centre. setShowInCenter moves the spinner
 * between the centre and a spot near the bottom.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class CustomProgressBar {

    /**
     * Id of the overlay layer; show and hide find it in the container by this id, so any other
     * view there with the same id is removed as well.
     */
    public static final int PROGRESS_BAR_ID = 123;
    private static final int PROGRESS_BAR_INTERNAL_ID = 124;
    public static final int SIZE_DP = 35;
    private Context mContext;
    private ProgressBar mProgressBar;
    private RelativeLayout mViewToShowIn;
    private RelativeLayout mContainer;
    private boolean mIsShown = false;
    private boolean mInCenter = true;

    /**
     * Order matters: the bar must exist before the layer that holds it, and createProgressBar
     * reads mInCenter, which defaults to true.
     */
    public CustomProgressBar(Context context) {
        mContext = context;
        createProgressBar();
        createViewToShowIn();
        mViewToShowIn.addView(mProgressBar);
    }

    /**
     * Delegates first so the overlay is fully built before the container is stored.
     */
    public CustomProgressBar(Context context, RelativeLayout container) {
        this(context);
        mContainer = container;
    }

    private void createProgressBar() {
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setId(PROGRESS_BAR_INTERNAL_ID);
        mProgressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_animation));
        mProgressBar.setLayoutParams(createProgressBarParams());
    }

    public void setShowInCenter(boolean inCenter) {
        mInCenter = inCenter;
        RelativeLayout.LayoutParams params = createProgressBarParams();
        mProgressBar.setLayoutParams(params);
        // The bar is already a child of the layer, so the new params are pushed through the parent
        // to take effect.
        mViewToShowIn.updateViewLayout(mProgressBar, params);
    }

    private RelativeLayout.LayoutParams createProgressBarParams() {
        // A 35 dp square converted to pixels for the screen density; the bottom variant also keeps
        // 80 dp above the layer's bottom edge.
        int size = DimensionsHandler.convertDipToPixels(mContext, SIZE_DP);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        if (mInCenter) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = DimensionsHandler.convertDipToPixels(mContext, 80);
        }

        return params;
    }

    private void createViewToShowIn() {
        mViewToShowIn = new RelativeLayout(mContext);
        mViewToShowIn.setId(PROGRESS_BAR_ID);
        mViewToShowIn.setClickable(true);
        RelativeLayout.LayoutParams params = createParams(true);
        mViewToShowIn.setLayoutParams(params);
    }

    private RelativeLayout.LayoutParams createParams(boolean blockUi) {
        RelativeLayout.LayoutParams params;
        if (blockUi) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        return params;
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    public void setContainer(RelativeLayout container) {
        mContainer = container;
    }

    public void show() {
        show(true);
    }

    public void show(boolean blockUi) {
        if (mContainer != null && !mIsShown) {
            mIsShown = true;
            // Clears any view with the layer's id from the container first, so two copies are
            // never added.
            View existing = mContainer.findViewById(PROGRESS_BAR_ID);
            if (existing != null) {
                mContainer.removeView(existing);
            }
            // blockUi true gives match_parent to cover the container; false gives a wrap_content
            // layer centred in it.
            mViewToShowIn.setLayoutParams(createParams(blockUi));
            mContainer.addView(mViewToShowIn);
            mContainer.updateViewLayout(mViewToShowIn, mViewToShowIn.getLayoutParams());
        }
    }

    public void hide() {
        if (mContainer != null && mIsShown) {
            mIsShown = false;
            // Removed by id lookup rather than through mViewToShowIn, so whatever view holds that
            // id goes.
            View viewToRemove = mContainer.findViewById(PROGRESS_BAR_ID);
            if (viewToRemove != null) {
                mContainer.removeView(viewToRemove);
            }
        }
    }

    public boolean isShown() {
        return mIsShown;
    }
}
