package com.selterix.allstars;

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
import java.util.Timer;
import java.util.TimerTask;

public class SelterixService extends IntentService {

	private static int pushdayOne = 1000*60*60*24*3;
	private static int pushdayTwo = 1000*60*60*24*4;
	private static int pushdayThree = 1000*60*60*24*7;
	private String gcd;
	private String muid;
	private String key;
	private int mFullChargeTime;
	private int mIcon;
	// The queued local notifications of this run, and the thread that waits for the others; both
	// end when the service is stopped.
	private Timer mTimer = new Timer(true);
	private volatile Thread mWorker;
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
	public void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
		if(mWorker != null){
			mWorker.interrupt();
		}
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		DebugM.w("onHandleIntent");
		mIcon = intent.getIntExtra("icon", 0);
		gcd = intent.getStringExtra("gcd");
		muid = intent.getStringExtra("muid");
		key = intent.getStringExtra("key");
		mWorker = Thread.currentThread();
		ArrayList<Bundle> lNoti = intent.getParcelableArrayListExtra("noti");
		if(lNoti != null){
			for(final Bundle bData : lNoti){
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						showNoti(mIcon, bData.getString("title"), bData.getString("msg"));
					}
				}, bData.getInt("time")*1000L);
			}
		}
		
		getPlayPointInfo();
	}
	private void getPlayPointInfo(){
		String sResult;
		{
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
			sb.deleteCharAt(sb.length()-1); //삭제
			sResult = getConnectResult(sb.toString()); //result
			DebugM.w("result:"+sResult);
			Map<String, String> mData = JSONHelper.getMapFromResponse(sResult);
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



		final long endTime = System.currentTimeMillis()+(mFullChargeTime*1000);
		synchronized (this) {
			try {
				if(mFullChargeTime != 0){
					wait(endTime-System.currentTimeMillis());
					showNoti(mIcon, getString(R.string.str_noti_fullcharge_title), getString(R.string.str_noti_fullcharge_content));
				}
				wait(pushdayOne);
				showNoti(mIcon, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));
				wait(pushdayTwo);
				showNoti(mIcon, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));
				wait(pushdayThree);
				showNoti(mIcon, getString(R.string.str_noti_push_title), getString(R.string.str_noti_push_content));

			} catch (InterruptedException e) {
				DebugM.e(e.getMessage());
			}
		}
		this.stopSelf();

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

		mNoti.notify((int) System.currentTimeMillis(), nb.build());

	}
	private int getRemainFullTime(int point, int remain, int term, int point_max){
		int result = 0;
		if(point_max>point){
			result = ((point_max - point-1)*term) + remain;
		}
		return result;
	}
	private String getConnectResult(String sParams){
		try {
			URL url = new URL(ServerUrl.URL_GDK.url());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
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
		}
		return null;
	}

}
