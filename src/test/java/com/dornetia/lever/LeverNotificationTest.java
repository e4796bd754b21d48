/*
 * Checks LeverNotification's stored alarms and AlarmReceiver. schedule(key, time, message,
 * interval index) keeps a JSON array in PersistUtils under STORE_KEY and STORE_MODEL, and listAll
 * returns the keys in stored order. The receiver posts whatever is due when the alarm action
 * arrives.
 */
package com.dornetia.lever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dornetia.TestHost;
import com.dornetia.utils.PersistUtils;
import com.dornetia.wherewood.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LeverNotificationTest {
	private MainActivity activity;

	@Before
	public void setUp() {
		activity = TestHost.launch();
		// Clears stored alarms so that each test starts from an empty list.
		LeverNotification.unscheduleAll();
	}

	/**
	 * Uses the date-time pattern that schedule parses; a negative offset gives a time in the past.
	 */
	private static String timeFromNow(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millis));
	}

	private static JSONArray stored() throws Exception {
		return new JSONArray(PersistUtils.getInstance().get(LeverNotification.STORE_KEY, "[]", LeverNotification.STORE_MODEL));
	}

	@Test
	public void scheduleListAndUnschedule() throws Exception {
		// Index 2 is stored as REPEATE_HOUR and the out-of-range 9 as REPEATE_NONE. A bare time
		// gets the epoch's date in front, and an unparseable time is not stored at all.
		LeverNotification.schedule("hourly", "2030-01-01 10:00:00", "Hour", 2);
		LeverNotification.schedule("odd", "08:30:00", "Bare time", 9);
		LeverNotification.schedule("third", "2030-01-01 10:00:00", "Third", 5);
		LeverNotification.schedule("bad", "not a time", "Unparseable", 1);
		assertEquals(Arrays.asList("hourly", "odd", "third"), LeverNotification.listAll());
		JSONObject odd = stored().getJSONObject(1);
		assertEquals("1970-01-01 08:30:00", odd.getString(LeverNotification.START_TIME));
		assertEquals("REPEATE_NONE", odd.getString(LeverNotification.INTERVAL));
		assertEquals("REPEATE_HOUR", stored().getJSONObject(0).getString(LeverNotification.INTERVAL));

		// The same key updates the stored alarm in place.
		LeverNotification.schedule("hourly", "2030-01-01 11:00:00", "Later", 3);
		// Rescheduling hourly with index 3 leaves three entries and changes the first one in place
		// to REPEATE_DAY.
		assertEquals(3, stored().length());
		assertEquals("REPEATE_DAY", stored().getJSONObject(0).getString(LeverNotification.INTERVAL));

		LeverNotification.unschedule("odd");
		assertEquals(Arrays.asList("hourly", "third"), LeverNotification.listAll());
		LeverNotification.unscheduleAll();
		assertEquals(0, LeverNotification.listAll().size());
	}

	@Test
	public void alarmPostsDueAlarmsAndDropsPassedOneShots() throws Exception {
		// Offsets: due is 30 s in the past and passed 120 s in the past; hourly is 10 s short of a
		// full hour since its start, and later is half an hour into its hour.
		LeverNotification.schedule("due", timeFromNow(-30000), "Your crops are ready", 0);
		LeverNotification.schedule("passed", timeFromNow(-120000), "Too late", 0);
		LeverNotification.schedule("hourly", timeFromNow(-3590000), "Each hour", 2);
		LeverNotification.schedule("later", timeFromNow(-1800000), "Not now", 2);
		new AlarmReceiver().onReceive(activity, new Intent(AlarmReceiver.ACTION));

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two notifications are posted, due and hourly. passed is dropped without posting, while
		// later neither posts nor leaves the list.
		assertEquals(2, shadowOf(manager).size());
		Notification due = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("due", shadowOf(due).getContentTitle());
		assertEquals("Your crops are ready", shadowOf(due).getContentText());
		assertEquals(activity.getString(R.string.notification_tips), due.tickerText);
		assertEquals(com.dornetia.wherewood.R.drawable.icon, due.icon);
		assertTrue((due.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// The tap intent carries type local and the interval's name as extras.
		Intent tap = shadowOf(due.contentIntent).getSavedIntent();
		assertEquals("local", tap.getStringExtra("type"));
		assertEquals("REPEATE_NONE", tap.getStringExtra("repeateInterval"));
		assertEquals("Each hour", shadowOf(shadowOf(manager).getAllNotifications().get(1)).getContentText());
		assertEquals(Arrays.asList("due", "hourly", "later"), LeverNotification.listAll());
		// 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE, hence the long literal.
		assertEquals(30L * 24 * 60 * 60 * 1000, LeverNotification.LocalNotificationInterval.REPEATE_MONTH.getIntervalTime());
	}

	@Test
	public void otherBroadcastsOnlyRearmTheMinuteAlarm() {
		LeverNotification.schedule("passed", timeFromNow(-120000), "Too late", 0);
		AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(manager);
		// Cancels the minute alarm armed at launch, so the next check shows whether the receiver
		// armed a new one.
		manager.cancel(alarms.getNextScheduledAlarm().operation);
		assertNull(alarms.getNextScheduledAlarm());
		// A broadcast other than the alarm action re-arms the 60000 ms repeat but does not sweep
		// alarms, so passed stays listed.
		new AlarmReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(60000, alarms.getNextScheduledAlarm().getIntervalMs());
		assertEquals(Arrays.asList("passed"), LeverNotification.listAll());
	}
}
