/*
 * Shows CircleModel items as a multi-select list whose state lives in mSelectedPositions, keyed by
 * row index. Construction first sorts mItems with SortUtils and then seeds the map, so map indexes
 * follow the sorted order. A click toggles a row's flag through OnTextViewClickListener. That
 * listener notifies the circle-selected listener only when a row turns on, then refreshes and
 * calls the optional any-item listener. getView picks one of two layouts by whether the context is
 * a HomeScreenActivity: an icon row showing the state, or a text row coloured by
 * ColorSelectorAdapter. Selected circles or ids are read back by scanning the map.
 */
package uk.co.ee.soldatia.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.HomeScreenActivity;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.SortUtils;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesFactory;
import uk.co.ee.soldatia.models.CircleModel;

/**
 * A multiple selection circles adapter.
 */
public class CirclesListAdapter extends ColorSelectorAdapter {
    /**
     * Maps row index to selected flag, with one entry for every index after init. Entries are by
     * index, so they match circles only while mItems keeps its order from construction.
     */
    protected Map<Integer, Boolean> mSelectedPositions;
    private View.OnClickListener mOnAnyItemClickListener;
    private OnCircleSelectedListener mCircleSelectedListener;

    public CirclesListAdapter(Context context, List<? extends Object> items) {
        super(context, items);
        // Must run before initSelectedPositions so the stored indexes refer to the sorted rows.
        sortCircles();
        // With an empty id list, only circles flagged as default start selected.
        initSelectedPositions(new ArrayList<Integer>());
    }

    public CirclesListAdapter(Context context,
                              List<? extends Object> items,
                              List<Integer> selectedCircleIds) {
        super(context, items);
        sortCircles();
        initSelectedPositions(selectedCircleIds);
    }

    /**
     * Sort circles for adapter usage
     */
    private void sortCircles() {
        @SuppressWarnings("unchecked")
        final List<CircleModel> circles = (List<CircleModel>) mItems;
        SortUtils.sortCirclesForAdapter(circles);
    }

    @SuppressLint("UseSparseArrays")
    protected void initSelectedPositions(List<Integer> selectedCircleIds) {
        mSelectedPositions = new HashMap<>();

        for (int i = 0; i < mItems.size(); i++) {

            CircleModel circle = (CircleModel) mItems.get(i);
            // This changes the CircleModel objects themselves, so the cleared default flag
            // outlasts this adapter.
            if (selectedCircleIds.size() > 0)
                circle.setDefault(false);

            boolean currentDefaultOrSelected = (circle.isDefault() || isSelected(circle.getId(),
                                                selectedCircleIds));

            mSelectedPositions.put(i, currentDefaultOrSelected);
        }
    }

    protected boolean isSelected(int currentId, List<Integer> selectedCircleIds) {
        boolean result = false;
        for (Integer id : selectedCircleIds) {
            // The Integer from the list is unboxed, so values are compared. A null element in the
            // list would throw a NullPointerException here.
            if (id == currentId) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The layout and the selection look depend on which screen hosts the list.
        if (mContext instanceof HomeScreenActivity) {

            ViewHolderItem viewHolder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.future_event_circle_row, parent, false);

                // set up the ViewHolder
                viewHolder = new ViewHolderItem();

                viewHolder.imageViewItem = (ImageView) convertView.findViewById(R.id.rq_iv);
                viewHolder.textViewItem = (TextView) convertView.findViewById(R.id.rq_tv);

                // store the holder with the view.
                convertView.setTag(viewHolder);

            } else {
                // we've just avoided calling findViewById() on resource every time
                // just use the viewHolder
                viewHolder = (ViewHolderItem) convertView.getTag();
            }
            // In this branch the whole row is clickable. The other branch attaches the listener
            // only to the text view.
            convertView.setOnClickListener(new OnTextViewClickListener(position));

            CircleModel circle = (CircleModel) mItems.get(position);

            if (circle != null) {

                TextView tvName = viewHolder.textViewItem;
                tvName.setTypeface(FontsManager.getMontserratRegular());
                tvName.setText(CirclesFactory.shortenName(circle.getName()));
                tvName.setGravity(Gravity.CENTER_VERTICAL);
                // Unboxes the map value. This relies on initSelectedPositions having put an entry
                // for every index.
                boolean isSelected = mSelectedPositions.get(position);

                ImageView ivSelectSign = viewHolder.imageViewItem;

                // Here selection is shown only by the image background; the text is styled the
                // same either way.
                ivSelectSign.setBackgroundResource(isSelected ?
                                                   R.drawable.selected_circle :
                                                   R.drawable.unselected_circle);
            }
        } else {
            if (convertView == null) {
                // No view holder in this branch, so findViewById runs on every bind.
                convertView = mInflater.inflate(R.layout.row_quality_circles, parent, false);
            }

            CircleModel circle = (CircleModel) mItems.get(position);

            TextView tvName = (TextView) convertView.findViewById(R.id.rq_tv);
            tvName.setOnClickListener(new OnTextViewClickListener(position));
            tvName.setTypeface(FontsManager.getMontserratRegular());
            tvName.setText(CirclesFactory.shortenName(circle.getName()));

            boolean isSelected = mSelectedPositions.get(position);
            // ColorSelectorAdapter sets both typefaces to the same font, so only the colour tells
            // selected rows apart.
            tvName.setTextColor(isSelected ? mColorSelected : mColorUnselected);
            tvName.setTypeface(isSelected ? mFontSelected : mFontDefault);
            tvName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        }

        return convertView;
    }

    /**
     * @return selected circles
     */
    public List<CircleModel> getSelectedCircles() {
        // Results follow the list order, not the order the rows were selected.
        List<CircleModel> result = new ArrayList<>();

        for (int i = 0; i < mItems.size(); i++) {
            if (mSelectedPositions.get(i))
                result.add((CircleModel) mItems.get(i));
        }

        return result;
    }

    public void setOnAnyItemClickListener(View.OnClickListener listener) {
        mOnAnyItemClickListener = listener;
    }

    public void setOnCircleSelectedListener(OnCircleSelectedListener listener) {
        mCircleSelectedListener = listener;
    }

    public List<Integer> getSelectedCirclesIds() {
        List<CircleModel> selectedCircles = getSelectedCircles();

        List<Integer> ids = new ArrayList<>();
        for (CircleModel c : selectedCircles) ids.add(c.getId());

        return ids;
    }

    /**
     * Matches by id and clears the first matching row only. Neither listener is called, only a
     * redraw.
     */
    public void unselectCircle(CircleModel circle) {
        int unselectId = circle.getId();
        for (int i = 0; i < mItems.size(); i++) {
            int id = ((CircleModel) mItems.get(i)).getId();
            if (id == unselectId) {
                mSelectedPositions.put(i, false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public interface OnCircleSelectedListener {
        public void onCircleSelected(CircleModel circle);
    }

    /**
     * Holds the row index captured at bind time, so it toggles the row it was created for.
     */
    class OnTextViewClickListener implements View.OnClickListener {

        int position;

        OnTextViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Flips the flag. false→true also fires onCircleSelected with that circle; true→false
            // only refreshes.
            boolean previousState = mSelectedPositions.get(position);
            mSelectedPositions.put(position, !previousState);

            if (!previousState && mCircleSelectedListener != null)
                mCircleSelectedListener.onCircleSelected(
                    (CircleModel) mItems.get(position)
                );

            notifyDataSetChanged();

            // Runs after the state change and refresh, with the clicked view.
            if (mOnAnyItemClickListener != null) mOnAnyItemClickListener.onClick(v);
        }
    }

    /**
     * Caches the row's views; only the HomeScreenActivity branch uses it.
     */
    static class ViewHolderItem {
        TextView textViewItem;
        ImageView imageViewItem;
    }
}
