/*
 * Keeps the signed-in user and that user's friends in one lazily created shared instance. User
 * fields are read and written through accessors on mUser. A second User, mTempUser, holds staged
 * values: setTempUserInfo fills it and CommitUser copies it into mUser before clearing it. Friends
 * live in maps keyed by muid, one per state N, H, B and R, plus an invitable map, and three flags
 * record which lists have been loaded. The getJSON methods turn a list back into a JSON array
 * string, and ClearUser resets everything.
 */
package com.selterix.sdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Account {
	private static Account mAccount = null;
	/**
	 * Set by the add...List methods and cleared by ClearUser and clearFriendList;
	 * mRecommendFriendLoaded also follows whether mFriendListR becomes empty.
	 */
	private boolean mFriendLoaded, mRecommendFriendLoaded, mInvitableFriendLoaded;
	private User mUser;
	/**
	 * Staging copy of user data, filled by setTempUserInfo and moved into mUser by CommitUser.
	 */
	private User mTempUser;
	/**
	 * Friend maps keyed by muid, one per FriendState; getFriendList picks among them by state.
	 */
	private Map<String, Friend> mFriendListN;
	private Map<String, Friend> mFriendListH;
	private Map<String, Friend> mFriendListB;
	private Map<String, Friend> mFriendListR;
	private Map<String, Friend> mFriendListInvitable;
	public List<String> mContactFriendList;
	public List<String> mInvitedFriendList;


	private Account() {
		mFriendLoaded = false;
		mRecommendFriendLoaded = false;
		mInvitableFriendLoaded = false;
		mUser = new User();
		mTempUser = new User();
		mFriendListN = new HashMap<String, Friend>();
		mFriendListH = new HashMap<String, Friend>();
		mFriendListB = new HashMap<String, Friend>();
		mFriendListR = new HashMap<String, Friend>();
		mFriendListInvitable = new HashMap<String, Friend>();
		mContactFriendList = new ArrayList<String>();
		mInvitedFriendList = new ArrayList<String>();
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so all
	 * callers share one user and friend store.
	 */
	public static Account getInstance() {
		if(mAccount == null) {
			mAccount = new Account();
		}

		return mAccount;
	}

	/**
	 * Returns the mode's numeric code via getNum; setUserMode(int) maps such a code back through
	 * UserAuthMode.getMode.
	 */
	public int getUserMode() {
		return mUser.mUserMode.getNum();
	}

	public void setUserMode(int nUserMode) {
		mUser.mUserMode = UserAuthMode.getMode(nUserMode);
	}

	public void setUserMode(UserAuthMode userMode) {
		mUser.mUserMode = userMode;
	}
	public UserAuthMode getUserAuthMode() {
		return mUser.mUserMode;
	}

	public String getUserMuid() {
		return mUser.UserMuid;
	}

	public void setUserMuid(String sUserMuid) {
		mUser.UserMuid = sUserMuid;
	}

	public String getUserKey() {
		return mUser.UserKey;
	}

	public void setUserKey(String sUserKey) {
		mUser.UserKey = sUserKey;
	}

	public String getUserNick() {
		return mUser.UserNickname;
	}

	public void setUserNick(String sUserNick) {
		mUser.UserNickname = sUserNick;
	}

	public String getUserImage() {
		return mUser.UserProfileImage;
	}

	public void setUserImage(String sUserImg) {
		mUser.UserProfileImage = sUserImg;
	}

	public String getUserTalk() {
		return mUser.UserTalk;
	}

	public void setUserTalk(String sUserTalk) {
		mUser.UserTalk = sUserTalk;
	}

	public String getUserPhone() {
		return mUser.UserPhone;
	}

	public void setUserPhone(String sUserPhone) {
		mUser.UserPhone = sUserPhone;
	}

	public String getUserEmail() {
		return mUser.UserEmail;
	}

	public void setUserEmail(String sUserEmail) {
		mUser.UserEmail = sUserEmail;
	}

	public boolean isAuthUser() {
		return mUser.mUserMode == UserAuthMode.facebook;
	}

	public boolean isFastUser() {
		return mUser.mUserMode == UserAuthMode.fast;
	}

	public boolean isFacebookUser() {
		return mUser.mUserMode == UserAuthMode.facebook;
	}

	/**
	 * auth_type must be a numeric string, since Integer.parseInt throws NumberFormatException for
	 * null or non-numeric input and nothing here catches it. Codes 1 and 2 put the id into the
	 * phone or email field. The mode comes from getMode(auth_type), and nickname, image and talk
	 * are read for every code, with a missing key giving null.
	 */
	public void setUserInfo(Map<String, String> mData) {
		int nAuthMode = Integer.parseInt(mData.get("auth_type"));
		switch(nAuthMode) {
			case 1: // phone
				this.mUser.UserPhone = mData.get("id");
				break;
			case 2: // email
				this.mUser.UserEmail = mData.get("id");
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				this.mUser.UserEmail = mData.get("pass");
				break;
			default:
		}

		this.mUser.mUserMode = UserAuthMode.getMode(nAuthMode);
		this.mUser.UserNickname = mData.get("nickname");
		this.mUser.UserProfileImage = mData.get("profile_image");
		this.mUser.UserTalk = mData.get("talk");
	}

	/**
	 * Unlike clearFriendList, this also empties both User objects, the invitable map and the
	 * contact and invited id lists, and resets all three loaded flags.
	 */
	public void ClearUser() {
		mUser.clear();
		mTempUser.clear();
		mFriendListN.clear();
		mFriendListH.clear();
		mFriendListB.clear();
		mFriendListR.clear();
		mFriendListInvitable.clear();
		mInvitedFriendList.clear();
		mContactFriendList.clear();
		mFriendLoaded = false;
		mRecommendFriendLoaded = false;
		mInvitableFriendLoaded = false;
	}

	public String getUserInfoString() {
		return mUser.toString();
	}

	/**
	 * Copies six fields only; the temp user's UserPhone and UserTalk are left as they were.
	 */
	public void setTempUserInfo(User tempUser) {
		mTempUser.UserEmail = tempUser.UserEmail;
		mTempUser.UserId = tempUser.UserId;
		mTempUser.mUserMode = tempUser.mUserMode;
		mTempUser.UserValue = tempUser.UserValue;
		mTempUser.UserNickname = tempUser.UserNickname;
		mTempUser.UserProfileImage = tempUser.UserProfileImage;
	}

	public UserAuthMode getTempUserMode() {
		return mTempUser.mUserMode;
	}

	public String getTempUserId() {
		return mTempUser.UserId;
	}

	public String getTempUserValue() {
		return mTempUser.UserValue;
	}

	public String getTempUserNick() {
		return mTempUser.UserNickname;
	}

	public String getTempUserImage() {
		return mTempUser.UserProfileImage;
	}
	public String getTempUserString() {
		return mTempUser.toString();
	}

	/**
	 * Copies all eight staged fields into mUser, including UserPhone and UserTalk, which
	 * setTempUserInfo doesn't set, so those take whatever mTempUser currently holds. Clearing
	 * mTempUser afterwards means the next staging starts from empty values, so call
	 * setTempUserInfo before each commit.
	 */
	public void CommitUser() {
		mUser.UserEmail = mTempUser.UserEmail;
		mUser.UserId = mTempUser.UserId;
		mUser.mUserMode = mTempUser.mUserMode;
		mUser.UserNickname = mTempUser.UserNickname;
		mUser.UserPhone = mTempUser.UserPhone;
		mUser.UserProfileImage = mTempUser.UserProfileImage;
		mUser.UserTalk = mTempUser.UserTalk;
		mUser.UserValue = mTempUser.UserValue;
		mTempUser.clear();
	}


	public boolean isFriendLoaded() {
		return mFriendLoaded;
	}

	public boolean isRecommendFriendLoaded() {
		return mRecommendFriendLoaded;
	}

	public boolean getInvitableFriendLoaded() {
		return mInvitableFriendLoaded;
	}

	/**
	 * Every entry gets the same state fs and goes through addFriend, which replaces any existing
	 * entry for that muid. The loaded flag is set even when the input list is empty.
	 */
	public void addFriendList(List<Map<String, String>> resultFriendList, FriendState fs) {
		for(Map<String, String> map : resultFriendList) {
			Friend tempFriend = new Friend(map.get("muid"));
			tempFriend.mNickname = map.get("nickname");
			tempFriend.mTalk = map.get("talk");
			tempFriend.mProfileImage = map.get("profile_image");
			tempFriend.mRegDt = map.get("reg_dt");
			tempFriend.mFriendState = fs;
			addFriend(tempFriend);
		}
		mFriendLoaded = true;
	}

	/**
	 * Puts entries straight into mFriendListR, overwriting an earlier entry with the same muid but
	 * not removing that muid from the other maps. The flag reflects the map's size afterwards, so
	 * earlier entries can keep it true even for an empty input.
	 */
	public void addRecommendFriendList(List<Map<String, String>> resultFriendList) {
		Map<String, String> mData;
		Friend tempFriend;
		for(int i = 0; i < resultFriendList.size(); ++i) {
			mData = resultFriendList.get(i);
			tempFriend = new Friend(mData.get("muid"));
			tempFriend.mNickname = mData.get("nickname");
			tempFriend.mTalk = mData.get("talk");
			tempFriend.mProfileImage = mData.get("profile_image");
			tempFriend.mFriendState = FriendState.R;
			mFriendListR.put(tempFriend.mMuid, tempFriend);
		}

		if(mFriendListR.size() == 0) {
			mRecommendFriendLoaded = false;
		}
		else {
			mRecommendFriendLoaded = true;
		}
	}

	/**
	 * Stores the given Friend objects themselves, keyed by mMuid, and sets the flag even for an
	 * empty list.
	 */
	public void addInvitableFriendList(List<Friend> resultFriendList) {
		for(Friend friend : resultFriendList) {
			mFriendListInvitable.put(friend.mMuid, friend);
		}
		mInvitableFriendLoaded = true;
	}

	/**
	 * A friend in state R only raises the recommend flag here; only N, H and B friends are put
	 * into a map, so other states are stored nowhere by this method.
	 */
	public void addFriend(Friend friend) {
		if(friend.mFriendState == FriendState.R) {
			mRecommendFriendLoaded = true;
		}

		// Removing the old entry first keeps a muid from sitting in two state maps when its state
		// changes. For example, a friend in N re-added as H ends up in mFriendListH only.
		Friend remainFriend = getFriend(friend.mMuid);
		if(remainFriend != null) {
			removeFriend(friend.mMuid);
		}


		if(friend.mFriendState == FriendState.N) {
			mFriendListN.put(friend.mMuid, friend);
		}
		else if(friend.mFriendState == FriendState.H) {
			mFriendListH.put(friend.mMuid, friend);
		}
		else if(friend.mFriendState == FriendState.B) {
			mFriendListB.put(friend.mMuid, friend);
		}
	}

	/**
	 * Leaves the invitable map, its flag and the id lists untouched.
	 */
	public void clearFriendList() {
		mFriendListN.clear();
		mFriendListB.clear();
		mFriendListH.clear();
		mFriendListR.clear();
		mFriendLoaded = false;
		mRecommendFriendLoaded = false;
	}

	/**
	 * Searches N, H, B and R in that order and removes the muid from the first map that holds it;
	 * the invitable map is not searched.
	 */
	public boolean removeFriend(String sMuid) {
		Friend removedFriend = null;

		if(mFriendListN.containsKey(sMuid)) {
			removedFriend = mFriendListN.remove(sMuid);
		}
		else if(mFriendListH.containsKey(sMuid)) {
			removedFriend = mFriendListH.remove(sMuid);
		}
		else if(mFriendListB.containsKey(sMuid)) {
			removedFriend = mFriendListB.remove(sMuid);
		}
		else if(mFriendListR.containsKey(sMuid)) {
			removedFriend = mFriendListR.remove(sMuid);
			// Emptying the recommend map clears its loaded flag, so callers see no
			// recommendations.
			if(mFriendListR.size() == 0) {
				mRecommendFriendLoaded = false;
			}
		}

		return removedFriend != null?true:false;
	}

	/**
	 * Uses the same lookup order as removeFriend and returns null when none of the four maps has
	 * the muid.
	 */
	public Friend getFriend(String sMuid) {
		Friend findFriend = null;

		if((findFriend = mFriendListN.get(sMuid)) == null) {
			if((findFriend = mFriendListH.get(sMuid)) == null) {
				if((findFriend = mFriendListB.get(sMuid)) == null) {
					if((findFriend = mFriendListR.get(sMuid)) == null) {
						findFriend = null;
					}
				}
			}
		}

		return findFriend;
	}

	/**
	 * Skips friends whose id (muid) is in mInvitedFriendList, the invite ids. Values are quoted and
	 * escaped as JSON strings.
	 */
	public String getJSONfromInvitableFriends() {
		StringBuilder sb = new StringBuilder();
		// One flag is reused across friends, so it must be reset before continue, or every later
		// friend would be skipped too.
		boolean isInvited = false;
		sb.append("[");

		// Each friend is checked against the invited ids by a linear scan, and output order
		// follows HashMap iteration order.
		for(String sFriend : mFriendListInvitable.keySet()) {
			Friend friend = mFriendListInvitable.get(sFriend);

			for(String sInvited : mInvitedFriendList) {
				if(friend.mMuid.equals(sInvited)) {
					isInvited = true;
					break;
				}
			}

			if(isInvited) {
				isInvited = false;
				continue;
			}

			// talk and the remaining fields are fixed literals rather than friend data.
			sb.append("{\"muid\":")
			.append(JSONObject.quote(friend.mMuid))
			.append(",\"nickname\":")
			.append(JSONObject.quote(friend.mNickname))
			.append(",\"profile_image\":")
			.append(JSONObject.quote(friend.mProfileImage))
			.append(",\"talk\":\"facebook friend\",\"receive_message\":\"\",\"play_yn\":\"N\",\"send_time\":\"0\",\"req_time\":\"0\"")
			.append("},");
		}

		String s;
		// A length of 1 means only the opening bracket was written and no friend was output, so
		// the empty array is returned without trimming a comma.
		if(sb.length() == 1) {
			s = "[]";
		}
		else {
			sb.deleteCharAt(sb.length() - 1); // delete last ','
			sb.append("]");
			s = sb.toString();
		}

		return s;
	}

	/**
	 * Builds the JSON array by hand, in HashMap order, each value quoted and escaped; a null field
	 * gives an empty string.
	 */
	public String getJSONfromFriends(FriendState fs) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		// For FriendState.Invitable this serializes the invitable map without the invited-id
		// filter that getJSONfromInvitableFriends applies.
		Map<String, Friend> mData = getFriendList(fs);

		for(String sFriend : mData.keySet()) {
			Friend iFriend = mData.get(sFriend);
			sb.append("{\"muid\":")
			.append(JSONObject.quote(iFriend.mMuid))
			.append(",\"nickname\":")
			.append(JSONObject.quote(iFriend.mNickname))
			.append(",\"profile_image\":")
			.append(JSONObject.quote(iFriend.mProfileImage))
			.append(",\"talk\":")
			.append(JSONObject.quote(iFriend.mTalk))
			.append(",\"reg_dt\":")
			.append(JSONObject.quote(iFriend.mRegDt))
			.append("},");
		}

		String s;
		// Same empty check as above: if only '[' was written, there are no friends.
		if(sb.length() == 1) {
			s = "[]";
		}
		else {
			sb.deleteCharAt(sb.length() - 1); // delete last ','
			sb.append("]");
			s = sb.toString();
		}

		return s;
	}

	/**
	 * Maps a state to its backing map, returning the live field itself, so changes made through it
	 * affect the account.
	 */
	private Map<String, Friend> getFriendList(FriendState fs) {
		Map<String, Friend> friendList = null;

		switch(fs) {
		case N:
			friendList = this.mFriendListN;
			break;

		case H:
			friendList = this.mFriendListH;
			break;

		case B:
			friendList = this.mFriendListB;
			break;

		case R:
			friendList = this.mFriendListR;
			break;

		case Invitable:
			friendList = this.mFriendListInvitable;
			break;
		}

		return friendList;
	}

	/**
	 * Moves a known friend to curType by removing it, changing its state and re-adding it through
	 * addFriend, which picks the new map; a muid found in none of the four maps is ignored.
	 */
	public void setFriendState(String sMuid, FriendState prevType, FriendState curType) {
		Friend target = getFriend(sMuid);
		if(target != null) {
			removeFriend(sMuid);
			target.mFriendState = curType;
			addFriend(target);
		}
	}
}
