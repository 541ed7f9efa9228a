/*
 * Full-screen translucent dialog that shows one web page, shared through a static instance tied to
 * AppConfig.MainActivity. A caller sets the page with setUrl and then calls show. show builds the
 * view on first use, then clears and loads the page. Whenever the dialog stops, it reports to
 * UnityController through FinishSimpleEventView.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class SimpleEventViewDialog extends Dialog {
	public static SimpleEventViewDialog mSimpleEventViewDialog = null;
	private CustomWebView mWebView;
	private String mUrl;

	private SimpleEventViewDialog() {
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity(AppConfig.MainActivity);
	}
	
	public static SimpleEventViewDialog getInstance() {
		// A dialog whose owner is not the current MainActivity is dropped and rebuilt, so it never
		// attaches to a replaced activity.
		if (mSimpleEventViewDialog == null || mSimpleEventViewDialog.getOwnerActivity() != AppConfig.MainActivity) {
			mSimpleEventViewDialog = new SimpleEventViewDialog();
		}

		return mSimpleEventViewDialog;
	}
	
	public void setUrl(String sUrl) {
		mUrl = sUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before content is added, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// The Back key closes the dialog; touches outside the page do not.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		FrameLayout mFl = new FrameLayout(getContext());

		LinearLayout ll = (LinearLayout) View.inflate(getContext(), R.layout.webview_single, null);

		mWebView = (CustomWebView) ll.findViewById(R.id.selterixSingleWebView1);
		// A transparent web view lets the translucent theme show through around the page content.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		this.addContentView(mFl, flp);
		mFl.addView(ll);
	}

	@Override
	protected void onStop() {
		// Runs on every stop, whether the dialog was closed by Back or in any other way.
		UnityController.getInstance().FinishSimpleEventView();
		super.onStop();
	}
	
	@Override
     public void show() {
		// The first super.show() runs onCreate, which creates mWebView, so loading must follow it.
		// clearView drops the previous page so an old event is not briefly visible. setUrl must be
		// called beforehand.
		super.show();
		mWebView.clearView();
		mWebView.loadUrl(mUrl);
	}
}
