/*
 * Stand-in for the SNS sign-in library's profile callback. Only onComplete must be written;
 * failures are ignored unless overridden.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener {
	public abstract void onComplete(Profile response);

	public void onFail(String reason) {
	}

	public void onException(Throwable throwable) {
	}
}
