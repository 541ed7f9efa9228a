/*
 * Shows the sign-in web page in a full-screen translucent dialog and lets that page's scripts call
 * back into the app. Each script callback stores its arguments in fields and posts a message code
 * to mHandler, which then calls UnityController on the handler's thread for SNS login (0), fast
 * join (1) or web login (2). The password steps show a toast and post codes 3 to 5, whose cases do
 * nothing. One instance is kept in a static field and rebuilt when the main activity changes.
 */
package com.selterix.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * class for Login
 * <p>It is a custom dialog to show selterix login web flow</p>
 * <p>Users can do login/join with snsID, join with selterixID, read user guide & marketing policy.</p>
 * <p>[모블로 Login을 담당하는 Dialog]</p>
 * <p>Basic API lets users login/join web flow</p>
 * <p>Users can use snsID, selterixID to login, join & read marketing policy </p>
 */
class LoginDialog extends Dialog{

    /**
     * Shared instance that getInstance hands out and replaces.
     */
    public static LoginDialog mLoginDialog = null;
    private UnityController mUnityController = null;

    private String mId;
    private String mPwd;
    private String mNickName;
    /**
     * Set by snsLogin and read by handler case 0.
     */
    private UserAuthMode mTarget;

    private CustomWebView mWebView;

    private LoginDialog(){
        super(AppConfig.MainActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setOwnerActivity(AppConfig.MainActivity);
    }

    public static LoginDialog getInstance(){

        // The dialog is tied to the activity it was built with, so a new main activity gets a new
        // dialog instead of one bound to the old window.
        if (mLoginDialog == null || mLoginDialog.getOwnerActivity() != AppConfig.MainActivity){

            mLoginDialog = new LoginDialog();
        }

        return mLoginDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this runs ahead of
        // super.onCreate and addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The handler cases call this controller, so they depend on onCreate having run first.
        mUnityController = UnityController.getInstance();

        setCanceledOnTouchOutside(false);
        setCancelable(true);

        int nMargin = AppConfig.getMargin();

        FrameLayout.LayoutParams flp;

        flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The same AppConfig margin is applied to all four sides of the content frame.
        flp.setMargins(nMargin, nMargin, nMargin, nMargin);

        FrameLayout mContent = new FrameLayout(getContext());

        TextView bg = new TextView(getContext());
        // Alpha 100 out of 255 gives a semi-transparent black backdrop behind the web view.
        bg.setBackgroundColor(Color.argb(100, 0, 0, 0));
        bg.setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        bg.setWidth(FrameLayout.LayoutParams.MATCH_PARENT);

        mContent.addView(bg);

        mWebView = new CustomWebView(getContext());
        mWebView.loadUrl(ServerUrl.URL_MEMBER_SIGNIN.url());
        // Page scripts reach this dialog as the object App; only methods marked
        // @JavascriptInterface are callable from it.
        mWebView.addJavascriptInterface(this, "App");
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mContent.addView(mWebView);
        addContentView(mContent, flp);
    }

    /**
     * mWebView is created in onCreate, so this needs the dialog to have been created first.
     */
    public void loadUrl(String sUrl){

        mWebView.loadUrl(sUrl);

    }

    //use for response to webview


    @JavascriptInterface
    public void snsLogin(String target){

        DebugM.w("snsLogin Touch");
        // Bridge calls arrive on a WebView background thread, so the value is stored in a field
        // and the work is handed to mHandler by message code.
        mTarget = UserAuthMode.getMode(target);
        mHandler.sendEmptyMessage(0);

    }

    @JavascriptInterface
    public void fastJoin(String nick){

        // trim throws if the page passes null.
        mNickName = nick.trim();
        mHandler.sendEmptyMessage(1);
    }

    @JavascriptInterface
    public void setFastJoin(){

        // Unlike the other callbacks, this sets the app state directly on the bridge thread
        // without going through the handler.
        AppConfig.setAppState(AppState.LOGIN_FAST);
    }

    @JavascriptInterface
    public void webLogin(String id, String pwd){

        mId = id;
        mPwd = pwd;

        mHandler.sendEmptyMessage(2);

    }

    //pwd remind
    @JavascriptInterface
    public void PwStepA(final String sAuth){


        // The bridge thread has no Looper, so the toast is shown on the handler's thread.
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), "입력값:"+sAuth+"\n일단 다음으로 넘어감", Toast.LENGTH_LONG).show();
            }
        });

        // Case 3 in the handler is empty, so this message has no effect.
        mHandler.sendEmptyMessage(3);

    }

    @JavascriptInterface
    public void PwStepB(final String sAuth){



        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), "입력코드:"+sAuth+"\n일단 다음으로 넘어감", Toast.LENGTH_LONG).show();
            }
        });
        mHandler.sendEmptyMessage(4);

    }

    @JavascriptInterface
    public void PwStepC(final String sAuth){



        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(getContext(), "새 비밀번호:"+sAuth+"\n일단 다음으로 넘어감", Toast.LENGTH_LONG).show();
            }
        });
        mHandler.sendEmptyMessage(5);
    }

    //Handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:

                    AppConfig.setAppState(AppState.LOGIN_SNS);

                    mUnityController.loginSNS(mTarget);

                    break;

                case 1: //fast join


                    //키보드 내려주고
                    InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Closes the soft keyboard that the web form opened, using the web view's
                    // window token.
                    mgr.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);

                    mUnityController.fastJoin(mNickName);

                    break;

                case 2: //web Login


                    mUnityController.webLogin(mId, mPwd);

                    break;

                case 3:



                    break;

                case 4:



                    break;

                case 5:




                    break;
            }
        }
    };

}
