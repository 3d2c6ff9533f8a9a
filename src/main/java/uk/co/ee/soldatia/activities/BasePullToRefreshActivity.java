/*
 * Base for list screens with pull-to-refresh: subclasses set mListView and call finishRefresh when
 * reloading ends.
 */
package uk.co.ee.soldatia.activities;

import uk.co.ee.soldatia.views.PullToRefresh;

public class BasePullToRefreshActivity extends BaseSoldatiaActivity implements PullToRefresh.OnRefreshListener {
	
	protected PullToRefresh mListView;
	protected boolean mRefreshing;

	@Override
	public void onRefresh() {
	}
	
	protected void finishRefresh(){
		// Clears the flag and stops the list's refresh state; mListView must be set before this is
		// called.
		mRefreshing = false;
		mListView.onRefreshComplete();
	}
}
