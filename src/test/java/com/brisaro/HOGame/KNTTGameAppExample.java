package com.brisaro.HOGame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.noiloai.bietdoi.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start: launches KNTTGameApp under Robolectric and plays the engine's and Android's part
 * in the order a running game would, printing what a player would see. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class KNTTGameAppExample {

    private final List<MediaPlayer> players = new ArrayList<>();
    private MediaPlayer player;

    private void show(String what) {
        System.out.println(">> " + what);
    }

    private String playerState() {
        return shadowOf(player).getState() + ", looping " + player.isLooping()
                + ", volume " + shadowOf(player).getLeftVolume();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startup(KNTTGameApp app) {
        player = KNTTIntroManagerTest.startIntro(app, players);
        show("poster on m_StartupBgImage: " + (app.m_StartupBgImage.getDrawable() instanceof BitmapDrawable));
        show("surface available, player: " + playerState());
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));

        ActivityController<KNTTGameApp> controller = Robolectric.buildActivity(KNTTGameApp.class).setup();
        KNTTGameApp app = controller.get();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        SimpleDateFormat vietnam = new SimpleDateFormat("EEE yyyy-MM-dd HH:mm");
        vietnam.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        show("KNTTGameApp resumed; reminders scheduled (Asia/Ho_Chi_Minh):");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            show("  id " + shadowOf(alarm.operation).getRequestCode() + " at " + vietnam.format(alarm.triggerAtTime)
                    + (alarm.interval == 0 ? ", once (monthly)" : ", every " + alarm.interval / 3600000 + " h"));
        }

        app.OpenSplashView();
        show("OpenSplashView: welcome layout visibility " + app.m_WelcomLayout.getVisibility() + " (8 = gone)");
        startup(app);

        app.HideSplash();
        show("HideSplash: startup views still shown: " + (app.m_StartupBGLayout != null));
        idle(1800);
        show("after 1800 ms: startup views shown: " + (app.m_StartupBGLayout != null) + ", player: " + playerState());
        for (int i = 0; i < 3; i++) app.swapBuffers();
        show("3 frames swapped: the stand-in renderer reports no stage, so the video stays off GL");

        for (int i = 0; i < 2; i++) {
            app.OpenNewMapLoadingView();
            ImageView image = app.NewMapLoadingViewLayout.findViewById(R.id_2.bg_image);
            show("map loading background colour #" + Integer.toHexString(
                    ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0)));
        }

        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/dang-ky")));
        show("register link opened: " + shadowOf(app).getNextStartedActivity().getDataString());
        ShadowBuild.setHardware("android_x86_64");
        app.startActivity(new Intent().putExtra("url", "https://portal.example/dang-nhap"));
        Thread.sleep(500);
        show("on the x86_64 emulator, login link sent to the host at " + System.getProperty("kntt.host")
                + ":45829; browser intents started: " + shadowOf(app).getNextStartedActivity());

        startup(app);
        controller.pause();
        show("paused, player: " + playerState());
        controller.resume();
        show("resumed, player: " + playerState());
        app.destroyEGLSurface();
        show("destroyEGLSurface, player: " + playerState());

        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(next);
        idle(0);
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        show("alarm fired, notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        shadowOf(alarms).getScheduledAlarms().forEach(alarm -> alarms.cancel(alarm.operation));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        show("BOOT_COMPLETED: " + shadowOf(alarms).getScheduledAlarms().size() + " reminders scheduled again");
        controller.pause().stop().destroy();
        show("destroyed, player: " + playerState());

        File active = new File(app.getFilesDir(), "kntt_media/active.txt");
        for (int i = 0; i < 40 && !active.isFile(); i++) Thread.sleep(250);
        show("media sync from " + System.getProperty("kntt.media.base") + ": active.txt written: " + active.isFile());
        show("next startup:");
        startup(Robolectric.buildActivity(KNTTGameApp.class).setup().get());
    }
}
