/*
 * An IntentService that schedules local reminder notifications for the game. A start intent
 * carrying "gcd", "muid", "key" and an optional "noti" list sets an alarm for each list entry. It
 * then asks the server for play points, works out the seconds until points are full, and sets a
 * full-charge alarm and three return reminders. Every alarm restarts this service with a "title"
 * extra, which onHandleIntent turns into a notification. The fields are filled in onHandleIntent
 * and read by the later steps, so mIcon must be set before setNotiAlarm copies it into alarm
 * intents.
 */
package com.selterix.allstars;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.selterix.sdk.DebugM;
import com.selterix.sdk.JSONHelper;
import com.selterix.sdk.ServerUrl;
import com.selterix.sdk.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelterixService extends IntentService {

	/**
	 * Intervals in milliseconds: three days is 259,200,000, and seven days is 604,800,000, which
	 * fits in an int.
	 */
	private static int pushdayOne = 1000*60*60*24*3;
	private static int pushdayTwo = 1000*60*60*24*4;
	private static int pushdayThree = 1000*60*60*24*7;
	private String gcd;
	private String muid;
	private String key;
	/**
	 * Seconds until points are full, or 0 when they are already full or the server gave no data.
	 */
	private int mFullChargeTime;
	private int mIcon;
	public SelterixService() {
		super("SelterixService");
	}
	public SelterixService(String name) {
		super(name);
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugM.w("onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		DebugM.w("onHandleIntent");
		// Read before either branch, because alarm intents carry the icon back and setNotiAlarm
		// copies mIcon into new ones.
		mIcon = intent.getIntExtra("icon", 0);
		// An alarm that setNotiAlarm set brings its notification back here.
		if(intent.hasExtra("title")){
			showNoti(mIcon, intent.getStringExtra("title"), intent.getStringExtra("msg"));
			return;
		}
		gcd = intent.getStringExtra("gcd");
		muid = intent.getStringExtra("muid");
		key = intent.getStringExtra("key");
		ArrayList<Bundle> lNoti = intent.getParcelableArrayListExtra("noti");
		if(lNoti != null){
			for(int n = 0; n < lNoti.size(); n++){
				Bundle bData = lNoti.get(n);
				// List alarms use ids from 4 up, above the fixed ids 0 to 3. For example, a second
				// entry with time 60 gets id 5 and fires at now+60,000 ms.
				setNotiAlarm(4+n, System.currentTimeMillis()+bData.getInt("time")*1000L, bData.getString("title"), bData.getString("msg"));
			}
		}
		
		getPlayPointInfo();
	}
	private void getPlayPointInfo(){
		String sResult;
		{
			// HashMap gives no fixed key order, so the order of the body fields can change; values
			// are joined as they are.
			Map<String, String> params = new HashMap<String, String>();
			params.put("cmd", "GetGamePlayPoint");
			params.put("gcd", gcd);
			params.put("muid", muid);
			params.put("key", key);
			String sTimeStamp = Util.getTimeStamp();
			String sCheckSum = Util.getCheckSum("GetGamePlayPoint",gcd,muid,key,sTimeStamp);
			//checksum calc.
			params.put("timestamp",sTimeStamp);
			params.put("checksum", sCheckSum);
			StringBuilder sb = new StringBuilder();
			for (String k : params.keySet()) {
				sb.append(k).append("=").append(params.get(k)).append("&");
			}
			// Removes the trailing "&"; the map is never empty here.
			sb.deleteCharAt(sb.length()-1); //삭제
			sResult = getConnectResult(sb.toString()); //result
			DebugM.w("result:"+sResult);
			Map<String, String> mData = JSONHelper.getMapFromResponse(sResult);
			// With no parsed map the full-charge time is 0, so only the three reminders are set,
			// counted from now.
			if(mData != null)
			{
				final int nPoint = Integer.parseInt(mData.get("point"));
				final int nRemain = Integer.parseInt(mData.get("remain"));
				final int nTerm = Integer.parseInt(mData.get("term"));
				final int npoint_max = Integer.parseInt(mData.get("point_max"));
				mFullChargeTime = getRemainFullTime(nPoint, nRemain, nTerm ,npoint_max);
			}else{
				mFullChargeTime = 0;
			}
			DebugM.w("FullChargeTime : "+mFullChargeTime);
		}



		// In milliseconds; when mFullChargeTime is 0 this equals now.
		final long endTime = System.currentTimeMillis()+(mFullChargeTime*1000);
		if(mFullChargeTime != 0){
			setNotiAlarm(0, endTime, getString(R.string.str_noti_fullcharge_title), getString(R.string.str_noti_fullcharge_content));
		}
		// The reminders fire 3, 7 and 14 days after endTime, and each run replaces the alarms that
		// have the same ids.
		setNotiAlarm(1, endTime+pushdayOne, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));
		setNotiAlarm(2, endTime+pushdayOne+pushdayTwo, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));
		setNotiAlarm(3, endTime+pushdayOne+pushdayTwo+pushdayThree, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));
		this.stopSelf();

	}
	/**
	 * The notifications wait in alarms, not in this service, so they show even after its process
	 * has ended; each comes back to onHandleIntent at its time. UnityController.stopNotification
	 * cancels them by the same ids.
	 */
	private void setNotiAlarm(int nId, long time, String sTitle, String sMsg){
		// FLAG_UPDATE_CURRENT with the same request code rewrites the extras of an existing
		// pending intent, and set replaces an alarm for an equal PendingIntent. RTC_WAKEUP fires
		// at wall-clock time even when the device sleeps.
		Intent alarm = new Intent("com.selterix.sdk.SELTERIX_SERVICE").setPackage(getPackageName())
				.putExtra("icon", mIcon).putExtra("title", sTitle).putExtra("msg", sMsg);
		((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time,
				PendingIntent.getService(this, nId, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	public void showNoti(int icon, String sTitle, CharSequence tickerText)
	{
		DebugM.e("노티 들어옴");

		Intent notiIntent	= new Intent(getBaseContext(),UnityPlayerNativeActivity.class);
		PendingIntent notiPendingIntent = PendingIntent.getActivity(getBaseContext(),
					1, notiIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		long when = System.currentTimeMillis()+5000;

		Notification.Builder nb = new Notification.Builder(getApplicationContext());

		nb.setSmallIcon(icon).setTicker(tickerText).setWhen(when).setVibrate(new long[]{500,500}).setContentTitle(sTitle)
		    .setAutoCancel(true).setContentText(tickerText).setContentIntent(notiPendingIntent);
		NotificationManager mNoti = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

		// An id taken from the current time gives each alarm's notification its own entry instead
		// of replacing the last one.
		mNoti.notify((int) System.currentTimeMillis(), nb.build());

	}
	/**
	 * Points grow one per term seconds, and remain is the seconds to the next point. For example,
	 * point 3, point_max 5, term 300 and remain 120 give (5-3-1)*300+120 = 420. At or above the
	 * maximum the result is 0.
	 */
	private int getRemainFullTime(int point, int remain, int term, int point_max){
		int result = 0;
		if(point_max>point){
			result = ((point_max - point-1)*term) + remain;
		}
		return result;
	}
	/**
	 * setDoOutput makes this a POST of the form body. Response lines are joined without line
	 * breaks, and any exception is logged with the parameters before the method returns null.
	 */
	private String getConnectResult(String sParams){
		HttpURLConnection conn = null;
		try {
			URL url = new URL(ServerUrl.URL_GDK.url());
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(sParams);
			wr.flush();
			// url 에서 데이터 읽기
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder(100);
			String line;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			wr.close();
			rd.close();
			conn.disconnect();
			return sb.toString();

		} catch (Exception e) {
			DebugM.w("param:"+sParams+", Exception:"+e.toString());
		} finally {
			// Also on an error, so its streams are closed.
			if(conn != null) conn.disconnect();
		}
		return null;
	}

}
