/*
 * Stand-in for the SNS sign-in library's friends callback. Only onComplete must be written;
 * failures are ignored unless overridden.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

import java.util.List;

public abstract class OnFriendsListener {
	public abstract void onComplete(List<Profile> friends);

	public void onFail(String reason) {
	}

	public void onException(Throwable throwable) {
	}
}
