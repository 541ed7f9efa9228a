/*
 * Shows the settings page in a CustomWebView and lets that page open sub pages through a bridge
 * named "App". When loading finishes, it pushes the app version into the page. Each bridge method
 * passes a full ServerUrl address to the controller's showSubPage.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

public class SettingFragment extends Fragment {	
	
	private SelterixController mSelterixController = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fetched here because the bridge methods below use it, and the page can only call them
		// after this view exists.
		mSelterixController = SelterixController.getInstance();
		final CustomWebView wv = new CustomWebView(getActivity());
		// The version is pushed only after the page finishes loading, since setSelterixVer must
		// already exist in the loaded page.
		wv.setOnFinishListener(new CustomWebViewFinishListener() {
			@Override
			public void onFinish() {
				wv.loadUrl("javascript:setSelterixVer('" + AppConfig.getAppVersion() + "');");
			}
		});
		wv.loadUrl(ServerUrl.URL_SETTING_SETTING.url());
		// Exposes this fragment to page script as App; only the methods marked
		// @JavascriptInterface are callable from the page.
		wv.addJavascriptInterface(this, "App");
		wv.setTag("webview");
			    
		return wv;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@JavascriptInterface
	public void ShowNewsList() {
		// The news page is a relative URL built on the server base, while the two support pages
		// are absolute helpdesk addresses; all reach showSubPage the same way.
		mSelterixController.showSubPage(ServerUrl.URL_MAIN_NEWS_LIST.url());
	}
	
	@JavascriptInterface
	public void ShowCenter() {
		mSelterixController.showSubPage(ServerUrl.URL_MAIN_SERVICE_CENTER.url());
	}
	
	@JavascriptInterface
	public void ManToMan() {
		mSelterixController.showSubPage(ServerUrl.URL_MAIN_MANTOMAN.url());
	}
}
