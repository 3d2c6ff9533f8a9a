/*
 * Lists camera sizes as "<height>p" rows, sorted by height from tallest to shortest, and
 * highlights one selected row whose size getSelectedSize returns.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.ee.soldatia.R;

public class QualityListAdapter extends ColorSelectorAdapter implements Comparator<Object> {

	/**
	 * These indices refer to the sorted list, where index 0 is the tallest size.
	 */
	public final static int POSITION_1080P = 0;
	public final static int POSITION_720P = 1;
	public final static int POSITION_480P = 2;
	public final static int COUNT = 3;
	private int mCurrentSelected = POSITION_1080P;

	public QualityListAdapter(Context context, List<? extends Object> items) {
		super(context, items);
		// Sorting in the constructor makes positions in getView and getSelectedSize refer to the
		// same ordering.
		Collections.sort(mItems, this);
	}
	
	public void setPositionSelected(int position) {
		mCurrentSelected = position;
		notifyDataSetChanged();
	}
	
	public Camera.Size getSelectedSize() {
		// The stored index must be smaller than the number of items, since it is used directly on
		// mItems.
		return ((Camera.Size)mItems.get(mCurrentSelected));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_quality_circles, parent, false);
		}
		TextView tv = (TextView)convertView.findViewById(R.id.rq_tv); 
		boolean selected = (mCurrentSelected == position) ? true : false; 
		tv.setTypeface(selected ? mFontSelected : mFontDefault);
		tv.setTextColor(selected ? mColorSelected : mColorUnselected);
		tv.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); 
		Camera.Size size = (Camera.Size)mItems.get(position);
		tv.setText(size.height + "p");
		return convertView;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		int height0 = ((Camera.Size)lhs).height;
		int height1 = ((Camera.Size)rhs).height;		
		return (height0 < height1) ? 1 : (height0 == height1) ? 0 : -1; 
	}

}
