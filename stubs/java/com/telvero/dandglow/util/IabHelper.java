/*
 * Stand-in for the store's in-app billing helper. No store exists here: setup always succeeds,
 * product details come from a small catalogue file (system property "billing.catalogue", default
 * stubs/billing-catalogue.json, relative to the working directory) and a purchase flow ends unpaid
 * (a failure with no Purchase) unless test code in this package sets "paid". Callbacks are
 * delivered synchronously, on the calling thread.
 */
package com.telvero.dandglow.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_NOT_PAID = 1;
	static final int RESPONSE_NO_CATALOGUE = 2;

	private static final String TAG = "IabHelper";

	/** When true, purchase flows are paid. Only test code in this package may set it. */
	static boolean paid = false;

	/** Purchases made and not yet consumed, by sku. Ownership belongs to the store, not to one helper. */
	static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private boolean mDebugLog = false;
	/** Request code of the last purchase flow; -1 before any (negative codes never bring results). */
	private int mRequestCode = -1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** The key would verify the store's signatures; nothing is verified here. */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Setup finished.");
		listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		if (!paid) {
			logDebug("Purchase of " + sku + " not paid.");
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_NOT_PAID,
					"Purchase of " + sku + " was not paid"), null);
			return;
		}

		JsonObject json = new JsonObject();
		json.addProperty("productId", sku);
		json.addProperty("developerPayload", extraData);
		json.addProperty("purchaseToken", UUID.randomUUID().toString());
		json.addProperty("purchaseTime", System.currentTimeMillis());
		String originalJson = json.toString();

		Purchase purchase = new Purchase(sku, extraData, originalJson, sign(originalJson));
		synchronized (owned) {
			owned.put(sku, purchase);
		}
		logDebug("Purchase of " + sku + " paid: " + originalJson);
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
	}

	/** True only for the request code of a purchase flow: that result belongs to billing. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mRequestCode >= 0 && requestCode == mRequestCode;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		synchronized (owned) {
			owned.remove(purchase.getSku());
		}
		logDebug("Consumed " + purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku()));
	}

	/**
	 * The inventory holds the catalogue's details of the skus asked for (when querySkuDetails)
	 * and every owned, unconsumed purchase. A missing or unreadable catalogue is a failure.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		String path = System.getProperty("billing.catalogue", "stubs/billing-catalogue.json");
		Inventory inv = new Inventory();

		if (querySkuDetails && moreSkus != null) {
			try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
				for (JsonElement e : JsonParser.parseReader(reader).getAsJsonArray()) {
					JsonObject product = e.getAsJsonObject();
					String sku = product.get("sku").getAsString();
					if (moreSkus.contains(sku)) {
						inv.addSkuDetails(new SkuDetails(sku, product.get("title").getAsString(),
								product.get("price").getAsString()));
					}
				}
			} catch (IOException | JsonParseException | IllegalStateException e) {
				logDebug("Catalogue " + path + " not read: " + e);
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_NO_CATALOGUE,
						"Product catalogue " + path + " could not be read: " + e.getMessage()), null);
				return;
			}
		}

		synchronized (owned) {
			for (Purchase p : owned.values()) {
				inv.addPurchase(p);
			}
		}
		listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inv);
	}

	/** Forgets the purchase flow; later activity results no longer belong to billing. */
	public void dispose() {
		mRequestCode = -1;
	}

	/** No store key exists here: the signature is the receipt's SHA-256 digest in Base64. */
	private static String sign(String originalJson) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
