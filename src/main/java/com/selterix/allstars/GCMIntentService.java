/*
 * Bridges Google Cloud Messaging to the game: it handles registration, incoming messages and error
 * callbacks. An activity calls setRegId, which either starts registration or passes an id the
 * registrar already holds to Selterix.UpdGameUserNotiId. When registration is started, the new id
 * arrives later in onRegistered and goes to the same SDK call. Messages that carry a "title" extra
 * become status-bar notifications that open UnityPlayerNativeActivity.
 */
package com.selterix.allstars;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selterix.sdk.Selterix;

public class GCMIntentService extends GCMBaseIntentService {
	public final static String SEND_ID = "YOUR_GCM_SENDER_ID";
	private static final String tag = "GCMIntentService";
	
	/**
	 * The system creates the service through this no-argument constructor, so it passes SEND_ID
	 * and the base class uses the same sender as setRegId.
	 */
	public GCMIntentService() {
		this(SEND_ID);
	}
	public GCMIntentService(String senderId) {
		super(senderId);
	}
	public static void setRegId(Activity nativeAc){
		GCMRegistrar.checkDevice(nativeAc);
		GCMRegistrar.checkManifest(nativeAc);
		final String regId = GCMRegistrar.getRegistrationId(nativeAc);
		// An empty id means the device is not registered yet; register works asynchronously and
		// its id comes back through onRegistered.
		if ("".equals(regId)) {
		  GCMRegistrar.register(nativeAc, SEND_ID);
		} else {
		  Selterix.UpdGameUserNotiId(regId);
		}
	}
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(tag, "onError. errorId : " + errorId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) { //서버에서 알림메세지 전송시

		Bundle bData = intent.getExtras();
		// Only messages with a "title" extra show; "message" is read without a check, so its
		// absence gives null content text.
		if(bData.containsKey("title"))showNoti(R.drawable.icon, bData.getString("title"), bData.getString("message"));
	}
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(tag, "onRecoverableError. errorId : " + errorId);
		// Whether the library retries is left to the base class's answer.
		return super.onRecoverableError(context, errorId);
	}
	@Override
	protected void onRegistered(Context context, String regId) { //GCM등록
		Log.d(tag, "onRegistered. regId : " + regId);
		Selterix.UpdGameUserNotiId(regId);
	}
	@Override
	protected void onUnregistered(Context context, String regId) { //GCM에서 해지경우
		Log.d(tag, "onUnregistered. regId : " + regId);
	}
	public void showNoti(int icon, String sTitle, CharSequence sMsg)
	{
		Intent notiIntent	= new Intent(getBaseContext(),UnityPlayerNativeActivity.class);
		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent that has
		// this code and target.
		PendingIntent notiPendingIntent = PendingIntent.getActivity(getBaseContext(),
					1, notiIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The timestamp shown is set five seconds ahead of now.
		long when = System.currentTimeMillis()+5000;

		Notification.Builder nb = new Notification.Builder(getApplicationContext());

		nb.setSmallIcon(icon).setTicker(sMsg).setWhen(when).setVibrate(new long[]{700,700}).setContentTitle(sTitle)
		    .setAutoCancel(true).setContentText(sMsg).setContentIntent(notiPendingIntent);
		NotificationManager mNoti = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);



		// Both builds go out under one id, so the message shows as one notification.
		int nId = (int) System.currentTimeMillis();
		mNoti.notify(nId, nb.build());
		
	    

		// Request code 0 keeps this pending intent apart from the one with code 1 above; this
		// notification uses the default sound instead of the 700 ms vibration pattern.
		Intent myIntent	= new Intent(getBaseContext(),UnityPlayerNativeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),
					0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification myNotification = new Notification.Builder(getApplicationContext())
		.setContentTitle(sTitle)
		.setContentText(sMsg)
		.setTicker(sMsg)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(pendingIntent)
		.setDefaults(Notification.DEFAULT_SOUND)
		.setAutoCancel(true)
		.setSmallIcon(icon)
		.build();
		
		NotificationManager notificationManager = 
		(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(
		nId, myNotification);
	}
}
