/*
 * Sends every server call down one path: command methods call userRequest, which puts muid and key
 * first, or the pair form of request, which builds a map. The map form then turns nulls into "",
 * adds gcd, timestamp and checksum, and queues a POST through addRequest. Replies reach the engine
 * through the UnityMessageListener last given to getInstance, either to an explicit object and
 * method or to those saved by setMsgData. Account holds the signed-in user and a staged user:
 * login and join calls read the staged one, and changeUser commits it. Preferences keep muid, key
 * and mode across launches for Initialize.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that talks to the game's server and answers the engine: every request is a form POST
 * of cmd, gcd, muid, key, timestamp, checksum and the command's own fields, and each answer goes
 * to the caller's listener; a failed request reaches it as a non-success answer.
 */
class SelterixManager {
	/**
	 * Set by the first getInstance(listener); until then the no-argument getInstance returns null.
	 */
	private static SelterixManager mSelterixManager = null;
	private UnityMessageListener mListener;
	private Account mAccount;
	private RequestQueue mQueue;
	/**
	 * Holds the "obj" and "method" entries that the one-argument sendUnityMsg replies to;
	 * setMsgData replaces the whole map.
	 */
	private Map<String, String> mMsgData = new HashMap<String, String>();
	/**
	 * Written by each checkAuthType answer and read by ChkUserAuthTypeInfo().
	 */
	private boolean mIsNewAuthId = false;
	/**
	 * When true, loadFriendList asks SelterixController to redraw once all three lists have
	 * loaded.
	 */
	public boolean isShowSelterixFriend = false;

	private SelterixManager(UnityMessageListener listener) {
		mListener = listener;
		mAccount = Account.getInstance();
		// Built from the application context, which lives longer than any one activity.
		mQueue = Volley.newRequestQueue(AppConfig.MainActivity.getApplicationContext());
	}

	/**
	 * A restarted game activity hands in itself again; the manager then answers through it.
	 */
	public static SelterixManager getInstance(UnityMessageListener listener) {
		if (mSelterixManager == null) {
			mSelterixManager = new SelterixManager(listener);
		}
		// Reassigned on every call, even when the instance already exists, so replies go to the
		// latest listener.
		mSelterixManager.mListener = listener;
		// Also reloads the review date from preferences on every call, with 0 when none is stored.
		AppConfig.nReviewDate = Util.getAppPreferencesInt(AppConfig.MainActivity, "reviewdate", 0);
		return mSelterixManager;
	}

	public static SelterixManager getInstance() {
		return mSelterixManager;
	}

	// ---------------------------------------------------------------- requests

	void addRequest(Request<?> request) {
		// A timeout of AppConfig.TIMEOUT_NUM milliseconds with 0 retries: each request is tried
		// once, and a timeout goes straight to the error listener.
		request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.TIMEOUT_NUM, 0, 1f));
		// Nothing is stored in or served from Volley's cache.
		request.setShouldCache(false);
		mQueue.add(request);
	}

	/**
	 * Keeps null out of form values and out of the checksum string, where Java's concatenation
	 * would write "null".
	 */
	private static String nn(String s) {
		return s == null ? "" : s;
	}

	private void request(ServerUrl url, Map<String, String> mData, final Response.Listener<String> listener) {
		final Map<String, String> params = new HashMap<String, String>();
		// Copies into a new map, so the fields added below never change the caller's map.
		for (Map.Entry<String, String> e : mData.entrySet()) {
			params.put(e.getKey(), nn(e.getValue()));
		}
		// Values missing from the map enter the checksum as "". For example, "GetGameInfo" with no
		// user signs "GetGameInfo" + gcd + "" + "" + timestamp.
		String sCmd = nn(params.get("cmd"));
		String sTimeStamp = Util.getTimeStamp();
		// gcd is put first because the checksum reads it back from params; it also overrides any
		// gcd the caller passed.
		params.put("gcd", nn(AppConfig.Gcd));
		params.put("timestamp", sTimeStamp);
		params.put("checksum", Util.getCheckSum(sCmd, params.get("gcd"), nn(params.get("muid")), nn(params.get("key")), sTimeStamp));
		DebugM.Log("request : ", url.url(), " ", sCmd);
		addRequest(new StringRequest(Request.Method.POST, url.url(), listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				DebugM.e("request failed : " + error);
				// Timeouts and HTTP failures become an answer with result -1 and "network error",
				// so the listener takes no separate error path.
				listener.onResponse(JSONHelper.toJSONAPIString("-1", "network error", ""));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley's hook for the URL-encoded form body of a POST.
				return params;
			}
		});
	}

	/** A command with its fields given as name, value pairs. */
	private void request(ServerUrl url, Response.Listener<String> listener, String sCmd, String... fields) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", sCmd);
		// Reads names and values in pairs, and a trailing name without a value is dropped: ("a",
		// "1", "b") sends only a=1.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			params.put(fields[i], fields[i + 1]);
		}
		request(url, params, listener);
	}

	/** A command made for the signed-in user: its muid and key are added. */
	private void userRequest(ServerUrl url, Response.Listener<String> listener, String sCmd, String... fields) {
		// muid and key come first, so a caller field with the same name overrides them, as a later
		// put wins. For example, fields ("state", "N") give muid, m, key, k, state, N.
		String[] all = new String[fields.length + 4];
		all[0] = "muid";
		all[1] = mAccount.getUserMuid();
		all[2] = "key";
		all[3] = mAccount.getUserKey();
		System.arraycopy(fields, 0, all, 4, fields.length);
		request(url, listener, sCmd, all);
	}

	/**
	 * Shared by calls whose answer is only logged.
	 */
	private final Response.Listener<String> mLogListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			DebugM.i("response : " + response);
		}
	};

	// ---------------------------------------------------------------- replies to the engine

	public void setMsgData(Map<String, String> mData) {
		mMsgData = mData;
	}

	public void sendUnityMsg(String sObj, String sMethod, String sMsg) {
		mListener.RecvMsg(sObj, sMethod, sMsg);
	}

	public void sendUnityMsg(String sMsg) {
		// Goes to the object and method saved by the last setMsgData; either is null when its
		// entry is missing.
		sendUnityMsg(mMsgData.get("obj"), mMsgData.get("method"), sMsg);
	}

	public void sendUnityApiMsg(String sObj, String sMethod, int nResult, String sData) {
		// Result 1 is labelled "Success" and anything else "Fail"; for example, 0 gives "0",
		// "Fail".
		sendUnityMsg(sObj, sMethod, JSONHelper.toJSONAPIString(Integer.toString(nResult), nResult == 1 ? "Success" : "Fail", sData));
	}

	public void sendMsgMuid() {
		Map<String, String> mData = new HashMap<String, String>();
		mData.put("muid", mAccount.getUserMuid());
		mData.put("key", mAccount.getUserKey());
		// Answers the engine with a JSON object of the signed-in muid and key.
		sendUnityMsg(JSONHelper.getStringFromMap(mData));
	}

	// ---------------------------------------------------------------- engine commands

	public void sendGDKMsg(Map<String, String> mData) {
		// remove takes obj and method out of the caller's map, so they are not sent as form
		// fields; the caller's map is changed.
		final String sObj = mData.remove("obj");
		final String sMethod = mData.remove("method");
		request(ServerUrl.URL_GDK, mData, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				sendUnityMsg(sObj, sMethod, response);
			}
		});
	}

	public void sendGDKMsgWithMuid(Map<String, String> mData) {
		// Adds the user's muid and key to the caller's map itself before sending.
		mData.put("muid", mAccount.getUserMuid());
		mData.put("key", mAccount.getUserKey());
		sendGDKMsg(mData);
	}

	public void GetGameEnvironment(Response.Listener<String> listener) {
		request(ServerUrl.URL_GDK, listener, "GetGameEnvironment");
	}

	/**
	 * The game's notice is kept for the maintenance dialog before the caller gets the answer.
	 */
	public void GetGameInfo(final Response.Listener<String> listener) {
		request(ServerUrl.URL_GDK, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				// AppConfig is updated only when the answer parses into a map; the listener gets
				// the raw answer either way.
				if (mData != null) {
					AppConfig.NoticeMessage = mData.get("notice");
					AppConfig.Maintenance = mData.get("maintenance");
				}
				listener.onResponse(response);
			}
		}, "GetGameInfo");
	}

	public void getGameUserFriend() {
		GetUserFriend(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Sends the N-state friend list to the object and method saved by setMsgData.
				sendUnityMsg(response);
			}
		}, FriendState.N);
	}

	/**
	 * Start-up check: network, then maintenance and update (unless ignored), then the terms. The
	 * engine is answered once the app may go on.
	 */
	public void InitializeCheck() {
		AppConfig.setAppState(AppState.INITCHECK);
		final UnityController controller = UnityController.getInstance();
		// Without a network the check stops at the connect dialog, and the engine gets no reply.
		if (!Util.isNetworkAvailable(AppConfig.MainActivity)) {
			controller.ShowConnectDialog();
			return;
		}
		GetGameInfo(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				// A failed or unparsable answer also ends at the connect dialog.
				if (mData == null) {
					controller.ShowConnectDialog();
					return;
				}
				// Only "Y" means maintenance; any other value or a missing one lets the check go
				// on.
				if ("Y".equals(mData.get("maintenance")) && !AppConfig.IGNORE_MAINTENANCE) {
					controller.ShowExamineDialog();
					return;
				}
				AppConfig.ServerVersion = mData.get("version");
				// A negative comparison shows the update dialog and stops, unless IGNORE_UPDATE is
				// set.
				if (!AppConfig.IGNORE_UPDATE && AppConfig.CompareAppVersion() < 0) {
					controller.ShowUpdateDialog();
					return;
				}
				// The state becomes INIT before the terms check, so it is set on both branches
				// below.
				AppConfig.setAppState(AppState.INIT);
				AppConfig.IsTerms = Util.getAppPreferencesString(AppConfig.MainActivity, "Terms", "N");
				if (!"Y".equals(AppConfig.IsTerms)) {
					controller.ShowTermsDialog();
				} else {
					// An empty message tells the engine the check has passed.
					sendUnityMsg("");
				}
			}
		});
	}

	/**
	 * Restores the user stored by an earlier login; the engine gets its muid and key, or "" when
	 * nobody is signed in.
	 */
	public void Initialize() {
		String sMuid = Util.getAppPreferencesString(AppConfig.MainActivity, "muid", "");
		// Null and "" both count as no stored user.
		if (Util.isNull(sMuid)) {
			AppConfig.setAppState(AppState.NOLOGIN);
			sendUnityMsg("");
			return;
		}
		mAccount.setUserMuid(sMuid);
		mAccount.setUserKey(Util.getAppPreferencesString(AppConfig.MainActivity, "key", ""));
		// When no mode is stored, this falls back to none's number, -1.
		mAccount.setUserMode(Util.getAppPreferencesInt(AppConfig.MainActivity, "mode", UserAuthMode.none.getNum()));
		GetUserInfo(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Map<String, String> mData = JSONHelper.getMapFromResponse(response);
				if (mData == null) {
					// Clears only the in-memory account; the stored muid and key stay in
					// preferences.
					mAccount.ClearUser();
					AppConfig.setAppState(AppState.NOLOGIN);
					sendUnityMsg("");
				} else {
					mAccount.setUserInfo(mData);
					// A fast user is NOTAUTH; every other mode is AUTH.
					AppConfig.setAppState(mAccount.isFastUser() ? AppState.NOTAUTH : AppState.AUTH);
					sendMsgMuid();
				}
			}
		});
	}

	public void restartApp() {
		Activity activity = AppConfig.MainActivity;
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		// Restarts from the app's own launch intent in a cleared task, and finishing the current
		// activity leaves only the new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	public void QuitApp() {
		AppConfig.MainActivity.finish();
	}

	public void UpdGameUserNotiId(String sRegId) {
		userRequest(ServerUrl.URL_GDK, mLogListener, "UpdGameUserNotiId", "noti_id", sRegId);
	}

	public void SendGameUserNoti(String sMuid, String sTitle, String sMsg) {
		userRequest(ServerUrl.URL_GDK, mLogListener, "SendGameUserNoti", "add_muid", sMuid, "title", sTitle, "msg", sMsg);
	}

	public String getUserMuid() {
		return mAccount.getUserMuid();
	}

	public void setActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Forwards activity results so SimpleFacebook receives the results of the activities it
		// started.
		SimpleFacebook.getInstance(activity).onActivityResult(requestCode, resultCode, data);
	}

	public String getReview() {
		return Util.getAppPreferencesString(AppConfig.MainActivity, "review", "N");
	}

	public void setReview() {
		// The local flag is set before the request, so getReview returns "Y" even if the server
		// call fails.
		Util.setAppPreferences(AppConfig.MainActivity, "review", "Y");
		userRequest(ServerUrl.URL_GDK, mLogListener, "AddGameReview");
	}

	// ---------------------------------------------------------------- account

	/** Logs in the staged SNS user. */
	public void LoginUser(Response.Listener<String> listener) {
		request(ServerUrl.URL_SDK, listener, "UserLogin", "auth_type", Integer.toString(mAccount.getTempUserMode().getNum()),
				"id", mAccount.getTempUserId(), "pass", mAccount.getTempUserValue());
	}

	/** Stages the user, which the caller commits when the login succeeds. */
	public void LoginWeb(Response.Listener<String> listener, String sId, String sPwd) {
		User user = new User();
		user.mUserMode = sId.contains("@") ? UserAuthMode.email : UserAuthMode.phone;
		user.UserId = sId;
		user.UserValue = sPwd;
		mAccount.setTempUserInfo(user);
		request(ServerUrl.URL_SDK, listener, "UserLogin", "id", sId, "pass", sPwd);
	}

	public void fastJoin(Response.Listener<String> listener) {
		// The signed-in user's mode becomes fast before the server answers, whatever that answer
		// is.
		mAccount.setUserMode(UserAuthMode.fast);
		request(ServerUrl.URL_SDK, listener, "AddUserInfo", "nickname", mAccount.getUserNick(),
				"auth_type", Integer.toString(UserAuthMode.fast.getNum()));
	}

	/** Joins the staged SNS profile as a new user. */
	public void fastSNSJoin(Response.Listener<String> listener) {
		request(ServerUrl.URL_SDK, listener, "AddSNSUserInfo", "auth_type", Integer.toString(mAccount.getTempUserMode().getNum()),
				"id", mAccount.getTempUserId(), "pass", mAccount.getTempUserValue(),
				"nickname", mAccount.getTempUserNick(), "profile_image", mAccount.getTempUserImage());
	}

	public void GetUserInfo(Response.Listener<String> listener) {
		userRequest(ServerUrl.URL_SDK, listener, "GetUserInfo");
	}

	/** The staged user becomes the signed-in one (muid and key already set) and is stored. */
	public void changeUser() {
		// Commits first so the muid and key written by SaveUserInfoLocal belong to the new user.
		mAccount.CommitUser();
		mAccount.clearFriendList();
		SaveUserInfoLocal();
	}

	public void SaveUserInfoLocal() {
		Util.setAppPreferences(AppConfig.MainActivity, "muid", mAccount.getUserMuid());
		Util.setAppPreferences(AppConfig.MainActivity, "key", mAccount.getUserKey());
		Util.setAppPreferencesInt(AppConfig.MainActivity, "mode", mAccount.getUserMode());
	}

	public void ClearUser() {
		mAccount.ClearUser();
		// Writes the cleared account's values over the stored login, so the next Initialize finds
		// no stored user only if the cleared muid is null or "".
		SaveUserInfoLocal();
		AppConfig.setAppState(AppState.NOLOGIN);
	}

	public void restartAppClearUser() {
		ClearUser();
		restartApp();
	}

	private void checkAuthType(final Response.Listener<String> listener, UserAuthMode type, String sId) {
		request(ServerUrl.URL_SDK, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Saved before the listener runs, so the listener can read it through
				// ChkUserAuthTypeInfo().
				mIsNewAuthId = JSONHelper.isSuccess(response);
				listener.onResponse(response);
			}
		}, "ChkUserAuthTypeInfo", "auth_type", Integer.toString(type.getNum()), "id", sId);
	}

	/** Asks whether the staged user's id is new to the server. */
	public void ChkUserAuthTypeInfo(Response.Listener<String> listener) {
		checkAuthType(listener, mAccount.getTempUserMode(), mAccount.getTempUserId());
	}

	/** Stages the type and id for the certification that follows, then asks about them. */
	public void ChkUserAuthTypeInfo(Response.Listener<String> listener, UserAuthMode type, String sId) {
		// Staging a new User replaces the whole staged user, so fields staged earlier, such as a
		// password, are dropped.
		User user = new User();
		user.mUserMode = type;
		user.UserId = sId;
		mAccount.setTempUserInfo(user);
		checkAuthType(listener, type, sId);
	}

	/** True when the last check said the id is new. */
	public boolean ChkUserAuthTypeInfo() {
		return mIsNewAuthId;
	}

	public void GetUserAuthOtp(Response.Listener<String> listener, UserAuthMode type, String sId) {
		userRequest(ServerUrl.URL_SDK, listener, "GetUserAuthOtp", "auth_type", Integer.toString(type.getNum()), "id", sId);
	}

	public void chkUserAuthOtp(Response.Listener<String> listener, String sCode, String sPwd) {
		// Sends the code and password with the staged type and id, not the signed-in user's.
		userRequest(ServerUrl.URL_SDK, listener, "ChkUserAuthOtp", "code", sCode, "pass", sPwd,
				"auth_type", Integer.toString(mAccount.getTempUserMode().getNum()), "id", mAccount.getTempUserId());
	}

	public void UpdUserNickName(Response.Listener<String> listener) {
		userRequest(ServerUrl.URL_SDK, listener, "UpdUserNickName", "nickname", mAccount.getUserNick());
	}

	public void UpdUserTalk(Response.Listener<String> listener) {
		userRequest(ServerUrl.URL_SDK, listener, "UpdUserTalk", "talk", mAccount.getUserTalk());
	}

	// ---------------------------------------------------------------- friends

	/**
	 * Loads the friend, hidden and blocked lists one after another, then shows them when the
	 * community screen asked for them.
	 */
	public void setFriendList() {
		loadFriendList(new FriendState[] { FriendState.N, FriendState.H, FriendState.B }, 0);
	}

	private void loadFriendList(final FriendState[] states, final int nIndex) {
		// Every state has loaded; this is the only place the redraw can happen.
		if (nIndex == states.length) {
			if (isShowSelterixFriend) {
				SelterixController.getInstance().updateFriendList();
			}
			return;
		}
		GetUserFriend(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				List<Map<String, String>> lData = JSONHelper.getListFromResponse(response);
				// An unparsable answer ends the chain: the remaining lists are not loaded and no
				// redraw happens.
				if (lData != null) {
					mAccount.addFriendList(lData, states[nIndex]);
					loadFriendList(states, nIndex + 1);
				}
			}
		}, states[nIndex]);
	}

	public void updateFriendList() {
		// Clears first because setFriendList itself never clears the account's lists.
		mAccount.clearFriendList();
		setFriendList();
	}

	public void GetUserFriend(Response.Listener<String> listener, FriendState state) {
		userRequest(ServerUrl.URL_SDK, listener, "GetUserFriend", "state", state.name());
	}

	public void setFriendState(String sMuid, FriendState prevType, FriendState curType) {
		// The account is changed before the request and kept whatever the server answers.
		mAccount.setFriendState(sMuid, prevType, curType);
		userRequest(ServerUrl.URL_SDK, mLogListener, "UpdUserFriend", "friend_muid", sMuid, "state", curType.name());
	}

	public void addFriend(String sMuid) {
		userRequest(ServerUrl.URL_SDK, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// All three lists are reloaded only when the add succeeded.
				if (JSONHelper.isSuccess(response)) {
					updateFriendList();
				}
			}
		}, "AddUserFriend", "add_muid", sMuid);
	}

	public void FindSelterixUser(Response.Listener<String> listener, String sFind) {
		userRequest(ServerUrl.URL_SDK, listener, "FindSelterixUser", "nickname", sFind);
	}

	/**
	 * The SNS friends become the account's invitable list; the listener then gets the ids this
	 * user already invited, a list of invite_id.
	 */
	public void getFacebookFriend(final Response.Listener<String> listener) {
		SimpleFacebook.getInstance(AppConfig.MainActivity).getFriends(new OnFriendsListener() {
			@Override
			public void onComplete(List<Profile> friends) {
				List<Friend> lFriend = new ArrayList<Friend>();
				for (Profile profile : friends) {
					Friend friend = new Friend(profile.getId());
					friend.mNickname = profile.getName();
					friend.mProfileImage = profile.getPicture();
					// Each SNS friend is added as Invitable.
					friend.mFriendState = FriendState.Invitable;
					lFriend.add(friend);
				}
				mAccount.addInvitableFriendList(lFriend);
				// The server request is made only after the Facebook friends are stored in the
				// account.
				userRequest(ServerUrl.URL_SDK, listener, "GetInviteFriendList", "auth_type", Integer.toString(UserAuthMode.facebook.getNum()));
			}

			@Override
			public void onFail(String reason) {
				// A Facebook failure answers the listener with result 0 and the reason as its
				// message.
				listener.onResponse(JSONHelper.toJSONAPIString("0", reason, ""));
			}

			@Override
			public void onException(Throwable throwable) {
				// String.valueOf turns a null message into the text "null".
				onFail(String.valueOf(throwable.getMessage()));
			}
		});
	}

	public void InviteFriend(Response.Listener<String> listener, String sId, UserAuthMode mode) {
		userRequest(ServerUrl.URL_SDK, listener, "InviteFriend", "invite_id", sId, "auth_type", Integer.toString(mode.getNum()));
	}

	public void showInviteDialog(Activity activity, String sId, OnInviteListener listener) {
		// The app's name is passed as the invite's message.
		SimpleFacebook.getInstance(activity).invite(sId, activity.getString(R.string.app_name), listener);
	}

	public void LoginFacebook(OnProfileListener listener) {
		SimpleFacebook.getInstance(AppConfig.MainActivity).getProfile(listener);
	}

	public void getGameBannerList(Response.Listener<String> listener) {
		request(ServerUrl.URL_GDK, listener, "GetGameBannerList");
	}

	public void GetInviteEventInfo(Response.Listener<String> listener) {
		request(ServerUrl.URL_GDK, listener, "GetInviteEventInfo");
	}
}
