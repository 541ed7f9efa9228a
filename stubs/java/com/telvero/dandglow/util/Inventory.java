/*
 * Stand-in for the inventory of the store's in-app billing helper: the details of the products
 * asked about and the purchases owned but not yet consumed, both by sku.
 */
package com.telvero.dandglow.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	/** The owned purchase of this sku, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** The details of this sku, or null when it was not asked for or the catalogue lacks it. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
