/*
 * Runs Storekit purchases with IabHelper's paid switch on. Results are read from three places: the
 * engine messages UnityPlayer records, IabHelper's owned map of unconsumed purchases, and the
 * receipts kept in the game's SharedPreferences. Each test installs the store before setting paid
 * and buying. The switch, the owned map and the store are all static, so the After method resets
 * them for the next test.
 */
package com.telvero.dandglow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.selterix.allstars.UnityPlayerNativeActivity;
import com.selterix.sdk.GameRun;
import com.telvero.plugin.storekit.Storekit;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchases in a store switched to paid (only code in this package may switch it). */
@RunWith(RobolectricTestRunner.class)
public class StorekitPaidTest {
	/**
	 * JUnit builds a fresh test object per test, so each test gets a newly created game activity
	 * and the preferences file named after its package.
	 */
	private final Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
	private final SharedPreferences prefs = game.getSharedPreferences(game.getPackageName(), 1);

	@After
	public void unpaid() {
		IabHelper.paid = false;
		IabHelper.owned.clear();
		Storekit.Dispose();
	}

	@Test
	public void paidPurchaseIsConsumedAndItsReceiptKept() {
		// A paid buy finishes at once and leaves nothing owned, since it was consumed. Its receipt
		// is stored as JSON, then "////////", then a non-blank tail.
		Storekit store = new Storekit();
		store._StoreKitInstall("Shop");
		IabHelper.paid = true;
		store._StoreKitBuy("gem_pack_small");
		assertArrayEquals(new String[] { "StoreKit", "BuyFinished", "gem_pack_small" }, GameRun.lastMessage());
		assertTrue(IabHelper.owned.isEmpty());
		String first = prefs.getString("StoreKitReceipts-gem_pack_small", "");
		assertTrue(first, first.matches("\\{\"productId\":\"gem_pack_small\".*\\}////////\\S+"));

		// A second buy of the same product puts the new receipt in front, joined by "||", so the
		// stored value ends with the first one.
		store._StoreKitBuy("gem_pack_small");
		String both = prefs.getString("StoreKitReceipts-gem_pack_small", "");
		assertTrue(both.endsWith("||" + first) && both.length() > first.length() + 2);
	}

	@Test
	public void staleFlowIsNotProvidedUntilTheNextProductRequestConsumesIt() throws Exception {
		Storekit store = new Storekit() {
			int n;

			@Override
			public String random() {
				return "payload" + n++;
			}
		};
		store._StoreKitInstall("Shop");
		IabHelper.paid = true;
		UnityPlayer.messages.clear();
		// the engine taps twice before the first flow starts: the first flow's payload is no longer the current one
		Thread engine = new Thread(() -> {
			store._StoreKitBuy("gem_pack_small");
			store._StoreKitBuy("gem_pack_large");
		});
		engine.start();
		engine.join();
		// The looper runs only now, after both taps. Only gem_pack_large is answered, and
		// gem_pack_small is left owned and unconsumed.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { "StoreKit", "BuyFinished", "gem_pack_large" }, UnityPlayer.messages.get(0));
		assertEquals(1, UnityPlayer.messages.size());
		assertEquals("[gem_pack_small]", IabHelper.owned.keySet().toString());

		// The next product request consumes the leftover purchase first, sending its BuyFinished
		// before RequestProductFinished. It keeps a receipt that carries payload0.
		store._StoreKitRequestProduct("gem_pack_large/gem_pack_small");
		assertArrayEquals(new String[] { "StoreKit", "BuyFinished", "gem_pack_small" }, UnityPlayer.messages.get(1));
		assertEquals("RequestProductFinished", GameRun.lastMessage()[1]);
		assertTrue(IabHelper.owned.isEmpty());
		assertTrue(prefs.getString("StoreKitReceipts-gem_pack_small", "").contains("\"developerPayload\":\"payload0\""));
	}
}
