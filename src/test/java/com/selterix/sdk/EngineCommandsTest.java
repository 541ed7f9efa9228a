/*
 * Sends each engine command through Selterix.SendMsg from a freshly started game activity and
 * checks three kinds of output. These are the reply passed back to UnityPlayer, AppConfig and
 * preference values, and the data held by GameRun.server(). Dialogs the commands raise are
 * answered through Robolectric shadows, and network changes go through the ConnectivityManager
 * shadow.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.selterix.allstars.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The engine's commands to the SDK, from the game's activity to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class EngineCommandsTest {
	/**
	 * Put first in every command's JSON so that each reply is addressed to Game.On.
	 */
	private static final String TO = "\"obj\":\"Game\",\"method\":\"On\"";
	private UnityPlayerNativeActivity activity;

	@Before
	public void setUp() throws Exception {
		// A new start for each test; some tests call GameRun.start again mid-test and keep the
		// returned activity.
		activity = GameRun.start();
	}

	@After
	public void tearDown() {
		// System properties are global to the JVM, so they are cleared after every test that may
		// set them.
		System.clearProperty("sns.profile");
		System.clearProperty("sns.invite");
	}

	private static void send(String cmd, String json) throws Exception {
		// An empty json gives only the target fields; send("Login", "") sends
		// {"obj":"Game","method":"On"}.
		Selterix.SendMsg(cmd, "{" + TO + (json.isEmpty() ? "" : "," + json) + "}");
		GameRun.settle();
	}

	private static String reply() {
		// Index 2 is the message text; indexes 0 and 1 are the object and the method.
		return GameRun.lastMessage()[2];
	}

	private static void press(int which) throws Exception {
		// which is an AlertDialog button constant such as BUTTON_POSITIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		GameRun.settle();
	}

	private static JsonObject game() throws Exception {
		return GameRun.server().data().getAsJsonObject("game");
	}

	private static void webLogin(String id, String pwd) throws Exception {
		send("Login", "");
		// The dialog's web login is called directly on the dialog the Login command opened.
		LoginDialog.getInstance().webLogin(id, pwd);
		GameRun.settle();
	}

	private void fastJoin(String nick) throws Exception {
		send("Login", "");
		// setFastJoin comes before fastJoin, the same order the community screen test uses.
		LoginDialog.getInstance().setFastJoin();
		LoginDialog.getInstance().fastJoin(nick);
		GameRun.settle();
	}

	private void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// on gives a connected Wi-Fi network and off gives no active network. The broadcast and
		// the idle let listeners see the change at once.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void settings() throws Exception {
		// Values arrive as strings, and "1" sets each ignore flag.
		send("SetGameEnvironment", "\"type\":\"LIVE\",\"update_url\":\"market://x\",\"ignore_maintenance\":\"1\",\"ignore_update\":\"1\"");
		assertEquals("", reply());
		assertSame(SelterixServerType.LIVE, AppConfig.SERVER_MODE);
		assertEquals("market://x", AppConfig.defaultUpdateUrl);
		assertTrue(AppConfig.IGNORE_MAINTENANCE && AppConfig.IGNORE_UPDATE);
		// maintenance can't be switched off here, the update check can
		send("SetGameEnvironment", "\"type\":\"STG\",\"ignore_maintenance\":\"0\",\"ignore_update\":\"0\"");
		assertTrue(AppConfig.IGNORE_MAINTENANCE);
		assertFalse(AppConfig.IGNORE_UPDATE);
		// The direct setters override what the command set, including the maintenance flag.
		Selterix.setIgnoreMantenance(false);
		Selterix.setIgnoreUpdate(true);
		Selterix.setUpdateURL("market://y");
		Selterix.setDisableLog(true);
		assertFalse(AppConfig.IGNORE_MAINTENANCE);
		assertTrue(AppConfig.IGNORE_UPDATE && AppConfig.IGNORE_LOG);
		assertEquals("market://y", AppConfig.defaultUpdateUrl);
		assertEquals("1.0.0", Selterix.GetAppVersion());
		// Nobody is logged in, so getMuid is null.
		assertNull(Selterix.getMuid());
	}

	@Test
	public void startUpChecksThenRestoresTheStoredUser() throws Exception {
		// The first check shows the terms. Agreeing stores Terms=Y and sends an empty reply.
		send("InitializeCheck", "\"gcd\":\"G1\"");
		TermsDialog.getInstance().TermsAgree();
		assertEquals("", reply());
		assertEquals("Y", Util.getAppPreferencesString(activity, "Terms", ""));
		int dialogs = ShadowDialog.getShownDialogs().size();
		// With the terms stored, a second check adds one reply, two in all, and no new dialog.
		send("InitializeCheck", "");
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		send("Initialize", "");
		assertEquals("", reply());
		assertSame(AppState.NOLOGIN, AppConfig.getAppState());
		webLogin("alice@example.com", "secret");
		Account.getInstance().ClearUser(); // a new start: memory gone, preferences kept
		// Initialize rebuilds the user from preferences, so the reply holds its muid and key.
		send("Initialize", "");
		assertEquals("{\"muid\":\"M1\",\"key\":\"key-alice\"}", reply());
		assertEquals("Alice", Account.getInstance().getUserNick());
		// A stored key the server rejects yields an empty reply and no muid.
		Util.setAppPreferences(activity, "key", "stale-key");
		send("Initialize", "");
		assertEquals("", reply());
		assertNull(Selterix.getMuid());

		// Maintenance is checked first. The update alert appears only once maintenance is ignored,
		// and the network alert only once both are ignored.
		game().addProperty("maintenance", "Y");
		game().addProperty("version", "9.0.0");
		send("InitializeCheck", "");
		assertEquals("Welcome to the test server.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Selterix.setIgnoreMantenance(true);
		send("InitializeCheck", "");
		assertEquals(activity.getString(R.string.str_update_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Selterix.setIgnoreUpdate(true);
		setNetwork(false);
		send("InitializeCheck", "");
		assertEquals(activity.getString(R.string.str_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		setNetwork(true);
		// The no-network alert's positive button finishes the activity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkGameStatus() throws Exception {
		// The reply's data code follows the server state: 0 as is, 2 once the server version is
		// ahead, and 1 once maintenance is also set.
		send("CheckGameStatus", "");
		assertTrue(reply().endsWith("\"data\":\"0\"}"));
		game().addProperty("version", "9.0.0");
		send("CheckGameStatus", "");
		assertTrue(reply().endsWith("\"data\":\"2\"}"));
		press(AlertDialog.BUTTON_POSITIVE);
		// The update alert's positive button opens the default update URL.
		assertEquals(AppConfig.defaultUpdateUrl, shadowOf(activity).getNextStartedActivity().getDataString());
		game().addProperty("maintenance", "Y");
		send("CheckGameStatus", "");
		assertTrue(reply().endsWith("\"data\":\"1\"}"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gameEnvironmentAndGameServerCommands() throws Exception {
		// The ignore flags are reported as strings, "0" here.
		send("GetGameEnvironment", "");
		assertTrue(reply().contains("\"ignore_maintenance\":\"0\""));
		webLogin("alice@example.com", "secret");
		send("SendMessage", "\"muid\":\"M1\",\"key\":\"key-alice\",\"receive_muid\":\"M2\",\"message\":\"hi\"");
		assertTrue(JSONHelper.isSuccess(reply()));
		send("GetGamePlayPoint", "\"muid\":\"M1\",\"key\":\"key-alice\"");
		assertTrue(reply().contains("\"point_max\""));
		// Without a muid and key the call fails, as JSONHelper.isSuccess reports.
		send("GetGamePlayPoint", "");
		assertFalse(JSONHelper.isSuccess(reply()));
		send("GetGameInfo", "");
		// The version is read from the response map.
		assertEquals("1.0.0", JSONHelper.getMapFromResponse(reply()).get("version"));
	}

	@Test
	public void login() throws Exception {
		// A fast join stores muid M6 in preferences and marks the account as a fast user.
		fastJoin("Zed");
		assertTrue(reply().contains("\"muid\":\"M6\""));
		assertEquals("M6", Util.getAppPreferencesString(activity, "muid", ""));
		assertTrue(Account.getInstance().isFastUser());

		// After a restart, several cases follow. A nickname already in use gives an empty reply. A
		// padded one-letter nickname shows the invalid-nick toast and keeps the dialog open. A
		// valid one gets M6.
		activity = GameRun.start();
		fastJoin("Alice");
		assertEquals("", reply());
		fastJoin(" K ");
		assertEquals(activity.getString(R.string.str_invalid_nick), ShadowToast.getTextOfLatestToast());
		assertTrue(LoginDialog.getInstance().isShowing());
		LoginDialog.getInstance().fastJoin("Kit");
		GameRun.settle();
		assertTrue(reply().contains("\"muid\":\"M6\""));
		UnityPlayer.messages.clear();

		// PwStepA shows a toast that contains the address given.
		GameRun.fromScript(() -> LoginDialog.getInstance().PwStepA("kit@example.com"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("kit@example.com"));

		// A wrong password shows a toast, keeps the dialog open and sends nothing to the engine.
		// The right one replies with the muid and key and closes the dialog.
		webLogin("alice@example.com", "wrong");
		assertEquals(activity.getString(R.string.str_chk_logininfo), ShadowToast.getTextOfLatestToast());
		assertTrue(LoginDialog.getInstance().isShowing());
		assertTrue(UnityPlayer.messages.isEmpty());
		LoginDialog.getInstance().webLogin("alice@example.com", "secret");
		GameRun.settle();
		assertEquals("{\"muid\":\"M1\",\"key\":\"key-alice\"}", reply());
		assertFalse(LoginDialog.getInstance().isShowing());

		// An SNS login with an unknown id opens the join page in the dialog's web view, while a
		// known id logs straight in.
		Selterix.initFacebook("app", "ns");
		System.setProperty("sns.profile", "{\"id\":\"fb-9\",\"name\":\"Nine\",\"email\":\"n@example.com\",\"picture\":\"\"}");
		send("Login", "");
		LoginDialog.getInstance().snsLogin("facebook");
		GameRun.settle();
		assertTrue(lastUrl(LoginDialog.getInstance()).endsWith("member/join.aspx"));
		System.setProperty("sns.profile", "{\"id\":\"fb-100\",\"name\":\"Carol\",\"email\":\"carol@example.com\",\"picture\":\"\"}");
		LoginDialog.getInstance().snsLogin("facebook");
		GameRun.settle();
		assertEquals("{\"muid\":\"M3\",\"key\":\"key-carol\"}", reply());
	}

	private static String lastUrl(Dialog d) {
		// Collects web views under the dialog's decor view depth first and returns the last URL of
		// the first one; throws if none is found.
		java.util.List<WebView> found = new java.util.ArrayList<>();
		collect(d.getWindow().getDecorView(), found);
		return shadowOf(found.get(0)).getLastLoadedUrl();
	}

	private static void collect(android.view.View v, java.util.List<WebView> out) {
		// A WebView's own children are not searched.
		if (v instanceof WebView) out.add((WebView) v);
		else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void logoutOfAFastUserConfirmsTwice() throws Exception {
		// A fast user confirms twice. After the first yes the muid is still set; after the second
		// it is gone from memory and from preferences.
		fastJoin("Zed");
		send("Logout", "");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("M6", Account.getInstance().getUserMuid());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", reply());
		assertNull(Account.getInstance().getUserMuid());
		assertEquals("", Util.getAppPreferencesString(activity, "muid", ""));
	}

	@Test
	public void dialogs() throws Exception {
		// Declining stores a reviewdate value, and the next ShowReview shows no new dialog. Only
		// after nReviewDate is reset does the review show again.
		send("ShowReview", "");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, Util.getAppPreferencesInt(activity, "reviewdate", 0));
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		send("ShowReview", "");
		assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
		AppConfig.nReviewDate = 0;
		send("ShowReview", "");
		// Accepting stores review=Y and opens the default update URL.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Y", Util.getAppPreferencesString(activity, "review", ""));
		assertEquals(AppConfig.defaultUpdateUrl, shadowOf(activity).getNextStartedActivity().getDataString());

		send("ShowWebView", "\"data\":\"https://x.example/notice\"");
		assertEquals("https://x.example/notice", lastUrl(SimpleWebViewDialog.getInstance()));
		// Cleared so the reply read next is the one the dismissal sends, which is empty.
		UnityPlayer.messages.clear();
		SimpleWebViewDialog.getInstance().dismiss();
		GameRun.settle();
		assertEquals("", reply());

		// The banner shows pages 1 and 2 in turn and closes after the last. After the check box is
		// ticked, the next ShowGameBanner starts at page 2.
		send("ShowGameBanner", "");
		assertTrue(lastUrl(BannerDialog.getInstance()).endsWith("1.html"));
		BannerDialog.getInstance().findViewById(R.id.bannerCloseButton).performClick();
		assertTrue(lastUrl(BannerDialog.getInstance()).endsWith("2.html"));
		BannerDialog.getInstance().findViewById(R.id.bannerCloseButton).performClick();
		assertFalse(BannerDialog.getInstance().isShowing());
		send("ShowGameBanner", "");
		assertTrue(lastUrl(BannerDialog.getInstance()).endsWith("1.html"));
		BannerDialog.getInstance().findViewById(R.id.bannerCheckBox).performClick();
		BannerDialog.getInstance().findViewById(R.id.bannerCloseButton).performClick();
		BannerDialog.getInstance().findViewById(R.id.bannerCloseButton).performClick();
		send("ShowGameBanner", "");
		assertTrue(lastUrl(BannerDialog.getInstance()).endsWith("2.html"));

		send("ShowInviteEvent", "\"gcd\":\"G7\"");
		// The URL carries muid, gcd and country, and muid is null because nobody is logged in.
		assertTrue(lastUrl(InviteFriendEventDialog.getInstance()).endsWith("invite.html?muid=null&gcd=G7&country=en-US"));
		InviteFriendEventDialog.getInstance().InviteEventClick();
		assertEquals("invite", reply());
		send("ShowInviteEvent", "");
		// After TodayCloseClick, ShowInviteEvent neither shows the dialog nor replies.
		InviteFriendEventDialog.getInstance().TodayCloseClick();
		UnityPlayer.messages.clear();
		send("ShowInviteEvent", "");
		assertEquals("", reply());
		assertFalse(InviteFriendEventDialog.getInstance().isShowing());

		send("ShowExitDialog", "");
		// The exit dialog's positive button finishes the activity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void friendsForTheEngine() throws Exception {
		webLogin("alice@example.com", "secret");
		// The reply lists the logged-in user's friends, and AddUserFriend writes the new friend to
		// the server's friends array.
		send("GetGameUserFriend", "");
		assertTrue(reply().contains("\"Bob\"") && reply().contains("\"Carol\""));
		send("AddUserFriend", "\"add_muid\":\"M5\"");
		assertTrue(GameRun.server().data().getAsJsonArray("friends").toString().contains("\"friend_muid\":\"M5\""));

		Selterix.initFacebook("app", "ns");
		// Without sns.invite the result is -1. With it set to send, the result is 1 and the invite
		// is stored.
		send("InviteFriend", "\"type\":\"facebook\",\"id\":\"fb-200\"");
		assertTrue(reply().startsWith("{\"result\":\"-1\""));
		System.setProperty("sns.invite", "send");
		send("InviteFriend", "\"type\":\"facebook\",\"id\":\"fb-200\"");
		assertTrue(reply().startsWith("{\"result\":\"1\""));
		assertTrue(GameRun.server().data().getAsJsonArray("invites").toString().contains("fb-200"));
		UnityPlayer.messages.clear();
		// The email type sends no reply.
		send("InviteFriend", "\"type\":\"email\",\"id\":\"x\"");
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void networkListenerGetsOnlyChanges() throws Exception {
		// Only changes are reported: two offline broadcasts give one off, then on, for two
		// messages.
		send("SetNetworkListener", "");
		setNetwork(false);
		setNetwork(false);
		setNetwork(true);
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals("off", UnityPlayer.messages.get(0)[2]);
		assertEquals("on", reply());
	}

	@Test
	public void restartNotiIdAndActivityResult() throws Exception {
		webLogin("alice@example.com", "secret");
		// The id is stored on the server under the logged-in muid.
		Selterix.UpdGameUserNotiId("reg-1");
		GameRun.settle();
		assertEquals("reg-1", GameRun.server().data().getAsJsonObject("noti_ids").get("M1").getAsString());
		Selterix.onActivtyResult(activity, 1, -1, null);
		// RestartApp starts the game activity again and finishes the current one.
		send("RestartApp", "");
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
