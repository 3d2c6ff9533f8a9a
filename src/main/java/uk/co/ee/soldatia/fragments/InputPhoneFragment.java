/*
 * Collects a phone number for login. It shows the chosen country's name and dialling code beside a
 * number field. When the user taps Connect or presses Done, it joins the code and the number,
 * stores the result in the CurrentUserModel singleton, and passes it to the host if the host
 * implements OnPhoneEnteredListener. The country is held in a static field, so a choice made
 * through setCurrentCountry before the view exists, or kept from an earlier instance, is shown
 * when the view is created; otherwise the United Kingdom is used.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.CountryModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;

public class InputPhoneFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	public interface OnPhoneEnteredListener {
		public void onPhoneEntered(String number);
	}

	public static final String TAG = "input-number-fragment";

	private TextView mTvCountry;
	private TextView mTvCountryCode;
	private TextView mTvConnect;
	private EditText mEtPhone;
	/**
	 * Static, so it outlives each fragment instance; both updateCountry and setCurrentCountry
	 * write to it.
	 */
	private static CountryModel sCurrentCountry;
	private OnPhoneEnteredListener mCallback;

	public static void setCurrentCountry(CountryModel model) {
		sCurrentCountry = model;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.fragment_login_credentials, container, false);
		mRootView = view;
		findViews();
		setFonts();
		mEtPhone.setOnClickListener(this);
		mEtPhone.setOnEditorActionListener(this);
		mTvConnect.setOnClickListener(this);
		if (sCurrentCountry == null) {
			setDefaultCountry();
		} else {
			updateCountry(sCurrentCountry);
		}
		return view;
	}

	private void findViews() {
		mTvCountry = (TextView) mRootView.findViewById(R.id.flc_tv_country);
		mTvCountryCode = (TextView) mRootView.findViewById(R.id.flc_tv_phone_code);
		mTvConnect = (TextView) mRootView.findViewById(R.id.flc_tv_connect);
		mEtPhone = (EditText) mRootView.findViewById(R.id.flc_et_phone);
	}

	private void setFonts() {
		mTvCountry.setTypeface(FontsManager.getMontserratRegular());
		mTvCountryCode.setTypeface(FontsManager.getMontserratRegular());
		mEtPhone.setTypeface(FontsManager.getMontserratRegular());
		mTvConnect.setTypeface(FontsManager.getMontserratRegular());
	}

	/**
	 * Writes to the views, so it must run after findViews; onCreateView keeps that order.
	 */
	public void updateCountry(CountryModel model) {
		sCurrentCountry = model;
		mTvCountry.setAllCaps(false);
		mEtPhone.setHint("");
		mTvCountry.setText(model.getName());
		mTvCountryCode.setText(model.getPhoneCode());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Unlike the country picker, a host without the listener is accepted; the number is then
		// only stored in CurrentUserModel.
		if (activity instanceof OnPhoneEnteredListener) {
			mCallback = (OnPhoneEnteredListener) activity;
		}
	}

	private void setDefaultCountry() {
		CountryModel model = new CountryModel();
		model.setName("United Kingdom");
		model.setPhoneCode("+44(0)");
		updateCountry(model);
	}

	private void inputFinished() {
		// Every "(0)" is removed from the joined string, whether it came from the code or from the
		// typed digits: "+44(0)" and "123456" give "+44123456".
		String phoneNumber = mTvCountryCode.getText().toString() + mEtPhone.getText().toString();
		if (phoneNumber.contains("(0)")) {
			phoneNumber = phoneNumber.replace("(0)", "");
		}
		CurrentUserModel.getInstance().setPhoneNumber(phoneNumber);
		if (mCallback != null) {
			mCallback.onPhoneEntered(phoneNumber);
		}
	}

	@Override
	public void onClick(View v) {
		// The phone field shares this listener, but only the Connect view's id triggers
		// submission.
		switch (v.getId()) {
			case R.id.flc_tv_connect:
				inputFinished();
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			inputFinished();
		}
		// Returns false even after handling Done, so the editor's default action handling still
		// runs.
		return false;
	}
}
