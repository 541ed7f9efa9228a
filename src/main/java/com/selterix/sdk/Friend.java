/*
 * Friend record keyed by muid; the other fields stay null until set.
 */
package com.selterix.sdk;

class Friend {
	public String mMuid;
	public String mNickname;
	public String mTalk;
	public String mProfileImage;
	public String mRegDt;
	public FriendState mFriendState;

	public Friend(String sMuid) {
		mMuid = sMuid;
	}
}
