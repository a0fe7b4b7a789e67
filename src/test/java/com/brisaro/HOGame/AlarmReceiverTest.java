package com.brisaro.HOGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private static final Set<Integer> EVENT_IDS = Set.of(9, 101, 102, 103, 104, 105, 106, 107);

    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

    private Map<Integer, ScheduledAlarm> alarmsById() {
        Map<Integer, ScheduledAlarm> alarms = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return alarms;
    }

    private static Calendar inVietnam(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    private static void assertFires(ScheduledAlarm alarm, int field, int value, int hour, int minute) {
        Calendar at = inVietnam(alarm.triggerAtTime);
        assertEquals(value, at.get(field));
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void gameStartCancelsLegacyAlarmsAndSchedulesEveryReminder() {
        AlarmReceiver.scheduleEvent(context, 3, 0, 0, 8, 0, "legacy");

        Robolectric.buildActivity(KNTTGameApp.class).setup();

        Map<Integer, ScheduledAlarm> alarms = alarmsById();
        assertEquals(EVENT_IDS, alarms.keySet());
        for (int id : new int[] { 101, 9, 102 }) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(id).interval);
        }
        assertFires(alarms.get(101), Calendar.MINUTE, 0, 13, 0);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.get(103).interval);
        assertFires(alarms.get(103), Calendar.DAY_OF_WEEK, Calendar.SATURDAY, 19, 30);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms.get(107).interval);
        assertFires(alarms.get(107), Calendar.DAY_OF_WEEK, Calendar.SUNDAY, 10, 0);
        assertEquals(0, alarms.get(104).interval);
        assertFires(alarms.get(104), Calendar.DAY_OF_MONTH, 21, 19, 0);
        assertFires(alarms.get(105), Calendar.DAY_OF_MONTH, 14, 10, 0);
        assertFires(alarms.get(106), Calendar.DAY_OF_MONTH, 23, 10, 0);
        assertNotNull(notificationManager.getNotificationChannel("kntt_notify"));
    }

    @Test
    public void firedMonthlyReminderPostsItsNotificationAndIsReArmed() {
        Robolectric.buildActivity(KNTTGameApp.class).setup();
        ScheduledAlarm monthly = alarmsById().get(104);

        shadowOf(alarmManager).fireAlarm(monthly);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getNotification(104);
        assertEquals("Kỷ Nguyên Thần Thú", notification.extras.getString(Notification.EXTRA_TITLE));
        String content = "Champion League đã mở cổ vũ Chung Kết, vào cổ vũ tuyển thủ nhận quà ngay!";
        assertEquals(content, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(content, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(GameApp.class.getName(), tap.getComponent().getClassName());

        ScheduledAlarm next = alarmsById().get(104);
        assertNotSame(monthly, next);
        assertFires(next, Calendar.DAY_OF_MONTH, 21, 19, 0);
    }

    @Test
    public void legacyIdsAreOnlyCancelledAndEmptyContentPostsNothing() {
        AlarmReceiver.scheduleEvent(context, 5, 0, 0, 8, 0, "legacy");
        AlarmReceiver receiver = new AlarmReceiver();

        receiver.onReceive(context, new Intent().putExtra("id", 5).putExtra("content", "legacy"));
        receiver.onReceive(context, new Intent().putExtra("id", 104).putExtra("mode", 2).putExtra("content", ""));

        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(alarmsById().isEmpty());
    }

    @Test
    public void bootCompletedSchedulesEveryReminderAgain() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(EVENT_IDS, alarmsById().keySet());
    }
}
