package com.selterix.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view of the SDK's server pages: JavaScript on, pages open inside it, and a listener told
 * when a page has finished loading.
 */
public class CustomWebView extends WebView {
	private CustomWebViewFinishListener mFinishListener;

	public CustomWebView(Context context) {
		super(context);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (mFinishListener != null) {
					mFinishListener.onFinish();
				}
			}
		});
	}

	void setOnFinishListener(CustomWebViewFinishListener listener) {
		mFinishListener = listener;
	}
}
