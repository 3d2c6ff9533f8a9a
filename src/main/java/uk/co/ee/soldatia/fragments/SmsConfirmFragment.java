/*
 * Gets a verification code from an SMS, typed by the user or read from incoming messages, and
 * passes it to the host activity through OnCodeEnteredListener. A receiver for incoming-SMS
 * broadcasts is registered in onCreate and unregistered in onDestroy, so it listens for the whole
 * life of the fragment. When a message mentions "soldatia", the receiver fills the code field and
 * reports the code. The Done key and the connect button both report whatever the field holds. A
 * non-error ErrorMessageResult from the background task reports an empty code. The resend option
 * is hidden once the current user has used it.
 */
package uk.co.ee.soldatia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_results.ErrorMessageResult;

public class SmsConfirmFragment extends BaseAsyncFragment implements TextView.OnEditorActionListener, View.OnClickListener{
    public static final String TAG = "sms_confirm_fragment";

    public interface OnCodeEnteredListener {
        public void onCodeEntered(String code);
    }

    /**
     * Set only when the host activity implements the interface, otherwise it stays null, which is
     * why every call checks it.
     */
    private OnCodeEnteredListener mCallback;

    private TextView mTvDone;
    private TextView mTvResend;
    private EditText mEtCode;

    /**
     * Made with the fragment, so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private SmsBroadcastReceiver mReceiver = new SmsBroadcastReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        // This is the platform broadcast sent for each incoming SMS.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInsatanceState) {
        mRootView = inflater.inflate(R.layout.fragment_sms_confirm, parent, false);

        findViews();
        setFonts();
        mEtCode.setOnEditorActionListener(this);
        mTvDone.setOnClickListener(this);

        // Resend is hidden once the current user has used it.
        if(CurrentUserModel.getInstance().isSmsResendUsed()) {
            mTvResend.setVisibility(View.GONE);
        }

        return  mRootView;
    }

    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreate on the same activity.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void findViews() {
        mEtCode = (EditText) mRootView.findViewById(R.id.fsc_et_code);
        mTvResend = (TextView) mRootView.findViewById(R.id.fsc_tv_resend);
        mTvDone = (TextView) mRootView.findViewById(R.id.fsc_tv_connect);
    }

    private void setFonts() {
        TextView tvMessage = (TextView) mRootView.findViewById(R.id.fsc_tv_message);
        tvMessage.setTypeface(FontsManager.getMontserratRegular());

        mEtCode.setTypeface(FontsManager.getMontserratRegular());
        mTvResend.setTypeface(FontsManager.getMontserratRegular());
        mTvDone.setTypeface(FontsManager.getMontserratRegular());
    }

    private void inputFinished() {
        String code = mEtCode.getText().toString();
        // The text is passed on as it is, even if it is empty.
        if(mCallback != null) {
            mCallback.onCodeEntered(code);
        }
    }

    @Override
    public void onPostExecute(Object result) {
        if (result != null && result instanceof ErrorMessageResult) {
            ErrorMessageResult rezult = (ErrorMessageResult) result;
            if(!rezult.isError() && mCallback != null) {
                // On success an empty code is reported, not the text in the field.
                mCallback.onCodeEntered("");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof OnCodeEnteredListener) {
            mCallback = (OnCodeEnteredListener) activity;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            inputFinished();
        }

        // Returning false leaves the action unconsumed, so the system's default handling for the
        // key still runs.
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.fsc_tv_connect) {
            inputFinished();
        }
    }


    private class SmsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] recievedMsgs;
            String message;

            if (bundle != null)
            {
                // "pdus" holds the raw parts of the incoming message; a long SMS comes as several
                // parts.
                Object[] pdus = (Object[]) bundle.get("pdus");

                recievedMsgs = new SmsMessage[pdus.length];
                message = "";

                for (int i=0; i<recievedMsgs.length; i++)
                {
                    recievedMsgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

                    // The bodies of all parts are joined in order, rebuilding the full text.
                    message += recievedMsgs[i].getMessageBody().toString();
                }

                // The keyword match ignores case, using the default locale.
                if(message.toLowerCase(Locale.getDefault()).contains("soldatia")) {
                    // Every run of digits, with an optional leading minus, is joined into one
                    // code, e.g. "Soldatia code 12 34" gives "1234".
                    Pattern p = Pattern.compile("-?\\d+");
                    Matcher m = p.matcher(message);
                    String code = "";
                    while (m.find()) {
                        code += m.group();
                    }

                    // A single character is ignored; the code needs at least two.
                    if(code.length() > 1) {
                        // The field is filled so the user sees the code before it is reported.
                        mEtCode.setText(code);
                        if(mCallback != null) {
                            mCallback.onCodeEntered(code);
                        }
                    }
                }
            }
        }
    }
}
