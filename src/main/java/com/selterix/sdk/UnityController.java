/*
 * Carries out the game's requests for native account, dialog and notification flows and reports
 * outcomes through SelterixManager.sendUnityMsg, mostly as an empty string, a muid message or a
 * JSON code. Each entry point either opens a dialog whose buttons finish the flow, or sends a
 * request whose Volley listener continues it. The Facebook path runs the profile, then the
 * auth-type check, then login or join, then user info, and ends with sendMsgMuid. The singleton
 * holds the shared state: the Account, the queued notification bundles and the isJoin flag. Calls
 * build dialogs and toasts on mActivity, so they belong on the UI thread.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Response;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton bridge between Unity calls and the SDK: it shows native dialogs and returns results
 * through SelterixManager.sendUnityMsg.
 */
class UnityController {
	
	/**
	 * Created on the first getInstance and kept afterwards; creation isn't synchronized, so the
	 * first call belongs on one thread.
	 */
	private static UnityController mUnityController = null;
	private SelterixManager mSelterixManager = null;
	private Account mAccount = null;
	
	public String mObjName;
	public String mMethodName;
	/**
	 * Taken once in the constructor from AppConfig.MainActivity and not refreshed later; the
	 * AlertDialogs, toasts and preference calls below use it.
	 */
	public Activity mActivity = null;
	/**
	 * Built on the first ShowSpinner and reused; CloseSpinner cancels it but keeps the object.
	 */
	private ProgressDialog mSpinner = null;
	
	/**
	 * One service intent reused by every startNotification; its extras are overwritten on each
	 * call.
	 */
	private Intent mNoti;
	// Local notifications queued by Selterix.addNoti; the next startNotification hands them on.
	public ArrayList<Bundle> mNotiList = new ArrayList<Bundle>();
	private Intent mGCMNoti;
	private boolean isInitializeCheck = false;

	
	private UnityController(){
		mActivity = AppConfig.MainActivity;
		
		mAccount = Account.getInstance();
		mSelterixManager = SelterixManager.getInstance(); 
	}
	
	public static UnityController getInstance(){
		if(mUnityController==null){
			mUnityController = new UnityController();
		}
		return mUnityController;
	}
	

	/**
	 * Fast users get a second, more specific confirmation before the account is cleared; others
	 * are cleared after the first. In both paths ClearUser runs before the empty message. A
	 * negative answer sends nothing to Unity.
	 */
	public void logout(){
		
		
				new AlertDialog.Builder(mActivity)
			    .setTitle(mActivity.getString(R.string.str_logout_title))
			    .setMessage(mActivity.getString(R.string.str_logout_message_common))
			    .setPositiveButton(mActivity.getString(R.string.str_positive_button), new DialogInterface.OnClickListener() {                    
			        public void onClick(DialogInterface arg0, int arg1) {
			        	if(mAccount.isFastUser()){
							new AlertDialog.Builder(mActivity)
						    .setTitle(mActivity.getString(R.string.str_logout_title))
						    .setMessage(mActivity.getString(R.string.str_logout_message))
						    .setPositiveButton(mActivity.getString(R.string.str_positive_button), new DialogInterface.OnClickListener() {                    
						        public void onClick(DialogInterface arg0, int arg1) {
						        	mSelterixManager.ClearUser();
						        	mSelterixManager.sendUnityMsg("");
						        }
						    })
						    .setNegativeButton(mActivity.getString(R.string.str_negaitive_button), null)
						    .show();
			        	} else{
			        		mSelterixManager.ClearUser();
			        		mSelterixManager.sendUnityMsg("");
			        	}
			        }
			    })
			    .setNegativeButton(mActivity.getString(R.string.str_negaitive_button), null)
		    .show();
	}
	
	/**
	 * Continues loginSNS after the temporary user is stored: a "result" of 1 sends the login
	 * dialog to the join page, and any other value goes on to LoginUser.
	 */
	private Response.Listener<String> ChkUserAuthTypeInfoListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			DebugM.i("ChkUserAuthTypeInfo Result : "+response);
			if(JSONHelper.getIntFromJSONString(response, "result")==1){
				LoadUrlLoginDialog(ServerUrl.URL_MEMBER_JOIN.url());
			}else{
				mSelterixManager.LoginUser(LoginListener);
			}
		}
	};
	
	/**
	 * An unparsable login response does nothing, leaving the login dialog open and Unity waiting.
	 * On success the muid and key are stored and changeUser runs before GetUserInfo. The nested
	 * listener then answers Unity with the muid, or with an empty message if the user info can't
	 * be parsed.
	 */
	private Response.Listener<String> LoginListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			DebugM.i("Login Result received");
			Map<String,String> mData = JSONHelper.getMapFromResponse(response);
	        if(mData!=null){
	        	CloseLoginDialog();
	        	mAccount.setUserMuid(mData.get("muid"));
	        	mAccount.setUserKey(mData.get("key"));
	        	
	        	mSelterixManager.changeUser();
	        	
	        	Response.Listener<String> listener = new Response.Listener<String>(){
	    			@Override
	    			public void onResponse(String response) {
	    				Map<String,String> mData = JSONHelper.getMapFromResponse(response);
	    				if(mData==null){
	    					mSelterixManager.sendUnityMsg("");
	    				}else{
	    					mAccount.setUserInfo(mData);
	    		        	mSelterixManager.sendMsgMuid();
	    				}
	    			}
	    		};
	        	mSelterixManager.GetUserInfo(listener);
	        }
		}		
	};
	
	/**
	 * Result of fastJoin for fast-login users; it stores the new muid and key and saves them
	 * locally before answering Unity.
	 */
	private Response.Listener<String> fastJoinListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			DebugM.i("fastJoinListener Result received");
			// The join is no longer in flight, answered or not, so a later fastJoin is sent.
			isJoin = false;
			Map<String,String> mData = JSONHelper.getMapFromResponse(response);
	        // An unparsable response sends Unity an empty message.
	        if(mData==null){
	        	mSelterixManager.sendUnityMsg("");
	        }else{
        		mAccount.setUserMuid(mData.get("muid"));
        		mAccount.setUserKey(mData.get("key"));
	       		mSelterixManager.SaveUserInfoLocal();
	       		// UpdNicknameListener only logs, so sendMsgMuid reaches Unity whether or not the
	       		// nickname update succeeds.
	       		mSelterixManager.UpdUserNickName(UpdNicknameListener);
	        		
	        	mSelterixManager.sendMsgMuid();
	        }
	        
		}
	};
	
	/**
	 * Same as fastJoinListener except that Account.CommitUser runs first, before the new muid and
	 * key are set.
	 */
	private Response.Listener<String> SNSJoinListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			DebugM.i("SNSJoinListener Result received");			
			isJoin = false;
			Map<String,String> mData = JSONHelper.getMapFromResponse(response);
	        if(mData==null){
	        	mSelterixManager.sendUnityMsg("");
	        }else{
	        	mAccount.CommitUser();
	        	mAccount.setUserMuid(mData.get("muid"));
	       		mAccount.setUserKey(mData.get("key"));
	       		mSelterixManager.SaveUserInfoLocal();
	       		mSelterixManager.UpdUserNickName(UpdNicknameListener);
	        		
	        	mSelterixManager.sendMsgMuid();
	        }
	        
		}
	};
	
	/**
	 * Only logs; no flow waits on the nickname update.
	 */
	private Response.Listener<String> UpdNicknameListener = new Response.Listener<String>(){
		@Override
		public void onResponse(String response) {
			DebugM.i("UpdNicknameListener Result : "+response);			
		}
	};
	
	
	
	/**
	 * Only the facebook mode does anything; any other mode returns without a message to Unity.
	 */
	public void loginSNS(UserAuthMode nSNSType){
		DebugM.w("in loginSNS");
		switch (nSNSType) {
		case facebook:
			OnProfileListener onProfile = new OnProfileListener() {
				@Override
				public void onComplete(Profile response) {
					DebugM.w("in Facebook onProfile");
				
					// The profile's email goes into both UserValue and UserEmail. The user is kept
					// only as the temporary user until the auth-type check decides between joining
					// and logging in.
					User tempUser = new User();
					tempUser.mUserMode = UserAuthMode.facebook;
					tempUser.UserId = response.getId();
					tempUser.UserValue = response.getEmail();					
					tempUser.UserEmail = tempUser.UserValue;
					tempUser.UserNickname = response.getName();
					tempUser.UserProfileImage = response.getPicture();
					mAccount.setTempUserInfo(tempUser);
					DebugM.w(mAccount.getTempUserString());
					
					mSelterixManager.ChkUserAuthTypeInfo(ChkUserAuthTypeInfoListener);
				}
			};
			
			// Authorization (Facebook)
			mSelterixManager.LoginFacebook(onProfile);
			break;
		default:
			break;
		}
	}
	/**
	 * Every outcome of the Facebook dialog answers Unity. Fail, exception and cancel send code -1
	 * at once, while a completed dialog waits for the InviteFriend server call and then sends code
	 * 1. The friend ids the dialog returns are not used; the server call gets send_id.
	 */
	public void showInviteDialog(final String send_id){

        OnInviteListener listener = new OnInviteListener() {

            @Override
            public void onFail(String failed) {
            	DebugM.e("onFail : "+failed);
            	Toast.makeText(mActivity, "Request failed", Toast.LENGTH_SHORT).show();
            	mSelterixManager.sendUnityMsg(JSONHelper.toJSONAPIString("-1", "Request failed", ""));
            }
            
            @Override
            public void onException(Throwable throwable) {
            	DebugM.e("exception : "+throwable.getMessage());
            	Toast.makeText(mActivity, "Request failed", Toast.LENGTH_SHORT).show();
            	mSelterixManager.sendUnityMsg(JSONHelper.toJSONAPIString("-1", "Request failed", ""));
            }

            @Override
            public void onComplete(List<String> friendIds, String requestString) {
            	Response.Listener<String> listener = new Response.Listener<String>(){
    				@Override
    				public void onResponse(String response) {
    					Toast.makeText(mActivity, mActivity.getString(R.string.str_send_invite), Toast.LENGTH_SHORT).show();
    					mSelterixManager.sendUnityMsg(JSONHelper.toJSONAPIString("1", "Success", ""));
    				}
    			};
            	mSelterixManager.InviteFriend(listener, send_id, UserAuthMode.facebook);
            }

			@Override
			public void onCancel() {
				Toast.makeText(mActivity, "Request canceled", Toast.LENGTH_SHORT).show();
            	mSelterixManager.sendUnityMsg(JSONHelper.toJSONAPIString("-1", "Request canceled", ""));
			}
        };
        
        mSelterixManager.showInviteDialog(mActivity, send_id, listener);
		
	}
	
	/**
	 * addFriend returns no result to Unity.
	 */
	public void addFriend(String fMuid){
		mSelterixManager.addFriend(fMuid);
	}
	
	/**
	 * Repeated calls reuse one dialog, so a second ShowSpinner before CloseSpinner just calls show
	 * on the dialog already built.
	 */
	public void ShowSpinner(){                                             
        if(mSpinner==null) {
        	mSpinner = new ProgressDialog(mActivity);                                    
            mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);              
            mSpinner.setMessage("Loading...");                                            
            mSpinner.setCancelable(false);                                                
        }

        mSpinner.show();
	}                                                                                             
	
	public void CloseSpinner(){
		if(mSpinner!=null){
			mSpinner.cancel();
		}
	}                                                                                             
	                                                                                              
	/**
	 * show must come first: it runs TermsDialog.onCreate, which creates the web view that
	 * reLoadPage loads into.
	 */
	public void ShowTermsDialog(){
		TermsDialog td = TermsDialog.getInstance();
        td.show();
        td.reLoadPage();
	}
	
	/**
	 * Both answers are kept in AppConfig.IsTerms and saved under "Terms" as "Y" or "N"; Unity gets
	 * the same empty message either way.
	 */
	public void FinishTermsDialog(boolean bAgree){
		
		AppConfig.IsTerms = (bAgree)?"Y":"N";                                 
	    Util.setAppPreferences(mActivity, "Terms", AppConfig.IsTerms);        
        
        mSelterixManager.sendUnityMsg("");
	}
	/**
	 * Only the positive button acts; the negative one closes the dialog and sends nothing to
	 * Unity.
	 */
	public void ShowExitDialog(){ 	
		new AlertDialog.Builder(mActivity)
	    .setTitle(mActivity.getString(R.string.str_exit_title))
	    .setMessage(mActivity.getString(R.string.str_exit_message ))
	    .setPositiveButton(mActivity.getString(R.string.str_positive_button), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	           
	        	mSelterixManager.QuitApp();
	        }
	    })
	    .setNegativeButton(mActivity.getString(R.string.str_negaitive_button), null).create()     
	    .show();            
	}

	/**
	 * Shows AppConfig.NoticeMessage with no way out but quitting: the dialog is not cancelable,
	 * and its one button calls QuitApp.
	 */
	public void ShowExamineDialog(){ 	
		new AlertDialog.Builder(mActivity)
	    .setTitle(mActivity.getString(R.string.str_examine_title))
	    .setMessage(AppConfig.NoticeMessage)
	    .setPositiveButton(mActivity.getString(R.string.str_examine_button), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	           
	        	mSelterixManager.QuitApp();
	        }
	    })
	    .setCancelable(false)             
	    .show();            
	}
	
	/**
	 * Not cancelable and with a single button, so the only way on is the store link at
	 * AppConfig.defaultUpdateUrl; the game gets no message.
	 */
	public void ShowUpdateDialog(){ 	
		new AlertDialog.Builder(mActivity)
	    .setTitle(mActivity.getString(R.string.str_update_title))
	    .setMessage(mActivity.getString(R.string.str_update_message ))
	    .setPositiveButton(mActivity.getString(R.string.str_update_button), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	           
	        	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.defaultUpdateUrl)));
	        }
	    })
	    .setCancelable(false)             
	    .show();            
	}

	public void ShowConnectDialog(){
		new AlertDialog.Builder(mActivity)
	    .setTitle("Selterix")
	    .setMessage(mActivity.getString(R.string.str_no_network))
	    .setPositiveButton(mActivity.getString(R.string.str_retry), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	           
	        	// Retry rechecks the network. While it is still down, the dialog is dismissed and
	        	// a new one shown, so the dialog keeps coming back until the network is up and
	        	// restartApp runs.
	        	boolean IsNetwork = Util.isNetworkAvailable(mActivity); 
		        
	           if (!IsNetwork) {
	        	   dialog.dismiss();
	        	   ShowConnectDialog();
	           }
	           else
	        	   mSelterixManager.restartApp();
	        }
	    })
	    .setCancelable(false)             
	    .show();
	}
	
	/**
	 * Skipped, with no message to Unity, only when getReview is "N" and nReviewDate is 5. For
	 * example, nReviewDate 5 with getReview "Y" still shows the dialog. Yes opens the store page
	 * and calls setReview; No saves 5 under "reviewdate". Both answers send an empty message.
	 */
	public void ShowReviewDialog(){
		if(mSelterixManager.getReview().equals("N")&&AppConfig.nReviewDate==5){
			return;
		}
		new AlertDialog.Builder(mActivity)
	    .setTitle("Selterix")
	    .setMessage(mActivity.getString(R.string.str_review_content))
	    .setPositiveButton(mActivity.getString(R.string.str_review_yes), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	           
	        	mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.defaultUpdateUrl)));
	        	dialog.dismiss();
	        	mSelterixManager.sendUnityMsg("");
	        	mSelterixManager.setReview();
	        }
	    })
	    .setNegativeButton(mActivity.getString(R.string.str_review_no), new DialogInterface.OnClickListener() {                    
	        public void onClick(DialogInterface dialog, int which) {
	        	AppConfig.nReviewDate = 5;
	        	Util.setAppPreferencesInt(mActivity, "reviewdate", AppConfig.nReviewDate);
	        	dialog.dismiss();
	        	mSelterixManager.sendUnityMsg("");
	        }
	    })
	    .setCancelable(false)             
	    .show();
	}
	
	private String mSend_nick = null;
	
	private boolean isJoin = false;
	
	/**
	 * nick must not be null, since its length is read. isJoin stays true from here until
	 * fastJoinListener or SNSJoinListener runs, and calls made in between return at once.
	 */
	public void fastJoin(String nick){
		if(isJoin)
			return;
		// With a nick shorter than two characters no join is sent, and the login dialog stays open
		// for another one.
		if(nick.length()>=2){
			isJoin = true;
			CloseLoginDialog();
			// Only the LOGIN_FAST state stores the nick; the SNS branch sends fastSNSJoin without
			// it.
			if(AppConfig.getAppState()==AppState.LOGIN_FAST){

				mAccount.setUserNick(nick);
			    mSelterixManager.fastJoin(fastJoinListener);
			    
			}else{
			
				mSelterixManager.fastSNSJoin(SNSJoinListener);
			}
		}else{
			Toast.makeText(mActivity, mActivity.getString(R.string.str_invalid_nick), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Two requests run in a row: LoginWeb, then GetUserInfo with the returned muid and key. A
	 * rejected login runs the page's rejectLogin() script in the login dialog and shows a toast.
	 * If the user info can't be parsed, the dialog stays open and Unity gets nothing.
	 */
	public void webLogin(String sId, String sPwd){
		Response.Listener<String> getUserInfoListener = new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				DebugM.d(response);
				Map<String,String> mData = JSONHelper.getMapFromResponse(response);
		        
		        if(mData!=null){
		        	mAccount.setUserInfo(mData);
		       		mSelterixManager.SaveUserInfoLocal();
		       		mSelterixManager.sendMsgMuid();
		       		// The login dialog closes only after the user is saved and Unity has the muid.
		       		CloseLoginDialog();
		        }
			}
		};
		
		Response.Listener<String> listener = new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				Map<String,String> mData = JSONHelper.getMapFromResponse(response);
		        if(mData==null){
		        	LoadUrlLoginDialog("javascript:rejectLogin();");
		        	Toast.makeText(mActivity, mActivity.getString(R.string.str_chk_logininfo), Toast.LENGTH_SHORT).show();
		        }else{
		        	mAccount.CommitUser();
		        	mAccount.setUserMuid(mData.get("muid"));
			        mAccount.setUserKey(mData.get("key"));
			        mSelterixManager.GetUserInfo(getUserInfoListener);
		        }
			}
		};
		
		mSelterixManager.LoginWeb(listener,sId,sPwd);
	}
	
	public void ShowSelterix() {
		
		Intent mIntent = new Intent(mActivity,SelterixActivity.class);                        
	    mActivity.startActivity(mIntent);                                                       

	}  
	
	/**
	 * A null or empty banner list, or SetData returning false, shows nothing and sends Unity no
	 * message.
	 */
	public void showEventView(){
		Response.Listener<String> listener = new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				List<Map<String,String>> lBanner = JSONHelper.getListFromResponse(response);
				
				if(lBanner==null||lBanner.size()==0)
					return;
				BannerDialog bd = BannerDialog.getInstance();
				if(bd.SetData(lBanner)){
					bd.show();
					// onCreate opens the first banner only once; a later show opens it here.
					bd.openView();
				}
			}
		};
		mSelterixManager.getGameBannerList(listener);
		
	}
	
	public void ShowInviteEvent(){
		// The value 5 is what TodayCloseClick stores, so once it is set the event is skipped and
		// Unity is answered at once.
		if(Util.getAppPreferencesInt(mActivity, "invitedate", 0)==5){
			FinishInviteEvent();
		}else{
			
			
			Response.Listener<String> listener = new Response.Listener<String>(){
				@Override
				public void onResponse(String response) {
					DebugM.Log("ShowInviteEvent\uacb0\uacfc : ", response);
					
					Map<String,String> mData = JSONHelper.getMapFromResponse(response);
					if(mData!=null){
						// Server language codes map to locales: null and "en" give "en-US", "kr"
						// gives "ko-KR", and any other value, such as "ja", is passed on as it is.
						String sLanguage = mData.get("language");
						if(sLanguage==null){
							sLanguage="en-US";
						}else if(sLanguage.equals("kr")){
							sLanguage="ko-KR";
						}else if(sLanguage.equals("en")){
							sLanguage="en-US";
						}
						InviteFriendEventDialog ifed = InviteFriendEventDialog.getInstance();
						// The server url must not already carry a query, since "?" is added before
						// muid, gcd and country.
						String resultUrl = mData.get("url")+"?muid="+mAccount.getUserMuid()+"&gcd="+AppConfig.Gcd+"&country="+sLanguage;
						ifed.setUrl(resultUrl);
						ifed.show();
					}
				}
			};

			mSelterixManager.GetInviteEventInfo(listener);
		}
	}
	
	public void FinishInviteEvent() {
		mSelterixManager.sendUnityMsg("");
	}
	
	/**
	 * Unity gets "invite" here rather than the empty message FinishInviteEvent sends.
	 */
	public void InviteEventClick() {
		mSelterixManager.sendUnityMsg("invite");
	}
	
	/**
	 * Stores 5 under "invitedate", which makes later ShowInviteEvent calls skip the dialog.
	 */
	public void TodayCloseClick() {
		Util.setAppPreferencesInt(mActivity, "invitedate", 5);
		mSelterixManager.sendUnityMsg("");
	}
	
	public void ShowSimpleWebView(String sUrl){
		SimpleWebViewDialog swvd = SimpleWebViewDialog.getInstance();
		swvd.setUrl(sUrl);
		swvd.show();
	}
	
	public void FinishSimpleWebView() {
		mSelterixManager.sendUnityMsg("");
	}
	
	
	public void ShowSimpleEventView(String sUrl){
		SimpleEventViewDialog sevd = SimpleEventViewDialog.getInstance();
		sevd.setUrl(sUrl);
		sevd.show();
	}
	
	public void FinishSimpleEventView() {
		mSelterixManager.sendUnityMsg("");
	}
	
	public void ShowLoginDialog(){
        LoginDialog ld = LoginDialog.getInstance(); 
        ld.show(); 
        ld.loadUrl(ServerUrl.URL_MEMBER_SIGNIN.url());
	}
	
	public void CloseLoginDialog(){
        LoginDialog ld = LoginDialog.getInstance(); 
        ld.dismiss();
	}
	
	public void LoadUrlLoginDialog(String sUrl){
        LoginDialog ld = LoginDialog.getInstance(); 
        ld.loadUrl(sUrl);
	}
	
	
	/**
	 * Passes the icon, game code, current muid and key and every queued bundle to the notification
	 * service. The credentials are read on each call, so the service gets whichever user is logged
	 * in at that moment.
	 */
	public void startNotification(int icon){
		
		if(mNoti==null){
			mNoti = new Intent("com.selterix.sdk.SELTERIX_SERVICE");
			mNoti.setPackage(mActivity.getPackageName());
		}
		mNoti.putExtra("icon", icon);
		mNoti.putExtra("gcd", AppConfig.Gcd);
		mNoti.putExtra("muid", mAccount.getUserMuid());
		mNoti.putExtra("key", mAccount.getUserKey());
		mNoti.putParcelableArrayListExtra("noti", mNotiList);
		// A new list replaces the queue instead of clearing it, so the list just put in the intent
		// is left unchanged and each bundle is sent once.
		mNotiList = new ArrayList<Bundle>();
		mActivity.startService(mNoti);
	}
	
	/**
	 * Stops the service and then cancels its pending alarms. With FLAG_NO_CREATE, getService
	 * returns null instead of creating an intent when none exists for an id.
	 */
	public void stopNotification(){
		
		Intent stopIntent = new Intent("com.selterix.sdk.SELTERIX_SERVICE");
		stopIntent.setPackage(mActivity.getPackageName());
		mActivity.stopService(stopIntent);
		// The service leaves its notifications to alarms on the same intent: the play-point and
		// reminder ones (ids 0-3) and the queued ones after them, up to the first id not set.
		AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		for(int n = 0; ; n++){
			PendingIntent pi = PendingIntent.getService(mActivity, n, stopIntent, PendingIntent.FLAG_NO_CREATE);
			// Ids 0-3 are always checked; after that the loop ends at the first missing id. For
			// example, with ids 0, 2, 4 and 5 set, all four are cancelled and the loop stops at 6.
			if(pi == null && n >= 4) break;
			if(pi != null) am.cancel(pi);
		}
	}
	
	private int getRemainFullTime(int point, int remain, int term, int point_max){
		if(point_max<=point){
			return 0;
		}
		else{
			return (point_max-point-1)*term + remain;
		}
	}
	
	public void SendGameUserNoti(String add_muid,String sTitle,String sMsg){
		mSelterixManager.SendGameUserNoti(add_muid,sTitle,sMsg);
	}
}
