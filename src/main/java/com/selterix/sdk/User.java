/*
 * Plain holder of one user's sign-in values and profile fields, all public. clear resets the mode
 * to none and every string to null. toString lists the fields but leaves out UserValue and
 * UserKey.
 */
package com.selterix.sdk;

/**
 * One user's sign-in data and profile.
 */
class User {
	public UserAuthMode mUserMode = UserAuthMode.none;
	public String UserId;
	public String UserValue;
	public String UserEmail;
	public String UserNickname;
	public String UserProfileImage;
	public String UserMuid;
	public String UserKey;
	public String UserTalk;
	public String UserPhone;

	public void clear() {
		mUserMode = UserAuthMode.none;
		UserId = UserValue = UserEmail = UserNickname = UserProfileImage = null;
		UserMuid = UserKey = UserTalk = UserPhone = null;
	}

	@Override
	public String toString() {
		return "User[mode=" + mUserMode + ", id=" + UserId + ", email=" + UserEmail + ", nickname=" + UserNickname
				+ ", muid=" + UserMuid + ", phone=" + UserPhone + ", talk=" + UserTalk + ", image=" + UserProfileImage + "]";
	}
}
