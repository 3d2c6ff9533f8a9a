package uk.co.ee.soldatia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import mobi.parchment.widget.adapterview.BottomOverscrollNotifier;

/**
 * The timeline list. A drag or fling past its last row is told to BottomOverscrollNotifier with
 * the distance, which is how the timeline asks for its next page.
 */
public class ScalingListView extends ListView {

	public ScalingListView(Context context) {
		super(context);
	}

	public ScalingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (deltaY > 0 && scrollY >= 0) {
			BottomOverscrollNotifier.getInstance().notifyOverscroll(deltaY);
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
