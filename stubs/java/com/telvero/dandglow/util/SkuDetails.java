/*
 * Stand-in for the product details of the store's in-app billing helper (one catalogue entry).
 */
package com.telvero.dandglow.util;

public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	SkuDetails(String sku, String title, String price) {
		mSku = sku;
		mTitle = title;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}
}
