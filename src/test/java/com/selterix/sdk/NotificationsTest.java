package com.selterix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.selterix.allstars.GCMIntentService;
import com.selterix.allstars.SelterixService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The posted notifications, in the order they were posted (the shadow keeps them unordered). */
	private List<Notification> notes() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
		all.sort(java.util.Comparator.comparingLong(n -> n.when));
		return all;
	}

	private static void await(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private void runStartedService(Class<? extends Service> cls) {
		Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private static void signIn() {
		Account.getInstance().setUserMuid("M1");
		Account.getInstance().setUserKey("key-alice");
	}

	@Test
	public void startNotificationFollowsTheReceiveChoice() throws Exception {
		GameRun.start();
		signIn();
		Selterix.StartNotification(17);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("M1 key-alice 17", i.getStringExtra("muid") + " " + i.getStringExtra("key") + " " + i.getIntExtra("icon", 0));
		Selterix.SendMsg("SetReceiveNoti", "{\"data\":\"N\"}");
		Selterix.StartNotification(17);
		assertNull(shadowOf(app).getNextStartedService());
		Selterix.SendMsg("SetReceiveNoti", "{\"data\":\"Y\"}");
		Selterix.StartNotification(17);
		assertNotNull(shadowOf(app).getNextStartedService());
		Selterix.StopNotification();
		assertEquals("com.selterix.sdk.SELTERIX_SERVICE", shadowOf(app).getNextStoppedService().getAction());
	}

	@Test
	public void serviceNotifiesFullChargeThenRemindersAndSkipsFullChargeOnUnreadableAnswer() throws Exception {
		Field[] days = new Field[3];
		int[] kept = new int[3];
		for (int d = 0; d < 3; d++) {
			days[d] = SelterixService.class.getDeclaredField(new String[] { "pushdayOne", "pushdayTwo", "pushdayThree" }[d]);
			days[d].setAccessible(true);
			kept[d] = days[d].getInt(null);
			days[d].setInt(null, 50);
		}
		try {
			GameRun.start();
			signIn();
			long t0 = System.currentTimeMillis();
			Selterix.StartNotification(17);
			runStartedService(SelterixService.class);
			await(() -> notes().size() == 4);
			assertTrue(System.currentTimeMillis() - t0 >= 3000);
			assertEquals("Play points full", notes().get(0).extras.getString(Notification.EXTRA_TITLE));
			assertEquals(17, notes().get(0).getSmallIcon().getResId());
			assertNotNull(notes().get(0).contentIntent);
			for (int n = 1; n < 4; n++) assertEquals("We miss you", notes().get(n).extras.getString(Notification.EXTRA_TITLE));

			Account.getInstance().setUserKey("wrong");
			Selterix.StartNotification(17);
			runStartedService(SelterixService.class);
			await(() -> notes().size() == 7);
			for (int n = 4; n < 7; n++) assertEquals("We miss you", notes().get(n).extras.getString(Notification.EXTRA_TITLE));
		} finally {
			for (int d = 0; d < 3; d++) days[d].setInt(null, kept[d]);
		}
	}

	@Test
	public void queuedNotificationsShowWithTheStartIconAndNothingScheduledShowsAfterStop() throws Exception {
		Field day = SelterixService.class.getDeclaredField("pushdayOne");
		day.setAccessible(true);
		int kept = day.getInt(null);
		day.setInt(null, 2000);
		try {
			GameRun.start();
			signIn();
			GameRun.server().data().getAsJsonObject("play_point").addProperty("remain", 1);
			long t0 = System.currentTimeMillis();
			Selterix.addNoti(2, "Energy refilled", "Your energy is full again.");
			Selterix.StartNotification(77);
			var run = Robolectric.buildService(SelterixService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			await(() -> notes().size() == 2);
			assertTrue(System.currentTimeMillis() - t0 >= 2000);
			assertTrue(notes().stream().anyMatch(n -> "Energy refilled".equals(n.extras.getString(Notification.EXTRA_TITLE))));
			for (Notification n : notes()) assertEquals(77, n.getSmallIcon().getResId());
			run.destroy();

			// full charge at 1 s, then stopped: the queued one (2 s) and the reminder (3 s) never show
			Selterix.addNoti(2, "Daily chest", "Your daily chest is ready.");
			Selterix.StartNotification(41);
			run = Robolectric.buildService(SelterixService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
			await(() -> notes().size() == 3);
			run.destroy();
			Thread.sleep(3000);
			assertEquals(3, notes().size());
		} finally {
			day.setInt(null, kept);
		}
	}

	@Test
	public void pushMessageShowsOnlyWithTitle() throws Exception {
		GameRun.start();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName());
		var service = Robolectric.buildService(GCMIntentService.class, push.putExtra("message", "no title")).create().startCommand(0, 1);
		service.withIntent(new Intent(push).putExtra("title", "Hello").putExtra("message", "A gift")).startCommand(0, 2);
		await(() -> !notes().isEmpty());
		for (Notification n : notes()) {
			assertEquals("Hello A gift", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
			assertNotNull(n.contentIntent);
		}
	}

	@Test
	public void registrationIdGoesToTheServer() throws Exception {
		var activity = GameRun.start();
		signIn();
		JsonObject ids = GameRun.server().data().getAsJsonObject("noti_ids");
		GCMIntentService.setRegId(activity);
		runStartedService(GCMIntentService.class);
		await(() -> ids.has("M1"));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertEquals(regId, ids.get("M1").getAsString());

		ids.remove("M1");
		GCMIntentService.setRegId(activity);
		assertNull(shadowOf(app).getNextStartedService());
		await(() -> ids.has("M1"));
		assertEquals(regId, ids.get("M1").getAsString());
	}
}
