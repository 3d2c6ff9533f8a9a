/*
 * Shows the server's Facebook login page in a full-screen WebView and hands the resulting
 * credentials back to the activity that started it. onCreate builds the layout, loads
 * LOGIN_FACEBOOK with the company name taken from the intent, and shows a progress bar. The
 * WebViewClient hides the bar when a page finishes loading and checks each URL the page navigates
 * to. When a URL carries both token parameters, ParserParamsFacebook turns its query into a
 * Bundle, which is returned as RESULT_OK data before the activity finishes.
 */
package com.soldatia.companionappsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class LLFacebookLoginActivity extends Activity {

	private FrameLayout mLayout;
	private WebView mWebView;
	private ProgressBarCustom mProgressBar;
	private String mCompanyName;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new FrameLayout(this);
        mLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // When the extra is missing this is null, and string concatenation then puts the text
        // "null" into the login URL.
        mCompanyName = getIntent().getStringExtra(LLFacebookLoginFragment.KEY_COMPANY_NAME);
		mProgressBar = new ProgressBarCustom(this);
		mProgressBar.setContainer(mLayout);
		setupWebView();
		setContentView(mLayout);
	    mWebView.loadUrl(Request.LOGIN_FACEBOOK + "?appurl=" + mCompanyName);
		// The bar stays visible until onPageFinished or onReceivedSslError hides it.
		setOnWait(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DialogWebViewClient());
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mLayout.addView(mWebView);
	}

	private class DialogWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Both names may appear anywhere in the URL. Returning false lets the WebView go on
			// loading the URL itself, even after finish() has been called.
			if (url.contains("accessToken") && url.contains("accessTokenExpDate")) {
				Bundle data = ParserParamsFacebook.parseParams(url);
				Intent intent = new Intent();
				intent.putExtras(data);
				setResult(RESULT_OK, intent);
				finish();
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setOnWait(false);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Hides the progress bar only, so the user is not left waiting on a page that will not
			// finish.
			setOnWait(false);
		}

	}

	protected void setOnWait(boolean wait) {
		if (wait) {
			mProgressBar.show();
		} else {
			mProgressBar.hide();
		}
	}
}
