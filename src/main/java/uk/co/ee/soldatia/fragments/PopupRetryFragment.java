/*
 * Error popup with a single OK button, by default for a lost connection. Its arguments carry a
 * retry code and an optional message, which falls back to the no_internet_connection string.
 * Tapping OK passes the code to a host that implements OnRetryClickListener, so the host can
 * repeat the operation the code names. The popup then always pops the back stack.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;

public class PopupRetryFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "retry_fragment";
    public static final String RETRY_KEY = "retry_key";
    public static final String MESSAGE_KEY = "message_key";
    private OnRetryClickListener mCallback;
    private TextView mTvMessage;
    private String mMessage;
    /**
     * Stays 0 until the arguments are read.
     */
    private int mRetryCode = 0;

    /**
     * The caller builds the bundle with RETRY_KEY and optionally MESSAGE_KEY.
     */
    public static PopupRetryFragment createInstance(Bundle args) {
        PopupRetryFragment result = new PopupRetryFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflating; the arguments bundle must be non-null, as restoreDataFromArgs
        // reads from it directly.
        restoreDataFromArgs();
        mRootView = inflater.inflate(R.layout.fragment_no_internet_dialog, container, false);
        mRootView.findViewById(R.id.fnid_tv_ok).setOnClickListener(this);
        mTvMessage = (TextView) mRootView.findViewById(R.id.fnid_tv_message);
        mTvMessage.setText(mMessage);
        setFonts();
        return mRootView;
    }

    private void setFonts() {
        mTvMessage.setTypeface(FontsManager.getMontserratRegular());
        ((TextView)mRootView.findViewById(R.id.fnid_tv_ok)).setTypeface(FontsManager.getMontserratBold());
    }

    private void restoreDataFromArgs() {
        Bundle args = getArguments();
        // getInt yields 0 when RETRY_KEY is absent.
        mRetryCode = args.getInt(RETRY_KEY);
        mMessage = args.getString(MESSAGE_KEY);
        if(mMessage == null) {
            mMessage = getActivity().getResources().getString(R.string.no_internet_connection);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnRetryClickListener) {
            mCallback = (OnRetryClickListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fnid_tv_ok && mCallback != null) {
            mCallback.onRetryClicked(mRetryCode);
        }
        // Closes whether or not a host received the retry code.
        getFragmentManager().popBackStack();
    }

    public interface OnRetryClickListener {
        void onRetryClicked(int retryCode);
    }
}
