/*
 * Keeps scheduled local notifications as a JSON array of objects in PersistUtils storage and
 * drives them with a single system alarm. schedule adds or updates an entry by key, unschedule and
 * unscheduleAll remove entries, and listAll returns the keys; none of these touch the system
 * alarm. startAlarms arms a repeating broadcast every minute, which AlarmReceiver handles by
 * reading this same stored array, so the field-name constants here define the format both classes
 * rely on.
 */
package com.dornetia.lever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dornetia.utils.PersistUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeverNotification {

	/**
	 * Field names of each stored alarm object; AlarmReceiver also copies several of them into the
	 * launch intent as extras.
	 */
	public static final String START_TIME = "startTime";
	public static final String START_TIMESTAMP = "start_timestamp";
	public static final String INTERVAL = "repeateInterval";
	public static final String KEY = "key";
	public static final String MSG = "message";
	public static final String NOTIFICATION_ID = "notificaton_id";
	public static final String TYPE= "type";
	public static final String TYPE_LOCAL= "local";
	/**
	 * Request code of the broadcast PendingIntent; startAlarms needs the same value to cancel and
	 * replace it.
	 */
	public static final int REQ_CODE = 1000;
	public enum LocalNotificationInterval {
		REPEATE_NONE, REPEATE_MINUTE, REPEATE_HOUR, REPEATE_DAY, REPEATE_WEEK, REPEATE_MONTH;

		/**
		 * The values are in milliseconds. A week is 604,800,000, which still fits in int
		 * arithmetic; a month of 30 days does not, so it is counted in long. REPEATE_NONE returns -1.
		 */
		public long getIntervalTime() {
			long result = -1;
			if (LocalNotificationInterval.REPEATE_NONE.equals(this)) {
				result = -1;
			} else if (LocalNotificationInterval.REPEATE_MINUTE.equals(this)) {
				result = 60 * 1000;
			} else if (LocalNotificationInterval.REPEATE_HOUR.equals(this)) {
				result = 60 * 60 * 1000;
			} else if (LocalNotificationInterval.REPEATE_DAY.equals(this)) {
				result = 24 * 60 * 60 * 1000;
			} else if (LocalNotificationInterval.REPEATE_WEEK.equals(this)) {
				result = 7 * 24 * 60 * 60 * 1000;
			} else if (LocalNotificationInterval.REPEATE_MONTH.equals(this)) {
				result = 30L * 24 * 60 * 60 * 1000;
			}
			return result;
		}
	}

	/**
	 * Storage model and key under which the whole alarm array is saved as one JSON string.
	 */
	public static String STORE_MODEL = "leverNotification";
	public static String STORE_KEY = "alarm_key";

	static public void schedule(final String key, final String startTime, final String message, final int repeateIntervalInt) {
		LocalNotificationInterval repeateInterval = LocalNotificationInterval.REPEATE_NONE;
		// Codes 0 to 5 map to the enum in declaration order; any other value falls back to
		// REPEATE_NONE.
		switch (repeateIntervalInt) {
		case 0:
			repeateInterval = LocalNotificationInterval.REPEATE_NONE;
			break;
		case 1:
			repeateInterval = LocalNotificationInterval.REPEATE_MINUTE;
			break;
		case 2:
			repeateInterval = LocalNotificationInterval.REPEATE_HOUR;
			break;
		case 3:
			repeateInterval = LocalNotificationInterval.REPEATE_DAY;
			break;
		case 4:
			repeateInterval = LocalNotificationInterval.REPEATE_WEEK;
			break;
		case 5:
			repeateInterval = LocalNotificationInterval.REPEATE_MONTH;
			break;
		default:
			break;
		}
		String schdTime = startTime;
		// A time with no date part, such as 08:30:00, gets the date 1970-01-01, so its timestamp
		// lies near the epoch and repeating intervals are counted from there.
		if (startTime.contains(" ") == false) {
			schdTime = "1970-01-01 " + startTime;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date beginTime = null;
		try {
			// Parsed in the default time zone; an unparsable string returns without storing
			// anything.
			beginTime = format.parse(schdTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		try {
			//Store the alarm
			JSONArray alarms = new JSONArray(PersistUtils.getInstance().get(STORE_KEY, "[]", STORE_MODEL));
			JSONObject oldAlarm = null;
			// If several stored entries share the key, the last match is the one updated.
			for(int i=0; i < alarms.length(); i++){
				JSONObject tmp = alarms.getJSONObject(i);
				if(key.equals(tmp.getString(KEY))){
					oldAlarm = alarms.getJSONObject(i);
				}
			}
			JSONObject newAlarm = null;
			if(oldAlarm != null){
				newAlarm = oldAlarm;
			}else{
				newAlarm = new JSONObject();
			}
			newAlarm.put(KEY, key);
			newAlarm.put(MSG, message);
			newAlarm.put(START_TIME, schdTime);
			newAlarm.put(START_TIMESTAMP, beginTime.getTime());
			newAlarm.put(INTERVAL, repeateInterval.name());
			// The id comes from addAndPeekId on every call, updates included, so later
			// notifications for an updated entry use that id.
			newAlarm.put(NOTIFICATION_ID,PersistUtils.getInstance().addAndPeekId());
			//An existing alarm is updated in place and is already in the array
			if(oldAlarm == null){
				alarms.put(newAlarm);
			}
			PersistUtils.getInstance().store(STORE_KEY, alarms.toString(),STORE_MODEL);
		}catch(JSONException e){
			// On a JSONException nothing is stored, leaving the previous list in place.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns keys in stored order; on a JSON error it returns the keys read up to that point.
	 */
	static public ArrayList<String> listAll(){
		ArrayList<String> result = new ArrayList<String>();
		try {
			JSONArray alarms = new JSONArray(PersistUtils.getInstance().get(STORE_KEY, "[]", STORE_MODEL));
			for(int i=0; i < alarms.length(); i++){
				String key = ((JSONObject)alarms.get(i)).getString(LeverNotification.KEY);
				result.add(key);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}
	
	static public void unschedule(final String key){
		try {
			JSONArray alarms = new JSONArray(PersistUtils.getInstance().get(STORE_KEY, "[]", STORE_MODEL));
			JSONArray newAlarms = new JSONArray();
			for(int i=0; i < alarms.length() ;i++){
				JSONObject oldAlarm = (JSONObject)alarms.get(i);
				// Every entry with a matching key is dropped; an unknown key rewrites the list
				// unchanged.
				if(key.equals(oldAlarm.getString(KEY))){
					//Remove this alarm,don't need readd
					continue;
				}
				newAlarms.put(oldAlarm);
			}
			PersistUtils.getInstance().store(STORE_KEY, newAlarms.toString(),STORE_MODEL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	static public void unscheduleAll(){
		// Clears the list only; the repeating alarm keeps firing and finds nothing to do.
		PersistUtils.getInstance().store(STORE_KEY, "[]", STORE_MODEL);
	}
	
	static public void startAlarms(Context context) {
		Calendar calendar = Calendar.getInstance();
		Intent calIntent = new Intent(AlarmReceiver.ACTION);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, REQ_CODE,
				calIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		try {
			// Cancelling a PendingIntent with the same action and request code first means
			// repeated calls replace the alarm rather than stacking alarms; any exception from
			// cancel is ignored.
			alarmManager.cancel(pIntent);
		} catch (Exception e) {

		}
		// The first trigger is now, then every 60,000 ms; RTC alarms do not wake a sleeping
		// device, so ticks can be delayed until it wakes.
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
				1 * 60 * 1000, pIntent);
	}
	
	static public native void onNotification(String key);
}
