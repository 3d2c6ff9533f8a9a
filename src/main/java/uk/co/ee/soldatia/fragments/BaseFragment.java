/*
 * Adds mRootView, which subclasses set to their inflated layout.
 */
package uk.co.ee.soldatia.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	protected View mRootView;
}
