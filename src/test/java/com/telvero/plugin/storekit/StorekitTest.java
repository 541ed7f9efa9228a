/*
 * Exercises Storekit without switching the store to paid. The store must be installed before it
 * reports itself available or accepts activity results, and every outcome is read from the last
 * message UnityPlayer recorded for the engine. Each test starts the game activity and clears old
 * messages first, then disposes the store afterwards.
 */
package com.telvero.plugin.storekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selterix.allstars.UnityPlayerNativeActivity;
import com.selterix.sdk.GameRun;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorekitTest {
	private final Storekit store = new Storekit();

	@Before
	public void startGame() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		UnityPlayer.messages.clear();
	}

	@After
	public void dispose() {
		Storekit.Dispose();
	}

	@Test
	public void installMakesTheStoreAvailable() {
		assertFalse(store._StoreKitIsAvailable());
		store._StoreKitInstall("Shop");
		// The install reply goes to the object name passed in, "Shop", while purchase and product
		// replies go to "StoreKit".
		assertArrayEquals(new String[] { "Shop", "InstallResult", "success" }, GameRun.lastMessage());
		assertTrue(store._StoreKitIsAvailable());
	}

	@Test
	public void requestProductAnswersKnownProductsInTheOrderAsked() throws Exception {
		store._StoreKitInstall("Shop");
		// Unknown ids are dropped. Known ones are answered in the order asked, each as
		// id:title:price:price, joined by "|".
		store._StoreKitRequestProduct("gem_pack_large/unknown/gem_pack_small");
		assertArrayEquals(new String[] { "StoreKit", "RequestProductFinished",
				"gem_pack_large:Large Gem Pack:$9.99:$9.99|gem_pack_small:Small Gem Pack:$0.99:$0.99" }, GameRun.lastMessage());
	}

	@Test
	public void unpaidBuyFailsAndActivityResultsGoToBillingOnlyWhileInstalled() {
		// Before install, an activity result with RC_REQUEST is not taken. After install it is
		// taken, while other request codes such as 1 are still refused, and Dispose makes
		// RC_REQUEST refused again.
		assertFalse(Storekit.handleActivityResult(Storekit.RC_REQUEST, -1, null));
		store._StoreKitInstall("Shop");
		store._StoreKitBuy("gem_pack_small");
		assertFalse(store._StoreKitIsProcessing());
		assertArrayEquals(new String[] { "StoreKit", "BuyFailed", "gem_pack_small" }, GameRun.lastMessage());
		assertTrue(Storekit.handleActivityResult(Storekit.RC_REQUEST, -1, null));
		assertFalse(Storekit.handleActivityResult(1, -1, null));
		Storekit.Dispose();
		assertFalse(Storekit.handleActivityResult(Storekit.RC_REQUEST, -1, null));
	}
}
