/*
 * Lazily created singleton that sits between the app's screens (the activity, the friends fragment
 * and the sub-page fragment) and the SelterixManager and Account singletons. Callers change
 * Account state or send a server request through the manager with a Volley listener, and the
 * listener writes the result into Account and then redraws the views. View work is mostly sent
 * through mHandler by message number, and fields such as mSubPageUrl, mAddFriendId and mSendId are
 * written just before posting so the handler can read them. The fragments and mActivity must be
 * registered before the handler codes that use them run. Picture selection flows from takePhoto or
 * takeAlbum through the crop intent in pick_from_camera to crop_from_camera, which saves the
 * bitmap and uploads it.
 */
package com.selterix.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Response;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.io.File;
import java.util.List;
import java.util.Map;

class SelterixController {
	/**
	 * Single shared instance, built on the first getInstance call and public so other code can
	 * read it directly.
	 */
	static public SelterixController mSelterixController = null;
	private SelterixManager mSelterixManager = null;
	private Account mAccount = null;
	/**
	 * Context for every dialog, toast and spinner built here, so it must be set before any of them
	 * run.
	 */
	public SelterixActivity mActivity = null;
	/**
	 * Null whenever no spinner exists; CloseSpinner clears it so the next ShowSpinner builds a
	 * fresh dialog.
	 */
	private ProgressDialog mSpinner = null;

	/**
	 * Last search term passed to getFindFriendList.
	 */
	public String mFindString;
	/**
	 * JSON text of the last search results, or an empty JSON array when the search failed.
	 */
	public String mFindFriendList;
	/**
	 * Friend shown on the profile sub-page and the target of the two-argument setFriendState.
	 */
	public Friend mFriend;
	/**
	 * Id handed to the invite dialog through handler code 15 and reported to the server after the
	 * invite completes.
	 */
	private String mSendId;
	/**
	 * Id read by handler code 11, which removes it from the recommended list.
	 */
	public String mAddFriendId;

	private SelectPicture mSelectPicture;
	private HomeFragment mHomeFragment;

	/**
	 * Both collaborators are fetched once, so every method here shares the same manager and
	 * account.
	 */
	private SelterixController() {
		mSelterixManager = SelterixManager.getInstance();
		mAccount = Account.getInstance();
	}

	/**
	 * The first call also runs the field initializer that builds mHandler, so the handler binds to
	 * the looper of that calling thread.
	 */
	public static SelterixController getInstance() {
		if (mSelterixController == null) {
			mSelterixController = new SelterixController();
		}
		return mSelterixController;
	}

	/**
	 * Reuses an existing dialog; it is not cancelable, so only CloseSpinner dismisses it.
	 */
	public void ShowSpinner() {
		if (mSpinner == null) {
			mSpinner = new ProgressDialog(mActivity);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Loading...");
			mSpinner.setCancelable(false);
		}
		mSpinner.show();
	}

	/**
	 * Cancels only when a dialog exists, and always drops the reference afterwards.
	 */
	public void CloseSpinner() {
		if (mSpinner != null) {
			mSpinner.cancel();
		}
		mSpinner = null;
	}

	/**
	 * Returns Account's JSON text for friends in the given state, such as H for hidden or B for
	 * blocked as the handler uses them.
	 */
	public String loadFriendList(FriendState sType) {
		return mAccount.getJSONfromFriends(sType);
	}

	// selterix server function
	public void addFriend(String fMuid) {
		mSelterixManager.addFriend(fMuid);
	}

	// selterix server function
	public void getFindFriendList(String sFind) {
		// Stored before the request so the result page can read the term back.
		mFindString = sFind;
		mSelterixManager.FindSelterixUser(FindFriendListener, sFind);
	}

	private Response.Listener<String> InviteFriendListener = new Response.Listener<String>() {
		public void onResponse(String response) {
		}
	};

	/**
	 * A null parse result leaves both Account and the view untouched; otherwise the new entries
	 * are added to Account and the fragment is redrawn from the R list, so mFriendsFragment must
	 * be registered.
	 */
	private Response.Listener<String> GetRecommendFriendListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			List<Map<String, String>> ResultFriendList = JSONHelper
					.getListFromResponse(response);
			if (ResultFriendList != null) {
				mAccount.addRecommendFriendList(ResultFriendList);
				mFriendsFragment.updateRecommendFriendList(mAccount
						.getJSONfromFriends(FriendState.R));
			}
		}
	};

	/**
	 * Any response that is not a success becomes an empty JSON array, so the result page shows no
	 * entries instead of the previous search. The page is then opened through showSubPage, which
	 * posts handler code 0.
	 */
	private Response.Listener<String> FindFriendListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			if (JSONHelper.isSuccess(response)) {
				mFindFriendList = JSONHelper.getStringFromJSONString(response,
						"data");
			} else {
				mFindFriendList = "[]";
			}

			showSubPage(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT2.url());
		}
	};

	/**
	 * Asks the manager to fetch the friend list; the overload taking a FriendState only reads what
	 * Account already holds.
	 */
	public void loadFriendList() {
		mSelterixManager.setFriendList();
	}

	// selterix server function
	public void resetFriendList() {
		mSelterixManager.updateFriendList();
	}

	public String getInviteFriendList() {
		return mAccount.getJSONfromInvitableFriends();
	}

	/**
	 * Posts code 10, which reopens the find-friend list in the sub-page fragment.
	 */
	public void resetFindFriendList() {
		mHandler.sendEmptyMessage(10);
	}

	/**
	 * An unknown muid leaves the previous mFriend in place.
	 */
	public void setFriendInfo(String sMuid) {
		Friend friend = mAccount.getFriend(sMuid);
		if (friend != null) {
			mFriend = friend;
		}
	}

	// selterix server function
	public void setFriendState(String sMuid, FriendState prevType,
			FriendState curType) {
		mSelterixManager.setFriendState(sMuid, prevType, curType);
	}

	// selterix server function
	public void setFriendState(FriendState prevType, FriendState curType) {
		// Uses mFriend, so setFriendInfo or showFriendProfile must have chosen a friend first.
		mSelterixManager.setFriendState(mFriend.mMuid, prevType, curType);
	}

	/**
	 * The sub-page URL is passed to the handler through this field; a second call made before the
	 * handler runs overwrites the first URL.
	 */
	private SubPageFragment mSubFragment;
	private String mSubPageUrl;

	public void setSubPageFragment(SubPageFragment fragment) {
		mSubFragment = fragment;
	}

	/**
	 * Posts code 1, which loads the URL into the sub-page; with no fragment registered the call is
	 * dropped.
	 */
	public void loadSubPageUrl(String sUrl) {
		if (mSubFragment != null) {
			mSubPageUrl = sUrl;
			mHandler.sendEmptyMessage(1);
		}
	}

	public boolean isSubPageVisible() {
		// False when no fragment is registered, even if one exists but was never passed to
		// setSubPageFragment.
		if (mSubFragment != null && mSubFragment.isVisible()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posts code 0, which shows the sub-page with the URL; like loadSubPageUrl it does nothing
	 * without a registered fragment.
	 */
	public void showSubPage(String sUrl) {
		if (mSubFragment != null) {
			mSubPageUrl = sUrl;
			mHandler.sendEmptyMessage(0);
		}
	}

	public void hideSubPage() {
		if (mSubFragment != null) {
			// Called directly on the calling thread, not through mHandler.
			mSubFragment.hide();
		}
	}

	public void updateSubPageProfile() {
		mHandler.sendEmptyMessage(4);
	}

	public void showFriendProfile(String sMuid) {
		// Unlike setFriendInfo this overwrites mFriend even when the lookup returns null, and the
		// profile page is still shown.
		mFriend = mAccount.getFriend(sMuid);
		showSubPage(ServerUrl.URL_FRIEND_FRIEND.url());
	}

	public void updateHideFriendList() {
		mHandler.sendEmptyMessage(5);
	}

	public void updateBlockFriendList() {
		mHandler.sendEmptyMessage(6);
	}

	/**
	 * Trims first, then accepts 2 to 20 characters inclusive; for example " a " trims to "a",
	 * length 1, and is rejected with a toast.
	 */
	public void updateNickName(String nick) {
		nick = nick.trim();
		if (nick.length() < 2 || nick.length() > 20) {
			Toast.makeText(mActivity,
					mActivity.getString(R.string.str_invalid_nick),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final String sOldNick = mAccount.getUserNick();
		// The request below takes no nickname argument, so the new value is written into Account
		// before it is sent.
		mAccount.setUserNick(nick);

		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (JSONHelper.isSuccess(response)) {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.str_change_complete),
							Toast.LENGTH_SHORT).show();
				} else {
					// On failure the old nickname is restored and both the side profile and the
					// sub-page profile are redrawn, since either may already show the new value.
					mAccount.setUserNick(sOldNick);
					updateSidePageProfile();
					updateSubPageProfile();
					Toast.makeText(mActivity,
							mActivity.getString(R.string.str_invalid_nick),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		mSelterixManager.UpdUserNickName(listener);
	}

	public void updateTalk(String talk) {
		// Only a value that is empty after trimming is rejected; there is no upper length check
		// here.
		talk = talk.trim();
		if (talk.length() < 1) {
			Toast.makeText(mActivity,
					mActivity.getString(R.string.str_not_change),
					Toast.LENGTH_SHORT).show();
			return;
		}
		final String sOldTalk = mAccount.getUserTalk();
		mAccount.setUserTalk(talk);
		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (JSONHelper.isSuccess(response)) {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.str_change_complete),
							Toast.LENGTH_SHORT).show();
				} else {
					mAccount.setUserTalk(sOldTalk);
					// Only the sub-page is redrawn on failure, because the side profile shows
					// nickname and image but not this text.
					updateSubPageProfile();
					Toast.makeText(mActivity,
							mActivity.getString(R.string.str_not_change),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		mSelterixManager.UpdUserTalk(listener);
	}

	/**
	 * First asks the server whether this auth type and id can be used. On success it requests the
	 * one-time code and loads the code-entry page straight away, without waiting for the code
	 * request to answer. On failure a dialog offers a restart that clears the user.
	 */
	public void getUserAuthOtp(final UserAuthMode type, final String sId) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (JSONHelper.isSuccess(response)) {
					mSelterixManager.GetUserAuthOtp(GetUserAuthOtpListener, type,
							sId);
					loadSubPageUrl(ServerUrl.URL_MEMBER_CERTIFY_SELTERIX_NUM.url());
				} else {
					new AlertDialog.Builder(mActivity)
							.setTitle("Selterix")
							.setMessage(
									mActivity
											.getString(R.string.str_already_info_login))
							.setPositiveButton(
									mActivity
											.getString(R.string.str_positive_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mSelterixManager
													.restartAppClearUser();
										}
									})
							.setNegativeButton(
									mActivity
											.getString(R.string.str_negaitive_button),
									null).show();
				}

			}
		};
		mSelterixManager.ChkUserAuthTypeInfo(listener, type, sId);
	}

	/**
	 * Only logs the result of the code request.
	 */
	private Response.Listener<String> GetUserAuthOtpListener = new Response.Listener<String>() {
		public void onResponse(String response) {
			DebugM.e("GetUserAuthOtpListener 결과:" + response);
		}
	};

	/**
	 * Sends the entered code and password; on success it relies on Account's temporary mode and id
	 * already holding the pending values.
	 */
	public void chkUserAuthOtp(final String sCode, final String sPwd) {

		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {

				DebugM.e("chkUserAuthOtp 결과물 : " + response);

				// On success, the pending temporary auth mode becomes the account's real mode, with
				// the certified id beside it, and is saved locally before the finish page loads.
				if (JSONHelper.isSuccess(response)) {
					mAccount.setUserMode(mAccount.getTempUserMode().getNum());
					// Only phone mode fills the phone field; every other temporary mode fills the
					// email field.
					if (mAccount.getTempUserMode() == UserAuthMode.phone) {
						mAccount.setUserPhone(mAccount.getTempUserId());
					} else {
						mAccount.setUserEmail(mAccount.getTempUserId());
					}
					mSelterixManager.SaveUserInfoLocal();
					loadSubPageUrl(ServerUrl.URL_MEMBER_CERTIFY_SELTERIX_FINISH
							.url());
				} else {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.str_retry),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		mSelterixManager.chkUserAuthOtp(listener, sCode, sPwd);
	}

	/**
	 * Posts code 7, which redraws the activity's side profile with nickname and image.
	 */
	public void updateSidePageProfile() {
		mHandler.sendEmptyMessage(7);
	}

	/**
	 * Must be registered before handler codes 2, 3, 8, 9 and 11 run and before
	 * GetRecommendFriendListener answers.
	 */
	public FriendsFragment mFriendsFragment;

	public void setFriendsFragment(FriendsFragment fragment) {
		mFriendsFragment = fragment;
	}

	public void updateFriendList() {
		// Posts code 2, which shows friends in state N or starts loading them.
		mHandler.sendEmptyMessage(2);
	}

	public void updateRecommandFriendList() {
		// Posts code 3, which shows recommended friends in state R or fetches them.
		mHandler.sendEmptyMessage(3);
	}

	/**
	 * Posts code 11, which removes the id from Account and redraws the recommended list.
	 */
	public void updateRecommandFriendList(String sId) {
		mAddFriendId = sId;
		mHandler.sendEmptyMessage(11);
	}

	public void changeAutoFriend() {
		// Posts code 8, which flips the stored auto-friend preference.
		mHandler.sendEmptyMessage(8);
	}

	public void reflashFriend() {
		// Posts code 9, which refreshes the friend list and stamps the refresh time.
		mHandler.sendEmptyMessage(9);
	}

	/**
	 * Must run before takePhoto, takeAlbum and the pick and crop methods, which all use
	 * mSelectPicture.
	 */
	public void initPictureSelect(Activity activity) {
		mSelectPicture = SelectPicture.getInstance();
		mSelectPicture.init(activity);
	}

	public void takePhoto() {
		mHandler.sendEmptyMessage(13);
	}

	public void takeAlbum() {
		mHandler.sendEmptyMessage(14);
	}

	/**
	 * Starts a crop of mSelectPicture.mUri to a 200 by 200 square with a 1:1 aspect; return-data
	 * asks for the bitmap in the "data" extra, which crop_from_camera reads. The request code
	 * comes from CROP_FROM_CAMERA.
	 */
	public void pick_from_camera(Activity activity) {
		final Intent intent = new Intent("com.android.camera.action.CROP"); // the
																			// Action
																			// command
		intent.setDataAndType(mSelectPicture.mUri, "image/*"); // set DATA with
																// URI and Type
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);

		activity.startActivityForResult(intent,
				SelectPicture.PictureMode.CROP_FROM_CAMERA.getState());
	}

	public void pick_from_album(Activity activity, Intent data) {
		// The chosen album URI replaces the stored one, so the same crop step serves both camera
		// and album.
		mSelectPicture.mUri = data.getData();
		pick_from_camera(activity);
	}

	public void crop_from_camera(Activity activity, Intent data) {
		// Without extras nothing is saved or uploaded.
		final Bundle extras = data.getExtras();
		final String path = Environment.getExternalStorageDirectory()
				+ "/temp/";
		File tempFolder = new File(path);
		if (!tempFolder.exists()) {
			// Creates the temp folder and any missing parent folders.
			tempFolder.mkdirs();
		}

		// The current time in milliseconds gives each crop its own file name of the form tmp_ plus
		// that number plus .png.
		final String firstFileName = path + "tmp_" + System.currentTimeMillis()
				+ ".png";
		DebugM.w("firstFileName : " + firstFileName);
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// A null bitmap is only logged and is still passed to storeCropImage.
			if (photo == null) {
				DebugM.e("Photo is null");
			}

			File cropfile = mSelectPicture.storeCropImage(photo, firstFileName);
			if (cropfile != null) {
				// mUri is pointed at the saved file before the upload starts; a null file means
				// nothing is uploaded.
				mSelectPicture.mUri = Uri.fromFile(cropfile);
				DebugM.w("URI:" + mSelectPicture.mUri.getPath());
				mSelectPicture.sendFileToServer();
			} else {
				DebugM.i("file not found...");
			}

		}
	}

	public boolean isFastUser() {
		return mAccount.isFastUser();
	}

	public String getUserMuid() {
		return mAccount.getUserMuid();
	}

	public String getUserKey() {
		return mAccount.getUserKey();
	}

	public String getUserImage() {
		return mAccount.getUserImage();
	}

	public void setUserImage(String image) {
		mAccount.setUserImage(image);
	}

	public String getUserNickName() {
		return mAccount.getUserNick();
	}

	/**
	 * Acts only when the app state is SELTERIX_NOTAUTH; the local auth check picks which message
	 * is shown, and both dialogs just close on either button.
	 */
	public void loginResult() {
		User user = new User();
		switch (AppConfig.getAppState()) {
		case SELTERIX_NOTAUTH:
			if (!mSelterixManager.ChkUserAuthTypeInfo()) {
				new AlertDialog.Builder(mActivity)
						.setTitle("Selterix")
						.setMessage(
								mActivity.getString(R.string.str_already_info))
						.setPositiveButton(
								mActivity
										.getString(R.string.str_positive_button),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								})
						.setNegativeButton(
								mActivity
										.getString(R.string.str_negaitive_button),
								null).show();

			} else {
				new AlertDialog.Builder(mActivity)
						.setTitle("Selterix")
						.setMessage(
								mActivity.getString(R.string.str_app_reset))
						.setPositiveButton(
								mActivity
										.getString(R.string.str_positive_button),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								})
						.setNegativeButton(
								mActivity
										.getString(R.string.str_negaitive_button),
								null).show();
			}
			break;
		default:
			break;
		}
	}

	public void inviteFriendResult() {
		showSubPage(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT.url());
	}

	/**
	 * Only facebook is handled; other modes do nothing. The profile is stored as Account's
	 * temporary user, then the server is asked whether this auth info is already registered.
	 */
	public void loginSNS(UserAuthMode nSNSType) {

		switch (nSNSType) {
		case facebook:
			OnProfileListener onProfile = new OnProfileListener() {
				@Override
				public void onComplete(Profile response) {

					User tempUser = new User();

					tempUser.mUserMode = UserAuthMode.facebook;
					tempUser.UserId = response.getId();
					tempUser.UserValue = response.getEmail();
					// The profile email serves as both UserValue and UserEmail.
					tempUser.UserEmail = tempUser.UserValue;
					tempUser.UserNickname = response.getName();
					tempUser.UserProfileImage = response.getPicture();

					mAccount.setTempUserInfo(tempUser);

					Response.Listener<String> listener = new Response.Listener<String>() {
						public void onResponse(String response) {
							int nResult = JSONHelper.getIntFromJSONString(response,
									"result");
							// A result other than 1 offers to log in as the existing user, while 1
							// offers a new quick SNS join; both paths store the returned muid and
							// key, switch the user and restart the app.
							if (nResult != 1) {
								new AlertDialog.Builder(mActivity)
										.setTitle("Selterix")
										.setMessage(
												mActivity
														.getString(R.string.str_already_info))
										.setPositiveButton(
												mActivity
														.getString(R.string.str_positive_button),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														mSelterixManager
																.LoginUser(new Response.Listener<String>() {

																	public void onResponse(
																			String response) {

																		Map<String, String> mData = JSONHelper
																				.getMapFromResponse(response);

																		mAccount.setUserMuid(mData
																				.get("muid"));
																		mAccount.setUserKey(mData
																				.get("key"));

																		mSelterixManager
																				.changeUser();
																		mSelterixManager
																				.restartApp();

																	}
																});
													}
												})
										.setNegativeButton(
												mActivity
														.getString(R.string.str_negaitive_button),
												null).show();

							} else {
								new AlertDialog.Builder(mActivity)
										.setTitle("Selterix")
										.setMessage(
												mActivity
														.getString(R.string.str_app_reset))
										.setPositiveButton(
												mActivity
														.getString(R.string.str_positive_button),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {

														mSelterixManager
																.fastSNSJoin(new Response.Listener<String>() {
																	public void onResponse(
																			String response) {

																		Map<String, String> mData = JSONHelper
																				.getMapFromResponse(response);

																		mAccount.setUserMuid(mData
																				.get("muid"));
																		mAccount.setUserKey(mData
																				.get("key"));
																		mSelterixManager
																				.changeUser();
																		mSelterixManager
																				.restartApp();
																	}
																});

													}
												})
										.setNegativeButton(
												mActivity
														.getString(R.string.str_negaitive_button),
												null).show();
							}

						}
					};

					mSelterixManager.ChkUserAuthTypeInfo(listener);
				}
			};
			mSelterixManager.LoginFacebook(onProfile);
			break;
		}
	}

	public void getInviteFriendList(UserAuthMode nInviteType) {
		// Only facebook is handled; other modes do nothing.
		switch (nInviteType) {
		case facebook:
			Response.Listener<String> listener = new Response.Listener<String>() {
				public void onResponse(String response) {

					DebugM.d("이미초대한친구 : " + response);

					// Cleared first so ids from earlier calls do not pile up; a null parse then
					// leaves the list empty and no page is shown.
					mAccount.mInvitedFriendList.clear();

					List<Map<String, String>> lmData = JSONHelper
							.getListFromResponse(response);
					if (lmData != null) {
						for (Map<String, String> map : lmData) {
							mAccount.mInvitedFriendList.add(map.get("invite_id"));
						}

						mAccount.getJSONfromInvitableFriends();
						showSubPage(ServerUrl.URL_FRIEND_FRIENDSEARCHRESULT
								.url());
					}
				}
			};
			mSelterixManager.getFacebookFriend(listener);
			break;
		}
	}

	/**
	 * Passed to the manager's invite dialog by handler code 15. On completion the invite is
	 * reported to the server with mSendId, not with the ids the dialog returns.
	 */
	private OnInviteListener onInviteListener = new OnInviteListener() {
		@Override
		public void onFail(String fail) {
			DebugM.e("fail : 실패");
			Toast.makeText(mActivity, "Request failed", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onException(Throwable ex) {
			DebugM.e("exception : " + ex.getMessage());
			Toast.makeText(mActivity, "Request failed", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onComplete(List<String> response, String request) {
			Response.Listener<String> listener = new Response.Listener<String>() {
				public void onResponse(String response) {
					DebugM.w(response);
					Toast.makeText(mActivity,
							mActivity.getString(R.string.str_send_invite),
							Toast.LENGTH_SHORT).show();
				}
			};
			mSelterixManager.InviteFriend(listener, mSendId,
					UserAuthMode.facebook);

		}

		@Override
		public void onCancel() {
			DebugM.e("Cancel");
			Toast.makeText(mActivity, "Request canceled", Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Stores the id before posting code 15, which opens the invite dialog.
	 */
	public void showInviteDialog(String send_id) {
		mSendId = send_id;
		mHandler.sendEmptyMessage(15);
	}

	public void sendUnityMuidKey() {
		mSelterixManager.sendMsgMuid();
	}

	/***
	 * 메시지 핸들러
	 *
	 * */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on the message number posted by the methods above; each case reads the
			// shared fields written before the post.
			switch (msg.what) {
			case 0:
				mSubFragment.show(mSubPageUrl);
				break;
			case 1:
				mSubFragment.loadurl(mSubPageUrl);
				break;
			case 2:
				// Until the friend list has been loaded, this requests it from the server instead
				// of rendering. The isShowSelterixFriend flag is set first so the manager knows to
				// show the list once it arrives.
				if (mAccount.isFriendLoaded()) {
					mFriendsFragment.updateFriendList(mAccount
							.getJSONfromFriends(FriendState.N));
				} else {
					mSelterixManager.isShowSelterixFriend = true;
					mSelterixManager.setFriendList();
				}
				break;
			case 3:
				// A list already loaded is drawn at once; otherwise the fetch answers through
				// GetRecommendFriendListener.
				if (mAccount.isRecommendFriendLoaded()) {
					mFriendsFragment.updateRecommendFriendList(mAccount
							.getJSONfromFriends(FriendState.R));
				} else {
					mSelterixManager.GetUserFriend(GetRecommendFriendListener,
							FriendState.R);
				}
				break;
			case 4:
				// The first call draws nickname, status text and image.
				mSubFragment.updateProfile(mAccount.getUserNick(),
						mAccount.getUserTalk(), mAccount.getUserImage());
				String sData;
				// The second line shows the phone for phone mode, the email for email and
				// facebook, and "-" for any other mode.
				switch (mAccount.getUserAuthMode()) {
				case phone:
					sData = mAccount.getUserPhone();
					break;
				case email:
				case facebook:
					sData = mAccount.getUserEmail();
					break;
				default:
					sData = "-";
					break;
				}
				mSubFragment.updateProfileInfo(mAccount.getUserAuthMode(), sData);

				break;
			case 7:
				mActivity.updateSideProfile(mAccount.getUserNick(),
						mAccount.getUserImage());
				break;
			case 5:
				mSubFragment.updateHideFriendList(loadFriendList(FriendState.H));
				break;

			case 6:
				mSubFragment
						.updateBlockFriendList(loadFriendList(FriendState.B));
				break;

			case 13:
				mSelectPicture.TakePhoto();
				break;
			case 14:
				mSelectPicture.TakeAlbum();
				break;

			case 8:
				// The preference defaults to true, so the first toggle with nothing stored turns
				// it off.
				boolean autoFlag = Util.getAppPreferencesBoolean(mActivity,
						"autofriend", true);
				Util.setAppPreferencesBoolean(mActivity,
						"autofriend", !autoFlag);
				mFriendsFragment.setAutoFriendState(!autoFlag);
				break;
			case 9:
				// The time is read before the refresh request is sent, so the stamp marks when the
				// refresh began.
				String sTime = Util.getCurrentTime();
				mSelterixManager.updateFriendList();
				mFriendsFragment.setReflashFriendTime(sTime);
				break;
			case 10:
				mSubFragment.showFindFriendList();
				break;

			case 11:
				// Removing the id before building the R list keeps the added friend out of the
				// redrawn recommendations.
				mAccount.removeFriend(mAddFriendId);
				String sRecommend = mAccount
						.getJSONfromFriends(FriendState.R);
				mFriendsFragment.updateRecommendFriendList(sRecommend);
				break;
			case 15:
				mSelterixManager.showInviteDialog(mActivity, mSendId,
						onInviteListener);
				break;
			case 12:
				// Closes the spinner, then posts codes 4 and 7 to redraw both profile views.
				CloseSpinner();
				updateSubPageProfile();
				updateSidePageProfile();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Passes the activity result straight to the manager unchanged.
	 */
	public void setActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		mSelterixManager.setActivityResult(activity, requestCode, resultCode,
				data);
	}
}
