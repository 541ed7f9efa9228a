/*
 * Shows the invite event web page in a fullscreen dialog that the back key and outside touches
 * can't close. The page closes it only through one of its three bridge methods, each of which
 * reports the press to UnityController and then dismisses. getInstance keeps one dialog per main
 * activity, setUrl must come before show, and onCreate builds the web view that show then loads.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Single reused fullscreen dialog of the invite event page; the page answers through the "App"
 * bridge.
 */
class InviteFriendEventDialog extends Dialog {
	/**
	 * getInstance replaces this whenever its owner is no longer AppConfig.MainActivity, so a
	 * dialog bound to an earlier activity is not reused.
	 */
	public static InviteFriendEventDialog mInviteFriendEventDialog = null;
	private CustomWebView mWebView;
	private String mUrl;

	private InviteFriendEventDialog() {
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity(AppConfig.MainActivity);
	}

	public static InviteFriendEventDialog getInstance() {
		if (mInviteFriendEventDialog == null || mInviteFriendEventDialog.getOwnerActivity() != AppConfig.MainActivity) {
			mInviteFriendEventDialog = new InviteFriendEventDialog();
		}
		return mInviteFriendEventDialog;
	}

	public void setUrl(String sUrl) {
		mUrl = sUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is added, so this precedes
		// super.onCreate and addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setCanceledOnTouchOutside(false);
		setCancelable(false);

		FrameLayout mFl = new FrameLayout(getContext());
		LinearLayout ll = (LinearLayout) View.inflate(getContext(), R.layout.webview_single, null);
		mWebView = (CustomWebView) ll.findViewById(R.id.selterixSingleWebView1);
		// Registered under "App", so the page reaches the three @JavascriptInterface methods below
		// by that name.
		mWebView.addJavascriptInterface(this, "App");
		this.addContentView(mFl, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mFl.addView(ll);
	}

	@Override
	public void show() {
		// The first super.show runs onCreate, so mWebView is set before the next lines use it.
		super.show();
		// Clears whatever an earlier show left in the reused web view before mUrl loads.
		mWebView.clearView();
		mWebView.loadUrl(mUrl);
	}

	@JavascriptInterface
	public void InviteEventClick() {
		UnityController.getInstance().InviteEventClick();
		dismiss();
	}

	@JavascriptInterface
	public void TodayCloseClick() {
		UnityController.getInstance().TodayCloseClick();
		dismiss();
	}

	@JavascriptInterface
	public void FinishInviteEvent() {
		UnityController.getInstance().FinishInviteEvent();
		dismiss();
	}
}
