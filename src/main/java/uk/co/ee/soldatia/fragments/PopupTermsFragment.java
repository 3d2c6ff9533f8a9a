/*
 * Shows the terms and conditions in a popup by loading a server page into a WebView, with a close
 * icon that removes the popup. onCreateView inflates the layout, looks up the views, styles the
 * title and starts the page load. The wait state turned on before the load is turned off by the
 * WebView client once the page finishes.
 */
package uk.co.ee.soldatia.fragments;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.FetchAgreementTask;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class PopupTermsFragment extends BaseAsyncFragment implements View.OnClickListener {
    public static final String TAG = "terms-fragment";

    private LinearLayout mLinearLayout;
    private WebView mWebView;
    private TextView mTvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_terms_popup, parent, false);

        // findViews has to run first because configureWebView uses the mWebView field it fills.
        findViews();
        setFonts();
        configureWebView();

        mRootView.findViewById(R.id.ftp_iv_close).setOnClickListener(this);

        return mRootView;
    }

    private void configureWebView() {
        // Wait mode starts before loadUrl and is cleared only in onPageFinished, so the indicator
        // covers the whole load.
        setOnWait(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                setOnWait(false);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler refuses pages whose certificate fails, so the load does
                // not go on.
                handler.cancel();
            }
        });
        Locale current = Locale.getDefault();
        // The first two characters of the default locale string pick the language, e.g. "en_GB"
        // gives "en", so the URL ends with "terms-and-conditions?locale=en".
        String locale = current.toString().substring(0, 2);
        String termsAndConditionsUrl = RequestManager.API+"terms-and-conditions?locale="+locale;
        mWebView.loadUrl(termsAndConditionsUrl);
    }

    private void findViews() {
        mWebView = (WebView) mRootView.findViewById(R.id.ftp_wv);
        mLinearLayout = (LinearLayout) mRootView.findViewById(R.id.ftp_ll_holder);
        mTvTitle = (TextView) mRootView.findViewById(R.id.ftp_tv_title);
    }

    private void fetchTermsAndConditions() {
        mTask = new FetchAgreementTask(this);
        mTask.execute();
    }

    private void setFonts() {
        TextView tvTitle = (TextView) mRootView.findViewById(R.id.ftp_tv_title);
        tvTitle.setTypeface(FontsManager.getMontserratRegular());
    }

    @Override
    public void onClick(View view) {
        // Popping the back stack removes this popup and shows the screen below it.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onPostExecute(Object result) {
        if (result != null) {
            String text = (String) result;
        }
    }
}
