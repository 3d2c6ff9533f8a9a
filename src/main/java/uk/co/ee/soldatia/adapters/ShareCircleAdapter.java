/*
 * Shows the circles chosen for sharing, each with a button that slides the row out and removes it.
 * Every change to the list recomputes the total member count and reports it through
 * CallBackListener, once at construction and again after each removal.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesFactory;
import uk.co.ee.soldatia.models.CircleModel;

public class ShareCircleAdapter extends CirclesListAdapter {
	private CallBackListener mListener;
	
	public ShareCircleAdapter(Context context, List<? extends Object> items, CallBackListener listener) {
		super(context, items);
		mListener = listener;
		// The listener must be non-null because it is called here.
		mListener.availableAudienceForSms(calculatePeople());
	}

	@Override
	protected void initSelectedPositions(List<Integer> selectedCircleIds) {
		mSelectedPositions = new HashMap<Integer, Boolean>();
		int length = mItems.size();
		for (int i = 0; i < length; i++) {
			mSelectedPositions.put(i, true);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each bind creates a listener holding the current position, which the click handler later
		// uses to find its circle.
		final OnRowClickListener listener = new OnRowClickListener(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_circle_share, parent, false);
		}
		final CircleModel circle = (CircleModel) mItems.get(position);
		
		final TextView tvName = (TextView)convertView.findViewById(R.id.rq_tv);
		tvName.setTypeface(FontsManager.getMontserratRegular());
		tvName.setText(CirclesFactory.shortenName(circle.getName()));
		tvName.setTextColor(mColorSelected);
		tvName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		
		final ImageView ivCancel = (ImageView)convertView.findViewById(R.id.iv_cancel_row_share_circle);
		ivCancel.setOnClickListener(listener);
		return convertView;
	}
	
	/**
	 * Adds up the member counts of all circles, so circles with 3 and 5 members give 8. An empty
	 * list gives 0.
	 */
	private int calculatePeople() {
		int sum = 0;
		CircleModel item;
		final int size = mItems.size();
		for (int i = 0; i < size; i++) {
			item = (CircleModel)mItems.get(i);
			sum += item.getMembers().size();
		}
		return sum;
	}
	
	class OnRowClickListener extends OnTextViewClickListener {

		OnRowClickListener(int position) {
			super(position);
		}

		@Override
		public void onClick(View v) {
			// Each click gets its own Animation, so a row tapped while another slides out keeps
			// its listener. The circle is removed by identity, as an earlier removal shifts positions.
			final Object circle = mItems.get(position);
			final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The row is removed only after the slide-out finishes.
					mItems.remove(circle);
					// The total is recomputed from the remaining circles, so a circle's members no
					// longer count once it is removed.
					final int people = calculatePeople();
					mListener.availableAudienceForSms(people);
					notifyDataSetChanged();
				}
			});
			// The animation runs on the cancel button's parent layout, so the whole row slides
			// out.
			LinearLayout view = (LinearLayout)v.getParent();
			view.startAnimation(animation);
		}

	}
	
	public interface CallBackListener {
		void availableAudienceForSms(int people);
	}
}
