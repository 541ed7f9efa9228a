/*
 * Checks SDK helpers that need no running game: command lookup and grouping, the JSON helpers used
 * on server answers and replies, and app version comparison. Each test calls static methods
 * directly. The only state shared between tests is AppConfig.GAME_VERSION, which tearDown clears
 * so a version set in one test can't reach the next.
 */
package com.selterix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the engine's commands rest on: command groups, the server's JSON, version order. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	@After
	public void tearDown() {
		AppConfig.GAME_VERSION = null;
	}

	@Test
	public void commandGroupsDecideHowSendMsgHandlesACommand() {
		// getType gives the group number for each command. Lookup by name is case-sensitive, so
		// the lowercase name maps to None.
		assertEquals(0, SelterixServerCommand.getType(SelterixServerCommand.getCommand("SendMessage")));
		assertEquals(1, SelterixServerCommand.getType(SelterixServerCommand.getCommand("GetGamePlayPoint")));
		assertEquals(2, SelterixServerCommand.getType(SelterixServerCommand.getCommand("GetGameInfo")));
		assertEquals(4, SelterixServerCommand.getType(SelterixServerCommand.getCommand("ShowSelterix")));
		assertEquals(5, SelterixServerCommand.getType(SelterixServerCommand.getCommand("GetGameEnvironment")));
		assertEquals(SelterixServerCommand.None, SelterixServerCommand.getCommand("showselterix"));
	}

	@Test
	public void jsonOfTheServer() {
		// Only the first object of a top-level array is read, so "x" from the second object is
		// absent. Nested values come back as their JSON text, and numbers come back as strings.
		Map<String, String> m = JSONHelper.getMapFromString("[{\"a\":1,\"b\":{\"c\":[1]},\"n\":null},{\"x\":2}]");
		assertEquals("1", m.get("a"));
		assertEquals("{\"c\":[1]}", m.get("b"));
		// A JSON null keeps its key with a null value, unlike a missing key.
		assertTrue(m.containsKey("n") && m.get("n") == null);
		assertFalse(m.containsKey("x"));
		assertTrue(JSONHelper.getMapFromString("not json").isEmpty());
		assertTrue(JSONHelper.getMapFromString("[]").isEmpty());

		// A result of 0 gives null even with data present, and a reply with no result gives null
		// too; the string "1" counts as success.
		assertNull(JSONHelper.getMapFromResponse("{\"result\":0,\"data\":{\"a\":\"1\"}}"));
		assertNull(JSONHelper.getListFromResponse("{\"message\":\"no result\"}"));
		assertEquals(2, JSONHelper.getListFromResponse("{\"result\":\"1\",\"data\":[{\"a\":\"1\"},{\"a\":\"2\"}]}").size());
		// An object whose value is an array yields an empty list rather than a partial one.
		assertTrue(JSONHelper.getListFromString("[{\"a\":[1]}]").isEmpty());
		// A missing key yields -990, the value this test expects.
		assertEquals(-990, JSONHelper.getIntFromJSONString("{\"a\":1}", "result"));
		assertFalse(JSONHelper.isSuccess("{\"result\":2}"));

		// Data that parses as JSON is inserted as is, as with [1], while other text such as x is
		// quoted. Message and data are escaped, so quotes, a trailing backslash and a newline come
		// back intact after parsing.
		assertEquals("{\"result\":\"1\",\"message\":\"ok\",\"data\":[1]}", JSONHelper.toJSONAPIString("1", "ok", "[1]"));
		assertEquals("{\"result\":\"1\",\"message\":\"ok\",\"data\":\"x\"}", JSONHelper.toJSONAPIString("1", "ok", "x"));
		JsonObject sent = JsonParser.parseString(JSONHelper.toJSONAPIString("0", "can't \"log\" in\\", "line 1\nline 2")).getAsJsonObject();
		assertEquals("can't \"log\" in\\ line 1\nline 2", sent.get("message").getAsString() + " " + sent.get("data").getAsString());
	}

	@Test
	public void appVersionAgainstTheServers() {
		AppConfig.GAME_VERSION = "1.2.3";
		AppConfig.ServerVersion = "1.2.3";
		// The same version gives 1, a newer server gives -1 and an older one gives 2. Parts
		// compare as numbers, so 1.10.0 is newer than 1.2.3 even though it sorts lower as text.
		assertEquals(1, AppConfig.CompareAppVersion());
		AppConfig.ServerVersion = "1.10.0";
		assertEquals(-1, AppConfig.CompareAppVersion());
		AppConfig.ServerVersion = "1.1.9";
		assertEquals(2, AppConfig.CompareAppVersion());
		// Versions with different part counts give -99 even when they would otherwise match.
		AppConfig.GAME_VERSION = "1.2";
		AppConfig.ServerVersion = "1.2.0";
		assertEquals(-99, AppConfig.CompareAppVersion());
	}
}
