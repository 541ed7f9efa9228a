/*
 * Maps each server page or API to a full URL string, fixed once when the enum class initialises.
 * The constructor keeps an entry that begins with "http" as it is and prefixes any other entry
 * with a base address. The base comes from the "selterix.server" system property when set,
 * otherwise from AppConfig.SERVER_MODE. Fragments and dialogs fetch these strings through url()
 * both to load pages and to compare them with the page currently shown.
 */
package com.selterix.sdk;

public enum ServerUrl {
	URL_SDK("SDKApi.ashx"),
	URL_GDK("GDKApi.ashx"),
	URL_LOG("LOGApi.ashx"),
	
	/**
	 * Absolute, so it names the same address in every server mode, unlike URL_GDK, which follows
	 * the mode.
	 */
	URL_LIVE_GDK("https://api.vendor.example/GDKApi.ashx"),
	
	URL_IMG("UploadFile.aspx"),
	URL_MAIN_DEFAULT("main/Default.aspx"), 
	URL_MAIN_INDEX_PANEL("main/index_panel.aspx"), URL_MAIN_NEWS_LIST("main/news_list.aspx"), 
	URL_MAIN_GAME_SET("main/game_set.aspx"), URL_MAIN_GAME_TERMS("main/game_terms.aspx"), 
	URL_MAIN_COMMINGSOON("main/commingsoon.aspx"), 

	URL_MEMBER_CERTIFY("member/certify.aspx"), URL_MEMBER_CERTIFY_SELTERIX("member/certify_selterix.aspx"), 
	URL_MEMBER_CERTIFY_SELTERIX_FINISH("member/certify_selterix_finish.aspx"), URL_MEMBER_CERTIFY_SELTERIX_NUM("member/certify_selterix_num.aspx"), 
	URL_MEMBER_JOIN("member/join.aspx"), URL_MEMBER_SIGNIN("member/signin.aspx"), URL_MEMBER_SIGNIN_SELTERIX("member/signin_selterix.aspx"), 

	URL_FRIEND_FRIEND("friend/friend.aspx"), URL_FRIEND_FRIENDADMIN("friend/friendAdmin.aspx"), URL_FRIEND_FRIENDLIST("friend/friendList.aspx"), 
	URL_FRIEND_FRIENDSEARCH("friend/friendSearch.aspx"), URL_FRIEND_FRIENDSEARCHRESULT("friend/friendSearchResult.aspx"), URL_FRIEND_FRIENDSEARCHRESULT2("friend/friendSearchResult2.aspx"),
	URL_FRIEND_FRIENDHIDELIST("friend/friendHideList.aspx"), URL_FRIEND_FRIENDBLOCKLIST("friend/friendBlockList.aspx"),
	
	URL_TERMS_PRIVACY("terms/privacy.aspx"), URL_TERMS_SERVICE("terms/service.aspx"), 
	URL_SIDE_PRIVACY("side/privacy.aspx"), URL_SIDE_SERVICE("side/service.aspx"), URL_SIDE_MYPROFILE("side/myprofile.aspx"),

	URL_MESSAGE_MESSAGE_LIST_GAME("message/message_list(game).aspx"), URL_MESSAGE_CHATTINGLIST("message/chattingList.aspx"), 
	URL_MESSAGE_CHATTINGVIEW("message/chattingView.aspx"), URL_MESSAGE_FRIENDSELECT("message/friendSelect.aspx"), 
	
	URL_SETTING_SETTING("setting/setting.aspx"), URL_SETTING_SETAUTH("setting/set_auth.aspx"),
	
	URL_SNS_FACEBOOK("sns/Facebook.aspx"),
	
	// 서비스 센터
	URL_MAIN_SERVICE_CENTER("https://helpdesk.vendor.example/hc/en-us"),
	
	// 멘투맨 지원
	URL_MAIN_MANTOMAN("https://helpdesk.vendor.example/hc/en-us/requests/new");

	
	/**
	 * Both bases end with "/" because relative entries are appended with no separator, so relative
	 * entries must not begin with "/".
	 */
	private static final String URL_STG = "https://api.sdk.vendor.example/";
	private static final String URL_LIVE = "https://api.vendor.example/";

	private final String url;

	private ServerUrl(String url){
		if(url.indexOf("http") == 0){
			this.url = url;
		}else{
			// AppConfig.SERVER_MODE is read during enum class initialisation, so changing it later
			// does not move URLs already built.
			// The system property "selterix.server", when set, replaces the base (e.g. a server on
			// this machine).
			String base = System.getProperty("selterix.server");
			switch(AppConfig.SERVER_MODE)
			{
				case STG:
					this.url = (base != null ? base : URL_STG) + url;
					break;
				case LIVE:
					this.url = (base != null ? base : URL_LIVE) + url;
					break;
				// Any mode other than STG or LIVE falls back to the staging base.
				default:
					this.url = (base != null ? base : URL_STG) + url;
			}
		}
	}

	/**
	 * Returns the full built string; callers compare it with equals, so an exact match is needed
	 * to recognise a page.
	 */
	public String url() {
		return url;
	}
}
