/*
 * Receives push messages and turns them into system notifications. onMessage reads a JSON payload
 * from the "message" extra and resolves its title and message, each either as a string resource
 * name or as literal text. It fills up to four format arguments and hands the result to
 * createNotification. The sound setting on the application object decides whether sound and
 * vibration are added. onRegistered and onUnregistered store or remove the registration id on the
 * current installation when one exists.
 */
package com.zallavio.wiap2.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wiap2.R;
import com.zallavio.wiap2.activities.RegistrationActivity;
import com.zallavio.wiap2.application.WordsInAPic2;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private NotificationManager mNotificationManager;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		try {
			// mNotificationManager is assigned here on each message, and createNotification relies
			// on it having been set.
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			WordsInAPic2 wiap2 = (WordsInAPic2) getApplicationContext();
			
			Bundle b = intent.getExtras();
			
			if (b.containsKey("message")) {
			
				String json = b.getString("message");
				JSONObject jsonObj = new JSONObject(json);
			
				// A payload without an "args" array throws here. Like any other parse failure, it
				// ends in the catch block with no notification shown.
				JSONArray args = jsonObj.getJSONArray("args");
				
				// Title and message may be string resource names; fall back to the raw text
				int title_id = getResources().getIdentifier(jsonObj.getString("title").toLowerCase(), "string", getPackageName());
				String title;
				
				if (title_id != 0) {
					title = getResources().getString(title_id);
				}
				else {
					title = jsonObj.getString("title");
				}
				
				// Unlike the title, the message name is looked up without lowercasing.
				int message_id = getResources().getIdentifier(jsonObj.getString("message"), "string", getPackageName());
				String message;
				
				if (message_id != 0) {
					message = getResources().getString(message_id);
				}
				else {
					message = jsonObj.getString("message");
				}
				
				// Only one to four args are applied; with zero or more than four, the message is
				// used unformatted. Each arg is passed as a String, so a %d placeholder in the
				// message would throw and no notification would be shown.
				if (args.length() == 4) {
					message = String.format(message, ""+args.get(0), ""+args.get(1), ""+args.get(2), ""+args.get(3));
				}
				else if (args.length() == 3) {
					message = String.format(message, ""+args.get(0), ""+args.get(1), ""+args.get(2));
				}
				else if (args.length() == 2) {
					message = String.format(message, ""+args.get(0), ""+args.get(1));
				}
				else if (args.length() == 1) {
					message = String.format(message, ""+args.get(0));
				}
				
				// lightsOnly is true when the user has sounds turned off.
				createNotification(title, message, !wiap2.getSoundsOn());
				
			}
			
		}
		catch (Exception e) {
			
		}
		
	}
	
	@Override
	protected void onRegistered(Context context, String regId) {
		if (ZallavioInstallation.getCurrentInstallation() != null) {
			ZallavioInstallation.getCurrentInstallation().saveGCMId(regId);
		}
		
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		if (ZallavioInstallation.getCurrentInstallation() != null) {
			ZallavioInstallation.getCurrentInstallation().removeGCMId(regId);
		}
	}
	
	private void createNotification(String title, String message, boolean lightsOnly) {
				
		Context context = getApplicationContext();
		
		android.content.Intent notificationIntent = new android.content.Intent(context, RegistrationActivity.class);

		// Tapping the notification opens RegistrationActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
		         notificationIntent, 0);
		
		int defFlags = 0;

		defFlags = defFlags | Notification.DEFAULT_LIGHTS;
		if (!lightsOnly) {
			defFlags = defFlags | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		}
		
		// Below Jelly Bean, no notification is built or posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification noti = new Notification.Builder(context)
					.setDefaults(defFlags)
	        .setContentTitle(title)
	        .setContentText(message)
	        .setSmallIcon(R.drawable.app_icon)
	        .setContentIntent(contentIntent)
	        .setTicker(message)
	        .setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(message))
	        .build();
	        
			// Math.random() * 10000, rounded, gives an id from 0 to 10000; for example, 0.12345
			// becomes 1235. Distinct ids keep notifications from replacing one another, though two
			// ids can still collide.
			int notifyUniqueID = (int) Math.round(Math.random() * 10000);
			
			mNotificationManager.notify(notifyUniqueID, noti);
		}
        
	}
	
}
