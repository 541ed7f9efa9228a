/*
 * Exercises the community screen end to end under Robolectric. Each test logs in through the
 * engine's Login command, opens the screen with ShowSelterix, and drives its tabs, side menu and
 * sub page through the bridge methods the pages call. Web view loads are captured as javascript:
 * URLs, and results are checked both in those URLs and in the data GameRun.server() holds. open
 * must run first, because every helper reads the fields it sets.
 */
package com.selterix.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The community screen (ShowSelterix) as the engine opens it, one test a job, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityScreenTest {
	private ActivityController<SelterixActivity> ac;
	private SelterixActivity act;
	private WebView sub;
	private SubPageFragment subPage;
	/**
	 * Every URL loaded into the side page and the friends page, in order, as recorded by loads.
	 */
	private List<String> side, friends;

	/** Logs in (Alice, or a fast join as Zed), opens the screen and finishes its side page. */
	private void open(boolean fast) throws Exception {
		GameRun.start();
		Selterix.SendMsg("Login", "{\"obj\":\"Game\",\"method\":\"OnLogin\"}");
		GameRun.settle();
		if (fast) {
			LoginDialog.mLoginDialog.setFastJoin();
			LoginDialog.mLoginDialog.fastJoin("Zed");
		} else {
			LoginDialog.mLoginDialog.webLogin("alice@example.com", "secret");
		}
		GameRun.settle();
		Selterix.SendMsg("ShowSelterix", "{\"obj\":\"Game\",\"method\":\"OnSelterix\"}");
		GameRun.settle();
		// ShowSelterix only starts an intent, so the activity is built from the next started
		// intent the application recorded.
		ac = Robolectric.buildActivity(SelterixActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		act = ac.get();
		sub = act.findViewById(R.id.selterixSingleWebViewActionbar);
		// The sub page fragment is the object registered as the App script interface on the sub
		// web view, so tests call its bridge methods directly.
		subPage = (SubPageFragment) shadowOf(sub).getJavascriptInterface("App");
		WebView sideView = act.findViewById(R.id.selterixSideWebView);
		// Both views are replaced before finish runs, so the loads made when the side page
		// completes are recorded.
		side = loads(act, "mSideWebView");
		friends = loads(SelterixController.getInstance().mFriendsFragment, "mWebView");
		finish(sideView);
	}

	/** Puts a web view in the page's place that keeps every load (a shadow keeps only the last). */
	private static List<String> loads(Object owner, String field) throws Exception {
		// The field is read by reflection and a CustomWebView on the same context takes its place;
		// anything still holding the old view is not recorded.
		Field f = owner.getClass().getDeclaredField(field);
		f.setAccessible(true);
		List<String> l = new ArrayList<>();
		f.set(owner, new CustomWebView(((View) f.get(owner)).getContext()) {
			@Override
			public void loadUrl(String url) {
				l.add(url);
			}
		});
		return l;
	}

	/** Lets the server answer, finishes the page's load, and gives the page's last load. */
	private static String finish(WebView wv) throws Exception {
		GameRun.settle();
		// Robolectric never finishes a page on its own, so onPageFinished is invoked by hand with
		// a null URL. Settling before and after lets work queued around the call complete.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
		GameRun.settle();
		return shadowOf(wv).getLastLoadedUrl();
	}

	private static String last(List<String> l) {
		// Throws for an empty list, so it is used only after a load.
		return l.get(l.size() - 1);
	}

	private String title() {
		return ((TextView) act.findViewById(R.id.actionbar_textView)).getText().toString();
	}

	private static void yes() throws Exception {
		GameRun.settle();
		// Settling first lets a dialog raised by queued work appear before its positive button is
		// clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameRun.settle();
	}

	private static JsonObject find(String list, String key, String value) throws Exception {
		for (JsonElement e : GameRun.server().data().getAsJsonArray(list)) {
			// Linear search of the named server array; returns null when nothing matches, so
			// callers that chain get on the result expect a match.
			if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	private static String state(String friend) throws Exception {
		GameRun.settle();
		// Settles first so that state changes from bridge calls have reached the server data.
		return find("friends", "friend_muid", friend).get("state").getAsString();
	}

	/** Taps the side button and lets the menu move (Robolectric does not draw, so computeScroll is called here). */
	private boolean tapSide() {
		act.findViewById(R.id.selterix_actionbar_side).performClick();
		DrawerLayout dl = act.findViewById(R.id.drawer_layout);
		View menu = act.findViewById(R.id.side_page);
		// 100 steps of 16 ms give the drawer about 1.6 seconds to finish its slide.
		for (int k = 0; k < 100; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			dl.computeScroll();
		}
		// Both checks must hold, so a drawer that is visible but still sliding counts as not open.
		return dl.isDrawerOpen(menu) && dl.isDrawerVisible(menu);
	}

	@Test
	public void screenTabsSideMenuSubPageAndClose() throws Exception {
		open(false);
		TextView bar = act.findViewById(R.id.selterix_actionbar_textView);
		ImageButton home = act.findViewById(R.id.imenubtn1), friendsTab = act.findViewById(R.id.imenubtn2);
		// The selected tab shows the btn_friend_o drawable; returning home restores btn_friend.
		friendsTab.performClick();
		assertEquals("Friends", bar.getText().toString());
		assertEquals(R.drawable.btn_friend_o, shadowOf(friendsTab.getDrawable()).getCreatedFromResId());
		home.performClick();
		assertEquals(R.drawable.btn_friend, shadowOf(friendsTab.getDrawable()).getCreatedFromResId());

		// Opening the menu pushes the user's nickname and an empty image URL to the side page.
		assertTrue(tapSide());
		assertEquals(List.of("javascript:updateSideProfile('Alice')", "javascript:updateSideProfileImg('')"), side);
		act.sidePolicy();
		assertTrue(finish(sub).endsWith("side/privacy.aspx"));
		assertEquals(act.getString(R.string.str_policy), title());
		// After back, the sub page is hidden and the activity stays. A further tap of the side
		// button leaves the menu not open.
		act.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		GameRun.settle();
		assertFalse(SelterixController.getInstance().isSubPageVisible());
		assertFalse(act.isFinishing());
		assertFalse(tapSide());

		// rotated: the screen comes back with the fragments it had, and its tabs still switch
		ac.recreate();
		act = ac.get();
		// Recreating must leave exactly one SubPageFragment in the manager.
		assertEquals(1, act.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SubPageFragment).count());
		act.findViewById(R.id.imenubtn2).performClick();
		assertEquals("Friends", ((TextView) act.findViewById(R.id.selterix_actionbar_textView)).getText().toString());

		act.findViewById(R.id.ibtnclose).performClick();
		assertTrue(act.isFinishing());
		// The lifecycle is run through destroy before the last engine message is read. That
		// message carries the logged-in user's muid and key for OnSelterix.
		ac.pause().stop().destroy();
		assertArrayEquals(new String[] { "Game", "OnSelterix", "{\"muid\":\"M1\",\"key\":\"key-alice\"}" }, GameRun.lastMessage());
	}

	@Test
	public void settingTabShowsVersionAndOpensSubPages() throws Exception {
		open(false);
		// The setting tab's fragment is found by type among the activity's fragments, and its own
		// view is the web view; get throws if the fragment is absent.
		SettingFragment bridge = (SettingFragment) act.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SettingFragment).findFirst().get();
		// Finishing the setting page pushes the SDK version through setSelterixVer.
		assertEquals("javascript:setSelterixVer('" + AppConfig.getAppVersion() + "');", finish((WebView) bridge.getView()));
		bridge.ShowNewsList();
		assertTrue(finish(sub).endsWith("main/news_list.aspx"));
		assertEquals("Selterix News", title());
		bridge.ShowCenter();
		// Some sub pages load a ServerUrl constant and others a path; the action bar title follows
		// each one.
		assertEquals(ServerUrl.URL_MAIN_SERVICE_CENTER.url(), finish(sub));
		assertEquals(act.getString(R.string.str_customer_support), title());
		bridge.ManToMan();
		assertEquals(ServerUrl.URL_MAIN_MANTOMAN.url(), finish(sub));
		assertEquals(act.getString(R.string.str_mentomen_support), title());
	}

	@Test
	public void friendsTabListsMovesSearchesAddsInvites() throws Exception {
		// These properties supply the SNS friend list, with ids fb-100 and fb-200, and make
		// invites succeed.
		System.setProperty("sns.friends", "[{\"id\":\"fb-100\",\"name\":\"Carol\"},{\"id\":\"fb-200\",\"name\":\"Frank\"}]");
		System.setProperty("sns.invite", "send");
		Selterix.initFacebook("APPID", "NS");
		open(false);
		FriendsFragment page = SelterixController.getInstance().mFriendsFragment;
		finish((WebView) page.getView());
		// setFriendList and setRecommendFriendList arrive as separate javascript calls once the
		// friends page finishes.
		assertTrue(friends.stream().anyMatch(u -> u.startsWith("javascript:setFriendList(") && u.contains("Carol") && !u.contains("Dave")));
		assertTrue(friends.stream().anyMatch(u -> u.startsWith("javascript:setRecommendFriendList(") && u.contains("Erin")));

		page.showFriendProfile("M2");
		assertEquals("javascript:setProfile('Bob','','../Common/images/img_photo.png')", finish(sub));
		subPage.hideFriend();
		// Hiding from the profile page writes state H to the server and pushes a new friend list
		// without that friend.
		assertEquals("H", state("M2"));
		assertFalse(last(friends).contains("Bob"));
		page.showHideFriendList();
		// The order of M2 and M4 in the hide list is not fixed, so the pattern accepts both.
		assertTrue(finish(sub).matches("javascript:loadFriendHideList\\(.*(M2.*M4|M4.*M2).*"));
		subPage.RemoveFriendHide("M4");
		subPage.SetFriendBlock("M2");
		// With one hidden friend restored to N and the other moved to B, the hide list reloads
		// empty.
		assertEquals("javascript:loadFriendHideList([])", finish(sub));
		assertEquals("N", state("M4"));
		assertEquals("B", state("M2"));
		page.showBlockFriendList();
		assertTrue(finish(sub).contains("\"M2\""));
		subPage.RemoveFriendBlock("M2");
		assertEquals("N", state("M2"));

		page.findFriend("Nobody");
		// A search with no match still loads the invite list, empty, with the search text as the
		// second argument.
		assertEquals("javascript:setInviteList([],'Nobody')", finish(sub));
		page.findFriend("Er");
		assertTrue(finish(sub).contains("Erin"));
		// AddUserFriend asks for confirmation, and only after yes is M5 stored with state N.
		GameRun.fromScript(() -> subPage.AddUserFriend("M5"));
		yes();
		assertEquals("N", state("M5"));

		page.inviteFriend("facebook");
		assertTrue(finish(sub).contains("fb-200"));
		// The sent invite is recorded in the server's invites list, and the next invite page
		// leaves fb-200 out.
		subPage.InviteFriend("fb-200");
		GameRun.settle();
		assertNotNull(find("invites", "invite_id", "fb-200"));
		page.inviteFriend("facebook");
		String invitable = finish(sub);
		assertTrue(invitable, invitable.contains("fb-100") && !invitable.contains("fb-200"));

		page.changeAutoFriend();
		GameRun.settle();
		// changeAutoFriend turns the autofriend preference from its default true to false and
		// tells the friends page.
		assertEquals("javascript:setAutoFriend(false)", last(friends));
		assertFalse(Util.getAppPreferencesBoolean(act, "autofriend", true));
		page.reflashFriend();
		GameRun.settle();
		// A refresh stamps the page with Util.getCurrentTime and reloads a friend list that again
		// includes M5.
		assertTrue(friends.contains("javascript:setReflashTime('" + Util.getCurrentTime() + "')"));
		assertTrue(last(friends).contains("Erin"));
	}

	@Test
	public void myProfileNicknameTalkAndImage() throws Exception {
		open(false);
		act.sideProfile();
		// The profile sub page receives a mode number and the account id.
		assertEquals("javascript:setUserProfile2(2,'alice@example.com')", finish(sub));
		// The sub page's own web view is replaced only now, so loads are recorded from this point
		// on.
		List<String> page = loads(subPage, "mWebView");
		JsonObject alice = find("users", "muid", "M1");
		// A single letter padded with spaces is refused with the invalid-nick toast.
		GameRun.fromScript(() -> subPage.updateMyProfile(" a ", ""));
		assertEquals(act.getString(R.string.str_invalid_nick), ShadowToast.getTextOfLatestToast());
		// Surrounding spaces are trimmed before saving, as the stored nickname shows.
		subPage.updateMyProfile("  Alicia  ", "");
		GameRun.settle();
		assertEquals("Alicia", alice.get("nickname").getAsString());
		assertTrue(side.contains("javascript:updateSideProfile('Alicia')"));
		// Taking M2's nickname is refused. The account keeps its nickname, and the second-to-last
		// loads show the old values pushed back.
		subPage.updateMyProfile("Bob", "");
		GameRun.settle();
		assertEquals("Alicia", Account.getInstance().getUserNick());
		assertEquals("javascript:updateSideProfile('Alicia')", side.get(side.size() - 2));
		assertEquals("javascript:setUserProfile('Alicia','Hello from Alice','')", page.get(page.size() - 2));
		// An empty nickname with a blank talk counts as no change.
		subPage.updateMyProfile("", "  ");
		assertEquals(act.getString(R.string.str_not_change), ShadowToast.getTextOfLatestToast());
		subPage.updateMyProfile("", "Out playing");
		GameRun.settle();
		assertEquals("Out playing", alice.get("talk").getAsString());

		// The first dialog item starts ACTION_PICK. The picked URI is passed to a crop activity,
		// and that activity's bitmap result is uploaded.
		GameRun.fromScript(subPage::EditProfileImage);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GameRun.settle();
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri album = Uri.parse("content://album/1");
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(album));
		Intent crop = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(album, crop.getData());
		shadowOf(act).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)));
		GameRun.settle();
		String img = alice.get("profile_image").getAsString();
		// The stored image path is then pushed to the side page.
		assertTrue(img.endsWith("upload/M1_1.png"));
		assertEquals("javascript:updateSideProfileImg('" + img + "')", last(side));
	}

	@Test
	public void certificationOfAFastJoinUserAndSnsLogin() throws Exception {
		open(true);
		// A fast-join user opening the screen goes straight to the certify page, shown as a
		// visible sub page.
		assertTrue(finish(sub).endsWith("member/certify.aspx"));
		assertTrue(SelterixController.getInstance().isSubPageVisible());
		subPage.EmailAuthCheck("zed@example.com");
		assertTrue(finish(sub).endsWith("member/certify_selterix_num.aspx"));
		// A wrong code gives the retry toast. The right one finishes certification, stores the
		// email mode in preferences and sets the id on the server.
		subPage.AuthCheckNum("000000", "pw1234");
		GameRun.settle();
		assertEquals(act.getString(R.string.str_retry), ShadowToast.getTextOfLatestToast());
		subPage.AuthCheckNum("123456", "pw1234");
		assertTrue(finish(sub).endsWith("member/certify_selterix_finish.aspx"));
		assertEquals(UserAuthMode.email.getNum(), Util.getAppPreferencesInt(act, "mode", -9));
		assertEquals("zed@example.com", find("users", "muid", "M6").get("id").getAsString());
		act.sideProfile();
		assertEquals("javascript:setUserProfile2(2,'zed@example.com')", finish(sub));
		// Certifying with an id that belongs to another account shows the already-info-login
		// alert.
		subPage.EmailAuthCheck("alice@example.com");
		GameRun.settle();
		assertEquals(act.getString(R.string.str_already_info_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// SNS login: a new id joins, a known one (Carol's) logs in; each restarts the game
		Selterix.initFacebook("APPID", "NS");
		System.setProperty("sns.profile", "{\"id\":\"fb-300\",\"name\":\"Gina\",\"email\":\"gina@example.com\"}");
		// Each SNS login needs a yes, after which the stored muid shows which account is now in
		// use.
		subPage.snsLogin("facebook");
		yes();
		assertEquals("M7", Util.getAppPreferencesString(act, "muid", ""));
		System.setProperty("sns.profile", "{\"id\":\"fb-100\",\"name\":\"Carol\",\"email\":\"carol@example.com\"}");
		subPage.snsLogin("facebook");
		yes();
		assertEquals("M3", Util.getAppPreferencesString(act, "muid", ""));
		// The main activity finishing is how the restart shows here.
		assertTrue(AppConfig.MainActivity.isFinishing());
	}
}
