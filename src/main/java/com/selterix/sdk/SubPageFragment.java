/*
 * Hosts a web view under an action bar, which the controller reuses to show one sub page at a
 * time. show(url) reveals the fragment, then loadurl records the URL, sets the title by matching
 * it against ServerUrl values, and loads it. When loading finishes, onFinish pushes data from the
 * controller into the page through javascript: calls chosen by that same recorded URL. The page
 * calls back through the "App" bridge to change friend states, authenticate, edit the profile or
 * hide the fragment. The fragment registers with the controller once its activity exists and stays
 * hidden until show is called.
 */
package com.selterix.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubPageFragment extends Fragment {	
	private CustomWebView mWebView;
	private TextView mTextView;
	private SelterixController mSelterixController = null;
	private String mPageUrl;
	/**
	 * One-shot flag: the certification page is forced only on the first onStart of this instance.
	 */
	private boolean isFastAuth = true;
	/**
	 * Last phone number built by PhoneAuthCheck, kept after the OTP request.
	 */
	private String mPhone;
	/**
	 * Holds the target muid until the confirm button runs; a second AddUserFriend before
	 * confirming overwrites it.
	 */
	private String mAddMuid;
	private String mEmail;
	private String mCode;
	private String mPwd;
	private String mMsg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mSelterixController = SelterixController.getInstance();
		FrameLayout root = new FrameLayout(getActivity());
		
		LinearLayout ll = (LinearLayout) View.inflate(getActivity(), R.layout.webview_actionbar, null);
		mWebView = (CustomWebView) ll.findViewById(R.id.selterixSingleWebViewActionbar);
		
		mTextView = (TextView) ll.findViewById(R.id.actionbar_textView);
		
		ImageView iv = (ImageView) ll.findViewById(R.id.actionbar_left);
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		root.addView(ll);
		
		AppConfig.getMargin();
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(flp);
		
		
		mWebView.setOnFinishListener(new CustomWebViewFinishListener() {
			@Override
			public void onFinish() {
				
				// Matching uses the URL recorded by loadurl, so only pages opened through loadurl
				// or show get data pushed.
				if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDHIDELIST.url())) {
					mSelterixController.updateHideFriendList();
				}
				else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDBLOCKLIST.url())) {
					mSelterixController.updateBlockFriendList();
				}
				else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIEND.url())) {
					showFriendProfile();
				}
				else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT.url())) {
					showInviteFriendList();
				}
				else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url())) {
					showFindFriendList();
				}
				else if (mPageUrl.equals(ServerUrl.URL_SIDE_MYPROFILE.url())) {
					mSelterixController.updateSubPageProfile();
				}
				else if (mPageUrl.equals(ServerUrl.URL_MESSAGE_CHATTINGVIEW.url())) {
				}
			}
		});
		
		// The page sees this fragment as window.App; only @JavascriptInterface methods are
		// reachable.
		mWebView.addJavascriptInterface(this, "App");
		

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registering first gives the controller a handle for later show calls, and hiding keeps
		// the fragment invisible until then.
		mSelterixController.setSubPageFragment(this);
		hide();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set on every start, then overridden only on the first start for a fast-join user.
		AppConfig.setAppState(AppState.SELTERIX_AUTH);
		//간편가입유저 인증창으로 이동
		if (mSelterixController.isFastUser() && isFastAuth) {
			AppConfig.setAppState(AppState.SELTERIX_NOTAUTH);
			isFastAuth = false;
			show(ServerUrl.URL_MEMBER_CERTIFY.url());
			DebugM.w("in 간편가입회원 인증권유창");
		}
	}

	// escapes a value for use inside a single-quoted JavaScript string
	static String escapeJs(String sValue) {
		// Callers wrap the result in quotes, so null reaches the page as the text 'null'.
		if (sValue == null) {
			return "null";
		}
		// Backslashes are doubled first so later escapes aren't doubled again; for example, it's
		// becomes it\'s.
		return sValue.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public void updateProfile(String sNick, String sTalk, String sImg) {
		mWebView.loadUrl("javascript:setUserProfile('" + escapeJs(sNick) + "','" + escapeJs(sTalk) + "','" + escapeJs(sImg) + "')");
	}
	
	public void updateProfileInfo(UserAuthMode nMode, String sData) {
		// The mode travels as a bare number from getNum; only sData is quoted.
		mWebView.loadUrl("javascript:setUserProfile2(" + nMode.getNum() + ",'" + escapeJs(sData) + "')");
	}

	public void showFindFriendList() {
		// mFindFriendList is inserted raw as a script expression and must already be valid script,
		// such as a JSON array; only the search text is escaped.
		mWebView.loadUrl("javascript:setInviteList(" + mSelterixController.mFindFriendList + ",'" +  escapeJs(mSelterixController.mFindString) + "')");
	}
	
	public void showInviteFriendList() {
		// A null list sends nothing, so the page keeps its previous content.
		String sData = mSelterixController.getInviteFriendList();
		if(sData != null) {
			mWebView.loadUrl("javascript:setInviteList2(" + sData + ")");
		}
	}
	
	public void showFriendProfile() {
		Friend friend = mSelterixController.mFriend;
		if (friend != null) {
			// The default image is written into the shared Friend object, so later readers see it
			// too.
			if (Util.isNull(friend.mProfileImage))
			{
				friend.mProfileImage = AppConfig.defaultImage;
			}
			mWebView.loadUrl("javascript:setProfile('" + escapeJs(friend.mNickname) + "','" + escapeJs(friend.mTalk) + "','" + escapeJs(friend.mProfileImage) + "')");
		}
	}
	
	public void updateHideFriendList(String sData) {
			// sData is inserted raw and must be a script literal.
			mWebView.loadUrl("javascript:loadFriendHideList(" + sData + ")");
	}
	
	public void updateBlockFriendList(String sData) {
			mWebView.loadUrl("javascript:loadFriendBlockList(" + sData + ")");
	}

	public void loadurl(String sUrl) {
		// Recorded before loading, because onFinish reads it to choose which data to push.
		mPageUrl = sUrl;
		
		if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDHIDELIST.url())) {
			mTextView.setText(getString(R.string.str_hide_friend_list));
		}
		else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDBLOCKLIST.url())) {
			mTextView.setText(getString(R.string.str_block_friend_list));
		}
		else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIEND.url())) {
			// Requires mSelterixController.mFriend to be non-null when the friend page is opened.
			mTextView.setText(mSelterixController.mFriend.mNickname);
		}
		else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT.url())) {
			mTextView.setText(getString(R.string.str_invite_friend));
		}
		else if (mPageUrl.equals(ServerUrl.URL_SIDE_PRIVACY.url())) {
			mTextView.setText(getString(R.string.str_policy));
		}
		else if (mPageUrl.equals(ServerUrl.URL_SIDE_SERVICE.url())) {
			mTextView.setText(getString(R.string.str_terms));
		}
		else if (mPageUrl.equals(ServerUrl.URL_SIDE_MYPROFILE.url())) {
			mTextView.setText(getString(R.string.str_edit_profile));
		}
		else if (mPageUrl.equals(ServerUrl.URL_MEMBER_CERTIFY.url())) {
			mTextView.setText(getString(R.string.str_auth_user));
		}
		else if (mPageUrl.equals(ServerUrl.URL_MAIN_NEWS_LIST.url())) {
			mTextView.setText("Selterix News");
		}
		else if (mPageUrl.equals(ServerUrl.URL_MAIN_SERVICE_CENTER.url())) {
			mTextView.setText(getString(R.string.str_customer_support));
		}
		else if (mPageUrl.equals(ServerUrl.URL_MAIN_MANTOMAN.url())) {
			mTextView.setText(getString(R.string.str_mentomen_support));
		}
		else if (mPageUrl.equals(ServerUrl.URL_MESSAGE_CHATTINGVIEW.url())) {
			mTextView.setText(getString(R.string.str_message_content));
		}
		else if (mPageUrl.equals(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url())) {
			mTextView.setText(getString(R.string.str_find_result));
		}
		// An unmatched URL still loads but keeps the previous title.
		mWebView.loadUrl(mPageUrl);
	}
	
	public void show(String sUrl) {
		// The fragment is revealed and the page loaded in the same call; clearView blanks the last
		// sub page first.
		getFragmentManager().beginTransaction().show(this).commit();
		mWebView.clearView();
		this.loadurl(sUrl);
	}
	
	public void hide() {
		getFragmentManager().beginTransaction().hide(this).commit();
	}
	
	@JavascriptInterface
	public void authClose() {
		hide();
	}
	
	@JavascriptInterface
	public void ClosePopup() {
		hide();
	}

	@JavascriptInterface
	public void RemoveFriendHide(String sMuid) {
		// Removal and SetFriendBlock both start from H, so both refresh the hidden list;
		// RemoveFriendBlock starts from B and refreshes the block list.
		mSelterixController.setFriendState(sMuid, FriendState.H, FriendState.N);
		mSelterixController.updateHideFriendList();
		
	}

	@JavascriptInterface
	public void SetFriendBlock(String sMuid) {
		mSelterixController.setFriendState(sMuid, FriendState.H, FriendState.B);
		mSelterixController.updateHideFriendList();
		
	}

	@JavascriptInterface
	public void RemoveFriendBlock(String sMuid) {
		mSelterixController.setFriendState(sMuid, FriendState.B, FriendState.N);
		mSelterixController.updateBlockFriendList();
	}
	
	@JavascriptInterface
	public void snsLogin(String target) {
		// Set before the SNS login starts; the target string is mapped through
		// UserAuthMode.getMode.
		AppConfig.setAppState(AppState.SELTERIX_NOTAUTH);
		UserAuthMode authMode = UserAuthMode.getMode(target);
		mSelterixController.loginSNS(authMode);
	}
	
	@JavascriptInterface
	public void EditProfileImage() {
		// Called before the chooser opens; choice 0 is the gallery and 1 the camera, matching the
		// order of the item array.
		mSelterixController.initPictureSelect(getActivity());
		// Bridge methods run off the UI thread, where a dialog can't be built.
		getActivity().runOnUiThread(new Runnable() { public void run() {
		new AlertDialog.Builder(getActivity()).setItems(new String[] { getString(R.string.str_gallery), getString(R.string.str_camera) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					mSelterixController.takeAlbum();
					break;
				case 1:
					mSelterixController.takePhoto();
					break;
				}
			}
		}).show();
		}});
	}
	
	@JavascriptInterface
	public void updateMyProfile(String nick, String talk) {
		// A non-empty nick updates only the nickname, and the talk is ignored; nick must not be
		// null. Run on the UI thread, where a refusal's toast can be shown.
		getActivity().runOnUiThread(new Runnable() { public void run() {
		if (!nick.equals("")) {
			mSelterixController.updateNickName(nick);
		}
		else {
			mSelterixController.updateTalk(talk);
		}
		
		mSelterixController.updateSidePageProfile();
		mSelterixController.updateSubPageProfile();
		}});
	}
	
	@JavascriptInterface
	public void startChatting() {
		
	}
	
	@JavascriptInterface
	public void EmailAuthCheck(String sEmail) {
		mSelterixController.getUserAuthOtp(UserAuthMode.email, sEmail);
	}
	
	@JavascriptInterface
	public void PhoneAuthCheck(String sCountry, String sNumber) {
		// substring(1) drops the first character, so "+82" with "1012345678" gives
		// "82-1012345678"; an empty country code throws.
		mPhone = new StringBuilder(sCountry.substring(1)).append("-").append(sNumber).toString();
		mSelterixController.getUserAuthOtp(UserAuthMode.phone, mPhone);
	}
	
	@JavascriptInterface
	public void AuthCheckNum(String sCode, String sPwd) {
		mSelterixController.chkUserAuthOtp(sCode, sPwd);
	}
	
	@JavascriptInterface
	public void AddUserFriend(String addMuid) {
		mAddMuid = addMuid;
		// Bridge calls arrive off the UI thread, so the confirmation dialog is built on it.
		getActivity().runOnUiThread(new Runnable() { public void run() {
		new AlertDialog.Builder(getActivity())
		.setTitle("Selterix")
		.setMessage(getString(R.string.str_add_friend_ask))
		.setPositiveButton(getString(R.string.str_positive_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelterixController.addFriend(mAddMuid);
				// After the add, the search is fetched again with the same text and the list then
				// reset, in that order.
				mSelterixController.getFindFriendList(mSelterixController.mFindString);
				mSelterixController.resetFindFriendList();
			}
		})
		.setNegativeButton(getString(R.string.str_negaitive_button), null)
		.show();
		}});
	}
	
	@JavascriptInterface
	public void InviteFriend(String sId) {
		mSelterixController.showInviteDialog(sId);
	}
	
	@JavascriptInterface
	public void hideFriend(){
		// Hides the page first, then passes N and H with no muid, then refreshes the friend list.
		this.hide();
		mSelterixController.setFriendState(FriendState.N, FriendState.H);
		mSelterixController.updateFriendList();
	}

	@JavascriptInterface
	public void blockFriend(){
		this.hide();
		// Same order as hideFriend, with B as the new state.
		mSelterixController.setFriendState(FriendState.N, FriendState.B);
		mSelterixController.updateFriendList();
	}
}
