package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.Map;

/**----------------------------------------------------------------------<br>
 * Selterix<br>
 * <br>
 *모블로 서비스를 위한 클래스<br>
 *팝업창, 유니티와 자바 연동
 *----------------------------------------------------------------------*/
public class Selterix{
	// 핸들러로 전달하는 메세지 코드
	private static final int MSG_INITIALIZE_CHECK = 1;
	private static final int MSG_INITIALIZE = 2;
	private static final int MSG_LOGIN = 3;
	private static final int MSG_LOGOUT = 4;
	private static final int MSG_SHOW_SELTERIX = 5;
	private static final int MSG_SHOW_EXIT_DIALOG = 6;
	private static final int MSG_SHOW_INVITE_EVENT = 7;
	private static final int MSG_SHOW_WEB_VIEW = 8;
	private static final int MSG_SHOW_SIMPLE_EVENT = 9;
	private static final int MSG_SHOW_GAME_BANNER = 10;
	private static final int MSG_SHOW_REVIEW = 11;
	private static final int MSG_INVITE_FRIEND = 12;
	private static final int MSG_ADD_USER_FRIEND = 13;
	private static final int MSG_GET_GAME_USER_FRIEND = 15;

	private static NetworkReceiver mNetworkReceiver;
	private static IntentFilter mIntentFilter;
	private static boolean mIsConnect = true;
	private static String mConObj;
	private static String mConMethod;
	private static SelterixManager mSelterixManager;
	private static UnityController mUnityController;

	private static Permission[] permissions;
	private static String appId = null;
	private static String appNameSpace = null;

	public static void initFacebook(String sAppId, String sNameSpace) {
		appId = sAppId;
		appNameSpace = sNameSpace;
		// These are the permissions requested from Facebook at login; changing the list changes
		// what the user is asked to grant.
		permissions = new Permission[] {
				Permission.USER_PHOTOS,
				Permission.EMAIL,
				Permission.PUBLIC_PROFILE,
				Permission.USER_FRIENDS
		};

		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId(appId)
				.setNamespace(appNameSpace)
				.setPermissions(permissions)
				.build();

		SimpleFacebook.setConfiguration(configuration);
	}

	/**
	 * This re-applies the last configuration and does nothing until the two-argument overload has
	 * run once.
	 */
	public static void initFacebook() {
		if (appId != null) {
			initFacebook(appId, appNameSpace);
		}
	}
	
	/**----------------------------------
	 * 클라이언트 초기 설정<br>
	 * 엑티비티를 전달받음<br>
	 * <br>
	 *@param activity : 게임 엑티비티 클래스
	 *----------------------------------*/
	public static void initSelterix(Activity activity)
	{
		AppConfig.MainActivity = activity;
		// The activity must implement UnityMessageListener, or this cast throws. initSelterix must
		// run before SendMsg or any other method that uses the managers.
		mSelterixManager = SelterixManager.getInstance((UnityMessageListener) activity);
		mUnityController = UnityController.getInstance();
	}
	
	/**----------------------------------
	 * 서버 모드 설정<br>
	 * <br>
	 * @param mode : 서버타입
	 *----------------------------------*/
	public static void setServerMode(SelterixServerType mode){
		// This must be set before Initialize runs for the chosen server to take effect.
		AppConfig.SERVER_MODE =  mode;
	}
	
	/**----------------------------------
	 * 업데이트 정보 설정<br>
	 * <br>
	 * @param url : 업데이트 URL
	 *----------------------------------*/
	public static void setUpdateURL(String url){
		AppConfig.defaultUpdateUrl = url;
	}
	
	
	/**
	 * Unity calls SendMsg off the UI thread, so every command that opens a dialog or touches views
	 * is posted as a message here and runs on the thread this handler was created on, the thread
	 * that first loads this class.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_INITIALIZE_CHECK:
				mSelterixManager.InitializeCheck();
				break;
			case MSG_INITIALIZE:
				mSelterixManager.Initialize();
				break;
			case MSG_LOGIN:
				mUnityController.ShowLoginDialog();
				break;
			case MSG_LOGOUT:
				mUnityController.logout();
				break;
			case MSG_SHOW_SELTERIX:
				mUnityController.ShowSelterix();
				break;
			case MSG_SHOW_EXIT_DIALOG:
				mUnityController.ShowExitDialog();
				break;
			case MSG_SHOW_INVITE_EVENT:
				mUnityController.ShowInviteEvent();
				break;
			case MSG_SHOW_WEB_VIEW:
				mUnityController.ShowSimpleWebView((String) msg.obj);
				break;
			case MSG_SHOW_SIMPLE_EVENT:
				mUnityController.ShowSimpleEventView((String) msg.obj);
				break;
			case MSG_SHOW_GAME_BANNER:
				mUnityController.showEventView();
				break;
			case MSG_SHOW_REVIEW:
				mUnityController.ShowReviewDialog();
				break;
			case MSG_INVITE_FRIEND:
				mUnityController.showInviteDialog((String) msg.obj);
				break;
			case MSG_ADD_USER_FRIEND:
				mUnityController.addFriend((String) msg.obj);
				break;
			case MSG_GET_GAME_USER_FRIEND:
				mSelterixManager.getGameUserFriend();
				break;
			}
		}
	};
	
	/**----------------------------------
	 * 유니티와 자바간의 명령전달<br>
	 * 유니티에서 자바 명령을 전달함<br>
	 * <br>
	 *@param sCmd : 명령 코드
	 *@param sParams : 파라미터
	 *----------------------------------*/
	public static void SendMsg(String sCmd, String sParams){
		
		DebugM.Log("명령 : ", sCmd, "파라미터 : ", sParams);
		
		Map<String,String> mData;
		mData = JSONHelper.getMapFromString(sParams);
		// The command name travels inside the same map as its parameters, so the managers receive
		// a single map. A parameter named "cmd" in sParams is overwritten.
		mData.put("cmd",sCmd);
		
		//전달받은 데이터에 gcd가 포함되었을 경우에는 config에서 관리
		if(mData.containsKey("gcd") == true){
			AppConfig.Gcd = mData.get("gcd");
			mData.remove("gcd");
		}
		
		SelterixServerCommand cmdSelterix = SelterixServerCommand.getCommand(sCmd);
		// Types 0 and 1 are forwarded to the server unchanged, type 2 also adds the user's muid,
		// and any other type is a client-side command handled in the inner switch.
		int nCmdType = SelterixServerCommand.getType(cmdSelterix);
		
		switch(nCmdType){
		case 0:
			mSelterixManager.sendGDKMsg(mData);
			break;
		case 1:
			mSelterixManager.sendGDKMsg(mData);
			break;
		case 2:
			mSelterixManager.sendGDKMsgWithMuid(mData);
			break;
		default:
			// The manager keeps this map for the command that follows, so it must be set before
			// any handler message is posted.
			mSelterixManager.setMsgData(mData);
			switch(cmdSelterix){
			case InitializeCheck:
				mHandler.sendEmptyMessage(MSG_INITIALIZE_CHECK);
				break;
			case Initialize:
				mHandler.sendEmptyMessage(MSG_INITIALIZE);
				break;
			case Login:
				mHandler.sendEmptyMessage(MSG_LOGIN);
				break;
			case Logout:
				mHandler.sendEmptyMessage(MSG_LOGOUT);
				break;
			case ShowSelterix:
				mHandler.sendEmptyMessage(MSG_SHOW_SELTERIX);
				break;
			case ShowExitDialog:
				mHandler.sendEmptyMessage(MSG_SHOW_EXIT_DIALOG);
				break;
			case ShowInviteEvent:
				mHandler.sendEmptyMessage(MSG_SHOW_INVITE_EVENT);
				break;
			case ShowWebView:
				// The URL goes with the message, so a second web-view or event command that
				// arrives before this one is handled doesn't change it.
				mHandler.obtainMessage(MSG_SHOW_WEB_VIEW, mData.get("data")).sendToTarget();
				break;
			case InviteFriend:
				UserAuthMode nType = UserAuthMode.getMode(mData.get("type"));
				// The dialog is only posted, with the invite target id, for Facebook; other auth
				// modes do nothing.
				if(nType == UserAuthMode.facebook) {
					mHandler.obtainMessage(MSG_INVITE_FRIEND, mData.get("id")).sendToTarget();
				}
				break;
			case ShowGameBanner:
				mHandler.sendEmptyMessage(MSG_SHOW_GAME_BANNER);
				break;
			case GetGameUserFriend:
				mHandler.sendEmptyMessage(MSG_GET_GAME_USER_FRIEND);
				break;
			case ShowReview:
				mHandler.sendEmptyMessage(MSG_SHOW_REVIEW);
				break;
				
			case ShowSimpleEvent:
				mHandler.obtainMessage(MSG_SHOW_SIMPLE_EVENT, mData.get("data")).sendToTarget();
				break;
			case AddUserFriend:
				mHandler.obtainMessage(MSG_ADD_USER_FRIEND, mData.get("add_muid")).sendToTarget();
				break;
				
			case RestartApp:
				mSelterixManager.restartApp();
				break;
			case SetGameEnvironment:
				AppConfig.SERVER_MODE = SelterixServerType.getType(mData.get("type"));
				if(mData.containsKey("update_url")){
					AppConfig.defaultUpdateUrl = mData.get("update_url");
				}
				// Maintenance can be switched on here but never switched off. Once
				// IGNORE_MAINTENANCE is true, this block is skipped; only setIgnoreMantenance can
				// clear it.
				if(mData.containsKey("ignore_maintenance") && !AppConfig.IGNORE_MAINTENANCE){
					// Only the exact string "1" turns the flag on; any other value turns it off.
					if(mData.get("ignore_maintenance").equals("1")){
						AppConfig.IGNORE_MAINTENANCE = true;
					}
					else{
						AppConfig.IGNORE_MAINTENANCE = false;
					}
				}
				if(mData.containsKey("ignore_update")){
					if(mData.get("ignore_update").equals("1")){
						AppConfig.IGNORE_UPDATE = true;
					}
					else{
						AppConfig.IGNORE_UPDATE = false;
					}
				}
				// An empty reply tells Unity the environment was applied.
				mSelterixManager.sendUnityMsg("");
				break;
			case GetGameEnvironment:
				final String sEnvObj = mData.get("obj");
				final String sEnvMethod = mData.get("method");
				// The reply target is removed from the map so that it is not sent to the server as
				// a parameter. The listener keeps its own final copies.
				mData.remove("obj");
				mData.remove("method");
				Response.Listener<String> getGameEnvironmentListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						mSelterixManager.sendUnityMsg(sEnvObj, sEnvMethod, response);
						return;
					}
				};
				
				mSelterixManager.GetGameEnvironment(getGameEnvironmentListener);
				break;
				
			case CheckGameStatus:
				final String sStatusObj = mData.get("obj");
				final String sStatusMethod = mData.get("method");
				mData.remove("obj");
				mData.remove("method");
				Response.Listener<String> checkGameStatusListener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Map<String,String> mResult;
						mResult = JSONHelper.getMapFromResponse(response);
						// A null parse result is treated as a network error and reported as status
						// 0, the same code as the normal case.
						if(mResult == null){
							//통신 오류 발생
							DebugM.Log("널값임");
							mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "0");
						}
						else if(mResult.get("maintenance").equals("Y")){
							//점검 중이면 점검 다이얼로그 보여줌
							DebugM.Log("점검중임");
							mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "1");
							mUnityController.ShowExamineDialog();
						}
						else{
							AppConfig.ServerVersion = mResult.get("version");
							// A negative comparison means the local app version is older than
							// ServerVersion, so an update is required and status 2 is sent.
							if(AppConfig.CompareAppVersion() < 0){
								//업데이트 필요
								DebugM.Log("업데이트 필요"+AppConfig.ServerVersion+", "+AppConfig.getAppVersion());
								mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "2");
								mUnityController.ShowUpdateDialog();
							}
							else{
								//정상 상태 전달
								mSelterixManager.sendUnityApiMsg(sStatusObj, sStatusMethod, 1, "0");
							}
						}
					}
				};
				
				mSelterixManager.GetGameInfo(checkGameStatusListener);
				break;
			case SetNetworkListener:
				mConObj = mData.get("obj");
				mConMethod = mData.get("method");
				break;
			case SetReceiveNoti:
				// Only "Y" enables periodic notifications; any other value stores false.
				Util.setAppPreferencesBoolean(AppConfig.MainActivity, "noti", mData.get("data").equals("Y"));
				break;
			}
			break;
		}
		
	}
	
	/**----------------------------------
	 * 엑티비티 결과 전달<br>
	 * <br>
	 *@param activity : 담겨있던 엑티비티
	 *@param requestCode : 보낸 쪽에서 설정해준 정수
	 *@param resultCode :성공 실패 여부
	 *@param data : 결과값
	 *----------------------------------*/
	public static void onActivtyResult(Activity activity, int requestCode, int resultCode, Intent data){
		mSelterixManager.setActivityResult(activity, requestCode, resultCode, data);
	}
	
	/**----------------------------------
	 * 현재 앱 버전 반환<br>
	 * <br>
	 *@return String : 현재 앱 버전
	 *----------------------------------*/
	public static String GetAppVersion(){
		return AppConfig.getAppVersion();
	}
	
	/**----------------------------------
	 * 알림 전송을 위한 아이디 업데이트<br>
	 * <br>
	 *@param reg_id : 알림 등록 아이디
	 *----------------------------------*/
	public static void UpdGameUserNotiId(String reg_id){
		mSelterixManager.UpdGameUserNotiId(reg_id);
	}
	
	/**----------------------------------
	 * 로컬 알림 데이터 생성<br>
	 * <br>
	 *@param nTime : 알림 보낼 시간
	 *@param sTitle : 알림창 제목
	 *@param sMsg : 알림창 메세지
	 *----------------------------------*/
	public static void addNoti(int nTime, String sTitle, String sMsg){
		
		Bundle bData = new Bundle();
		bData.putInt("time", nTime);
		bData.putString("title", sTitle);
		bData.putString("msg", sMsg);
		mUnityController.mNotiList.add(bData);
	}
	
	/**----------------------------------
	 * 로컬 알림 시작<br>
	 * <br>
	 *@param icon : 아이콘
	 *----------------------------------*/
	public static void StartNotification(int icon){
		
		// Notifications start only when the stored "noti" preference allows them. The preference
		// defaults to true if it was never set.
		if(GetReceiveNoti(AppConfig.MainActivity) == true){
			mUnityController.startNotification(icon);
		}
	}
	
	/**----------------------------------
	 * 알림타이머 정지
	 *----------------------------------*/
	public static void StopNotification(){
		mUnityController.stopNotification();
	}
	
	/**----------------------------------
	 * 주기적 푸쉬알림 수신 여부 반환<br>
	 * @return boolean
	 *----------------------------------*/
	public static boolean GetReceiveNoti(Activity activity){
		return Util.getAppPreferencesBoolean(activity, "noti", true);
	}
	
	
	/**----------------------------------
	 * 자신의 Muid 반환
	 *@return String Muid
	 *----------------------------------*/
	public static String getMuid(){
		return mSelterixManager.getUserMuid();
	}
	
	/**----------------------------------
	 * 네트워크 접속 상태 변경을 유니티에 전달
	 *----------------------------------*/
	public static void SendConnectMsg(boolean isConnect){
		// Connectivity changes are ignored until Unity registers a target through
		// SetNetworkListener.
		if(!Util.isNull(mConObj)){
			// mIsConnect starts as true, so an initial connected event is not reported; only an
			// actual change sends "on" or "off".
			if(isConnect != mIsConnect){
				//값이 바뀌었을 때만 메세지 전송
				if(isConnect == true){
					//접속 됨
					mSelterixManager.sendUnityMsg(mConObj, mConMethod, "on");
				}
				else{
					//접속 안됨
					mSelterixManager.sendUnityMsg(mConObj, mConMethod, "off");
				}
			}
			// The last state is recorded even when nothing was sent, so repeated identical events
			// stay silent.
			mIsConnect = isConnect;
		}
	}
	
	/**----------------------------------
	 * 점검 무시 설정
	 *----------------------------------*/
	public static void setIgnoreMantenance(boolean isIgnore){
		AppConfig.IGNORE_MAINTENANCE = isIgnore;
	}
	
	/**----------------------------------
	 * 네트워크 수신 작업<br>
	 * <br>
	 *----------------------------------*/
	public static NetworkReceiver getNetworkReceiver(){
		
		// Created once and reused, so registering and unregistering the same receiver instance
		// stay paired.
		if(mNetworkReceiver == null){
			mNetworkReceiver = new NetworkReceiver();
		}
		return mNetworkReceiver;
	}
	
	/**----------------------------------
	 * 네트워크 수신 설정<br>
	 * <br>
	 *----------------------------------*/
	public static IntentFilter getIntentFilter(){
		
		if(mIntentFilter == null){
			// The receiver listens only for connectivity changes.
			mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		}
		return mIntentFilter;
	}
	
	/**----------------------------------
	 * 로그출력 설정
	 *----------------------------------*/
	public static void setDisableLog(boolean isDisable){
		
		AppConfig.IGNORE_LOG = isDisable;
	}
	
	/**----------------------------------
	 * 업데이트 체크 설정<br>
	 * 업데이트 체크 안하고 싶을 때<br>
	 *@param isUpdate : 업데이트 무시 여부
	 *----------------------------------*/
	public static void setIgnoreUpdate(boolean isUpdate){
		AppConfig.IGNORE_UPDATE = isUpdate;
	}
}
