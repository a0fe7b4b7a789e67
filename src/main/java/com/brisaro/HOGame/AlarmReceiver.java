/*
 * Schedules the game's event reminders as AlarmManager broadcasts back to this receiver and posts
 * them as notifications when they fire. scheduleAllEvents creates the notification channel,
 * cancels any alarms under ids 1 to 8, and arms eight events as daily, weekly or monthly alarms,
 * with times computed in the Asia/Ho_Chi_Minh zone. Each alarm intent carries its id, title, text
 * and timing fields as extras. onReceive reads them back, re-arms monthly alarms because those
 * fire only once, and posts a notification that opens GameApp. A boot-completed broadcast to the
 * same receiver rebuilds every alarm.
 */
package com.brisaro.HOGame;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Used by ensureChannel and by the Android O and later builder in onReceive; on O and later a
     * notification needs a channel with this id to exist.
     */
    private static final String CHANNEL_ID = "kntt_notify";

    /**
     * Registers the high-importance channel. It returns early below Android O, where channels do
     * not exist, or when the context or service is missing. Creating an existing channel id again
     * does no harm, so it runs before every schedule pass and every delivery.
     */
    public static void ensureChannel(Context context) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Kỷ Nguyên Thần Thú",
            NotificationManager.IMPORTANCE_HIGH
        );

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Removes both a posted notification with this id and any pending alarm broadcast whose
     * request code is eventId. FLAG_NO_CREATE makes each lookup return null instead of creating a
     * new PendingIntent when none exists.
     */
    public static void cancelEvent(Context context, int eventId) {
        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(eventId);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, intent, flags);
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        // The second lookup drops FLAG_IMMUTABLE and adds FLAG_MUTABLE on Android S and later,
        // where one of the two must be given, so an alarm registered with either flag is found.
        int cancelFlags = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cancelFlags |= PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent existingIntent = PendingIntent.getBroadcast(context, eventId, intent, cancelFlags);
        if (existingIntent != null) {
            alarmManager.cancel(existingIntent);
            existingIntent.cancel();
        }
    }

    /**
     * mode selects how the alarm repeats. 0 is daily at hr:mn, 1 is weekly on Calendar day-of-week
     * dw, and 2 is a single alarm on day-of-month dw that onReceive re-arms. The extras set here
     * are what onReceive reads on delivery.
     */
    public static void scheduleEvent(Context context, int eventId, int mode, int dw, int hr, int mn, String content) {
        if (context == null) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("id", eventId);
        intent.putExtra("title", "Kỷ Nguyên Thần Thú");
        intent.putExtra("content", content);
        intent.putExtra("mode", mode);
        intent.putExtra("dw", dw);
        intent.putExtra("hr", hr);
        intent.putExtra("mn", mn);

        // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request code
        // already exists, and AlarmManager replaces an alarm with an equal PendingIntent, so
        // repeated calls re-arm the alarm rather than duplicate it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, intent, flags);

        // Starts from the current instant, keeps the date and sets only the clock, so the trigger
        // is this zone's wall time whatever zone the device uses.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        long nowMillis = System.currentTimeMillis();

        now.setTimeInMillis(nowMillis);
        now.set(Calendar.HOUR_OF_DAY, hr);
        now.set(Calendar.MINUTE, mn);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Setting DAY_OF_WEEK moves within the current Calendar week and can land in the past.
        // Example: dw 7 (Saturday) at 19:30 with now Saturday 20:00 gives today 19:30, which has
        // passed, so 7 days are added and the alarm repeats weekly from next Saturday.
        if (mode == 1) {
            now.set(Calendar.DAY_OF_WEEK, dw);

            if (now.getTimeInMillis() <= nowMillis) {
                now.add(Calendar.DATE, 7);
            }

            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                now.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7,
                pendingIntent
            );

            return;
        }

        // Example: dw 21 at 19:00 on the 25th lands on the 21st of this month, which has passed,
        // so the month is advanced and the day set to 21 again. setWindow fires once within a
        // 60000 ms window, which is why onReceive re-arms this mode.
        if (mode == 2) {
            now.set(Calendar.DAY_OF_MONTH, dw);

            if (now.getTimeInMillis() <= nowMillis) {
                now.add(Calendar.MONTH, 1);
                now.set(Calendar.DAY_OF_MONTH, dw);
            }

            alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                now.getTimeInMillis(),
                60000L,
                pendingIntent
            );

            return;
        }

        // Daily case. Example: hr 13 with now 14:20 gives today 13:00, which has passed, so the
        // first trigger is tomorrow 13:00 and the alarm then repeats every INTERVAL_DAY.
        if (now.getTimeInMillis() <= nowMillis) {
            now.add(Calendar.DATE, 1);
        }

        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            now.getTimeInMillis(),
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        );
    }

    /**
     * Runs on every app creation and after boot. Ids 1 to 8 are only cancelled, and the events use
     * ids 9 and 101 to 107, so no new alarm falls in the range that onReceive discards.
     */
    public static void scheduleAllEvents(Context context) {
        if (context == null) {
            return;
        }

        ensureChannel(context);

        cancelEvent(context, 1);
        cancelEvent(context, 2);
        cancelEvent(context, 3);
        cancelEvent(context, 4);
        cancelEvent(context, 5);
        cancelEvent(context, 6);
        cancelEvent(context, 7);
        cancelEvent(context, 8);

        // The next three calls arm daily events at 13:00, 20:00 and 21:00.
        scheduleEvent(
            context,
            101,
            0,
            0,
            13,
            0,
            "Tranh Đoạt Mật Bảo đã mở (13:00 - 13:30), vào PK nhận quà ngay!"
        );

        scheduleEvent(
            context,
            9,
            0,
            0,
            20,
            0,
            "BOSS Thế Giới xuất hiện rồi, chậm chân là mất tiền đó nha!"
        );

        scheduleEvent(
            context,
            102,
            0,
            0,
            21,
            0,
            "Pokemon Nổi Loạn đã xuất hiện (21:00 - 21:30), mau vào dẹp loạn nhận Xu!"
        );

        // Weekly on Calendar day 7 (Saturday) at 19:30. The last event, id 107, is weekly on day 1
        // (Sunday) at 10:00.
        scheduleEvent(
            context,
            103,
            1,
            7,
            19,
            30,
            "Guild Chiến đã mở (19:30 Thứ 7), mau sát cánh cùng đồng đội chiếm cứ điểm!"
        );

        // Monthly one-shot alarms, re-armed on each delivery: the 21st at 19:00, the 14th at 10:00
        // and the 23rd at 10:00.
        scheduleEvent(
            context,
            104,
            2,
            21,
            19,
            0,
            "Champion League đã mở cổ vũ Chung Kết, vào cổ vũ tuyển thủ nhận quà ngay!"
        );

        scheduleEvent(
            context,
            105,
            2,
            14,
            10,
            0,
            "Đua Pet Phe Đoàn đã mở cổ vũ vòng chia nhóm, vào cổ vũ Pet nhận quà ngay!"
        );

        scheduleEvent(
            context,
            106,
            2,
            23,
            10,
            0,
            "Đua Pet Phe Đoàn đã mở cổ vũ Chung Kết, vào cổ vũ Pet vô địch ngay!"
        );

        scheduleEvent(
            context,
            107,
            1,
            1,
            10,
            0,
            "Bỏ phiếu Phe Đoàn đang mở (Chủ Nhật 05:00 - 20:00), vào bỏ phiếu chọn Đội Trưởng nhận quà!"
        );
    }

    /**
     * Handles both the boot-completed broadcast and the alarm broadcasts built by scheduleEvent.
     * The action tells them apart, since the alarm intents set no action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleAllEvents(context);
            return;
        }

        ensureChannel(context);

        // Các id 1..8 là báo thức cũ, chỉ hủy đi
        int notifId = intent.getIntExtra("id", 0);
        if (notifId >= 1 && notifId <= 8) {
            cancelEvent(context, notifId);
            return;
        }

        // An alarm with missing or empty text posts nothing and is not re-armed.
        String content = intent.getStringExtra("content");
        if (content == null || content.length() <= 0) {
            return;
        }

        // Báo thức theo tháng dùng setWindow (một lần), nên phải đặt lại
        int mode = intent.getIntExtra("mode", 0);
        // The fallbacks 21, 19 and 0 match the first monthly event and apply only when an extra is
        // missing.
        if (mode == 2) {
            int dw = intent.getIntExtra("dw", 21);
            int hr = intent.getIntExtra("hr", 19);
            int mn = intent.getIntExtra("mn", 0);
            scheduleEvent(context, notifId, mode, dw, hr, mn, content);
        }

        String title = intent.getStringExtra("title");
        if (title == null || title.length() <= 0) {
            title = "Kỷ Nguyên Thần Thú";
        }

        Intent openIntent = new Intent(context, GameApp.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The request code is the notification id, so each event gets its own tap PendingIntent
        // and UPDATE_CURRENT refreshes only that one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, openIntent, flags);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(title);
        builder.setContentText(content);
        // Uses the application's own icon as the small icon.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(content);
        builder.setStyle(style);

        int groupId = notifId;

        if (notifId >= 1 && notifId <= 3) {
            groupId = 1;
        }
        else if (notifId >= 5 && notifId <= 8) {
            groupId = 2;
        }

        // Posting under the same id replaces the earlier notification for that event instead of
        // stacking a new one.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(groupId, builder.build());
        }
    }
}
