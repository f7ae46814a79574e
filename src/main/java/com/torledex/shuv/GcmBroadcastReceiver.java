/*
 * Handles incoming GCM push messages. A non-empty message of type "gcm" goes straight to
 * Container.onNotification while Container is registered with ShuvService (between its onStart and
 * onStop). Otherwise the running service, if any, reloads data for the "t" type. A system
 * notification is then posted, and tapping it reopens Container with "type" and "from" extras that
 * Container.onStart acts on.
 */
package com.torledex.shuv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmBroadcastReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        Bundle extras = intent.getExtras();
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        
        String messageType = gcm.getMessageType(intent);
 
        // Empty bundles and other GCM message types, such as send errors or deleted-message
        // notices, are ignored.
        if (!extras.isEmpty() && "gcm".equals(messageType)) {
        	
        	Container c = ShuvService.getContainer();
        	
        	if(c != null) {
        		
        		c.onNotification(intent);
        	
        	}
        	else {
        		
        		ShuvService service = ShuvService.getInstance();
        		
        		if(service != null) {
        			
        			// "m" and "c" reload shuvs, "a" reloads ads, and other types reload nothing.
        			if(intent.getStringExtra("t").equals("m") 
        					|| intent.getStringExtra("t").equals("c")) {
        				
        				service.loadShuvs();	        				
        				
        			}
        			else if(intent.getStringExtra("t").equals("a"))
        				service.loadAds();
        			
        		}
        		
        		NotificationManager notificationManager = 
    					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			
    			int icon = R.drawable.icon_not;
    			CharSequence tickerText = intent.getStringExtra("body");
    			long when = System.currentTimeMillis();
    			
    			Notification notification = new Notification(icon, tickerText, when);
    			notification.defaults = Notification.DEFAULT_SOUND;
    			notification.flags = Notification.FLAG_AUTO_CANCEL;
    			
    			Intent notificationIntent = new Intent(context, Container.class);
    			notificationIntent.putExtra("type", intent.getStringExtra("t"));
    			notificationIntent.putExtra("from", intent.getStringExtra("u"));
    			
    			CharSequence contentTitle = context.getString(R.string.app_name);
    			CharSequence contentText = intent.getStringExtra("body");
    			// The request code is the current time truncated to int, so each notification gets
    			// its own PendingIntent. FLAG_UPDATE_CURRENT then doesn't overwrite the extras of
    			// an earlier notification still showing.
    			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    			
    			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    			
    			Random r = new Random();
    			// nextInt can be negative, so the id ranges from 3 - 999999 = -999996 to 3 +
    			// 999999 = 1000002. Random ids let several notifications stand side by side rather
    			// than replace one another.
    			notificationManager.notify(3 + (r.nextInt() % 1000000), notification);
        		
        	}
        	
        	
        }
        
    }
	
}
