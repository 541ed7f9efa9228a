package com.selterix.sdk;

/**
 * How a user signed in; the number is the server's auth_type. none is a user not signed in.
 */
enum UserAuthMode {
	none(-1), fast(0), phone(1), email(2), facebook(4);

	private final int mNum;

	UserAuthMode(int nNum) {
		mNum = nNum;
	}

	public int getNum() {
		return mNum;
	}

	public static UserAuthMode getMode(int nNum) {
		for (UserAuthMode mode : values()) {
			if (mode.mNum == nNum) {
				return mode;
			}
		}
		return none;
	}

	public static UserAuthMode getMode(String sName) {
		for (UserAuthMode mode : values()) {
			if (mode.name().equals(sName)) {
				return mode;
			}
		}
		return none;
	}
}
