/*
 * Builds the SDK's full-screen screen: a four-page pager driven by tab buttons, a side drawer web
 * view, a close button and a sub-page container. onCreate wires every view and stores the activity
 * in the shared SelterixController. The side page's script calls the @JavascriptInterface methods,
 * which record a URL and post message 0 to mHandler so the controller shows the sub-page on the
 * main thread. The back key hides a visible sub-page before any default handling, and picture
 * results are passed to the controller by request code.
 */
package com.selterix.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the four tab pages, a side drawer web view and a sub-page fragment, and registers itself
 * with the shared SelterixController so the controller can reach the current activity.
 */
public class SelterixActivity extends FragmentActivity {
    private SelterixController mSelterixController = null;
    private CustomWebView mSideWebView = null;
    /**
     * Stays null until the PagerAdapter constructor runs at the setAdapter call in onCreate, so
     * nothing may read it before then.
     */
    private List<Fragment> mFragments;
    /**
     * Written by a side-menu callback just before it posts message 0, and read by mHandler when
     * that message is handled.
     */
    private String mSubPageUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selterix_activity);
        
        mSelterixController = SelterixController.getInstance();
        // Set before any listener is attached, so every controller call made from this screen's
        // callbacks already sees this activity.
        mSelterixController.mActivity = this;
        
        FrameLayout flGlobal = (FrameLayout) findViewById(R.id.fl_global);  
        final FrameLayout flSelterix = (FrameLayout) flGlobal.findViewById(R.id.fl_selterix);  
        final DrawerLayout dlSide = (DrawerLayout) flSelterix.findViewById(R.id.drawer_layout);
        final RelativeLayout rlActionbar = (RelativeLayout) flSelterix.findViewById(R.id.selterix_rl_actionbar);
        final LinearLayout llSide = (LinearLayout) flSelterix.findViewById(R.id.side_page);
        final RelativeLayout rlClose = (RelativeLayout) View.inflate(this, R.layout.btn_close, null); 
        
        //setting margin by dimension
        int nMargin = AppConfig.getMargin();
        // The same margin on all four sides insets only the content frame; the close button lives
        // in the outer frame and keeps its own position.
        FrameLayout.LayoutParams flpSelterix = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flpSelterix.setMargins(nMargin, nMargin, nMargin, nMargin);
        flSelterix.setLayoutParams(flpSelterix);
        
        //side menu opens only through the action bar button
        dlSide.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final TextView tvActionbar = (TextView) rlActionbar.findViewById(R.id.selterix_actionbar_textView);
        ImageButton ibActionbar = (ImageButton) flSelterix.findViewById(R.id.selterix_actionbar_side);
        
        //show side menu
        ibActionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // One button both opens and closes the drawer, since the locked drawer cannot
                    // be swiped.
                    if(dlSide.isDrawerOpen(llSide)) {
                        dlSide.closeDrawers();
                    } else {
                        dlSide.openDrawer(llSide);
                    }               
            }
                
        });
        
        //close click proc
        ImageView ivClose = (ImageView) rlClose.findViewById(R.id.ibtnclose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added to the outer frame after its existing children, so it is drawn above the inset
        // content.
        flGlobal.addView(rlClose);
        
        //updating side menu
        mSideWebView = (CustomWebView) flSelterix.findViewById(R.id.selterixSideWebView);
        // Each time the side web view reports finishing, the controller's current nickname and
        // image are pushed into the page.
        mSideWebView.setOnFinishListener(new CustomWebViewFinishListener() {
            @Override 
            public void onFinish() {
                updateSideProfile(mSelterixController.getUserNickName(), mSelterixController.getUserImage());
            }
        });
        
        mSideWebView.loadUrl(ServerUrl.URL_MAIN_INDEX_PANEL.url());
        // Exposes this activity to the page's script under the name App, so the page can call, for
        // example, App.sideProfile().
        mSideWebView.addJavascriptInterface(this, "App");
       
        final ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
        // With four pages, a limit of 4 keeps every page's fragment view alive, so onPageSelected
        // can reach into whichever page is selected.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        
        // Each button id maps to a fixed page index, and setCurrentItem then fires onPageSelected,
        // which updates the title and icons.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.imenubtn1)  { 
                    viewPager.setCurrentItem(0);
                } else if(v.getId() == R.id.imenubtn2) {
                    viewPager.setCurrentItem(1);
                } else if(v.getId() == R.id.imenubtn3) {
                    viewPager.setCurrentItem(2);
                } else if(v.getId() == R.id.imenubtn4) {
                    viewPager.setCurrentItem(3);
                }
            }
        };
        
        final ImageButton imgbtn1 = (ImageButton)flSelterix.findViewById(R.id.imenubtn1);
        final ImageButton imgbtn2 = (ImageButton)flSelterix.findViewById(R.id.imenubtn2);
        final ImageButton imgbtn3 = (ImageButton)flSelterix.findViewById(R.id.imenubtn3);
        final ImageButton imgbtn4 = (ImageButton)flSelterix.findViewById(R.id.imenubtn4);
       
        imgbtn1.setOnClickListener(tabClickListener);
        imgbtn2.setOnClickListener(tabClickListener);
        imgbtn3.setOnClickListener(tabClickListener);
        imgbtn4.setOnClickListener(tabClickListener);
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        
            @Override
            public void onPageSelected(int position) {
                // Each page must contain a view tagged "webview". Scrolling one pixel down and
                // straight back leaves the position unchanged but makes the web view handle a
                // scroll.
                WebView webView = (WebView) mFragments.get(position).getView().findViewWithTag("webview");
                int nScrollY = webView.getScrollY();
                webView.scrollTo(webView.getScrollX(), nScrollY + 1);
                webView.scrollTo(webView.getScrollX(), nScrollY);
                
                // Closes any keyboard still open from the page the user left.
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(mFragments.get(position).getView().getWindowToken(), 0);
                
                // All four icons are reset first, so only the switch below marks one as selected.
                // For position 2 this gives the title "Message" and btn_message_o on the third
                // button.
                imgbtn1.setImageResource(R.drawable.btn_home);
                imgbtn2.setImageResource(R.drawable.btn_friend);
                imgbtn3.setImageResource(R.drawable.btn_message);
                imgbtn4.setImageResource(R.drawable.btn_setting);
                        
                switch(position) {
                case 0:
                    tvActionbar.setText("Home");
                    imgbtn1.setImageResource(R.drawable.btn_home_o);
                    break;
                        
                case 1:
                    tvActionbar.setText("Friends");
                    imgbtn2.setImageResource(R.drawable.btn_friend_o);
                    break;
                        
                case 2:
                    tvActionbar.setText("Message");
                    imgbtn3.setImageResource(R.drawable.btn_message_o);
                    break;
                        
                case 3:
                    tvActionbar.setText("Setting");
                    imgbtn4.setImageResource(R.drawable.btn_setting_o);
                    break;
                }
            }
        });
                
        viewPager.setCurrentItem(0);
        // The sub-page container is filled once here (a recreated activity gets its fragment
        // back); showSubPage and hideSubPage on the controller work against it afterwards.
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.sub_fragment, new SubPageFragment()).commit();
    }
    
    /**
     * mFragments holds the fragments that the pager shows, so onPageSelected and the pager see
     * the same ones: getItem hands out the list's, and a recreated pager's restored fragments
     * take their place in it.
     */
    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The order of these additions fixes the page indices 0 to 3 used by the tab listener and
         * the switch in onPageSelected.
         */
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new ArrayList<Fragment>();
            mFragments.add(new HomeFragment());
            mFragments.add(new FriendsFragment());
            mFragments.add(new MessageFragment());
            mFragments.add(new SettingFragment());
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this position when
            // there is one, and calls getItem only otherwise.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }
    }
    
    /**
     * Each value is escaped and sent as its own javascript: URL, one per page function. A nickname
     * of it's becomes updateSideProfile('it\'s').
     */
    public void updateSideProfile(String sNick, String sImg) {
        mSideWebView.loadUrl("javascript:updateSideProfile('" + escapeJs(sNick) + "')");        
        mSideWebView.loadUrl("javascript:updateSideProfileImg('" + escapeJs(sImg) + "')");
    }
    
    //escapes a value for use inside a single-quoted javascript string
    private static String escapeJs(String s) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. A null value becomes the text null.
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
    
    @JavascriptInterface
    public void sidePolicy() {
        // Script callbacks run on a thread of the web view, not the main thread, so the UI work is
        // handed to mHandler.
        mSubPageUrl = ServerUrl.URL_SIDE_PRIVACY.url();
        mHandler.sendEmptyMessage(0);
    }
    
    @JavascriptInterface
    public void sideService() {
        mSubPageUrl = ServerUrl.URL_SIDE_SERVICE.url();
        mHandler.sendEmptyMessage(0);
    }

    @JavascriptInterface
    public void sideProfile() {
        mSubPageUrl = ServerUrl.URL_SIDE_MYPROFILE.url();
        mHandler.sendEmptyMessage(0);
    }
    
    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs
     * there. Message 0 is the only case handled.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:    
                mSelterixController.showSubPage(mSubPageUrl);
                break;
            }
        }
    };
    
    private void initBadge() {
    }

    @Override
    protected void onDestroy() {
        // Runs on every destruction, whether it comes from finish() on the close button or from
        // the system.
        mSelterixController.sendUnityMuidKey();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped. A request code that matches none of the
        // three picture modes goes to the controller's setActivityResult.
        if(resultCode == RESULT_OK) {
            SelectPicture.PictureMode pm = SelectPicture.PictureMode.findState(requestCode);
            switch(pm)
            {
            case PICK_FROM_CAMERA:
                mSelterixController.pick_from_camera(SelterixActivity.this);
                break;
            case PICK_FROM_ALBUM:
                mSelterixController.pick_from_album(SelterixActivity.this, data);
                break;
            case CROP_FROM_CAMERA:
                mSelterixController.crop_from_camera(SelterixActivity.this, data);
                break;
            default:
                mSelterixController.setActivityResult(this, requestCode, resultCode, data);
                break;
            }
        }
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) { 
        boolean bReturn = false;
        // While the controller reports a visible sub-page, back only hides it and the key is
        // consumed. Otherwise the activity's default key-up handling runs.
        if(mSelterixController.isSubPageVisible() == true && keyCode == KeyEvent.KEYCODE_BACK) {
            mSelterixController.hideSubPage();
            bReturn = true;
        } else {
            bReturn = super.onKeyUp(keyCode, event);
        }
        return bReturn;
    }
}
