/*
 * Stand-in for a purchase record of the store's in-app billing helper: the item bought, the
 * developer payload sent with the purchase flow, the receipt JSON and its signature.
 */
package com.telvero.dandglow.util;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String sku, String developerPayload, String originalJson, String signature) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
