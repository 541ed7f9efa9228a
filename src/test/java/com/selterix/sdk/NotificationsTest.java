package com.selterix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.selterix.allstars.GCMIntentService;
import com.selterix.allstars.SelterixService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The posted notifications, in the order they were posted (the shadow keeps them unordered). */
	private List<Notification> notes() {
		// Sorted by each notification's when time, so callers can rely on index order matching
		// post order.
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
		all.sort(java.util.Comparator.comparingLong(n -> n.when));
		return all;
	}

	/**
	 * Idles the main looper every 20 ms until the condition holds or 10 s pass, then asserts it
	 * once more, so a timeout fails the test instead of returning quietly.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private void runStartedService(Class<? extends Service> cls) {
		// Takes the next start the app recorded, which also removes it from the shadow's queue,
		// and runs that service's onCreate and onStartCommand with start id 1.
		Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private static void signIn() {
		// These two values are what the service start carries as its "muid" and "key" extras, as
		// the first test checks.
		Account.getInstance().setUserMuid("M1");
		Account.getInstance().setUserKey("key-alice");
	}

	@Test
	public void startNotificationFollowsTheReceiveChoice() throws Exception {
		GameRun.start();
		signIn();
		// Icon 17 is passed through to the started service's "icon" extra alongside the signed-in
		// account.
		Selterix.StartNotification(17);
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals("M1 key-alice 17", i.getStringExtra("muid") + " " + i.getStringExtra("key") + " " + i.getIntExtra("icon", 0));
		// Setting the receive choice to "N" makes StartNotification start no service at all; "Y"
		// turns it back on.
		Selterix.SendMsg("SetReceiveNoti", "{\"data\":\"N\"}");
		Selterix.StartNotification(17);
		assertNull(shadowOf(app).getNextStartedService());
		Selterix.SendMsg("SetReceiveNoti", "{\"data\":\"Y\"}");
		Selterix.StartNotification(17);
		assertNotNull(shadowOf(app).getNextStartedService());
		// Stopping is checked by the action of the stopped service, not by its class.
		Selterix.StopNotification();
		assertEquals("com.selterix.sdk.SELTERIX_SERVICE", shadowOf(app).getNextStoppedService().getAction());
	}

	/** The alarms that the service set, earliest first. */
	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		all.sort(java.util.Comparator.comparingLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs));
		return all;
	}

	/** Sets each alarm off, as the system does at its time, and runs the service start it sends. */
	private void fireAlarms() throws Exception {
		// Alarms are fired in trigger order, and the count is noted before each one, so every
		// alarm must add a notification or await fails the test.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms()) {
			int shown = notes().size();
			shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(a);
			// The fired alarm starts SelterixService again; that start is run here so it can post
			// its notification.
			runStartedService(SelterixService.class);
			await(() -> notes().size() > shown);
		}
	}

	@Test
	public void serviceSetsFullChargeThenRemindersAndSkipsFullChargeOnUnreadableAnswer() throws Exception {
		GameRun.start();
		signIn();
		// t0 is taken before the start so the first alarm's offset can be checked with a 1000 ms
		// tolerance.
		long t0 = System.currentTimeMillis();
		Selterix.StartNotification(17);
		runStartedService(SelterixService.class);
		// the service ends at once, its notifications left to alarms: full in 3 s, reminders 3, 4 and 7 days apart
		await(() -> alarms().size() == 4);
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms();
		// The full-charge alarm lands about 3000 ms after t0; anything within 1000 ms of that
		// passes.
		assertEquals(3000, set.get(0).getTriggerAtMs() - t0, 1000);
		long day = 24 * 60 * 60 * 1000L;
		// With day = 86,400,000 ms, the second alarm is 259,200,000 ms after the first, the third
		// 345,600,000 ms after the second and the fourth 604,800,000 ms after the third, 14 days
		// in all.
		for (int n = 1; n < 4; n++) assertEquals(new long[] { 3, 4, 7 }[n - 1] * day, set.get(n).getTriggerAtMs() - set.get(n - 1).getTriggerAtMs());
		// Nothing is shown before an alarm fires.
		assertTrue(notes().isEmpty());
		fireAlarms();
		assertEquals(4, notes().size());
		assertEquals(1, notes().stream().filter(n -> "Play points full".equals(n.extras.getString(Notification.EXTRA_TITLE))).count());
		assertEquals(3, notes().stream().filter(n -> "We miss you".equals(n.extras.getString(Notification.EXTRA_TITLE))).count());
		for (Notification n : notes()) {
			assertEquals(17, n.getSmallIcon().getResId());
			assertNotNull(n.contentIntent);
		}

		// With the wrong key the server's answer can't be read as a full-charge time, so only the
		// three reminder alarms are set and the totals grow by three: 4 + 3 = 7 notes, 3 + 3 = 6
		// reminders.
		Account.getInstance().setUserKey("wrong");
		Selterix.StartNotification(17);
		runStartedService(SelterixService.class);
		await(() -> alarms().size() == 3);
		fireAlarms();
		assertEquals(7, notes().size());
		assertEquals(6, notes().stream().filter(n -> "We miss you".equals(n.extras.getString(Notification.EXTRA_TITLE))).count());
	}

	@Test
	public void queuedNotificationsShowWithTheStartIconAndStopCancelsAllThatWasSet() throws Exception {
		GameRun.start();
		signIn();
		long t0 = System.currentTimeMillis();
		// A note queued before the start is scheduled along with the service's own alarms: delay 2
		// shows up as the earliest alarm about 2000 ms after t0, making five in all.
		Selterix.addNoti(2, "Energy refilled", "Your energy is full again.");
		Selterix.StartNotification(77);
		runStartedService(SelterixService.class);
		await(() -> alarms().size() == 5);
		assertEquals(2000, alarms().get(0).getTriggerAtMs() - t0, 1000);
		fireAlarms();
		assertEquals(5, notes().size());
		assertTrue(notes().stream().anyMatch(n -> "Energy refilled".equals(n.extras.getString(Notification.EXTRA_TITLE))));
		// The queued note takes the icon given to StartNotification, like the built-in ones.
		for (Notification n : notes()) assertEquals(77, n.getSmallIcon().getResId());

		// A second round with a new note and icon 41 sets five alarms again; StopNotification then
		// cancels every one of them.
		Selterix.addNoti(2, "Daily chest", "Your daily chest is ready.");
		Selterix.StartNotification(41);
		runStartedService(SelterixService.class);
		await(() -> alarms().size() == 5);
		Selterix.StopNotification();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void pushMessageShowsOnlyWithTitle() throws Exception {
		GameRun.start();
		// The intent carries the push RECEIVE action, which the GCM base service routes to
		// onMessage.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName());
		// Both pushes go to one service instance: the first has a message but no title and posts
		// nothing, and the second, with start id 2, posts the only notification.
		var service = Robolectric.buildService(GCMIntentService.class, push.putExtra("message", "no title")).create().startCommand(0, 1);
		service.withIntent(new Intent(push).putExtra("title", "Hello").putExtra("message", "A gift")).startCommand(0, 2);
		await(() -> !notes().isEmpty());
		assertEquals(1, notes().size());
		for (Notification n : notes()) {
			assertNotNull(n.getSmallIcon());
			assertEquals("Hello A gift", n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getString(Notification.EXTRA_TEXT));
			assertNotNull(n.contentIntent);
		}
	}

	@Test
	public void registrationIdGoesToTheServer() throws Exception {
		var activity = GameRun.start();
		signIn();
		// ids is the server's live data object, so entries the SDK sends appear in it without a
		// fresh read.
		JsonObject ids = GameRun.server().data().getAsJsonObject("noti_ids");
		// The first call leaves a start of GCMIntentService to run; running it stores a
		// registration id, which then reaches the server under muid M1.
		GCMIntentService.setRegId(activity);
		runStartedService(GCMIntentService.class);
		await(() -> ids.has("M1"));
		String regId = GCMRegistrar.getRegistrationId(app);
		assertEquals(regId, ids.get("M1").getAsString());

		// Once an id is stored, a second setRegId starts no service but still sends the stored id,
		// so the removed entry comes back with the same value.
		ids.remove("M1");
		GCMIntentService.setRegId(activity);
		assertNull(shadowOf(app).getNextStartedService());
		await(() -> ids.has("M1"));
		assertEquals(regId, ids.get("M1").getAsString());
	}
}
