package uk.co.ee.soldatia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list inside a scrolling form: it is as tall as all its rows, so the form scrolls it, and it
 * does not scroll by itself unless that is allowed.
 */
public class NonScrollListView extends ListView {

	private boolean mScrollAllowed = true;

	public NonScrollListView(Context context) {
		super(context);
	}

	public NonScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollAllowed(boolean scrollAllowed) {
		mScrollAllowed = scrollAllowed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, fullHeight);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mScrollAllowed && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
