/*
 * Stand-in for the SNS sign-in library's user profile: id, email, name and picture URL.
 */
package com.sromku.simple.fb.entities;

public class Profile {
	private final String mId;
	private final String mEmail;
	private final String mName;
	private final String mPicture;

	public Profile(String id, String email, String name, String picture) {
		mId = id;
		mEmail = email;
		mName = name;
		mPicture = picture;
	}

	public String getId() {
		return mId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getName() {
		return mName;
	}

	public String getPicture() {
		return mPicture;
	}
}
