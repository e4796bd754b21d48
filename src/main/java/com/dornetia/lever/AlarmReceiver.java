/*
 * Runs on each broadcast to this receiver: any action other than ACTION restarts the one-minute
 * repeating alarm, while ACTION loads the stored alarm list, drops expired one-shot entries, posts
 * a notification for each entry whose time window matches now, and writes the remaining list back.
 * LeverNotification defines the stored JSON format and arms the ACTION broadcast, so both classes
 * share the alarm list saved under STORE_KEY.
 */
package com.dornetia.lever;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetia.lever.LeverNotification.LocalNotificationInterval;
import com.dornetia.utils.PersistUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
	
	public static String ACTION = "com.dornetia.novo.mhsg";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action only re-arms the repeating alarm; no stored entry is checked on that
		// call.
		if(!intent.getAction().equals(ACTION)){
			LeverNotification.startAlarms(context);
			Log.d("AlarmReceiver", "Starting RTC alarm");
		}else{
			try {
				JSONArray alarms = new JSONArray(PersistUtils.getInstance(context).get(LeverNotification.STORE_KEY, "[]",
						LeverNotification.STORE_MODEL));
				JSONArray newAlarms = new JSONArray();
				for(int i=0; i < alarms.length() ;i++){
					JSONObject alarm = (JSONObject)alarms.get(i);
					// The obsolete check runs before the time check, so an expired one-shot entry
					// is removed without firing.
					if(isObsolete(alarm)){
						continue;
					}
					if(checkAlarm(alarm)){
						makeNotification(alarm,context);
					}
					// Only entries reaching this line survive; the store below persists the pruned
					// list.
					newAlarms.put(alarm);
				}
				PersistUtils.getInstance(context).store(LeverNotification.STORE_KEY,newAlarms.toString(),LeverNotification.STORE_MODEL);
			} catch (JSONException e) {
				// A JSONException anywhere in the pass skips the store, so the saved list stays as
				// it was.
				e.printStackTrace();
			}
		}
	}
	
	private void makeNotification(JSONObject alarm,Context context) throws JSONException {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the drawable named icon in the app's package by name; getIdentifier returns 0
		// when no such resource exists.
		int icon = context.getResources().getIdentifier(context.getPackageName() + ":drawable/icon", null, null);
		Notification n = new Notification(icon, context.getResources().getString(R.string.notification_tips), System.currentTimeMillis());
		n.flags = Notification.FLAG_AUTO_CANCEL;

		String repeateInterval = alarm.getString(LeverNotification.INTERVAL);
		String key = alarm.getString(LeverNotification.KEY);
		String msg = alarm.getString(LeverNotification.MSG);
		String startTime = alarm.getString(LeverNotification.START_TIME);
		int id = alarm.getInt(LeverNotification.NOTIFICATION_ID);

		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra(LeverNotification.INTERVAL, repeateInterval);
		notificationIntent.putExtra(LeverNotification.KEY, key);
		notificationIntent.putExtra(LeverNotification.MSG, msg);
		notificationIntent.putExtra(LeverNotification.START_TIME, startTime);
		notificationIntent.putExtra(LeverNotification.TYPE,LeverNotification.TYPE_LOCAL);

		// Using the notification id as request code keeps one PendingIntent per id;
		// FLAG_UPDATE_CURRENT swaps in the new extras if that id was used before.
		PendingIntent contentIntent = PendingIntent.getActivity(context,id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.extras.putCharSequence(Notification.EXTRA_TITLE, key);
		n.extras.putCharSequence(Notification.EXTRA_TEXT, msg);
		n.contentIntent = contentIntent;
		// Posting with an id already shown replaces that earlier notification.
		manager.notify(id, n);
	}
	
	private boolean isObsolete(JSONObject alarm) throws JSONException{
		long isotime = alarm.getLong(LeverNotification.START_TIMESTAMP);
		String rptstr = alarm.getString(LeverNotification.INTERVAL);
		LocalNotificationInterval repeateInterval = LocalNotificationInterval.valueOf(rptstr);
		long delta = System.currentTimeMillis() - isotime;
		// Only REPEATE_NONE entries expire, once more than 60,000 ms have passed since the start
		// timestamp; repeating entries are never obsolete.
		if(LocalNotificationInterval.REPEATE_NONE.equals(repeateInterval) && delta > 1* 60 * 1000){
			return true;
		}else{
			return false;
		}
	}

	private boolean checkAlarm(JSONObject alarm) {
		try {
			long isotime =  alarm.getLong(LeverNotification.START_TIMESTAMP);
			String startTime =  alarm.getString(LeverNotification.START_TIME);
			String rptstr = alarm.getString(LeverNotification.INTERVAL);
			LocalNotificationInterval repeateInterval = LocalNotificationInterval.valueOf(rptstr);
			long delta = System.currentTimeMillis() - isotime;
			long accu = 1 * 60 * 1000;
			// Any entry fires during the first minute after its start, that is for a delta from 1
			// to 59,999 ms.
			if(0 < delta && delta < accu ){
				return true;
			}
			//Allow time diff.
			if(0 > delta){
				return false;
			}
			if(LocalNotificationInterval.REPEATE_MONTH.equals(repeateInterval)){
				//for month notification,check time and day
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Compares the local day of month, hour and minute of the stored start time with
				// now, so a monthly entry fires in that minute on the same date each month; a
				// parse failure is caught below and yields false.
				Date dSchedule = sdf.parse(startTime);
				Date dNow = new Date();
				if(dSchedule.getDate() == dNow.getDate() && dSchedule.getHours() == dNow.getHours() && dSchedule.getMinutes() == dNow.getMinutes()){
					return true;
				}else{
					return false;
				}
			}else{
				long intervalTime = repeateInterval.getIntervalTime();
				// Adding one minute before the modulo makes the window the minute before each
				// whole interval since the start. Hourly example: delta 3,590,000 gives 3,650,000
				// % 3,600,000 = 50,000 < 60,000, true; delta 3,630,000 gives 90,000, false. For
				// REPEATE_MINUTE the remainder is always below 60,000, so it fires on every tick.
				long mod = delta + accu;
				if( mod % intervalTime < accu ){
					return true;
				}else{
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
}
