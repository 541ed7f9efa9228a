/*
 * Builds a CustomWebView on the friend-list page, registers itself with the controller singleton
 * and exposes itself to the page's script as "App". When the page finishes loading, it sends the
 * stored auto-friend setting and asks the controller for both lists. The controller answers
 * through the update methods, which push data into the page with javascript: URLs, and the bridge
 * methods pass the user's actions back to the controller.
 */
package com.selterix.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

/**
 * Friends tab: the server's friend list page; the lists are pushed into it by javascript: calls
 * and its script calls back through the "App" bridge.
 */
public class FriendsFragment extends Fragment {
	private SelterixController mSelterixController = null;
	private CustomWebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSelterixController = SelterixController.getInstance();
		// Lets the controller call this fragment's update methods when list data arrives.
		mSelterixController.setFriendsFragment(this);
		mWebView = new CustomWebView(getActivity());
		// The lists are asked for once the page's functions exist.
		mWebView.setOnFinishListener(new CustomWebViewFinishListener() {
			@Override
			public void onFinish() {
				// Auto-friend counts as on when no value has been stored.
				setAutoFriendState(Util.getAppPreferencesBoolean(getActivity(), "autofriend", true));
				mSelterixController.updateFriendList();
				mSelterixController.updateRecommandFriendList();
			}
		});
		mWebView.loadUrl(ServerUrl.URL_FRIEND_FRIENDLIST.url());
		mWebView.addJavascriptInterface(this, "App");
		mWebView.setTag("webview");
		return mWebView;
	}

	public void updateFriendList(String sData) {
		// sData is inserted without quotes, so it must be a script expression: [{"muid":"a"}]
		// gives javascript:setFriendList([{"muid":"a"}]).
		mWebView.loadUrl("javascript:setFriendList(" + sData + ")");
	}

	public void updateRecommendFriendList(String sData) {
		mWebView.loadUrl("javascript:setRecommendFriendList(" + sData + ")");
	}

	public void setAutoFriendState(boolean isAuto) {
		// The boolean becomes the script literal true or false.
		mWebView.loadUrl("javascript:setAutoFriend(" + isAuto + ")");
	}

	public void setReflashFriendTime(String sTime) {
		// Unlike the lists, the time is a quoted string, escaped by SubPageFragment.escapeJs.
		mWebView.loadUrl("javascript:setReflashTime('" + SubPageFragment.escapeJs(sTime) + "')");
	}

	@JavascriptInterface
	public void showFriendProfile(String sMuid) {
		mSelterixController.showFriendProfile(sMuid);
	}

	@JavascriptInterface
	public void showHideFriendList() {
		mSelterixController.showSubPage(ServerUrl.URL_FRIEND_FRIENDHIDELIST.url());
	}

	@JavascriptInterface
	public void showBlockFriendList() {
		mSelterixController.showSubPage(ServerUrl.URL_FRIEND_FRIENDBLOCKLIST.url());
	}

	@JavascriptInterface
	public void findFriend(String sFind) {
		mSelterixController.getFindFriendList(sFind);
	}

	@JavascriptInterface
	public void inviteFriend(String sType) {
		// The page's type text is turned into a mode by UserAuthMode.getMode.
		mSelterixController.getInviteFriendList(UserAuthMode.getMode(sType));
	}

	@JavascriptInterface
	public void addFriend(String sMuid) {
		mSelterixController.addFriend(sMuid);
		// After the add, the recommended list is updated for that muid.
		mSelterixController.updateRecommandFriendList(sMuid);
	}

	@JavascriptInterface
	public void changeAutoFriend() {
		mSelterixController.changeAutoFriend();
	}

	@JavascriptInterface
	public void reflashFriend() {
		mSelterixController.reflashFriend();
	}

	@JavascriptInterface
	public void setFriendInfo(String sMuid) {
		mSelterixController.setFriendInfo(sMuid);
	}
}
