/*
 * Drives the Account singleton directly. It adds friends under states N, B and H, moves them with
 * setFriendState, and checks the JSON each state's list yields, then the recommend and invitable
 * lists.
 */
package com.selterix.sdk;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The account's friend lists the Friends tab shows: one list a friend, moves, and the invite list. */
public class AccountFriendsTest {
	private static Map<String, String> user(String muid, String nick) {
		return Map.of("muid", muid, "nickname", nick, "talk", "hi", "profile_image", "", "reg_dt", "d");
	}

	@Test
	public void friendListsAndTheInviteList() {
		Account a = Account.getInstance();
		// The instance is shared between tests, so it is cleared first to drop users left by
		// earlier ones.
		a.ClearUser();
		a.addFriendList(List.of(user("M2", "Bob"), user("M3", "Carol")), FriendState.N);
		a.addFriendList(List.of(user("M7", "Bo \"the\" \\ one")), FriendState.B);
		assertEquals("Bo \"the\" \\ one", JsonParser.parseString(a.getJSONfromFriends(FriendState.B)).getAsJsonArray().get(0).getAsJsonObject().get("nickname").getAsString());
		// Adding M2 under H takes it out of the N list, as the exact N output below shows.
		a.addFriendList(List.of(user("M2", "Bob")), FriendState.H);
		assertEquals("[{\"muid\":\"M3\",\"nickname\":\"Carol\",\"profile_image\":\"\",\"talk\":\"hi\",\"reg_dt\":\"d\"}]", a.getJSONfromFriends(FriendState.N));
		a.setFriendState("M2", FriendState.H, FriendState.B);
		// M9 was never added, and moving it does not put it in the H list.
		a.setFriendState("M9", FriendState.N, FriendState.H);
		assertEquals("[]", a.getJSONfromFriends(FriendState.H));
		assertTrue(a.getJSONfromFriends(FriendState.B).contains("\"M2\""));
		a.addRecommendFriendList(List.of(user("M5", "Erin")));
		assertTrue(a.isRecommendFriendLoaded());
		// removeFriend returns true for M5, and the recommend list no longer counts as loaded once
		// it is empty.
		assertTrue(a.removeFriend("M5"));
		assertFalse(a.isRecommendFriendLoaded());

		// invited ids (not nicknames) leave the invite list
		Friend carol = new Friend("fb-100"), frank = new Friend("fb-200");
		carol.mNickname = "Carol";
		frank.mNickname = "Frank";
		a.addInvitableFriendList(List.of(carol, frank));
		a.mInvitedFriendList.addAll(List.of("fb-200", "Carol"));
		String list = a.getJSONfromInvitableFriends();
		assertTrue(list, list.contains("\"fb-100\"") && !list.contains("fb-200"));
		a.mInvitedFriendList.add("fb-100");
		assertEquals("[]", a.getJSONfromInvitableFriends());
	}
}
