/*
 * Full-screen popup dialog that shows one web page with a close image, shared through a static
 * instance tied to AppConfig.MainActivity. A caller sets the address with setUrl and then calls
 * show. On first show, onCreate inflates the popup layout, and show then clears and loads the
 * page. Stopping the dialog, by the close image or by Back, reports to UnityController through
 * FinishSimpleWebView.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

class SimpleWebViewDialog extends Dialog {
	
	public static SimpleWebViewDialog mSimpleWebViewDialog = null;
	private CustomWebView mWebView;
	private String mUrl;

	private SimpleWebViewDialog() {
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity(AppConfig.MainActivity);
	}
	
	public static SimpleWebViewDialog getInstance() {
		// Rebuilt when the current MainActivity is not the owner, so the popup is never shown on a
		// replaced activity.
		if (mSimpleWebViewDialog == null || mSimpleWebViewDialog.getOwnerActivity() != AppConfig.MainActivity) {
			mSimpleWebViewDialog = new SimpleWebViewDialog();
		}

		return mSimpleWebViewDialog;
	}
	
	public void setUrl(String sUrl) {
		mUrl = sUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and before content is added, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Only Back or the close image can dismiss the popup; touches outside it are ignored.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		FrameLayout mFl = new FrameLayout(getContext());

		LinearLayout ll = (LinearLayout) View.inflate(getContext(), R.layout.webview_popup, null);

		mWebView = (CustomWebView) ll.findViewById(R.id.simpleWebView);
		
		// Dismissing leads to onStop, which notifies UnityController.
		ImageView iv = (ImageView) ll.findViewById(R.id.ibtn_simple);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		this.addContentView(mFl, flp);
		mFl.addView(ll);
	}
	
	@Override
	protected void onStop() {
		// Runs for every way the popup closes, not only the close image.
		UnityController.getInstance().FinishSimpleWebView();
		super.onStop();
	}

	@Override
     public void show() {
		// super.show() comes first because it creates mWebView on the first call; clearView hides
		// the page from the last popup before mUrl loads.
		super.show();
		mWebView.clearView();
		mWebView.loadUrl(mUrl);
	}
}
