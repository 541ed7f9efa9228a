/*
 * Message tab: each onCreateView makes a new web view that loads the chatting list page. The
 * fragment itself is exposed to the page as "App", and the view is tagged "webview" so it can be
 * found by tag.
 */
package com.selterix.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Message tab: the server's chatting list page.
 */
public class MessageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomWebView wv = new CustomWebView(getActivity());
		wv.loadUrl(ServerUrl.URL_MESSAGE_CHATTINGLIST.url());
		wv.addJavascriptInterface(this, "App");
		wv.setTag("webview");
		return wv;
	}
}
