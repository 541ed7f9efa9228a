/*
 * Stand-in for the permissions of the SNS sign-in library that the game asks for at login.
 */
package com.sromku.simple.fb;

public enum Permission {
	USER_PHOTOS,
	EMAIL,
	PUBLIC_PROFILE,
	USER_FRIENDS
}
