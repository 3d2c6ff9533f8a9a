/*
 * Shows a list of countries fetched asynchronously and lets the user pick an allowed one.
 * createInstance stores the previously chosen position in the arguments. onCreateView reads it,
 * inflates the list and starts FetchCountriesTask, whose success result becomes the adapter and
 * sets the scroll position. A tap on an allowed country moves the highlight, reports the model and
 * position to the host activity, and pops this fragment off the back stack. The host must
 * implement OnCountrySelectedListener, or onAttach throws.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.CountryAdapter;
import uk.co.ee.soldatia.async_tasks.FetchCountriesTask;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.models.CountryModel;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public class ChooseCountryFragment extends BaseAsyncFragment implements AdapterView.OnItemClickListener {
	public interface OnCountrySelectedListener {
		public void onCountrySelected(CountryModel model, int position);
	}
	public static final String TAG = "choose_country_fragment";

	public static ChooseCountryFragment createInstance(int lastPosition) {
		ChooseCountryFragment result = new ChooseCountryFragment();
		Bundle args = new Bundle();
		args.putInt(LAST_POSITION, lastPosition);
		result.setArguments(args);
		return result;
	}
	
	private ListView mList;
	/**
	 * -1 means nothing has been chosen yet; any value of 0 or more is a list position to highlight
	 * and scroll to.
	 */
	private int mLastPosition = -1;
	private OnCountrySelectedListener mOnCountrySelectedListener;
	private CountryAdapter adapter;

	public static final String LAST_POSITION = "last_position";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		Bundle args = getArguments();
		if (args != null) {
			mLastPosition = args.getInt(LAST_POSITION);
		}
		mRootView = inflater.inflate(R.layout.fragment_choose_country, container, false);
		findViews();
		prepareList();
		// A new fetch starts each time the view is created.
		mTask = new FetchCountriesTask(this);
		mTask.execute();
		return mRootView;
	}

	private void findViews() {
		mList = (ListView) mRootView.findViewById(R.id.fcc_list);
	}

	private void prepareList() {
		mList.setOnItemClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mOnCountrySelectedListener = (OnCountrySelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CountryModel tempModel = (CountryModel) mList.getAdapter().getItem(position);
		String countryName = tempModel.getName();
		// Countries rejected by Utils.isCountryAllowed are ignored: no highlight, no callback, and
		// the fragment stays open.
		if (Utils.isCountryAllowed(countryName)){
			// getChildAt takes an index among the visible rows, so the absolute position is
			// shifted by the first visible one: a last position of 12 with row 10 at the top gives
			// child 2. When the old row is off screen, or mLastPosition is -1, the index is out of
			// range, getChildAt returns null and nothing is cleared.
			View viewChild = mList.getChildAt(mLastPosition - mList.getFirstVisiblePosition());

			if (viewChild != null) {
				viewChild.findViewById(R.id.rcl_tv_name).setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			mLastPosition = position;
			view.findViewById(R.id.rcl_tv_name).setBackgroundColor(getResources().getColor(R.color.ll_green));

			if (mOnCountrySelectedListener != null) {
				mOnCountrySelectedListener.onCountrySelected((CountryModel) mList.getAdapter().getItem(position), position);
			}
			// The back stack is popped after the listener is called, so the host has the selection
			// before this fragment leaves.
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public void onTaskResultSuccess(ResultSuccess result) {
		if (result instanceof ResultSuccess) {
			List<CountryModel> countries = (List<CountryModel>) result.getContent();
			
			// The adapter also receives mLastPosition; setSelection scrolls to that row only when
			// one was chosen.
			adapter = new CountryAdapter(getActivity(), countries, mLastPosition);
			mList.setAdapter(adapter);
			if (mLastPosition >= 0) {
				mList.setSelection(mLastPosition);
			}
		}
	}
}
