/*
 * Popup that asks for a name for a new circle. On OK, a non-empty name other than "facebook" or
 * "me" goes to the host activity through OnNameEnteredListener. The keyboard is then closed and
 * the popup removed from the back stack. The close icon dismisses the popup without the callback.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.ViewManager;

public class PopupCircleNameFragment extends BaseFragment implements View.OnClickListener {
    private EditText mEtName;
    private OnNameEnteredListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView =  inflater.inflate(R.layout.fragment_popup_circle_name, container, false);
        findViews();
        setFonts();
        setOnClickListeners();
        return mRootView;
    }

    private void findViews() {
        mEtName = (EditText) mRootView.findViewById(R.id.fpcn_et_name);
    }

    private void setFonts() {
        mEtName.setTypeface(FontsManager.getMontserratRegular());
        ((TextView)mRootView.findViewById(R.id.fpcn_tv_new_stream)).setTypeface(FontsManager.getMontserratRegular());
        ((TextView)mRootView.findViewById(R.id.fpcn_tv_ok)).setTypeface(FontsManager.getMontserratBold());
    }

    private void setOnClickListeners() {
        mRootView.findViewById(R.id.fpcn_tv_ok).setOnClickListener(this);
        mRootView.findViewById(R.id.fpcn_iv_close).setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is optional: a host that does not implement the interface still gets the
        // popup, but entered names go nowhere.
        if(activity instanceof OnNameEnteredListener) {
            mCallback = (OnNameEnteredListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fpcn_tv_ok:
                String name = mEtName.getText().toString();
                // Comparisons are exact, so "Me" or " me" pass; an empty or rejected name leaves
                // the popup open with no message.
                if(name.length() != 0 && !name.equals("facebook") && !name.equals("me") && !name.equals(-1)) {
                    if (mCallback != null) {
                        mCallback.onNameEntered(name);
                    }
                    ViewManager.closeKeyboard(getActivity());
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.fpcn_iv_close:
                ViewManager.closeKeyboard(getActivity());
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Implemented by the host activity to receive the accepted name.
     */
    public interface OnNameEnteredListener {
        void onNameEntered(String name);
    }
}
