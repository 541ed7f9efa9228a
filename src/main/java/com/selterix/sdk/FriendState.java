package com.selterix.sdk;

/**
 * N friend, H hidden, B blocked, R recommended, Invitable an SNS friend who can be invited.
 */
enum FriendState {
	N, H, B, R, Invitable
}
