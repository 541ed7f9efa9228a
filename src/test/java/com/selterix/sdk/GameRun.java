package com.selterix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.selterix.allstars.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;

import stubs.GameServer;

/**
 * Test support: one server stand-in for the whole run (ServerUrl keeps the first base it sees),
 * a fresh start of the game for each test (the SDK's singletons outlive a test in Robolectric's
 * sandbox), and a wait for the server's answers.
 */
public final class GameRun {
	private static GameServer server;

	public static GameServer server() throws Exception {
		if (server == null) {
			server = GameServer.start(GameServer.DEFAULT_DATA);
			System.setProperty("selterix.server", server.baseUrl());
		}
		return server;
	}

	/** Starts the game as Android would, after forgetting what an earlier test left behind (the server's data too). */
	public static UnityPlayerNativeActivity start() throws Exception {
		JsonObject data = server().data();
		JsonObject fresh = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(GameServer.DEFAULT_DATA)), "UTF-8")).getAsJsonObject();
		synchronized (data) {
			for (String k : new ArrayList<>(data.keySet())) data.remove(k);
			for (Map.Entry<String, JsonElement> e : fresh.entrySet()) data.add(e.getKey(), e.getValue());
		}
		for (Class<?> c : new Class<?>[] { Account.class, SelterixManager.class, UnityController.class, SelterixController.class,
				LoginDialog.class, TermsDialog.class, SimpleWebViewDialog.class, SimpleEventViewDialog.class, BannerDialog.class,
				InviteFriendEventDialog.class, SelectPicture.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		for (String name : new String[] { "mConObj", "mIsConnect" }) {
			Field f = Selterix.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("mIsConnect") ? (Object) true : null);
		}
		AppConfig.IGNORE_MAINTENANCE = AppConfig.IGNORE_UPDATE = AppConfig.IGNORE_LOG = false;
		AppConfig.Gcd = "G1";
		Selterix.setServerMode(SelterixServerType.STG);
		UnityPlayer.messages.clear();
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	}

	/** Runs the main thread until the SDK's requests have all been answered (at most 10 s). */
	public static void settle() throws Exception {
		Field queueField = SelterixManager.class.getDeclaredField("mQueue");
		queueField.setAccessible(true);
		Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
		current.setAccessible(true);
		Set<?> requests = (Set<?>) current.get(queueField.get(SelterixManager.getInstance()));
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while ((!requests.isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle()) && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a page's bridge method as its script does, on a thread of its own, then settles. */
	public static void fromScript(Runnable call) throws Exception {
		Thread t = new Thread(call);
		t.start();
		t.join();
		settle();
	}

	/** The last message the engine got: {object, method, message}. */
	public static String[] lastMessage() {
		return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}
}
