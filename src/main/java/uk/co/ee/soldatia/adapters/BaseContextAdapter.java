/*
 * Base for the app's list adapters: it holds the context, an inflater made from it and the item
 * list, and answers count and item from that list. Subclasses supply getView, and replaceItems
 * swaps the list and redraws the attached views.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over mItems, which it keeps by reference. Subclasses inflate their rows through
 * mInflater.
 */
public abstract class BaseContextAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List mItems;

    public BaseContextAdapter(Context context, List<?> items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so an id is not stable across replaceItems.
        return position;
    }

    public void replaceItems(List<?> items) {
        mItems = items;
        notifyDataSetChanged();
    }
}
