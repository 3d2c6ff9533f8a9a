/*
 * Builds a vertical layout with a hidden progress indicator above an inner ListView, and turns a
 * downward drag that begins while the list is at its top into a refresh request.
 * onInterceptTouchEvent records where each gesture starts and takes the gesture over once it
 * passes the touch slop with the list at its top. onTouchEvent then shows the indicator while the
 * pull exceeds the pull distance, and on a release beyond it marks a refresh in progress and calls
 * the listener. mRefreshing blocks new pulls until the caller calls onRefreshComplete, and the
 * adapter, scroll and click setters pass straight to the inner list.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import uk.co.ee.soldatia.helpers.DimensionsHandler;

/**
 * A list that is pulled down at its top to refresh. The refresh indicator sits above the inner
 * ListView, not in it, so list positions stay those of the adapter.
 */
public class PullToRefresh extends LinearLayout {

	/**
	 * Called at most once per pull, when it is released beyond the pull distance; the indicator
	 * stays shown until onRefreshComplete.
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	/** How far the list must be pulled down, in dp, before a release refreshes it. */
	private static final float PULL_DISTANCE_DP = 60;

	private ListView mListView;
	private ProgressBar mIndicator;
	private OnRefreshListener mListener;
	/**
	 * True from a qualifying release until onRefreshComplete; while it is set,
	 * onInterceptTouchEvent starts no new pull.
	 */
	private boolean mRefreshing;
	/**
	 * True once the current gesture has been taken over as a pull; cleared on each down, up and
	 * cancel.
	 */
	private boolean mPulling;
	/**
	 * Y of the last down event, from which both the slop and the pull distance are measured.
	 */
	private float mStartY;
	private int mTouchSlop;
	private int mPullDistance;

	public PullToRefresh(Context context) {
		this(context, null);
	}

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The threshold is converted to pixels, so the pull needs the same physical distance at
		// any screen density.
		mPullDistance = DimensionsHandler.convertDipToPixels(context, PULL_DISTANCE_DP);
		mIndicator = new ProgressBar(context);
		mIndicator.setVisibility(GONE);
		LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		indicatorParams.gravity = Gravity.CENTER_HORIZONTAL;
		addView(mIndicator, indicatorParams);
		mListView = new ListView(context);
		// Zero height with weight 1 makes the list fill whatever height the indicator leaves,
		// whether or not it is shown.
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public ListView getListView() {
		return mListView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mListView.setOnScrollListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void setAdapter(ListAdapter adapter) {
		mListView.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return mListView.getAdapter();
	}

	public void setSelection(int position) {
		mListView.setSelection(position);
	}

	/** Hides the indicator; the next pull can refresh again. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mIndicator.setVisibility(GONE);
	}

	private boolean isListAtTop() {
		// An empty list counts as at the top; otherwise the first adapter row must be the first
		// visible one and its top must not sit above the list's top padding, so a partly scrolled
		// first row starts no pull.
		return mListView.getChildCount() == 0 || (mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = ev.getY();
				mPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move larger than the slop counts, so taps and upward scrolls
				// still reach the list; once mPulling is true, returning it makes the list get a
				// cancel and the rest of the gesture come to onTouchEvent.
				if (!mRefreshing && ev.getY() - mStartY > mTouchSlop && isListAtTop()) {
					mPulling = true;
				}
				break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (mPulling) {
					mIndicator.setVisibility(ev.getY() - mStartY > mPullDistance ? VISIBLE : GONE);
				}
				break;
			case MotionEvent.ACTION_UP:
				// With a 180 px pull distance, a release 200 px below the down point refreshes,
				// while a release at 150 px just ends the pull without calling the listener.
				if (mPulling && ev.getY() - mStartY > mPullDistance) {
					mRefreshing = true;
					mIndicator.setVisibility(VISIBLE);
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				mPulling = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				if (!mRefreshing) {
					mIndicator.setVisibility(GONE);
				}
				break;
		}
		// Consumes every event so the rest of a taken-over gesture keeps arriving here.
		return true;
	}
}
