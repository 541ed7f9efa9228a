package com.selterix.sdk;

/**
 * isShowSelterix is true only for the two SELTERIX states.
 */
enum AppState {
	INITCHECK, INIT,
	NOLOGIN, LOGIN_SNS, LOGIN_FAST,
	NOTAUTH, AUTH,
	SELTERIX_NOTAUTH, SELTERIX_AUTH
	;
	
	public boolean isShowSelterix() {
		if(this == SELTERIX_NOTAUTH || this == SELTERIX_AUTH) {
			return true;
		}
		return false;
	}
}
