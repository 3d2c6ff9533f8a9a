/*
 * Popup that lists the events passed in its arguments through NewStreamsListAdapter. Tapping a row
 * opens ReplayActivity for that event with its identifier, status and ownership flag as extras,
 * and the popup stays on the back stack. The close icon only pops the back stack.
 */
package uk.co.ee.soldatia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.ReplayActivity;
import uk.co.ee.soldatia.adapters.NewStreamsListAdapter;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.EventModel;

public class PopupNewStreamFragment extends BaseAsyncFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String KEY_EVENTS = "events";
    private ListView mListView;
    private List<EventModel> mEvents;

    /**
     * The list's concrete class must implement Serializable, because the cast below throws
     * ClassCastException otherwise.
     */
    public static PopupNewStreamFragment createInstance(List<EventModel> events) {
        PopupNewStreamFragment result = new PopupNewStreamFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_EVENTS, (Serializable) events);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView =  inflater.inflate(R.layout.fragment_popup_new_stream, container, false);
        findViews();
        setOnClickListeners();
        setFonts();
        restoreData();
        prepareList();
        return mRootView;
    }

    private void setFonts() {
        ((TextView)mRootView.findViewById(R.id.fpn_tv_new_stream)).setTypeface(FontsManager.getMontserratRegular());
    }

    private void findViews() {
        mListView = (ListView) mRootView.findViewById(R.id.fpns_lv_list);
    }

    @SuppressWarnings("unchecked")
    private void restoreData() {
        // Reads back the list stored by createInstance, so the fragment must be built through it.
        mEvents = (List<EventModel>) getArguments().getSerializable(KEY_EVENTS);
    }

    private void prepareList() {
        mListView.setAdapter(new NewStreamsListAdapter(getActivity(), mEvents));
        mListView.setOnItemClickListener(this);
    }

    private void setOnClickListeners() {
        mRootView.findViewById(R.id.fpn_iv_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the close icon has this listener, so any click dismisses.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the event from the adapter at the tapped position.
        EventModel event = (EventModel) mListView.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), ReplayActivity.class);
        // ReplayActivity reads these extras under the keys "identifier", "status" and "is_mine".
        intent.putExtra("identifier", event.getIdentifier());
        intent.putExtra("status", event.getStatus());
        intent.putExtra("is_mine", event.isMine());
        startActivity(intent);
    }

}
