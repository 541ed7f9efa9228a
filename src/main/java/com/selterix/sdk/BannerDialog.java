/*
 * Shows server-supplied banners one at a time in a full-screen translucent dialog, treating
 * mBannerList as a queue whose head is loaded into the web view. SetData stores the list and drops
 * banners the user opted out of earlier. onCreate builds the layout and calls openView; each close
 * or back press then removes the current banner and shows the next, until the list is empty and
 * the dialog dismisses itself. Opted-out banner numbers persist in app preferences as a
 * comma-separated list.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

class BannerDialog extends Dialog {
	public static BannerDialog mBannerDialog = null;
	private CustomWebView mWebView;
	private List<Map<String, String>> mBannerList = null;
	private String mCurBannerNum;

	private final String mSaveBannerName = "bannernum";
	private final String mSaveBannerDate = "bannerdate";

	public static BannerDialog getInstance() {
		// A cached dialog bound to an activity other than the current MainActivity is replaced.
		if(mBannerDialog == null || mBannerDialog.getOwnerActivity() != AppConfig.MainActivity) {
			mBannerDialog = new BannerDialog();
		}
		return mBannerDialog;
	}

	private BannerDialog() {
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setOwnerActivity(AppConfig.MainActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to run before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);

		AppConfig.getMargin();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		FrameLayout layout = new FrameLayout(getContext());
		LinearLayout bannerLayout = (LinearLayout)View.inflate(getContext(), R.layout.webview_banner, null);

		mWebView = (CustomWebView)bannerLayout.findViewById(R.id.bannerWebView);
		final CheckBox checkBox = (CheckBox)bannerLayout.findViewById(R.id.bannerCheckBox);
		Button button = (Button)bannerLayout.findViewById(R.id.bannerCloseButton);


		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ticking the box saves the current banner number, and unchecking it afterwards
				// means the next banner starts unticked.
				if(checkBox.isChecked()) {
					checkBox.setChecked(false);
					BannerDialog.this.saveCheckNum(mCurBannerNum);
				}

				BannerDialog.this.removeBannerNum(mCurBannerNum);
				BannerDialog.this.openView();
			}
		});

		mWebView.setBackgroundColor(Color.TRANSPARENT);

		addContentView(layout, layoutParams);
		layout.addView(bannerLayout);

		openView();
	}


	@Override
	public void onBackPressed() {
		// Since the dialog is set not cancelable, super.onBackPressed doesn't cancel it, so back
		// acts like the close button without saving the checkbox.
		removeBannerNum(mCurBannerNum);
		openView();
		super.onBackPressed();
	}

	/**
	 * Saved numbers are removed from the list only when the stored marker equals 6, the value
	 * saveCheckNum writes; in that case it returns false if no banners remain. Otherwise the saved
	 * list is reset and true is returned.
	 */
	public boolean SetData(List<Map<String, String>> lBanner) {
		mBannerList = lBanner;

		int nNum = Util.getAppPreferencesInt(AppConfig.MainActivity, mSaveBannerDate, -1);

		if(nNum == 6) {
			String sNumList = Util.getAppPreferencesString(AppConfig.MainActivity, mSaveBannerName, "");
			String[] sArrNumList = sNumList.split(",");

			for(String bannerNum : sArrNumList) {
				removeBannerNum(bannerNum);
			}
			return mBannerList.isEmpty() ? false:true;
		}
		else {
			Util.setAppPreferences(AppConfig.MainActivity, mSaveBannerName, "");
		}

		return true;
	}

	private void saveCheckNum(String bannerNo) {
		String sNumList = Util.getAppPreferencesString(AppConfig.MainActivity, mSaveBannerName, "");
		if("".equals(sNumList)) {
			Util.setAppPreferences(AppConfig.MainActivity, mSaveBannerName, bannerNo);
		}
		else {
			Util.setAppPreferences(AppConfig.MainActivity, mSaveBannerName, sNumList + "," + bannerNo);
		}

		Util.setAppPreferencesInt(AppConfig.MainActivity, mSaveBannerDate, 6);
	}

	/**
	 * Scans from the end and removes only the first match found; mBannerList must already be set
	 * by SetData.
	 */
	private void removeBannerNum(String bannerNo) {
		for(int i = mBannerList.size() -1; i >= 0; --i) {
			if(mBannerList.get(i).get("banner_no").equals(bannerNo)) {
				mBannerList.remove(i);
				break;
			}
		}
	}

	public void openView() {
		mWebView.clearView();

		if(mBannerList == null || mBannerList.isEmpty()) {
			this.dismiss();
			return;
		}

		mCurBannerNum = mBannerList.get(0).get("banner_no");
		mWebView.loadUrl(mBannerList.get(0).get("url"));
	}
}
