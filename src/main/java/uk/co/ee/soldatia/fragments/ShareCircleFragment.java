/*
 * Lets the user pick circles and text their members an invitation to a stream. The arguments carry
 * the circle list and the stream link. onCreateView reads them, fills the list through the adapter
 * and prefills an editable message with a localized streaming line plus the link. Share sends the
 * current message to every member with a non-empty contact identifier in each selected circle,
 * then closes; cancel only closes. The adapter reports through availableAudienceForSms how many
 * people can get the SMS, and that number is shown on screen.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.ShareCircleAdapter;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;

public class ShareCircleFragment extends BaseFragment implements View.OnClickListener, ShareCircleAdapter.CallBackListener{

	public static final String FRAGMENT_TAG = "SHARE_CIRCLE_FRAGMENT";
	public static final String LIST_CIRCLES = "LIST_CIRCLES";
	public static final String RTMP_LINK = "RTMP_LINK";

	private List<CircleModel> mCircles;
	private ListView mCircleListView;
	private ShareCircleAdapter mAdapter;
	private EditText mMessageTextView;
	private TextView mTvCaption;
	private TextView mTvAvailableAudienceForSms;
	private TextView mTvPeopleCaption;
	private TextView mStreamLinkView;
	private String mStreamLink = "";

	public ShareCircleFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_share_circle, parent,
				false);

		// findViews must come before setFonts, which styles mMessageTextView and mTvCaption.
		findViews();
		setFonts();
		setOnClickListeners();
		// The arguments must be read before fillViewContent, which uses mCircles and mStreamLink,
		// so the caller has to supply both LIST_CIRCLES and RTMP_LINK.
		obtainDataFromBundle(getArguments());
		fillViewContent();
		return mRootView;
	}

	private void fillViewContent() {
		fillListView();
		mStreamLink += "\n";
		String messageTxt = getActivity().getString(R.string.sms_i_am_streaming)+" "+mStreamLink;
		mMessageTextView.setText(messageTxt);
	}

	private void fillListView() {
		mAdapter = new ShareCircleAdapter(getActivity(), mCircles, this);
		mCircleListView.setAdapter(mAdapter);
	}

	private void obtainDataFromBundle(Bundle args) {
		// This is an unchecked cast, so the serializable stored under LIST_CIRCLES must be a List
		// of CircleModel.
		mCircles = (List<CircleModel>) args.getSerializable(LIST_CIRCLES);
		mStreamLink = args.getString(RTMP_LINK);
	}

	private void setOnClickListeners() {
		mRootView.findViewById(R.id.fpcn_tv_share).setOnClickListener(this);
		mRootView.findViewById(R.id.fpcn_tv_cancel).setOnClickListener(this);
	}

	private void setFonts() {
		mMessageTextView.setTypeface(FontsManager.getMontserratRegular());

		TextView tvShare = (TextView) mRootView.findViewById(R.id.fpcn_tv_share);
		tvShare.setTypeface(FontsManager.getMontserratRegular());
		TextView tvCancel = (TextView) mRootView
				.findViewById(R.id.fpcn_tv_cancel);
		tvCancel.setTypeface(FontsManager.getMontserratRegular());
		mTvCaption.setTypeface(FontsManager.getMontserratRegular());
	}

	private void findViews() {
		mCircleListView = (ListView) mRootView
				.findViewById(R.id.lv_share_circle);
		mMessageTextView = (EditText) mRootView.findViewById(R.id.et_message);
		mTvCaption = (TextView) mRootView.findViewById(R.id.tv_share_circle_caption);
		mTvAvailableAudienceForSms = (TextView) mRootView.findViewById(R.id.tvAudienceForSms);
		mTvPeopleCaption = (TextView)mRootView.findViewById(R.id.tvPeopleCaption);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fpcn_tv_share:
			share();
			break;
		case R.id.fpcn_tv_cancel:
			closeFragment();
			break;
		}
	}

	private void closeFragment() {
		getFragmentManager().popBackStack();
	}

	private void share() {
		SmsManager smsManager = SmsManager.getDefault();
		List<CircleModel> selectedCircles = mAdapter.getSelectedCircles();
		// With no circle selected nothing is sent, but the fragment still closes below.
		if(selectedCircles.size() > 0) {
			for (CircleModel circle : selectedCircles) {
				if(circle.getMembersCount() > 0) {
					for(CircleMember circleMember : circle.getMembers()) {
						String phoneNo = circleMember.getContactIdentifier();
						// Members with a null or empty contact identifier are skipped.
						if(phoneNo != null && !phoneNo.isEmpty()) {
							String msg = mMessageTextView.getText().toString();
							// divideMessage splits the text into SMS-sized parts, which go out as
							// one multipart message per member; the null intents mean no sent or
							// delivery callbacks.
							smsManager.sendMultipartTextMessage(phoneNo, null, smsManager.divideMessage(msg), null, null);
						}
					}
				}
			}
		}
		// The fragment closes after every share attempt, whether or not any SMS was sent.
		closeFragment();
	}

	@Override
	public void availableAudienceForSms(int people) {
		// The adapter calls this with the number of people who can get the SMS.
		mTvAvailableAudienceForSms.setText(String.valueOf(people));
	}
}
