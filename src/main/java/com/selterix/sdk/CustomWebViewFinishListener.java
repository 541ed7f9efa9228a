/*
 * Called by CustomWebView from onPageFinished when a listener is set.
 */
package com.selterix.sdk;

interface CustomWebViewFinishListener {
	void onFinish();
}
