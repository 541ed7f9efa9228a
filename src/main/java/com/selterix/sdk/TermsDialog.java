/*
 * Shows the game's terms page full screen in a web view, inside a dialog that back and outside
 * touches cannot cancel. UnityController.ShowTermsDialog shows it and then reloads the page. The
 * page ends the flow by calling App.TermsAgree, which records agreement through UnityController
 * and closes the dialog.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class TermsDialog extends Dialog{
	
	/**
	 * Shared instance, which getInstance replaces when its owner activity no longer matches
	 * AppConfig.MainActivity.
	 */
	public static TermsDialog mTermsDialog = null;
	private UnityController mUnityController = null;  

    private CustomWebView mWebView;
	
	private TermsDialog() {		
		super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// The owner is set here so getInstance can later compare it with the current activity.
		setOwnerActivity(AppConfig.MainActivity);
	}
	
	/**
	 * Lazy, unsynchronized singleton, built again when the game's activity has changed; call it
	 * from the UI thread so only one dialog gets created.
	 */
	static public TermsDialog getInstance () {
		if(mTermsDialog==null || mTermsDialog.getOwnerActivity() != AppConfig.MainActivity){
			mTermsDialog = new TermsDialog();
		} 
		return mTermsDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this comes before
		// super.onCreate and addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);                 
		super.onCreate(savedInstanceState);
		
		mUnityController = UnityController.getInstance();  
		
		setCanceledOnTouchOutside(false);                                                             
		setCancelable(false);                                                                         
		                                                                                              
		int nMargin=AppConfig.getMargin();                                                     
		                                                                                              
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(                                  
		        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);        
		// The same AppConfig margin is left on all four sides; with 0 the page fills the screen.
		flp.setMargins(nMargin, nMargin, nMargin, nMargin);                                           
                                                                                                      
		FrameLayout mFl = new FrameLayout(getContext());    
		LinearLayout ll=(LinearLayout)View.inflate(getContext(), R.layout.terms_dialog, null);

		// onCreate runs on the first show, so mWebView stays null until the dialog has been shown
		// once.
		mWebView = (CustomWebView) ll.findViewById(R.id.TermsWebView);  

		// The terms page calls TermsAgree() through this bridge
		mWebView.addJavascriptInterface(this, "App");
		
		addContentView(mFl,flp);
    	mFl.addView(ll);
		
	}

	/**
	 * Needs mWebView, so call it only after show has created the dialog; the old page is cleared
	 * before the terms URL loads.
	 */
	public void reLoadPage(){
		mWebView.clearView();
		mWebView.loadUrl(ServerUrl.URL_MAIN_GAME_TERMS.url());
	}
	
	@JavascriptInterface
	public void TermsAgree() {
		mUnityController.FinishTermsDialog(true);                           
		dismiss();                                                          
	} 

}
