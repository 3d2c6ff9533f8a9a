/*
 * Yes/no confirmation popup whose message comes from the MESSAGE argument, falling back to the
 * are_you_sure string. OK and Cancel are forwarded to a host that implements OnConfirmListener,
 * and either click pops the back stack. A host that implements OnConfirmFragmentDetachListener is
 * told when the popup detaches. The two interfaces are optional and checked separately in
 * onAttach.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;

public class PopupConfirmFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tag under which callers can add and look up this popup.
     */
    public static final String TAG = "confirm_fragment";
    /**
     * Arguments key for the text shown in the popup.
     */
    public static final String MESSAGE = "message";
    private ImageView iv_report, iv_share;
    private TextView mTvOk;
    private TextView mTvCancel;
    private TextView mTvMessage;
    private OnConfirmListener mCallback;
    private OnConfirmFragmentDetachListener mOnDetachListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_confirm_popup, container, false);
        findViews();
        setListeners();
        obtainDataFromBundle();
        setFonts();
        return mRootView;
    }

    private void setListeners() {
        mTvOk.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    private void findViews() {
        mTvOk = (TextView) mRootView.findViewById(R.id.fcp_tv_ok);
        mTvCancel = (TextView) mRootView.findViewById(R.id.fcp_tv_cancel);
        mTvMessage = (TextView) mRootView.findViewById(R.id.tv_message);
        iv_report = (ImageView) mRootView.findViewById(R.id.ar_iv_report);
        iv_share = (ImageView) mRootView.findViewById(R.id.ar_iv_share);

    }

    private void setFonts() {
        mTvMessage.setTypeface(FontsManager.getMontserratRegular());
        mTvOk.setTypeface(FontsManager.getMontserratRegular());
        mTvCancel.setTypeface(FontsManager.getMontserratRegular());
    }

    private void obtainDataFromBundle() {
        Bundle args = getArguments();
        // The default covers both a missing bundle and a bundle without MESSAGE.
        String message = getResources().getString(R.string.are_you_sure);
        if(args != null) {
            message = args.getString(MESSAGE, getResources().getString(R.string.are_you_sure));
        }
        mTvMessage.setText(message);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnConfirmListener) {
            mCallback = (OnConfirmListener) activity;
        }
        if(activity instanceof OnConfirmFragmentDetachListener) {
            mOnDetachListener = (OnConfirmFragmentDetachListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // The popup closes on every click, even when no host listener is attached.
        if(mCallback != null) {
            switch (v.getId()) {
                case R.id.fcp_tv_ok:
                    mCallback.onOkClick();
                    break;
                case R.id.fcp_tv_cancel:
                    mCallback.onCancelClick();
                    break;
            }
        }
        getFragmentManager().popBackStack();
    }

    /**
     * Runs on any detach, whether from OK, Cancel or another back-stack pop.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(mOnDetachListener != null) {
            mOnDetachListener.onConfirmFragmentDetach();
        }
    }

    /**
     * Receives the user's choice before the popup closes.
     */
    public interface OnConfirmListener {
        void onOkClick();
        void onCancelClick();
    }

    /**
     * Lets the host react once the popup is gone, whichever way it was dismissed.
     */
    public interface OnConfirmFragmentDetachListener {
        void onConfirmFragmentDetach();
    }
}
