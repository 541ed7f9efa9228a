/*
 * Stand-in for the SNS sign-in library. No sign-in service exists here: it answers from settings
 * of the run, read as system properties at call time:
 * "sns.profile" (JSON object id, name, email, picture) is the signed-in user,
 * "sns.friends" (JSON array of id, name, picture) are that user's friends,
 * "sns.invite" is how the invite dialog ends: "send" or "cancel".
 * Unset, or before setConfiguration, the request fails. Callbacks are synchronous.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SimpleFacebook {
	private static SimpleFacebookConfiguration sConfiguration;
	private static final SimpleFacebook sInstance = new SimpleFacebook();

	private SimpleFacebook() {
	}

	public static void setConfiguration(SimpleFacebookConfiguration configuration) {
		sConfiguration = configuration;
	}

	/** The activity would host the sign-in screens; none are shown here. */
	public static SimpleFacebook getInstance(Activity activity) {
		return sInstance;
	}

	public void getProfile(OnProfileListener listener) {
		String reason = notReady("sns.profile");
		if (reason != null) {
			listener.onFail(reason);
			return;
		}
		Profile profile;
		try {
			profile = toProfile(JsonParser.parseString(System.getProperty("sns.profile")).getAsJsonObject());
		} catch (JsonParseException | IllegalStateException e) {
			listener.onException(e);
			return;
		}
		listener.onComplete(profile);
	}

	public void getFriends(OnFriendsListener listener) {
		String reason = notReady("sns.friends");
		if (reason != null) {
			listener.onFail(reason);
			return;
		}
		List<Profile> friends = new ArrayList<Profile>();
		try {
			for (JsonElement e : JsonParser.parseString(System.getProperty("sns.friends")).getAsJsonArray()) {
				friends.add(toProfile(e.getAsJsonObject()));
			}
		} catch (JsonParseException | IllegalStateException e) {
			listener.onException(e);
			return;
		}
		listener.onComplete(friends);
	}

	/** The invite dialog for one friend; the message would be shown in it. */
	public void invite(String to, String message, OnInviteListener listener) {
		String reason = notReady("sns.invite");
		if (reason != null) {
			listener.onFail(reason);
			return;
		}
		String answer = System.getProperty("sns.invite");
		if ("send".equals(answer)) {
			listener.onComplete(Collections.singletonList(to), UUID.randomUUID().toString());
		} else if ("cancel".equals(answer)) {
			listener.onCancel();
		} else {
			listener.onFail("sns.invite must be \"send\" or \"cancel\", not \"" + answer + "\"");
		}
	}

	/** No sign-in screen is ever pending, so no activity result belongs here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Why a request cannot be answered, or null when it can. */
	private static String notReady(String property) {
		if (sConfiguration == null || sConfiguration.getAppId() == null || sConfiguration.getAppId().isEmpty()) {
			return "Not configured: call setConfiguration with an app id first";
		}
		if (System.getProperty(property) == null) {
			return "No sign-in service here and " + property + " is not set";
		}
		return null;
	}

	private static Profile toProfile(JsonObject o) {
		return new Profile(getString(o, "id"), getString(o, "email"), getString(o, "name"), getString(o, "picture"));
	}

	private static String getString(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
