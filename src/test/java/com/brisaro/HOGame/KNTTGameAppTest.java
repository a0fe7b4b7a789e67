/*
 * Runs KNTTGameApp under Robolectric and checks each feature from outside: the startup intro video
 * and its hide, map loading images, the player's lifecycle handling, reminder alarms and
 * notifications, portal links and the media sync. launch() builds and resumes a fresh activity
 * before every test. At the same time, the shadow media player hooks record each created player,
 * so helpers such as startIntro can return the newest one. Time moves only when idle() advances
 * the main looper, which is how delayed hides and broadcast deliveries are reached. Alarms are
 * read back through the shadow alarm manager, keyed by request code, and the sync test serves its
 * files from a local HTTP server.
 */
package com.brisaro.HOGame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.ImageView;
import com.noiloai.bietdoi.R;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class KNTTGameAppTest {

    /**
     * Filled in creation order by the create listener set in launch(); startIntro relies on the
     * last entry being the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so tests can drive pause, resume, stop and destroy on the same activity that app points
     * to.
     */
    private ActivityController<KNTTGameApp> controller;
    private KNTTGameApp app;

    @Before
    public void launch() {
        // Every data source reports a 1000 ms duration and no preparation delay, so a player is
        // prepared as soon as the looper runs its queued work.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume, so each test begins on a
        // resumed, visible activity.
        controller = Robolectric.buildActivity(KNTTGameApp.class).setup();
        app = controller.get();
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task due by then; idle(0)
     * only drains what is already queued.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The engine opens the startup views, then the display makes the intro's TextureView surface available. */
    private MediaPlayer startIntro(KNTTGameApp app) {
        app.OpenConnectingView();
        // Index 1 because OpenConnectingView puts the poster ImageView at index 0 first; 1080 by
        // 2400 is the surface size the crop scale in the intro test is worked from.
        introView(app).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2400);
        // Lets the posted prepare and start run before the newest player is taken.
        idle(0);
        return players.get(players.size() - 1);
    }

    private static TextureView introView(KNTTGameApp app) {
        return (TextureView) app.m_StartupBGLayout.getChildAt(1);
    }

    /**
     * Paths are looked up in bodies at request time, so a later put changes what the next request
     * gets; an unknown path gets 404 with no body, as length -1 means.
     */
    private static HttpServer serve(int port, Map<String, byte[]> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void splashViewHidesWelcomeLayout() {
        app.OpenSplashView();
        assertEquals(View.GONE, app.m_WelcomLayout.getVisibility());
    }

    @Test
    public void startupIntroPlaysLoopedMutedCentreCroppedAndTheNextStartTheOtherClip() {
        MediaPlayer first = startIntro(app);

        assertEquals(View.GONE, app.m_WelcomLayout.getVisibility());
        assertTrue(app.m_StartupBgImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(STARTED, shadowOf(first).getState());
        assertTrue(first.isLooping());
        // Both channel volumes summing to zero means the intro is muted.
        assertEquals(0f, shadowOf(first).getLeftVolume() + shadowOf(first).getRightVolume(), 0f);
        // Centre-cropped: 16:9 video widened (16/9) / (1080/2400) times.
        float[] m = new float[9];
        introView(app).getTransform(null).getValues(m);
        // 1.778 / 0.45 = 3.951, checked to within 0.01.
        assertEquals(3.95f, m[Matrix.MSCALE_X], 0.01f);
        // A second startIntro creates a new player, which must have been given the other clip's
        // source.
        assertNotEquals(shadowOf(first).getDataSource(), shadowOf(startIntro(app)).getDataSource());
    }

    @Test
    public void splashHideWaitsForTheDeferredRunThenHides() {
        MediaPlayer player = startIntro(app);

        app.HideSplash();
        // Frames swapped with no stage do not count.
        for (int i = 0; i < 3; i++) assertTrue(app.swapBuffers());
        // The startup views must still exist 1700 ms after HideSplash and be gone by 1800 ms,
        // which bounds when the deferred hide runs.
        idle(1700);
        assertNotNull(app.m_StartupBGLayout);
        idle(100);
        assertNull(app.m_StartupBGLayout);
        // END shows the player was released together with the views.
        assertEquals(END, shadowOf(player).getState());
    }

    @Test
    public void mapLoadingSetsTheNextStaticAndRecyclesTheOld() {
        app.OpenNewMapLoadingView();
        ImageView image = app.NewMapLoadingViewLayout.findViewById(R.id.bg_image);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Read now, since the first bitmap is expected to be recycled by the second call and can
        // no longer be sampled after it.
        int firstColour = first.getPixel(0, 0);
        // The layout is created only once, so this call reuses the same ImageView held in image.
        app.OpenNewMapLoadingView();

        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertTrue(first.isRecycled());
        assertNotEquals(firstColour, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void lifecyclePausesRestartsAndReleasesThePlayer() {
        MediaPlayer player = startIntro(app);

        controller.pause();
        assertEquals(PAUSED, shadowOf(player).getState());
        controller.resume();
        assertEquals(STARTED, shadowOf(player).getState());
        // Losing the EGL surface alone must release the player, with no lifecycle call.
        app.destroyEGLSurface();
        assertEquals(END, shadowOf(player).getState());
        // A fresh intro player is started so that release on activity destruction is checked on
        // its own.
        player = startIntro(app);
        controller.pause().stop().destroy();
        assertEquals(END, shadowOf(player).getState());
    }

    private Map<Integer, ScheduledAlarm> alarms() {
        Map<Integer, ScheduledAlarm> alarms = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Keyed by each PendingIntent's request code in a TreeMap, so the map iterates in id
            // order; two alarms with one code leave only the later one.
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        }
        return alarms;
    }

    /** The alarm's next time, as pattern formats it in Asia/Ho_Chi_Minh. */
    private String firesAt(int id, String pattern) {
        // Locale.US keeps day names such as Sat the same whatever the machine's locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
        return format.format(alarms().get(id).triggerAtTime);
    }

    @Test
    public void gameStartCancelsLegacyAlarmsAndSchedulesEveryReminder() {
        // Scheduled before a second launch; only the eight ids checked below may remain
        // afterwards, so whatever this schedules must be cancelled by that launch.
        AlarmReceiver.scheduleEvent(app, 3, 0, 0, 8, 0, "legacy");
        Robolectric.buildActivity(KNTTGameApp.class).setup();

        Map<Integer, Long> days = new TreeMap<>();
        // Whole days per repeat: 1 is daily, 7 weekly, and 0 is any interval shorter than a day,
        // since the division truncates.
        alarms().forEach((id, alarm) -> days.put(id, alarm.interval / AlarmManager.INTERVAL_DAY));
        assertEquals("{9=1, 101=1, 102=1, 103=7, 104=0, 105=0, 106=0, 107=7}", days.toString());
        assertEquals("13:00", firesAt(101, "HH:mm"));
        assertEquals("Sat 19:30", firesAt(103, "EEE HH:mm"));
        assertEquals("21 19:00", firesAt(104, "d HH:mm"));
        // The reminders need this channel to exist once the activity has started.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("kntt_notify"));
    }

    @Test
    public void firedMonthlyReminderIsPostedAndReArmedWhileLegacyIdsAndEmptyContentPostNothing() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // A legacy id and an empty content must each be dropped before anything is posted.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("id", 5).putExtra("content", "legacy"));
        new AlarmReceiver().onReceive(app, new Intent().putExtra("id", 102).putExtra("content", ""));
        assertEquals(0, notifications.size());

        ScheduledAlarm monthly = alarms().get(104);
        // Firing sends the alarm's PendingIntent; idle(0) then delivers the broadcast to the
        // receiver.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(monthly);
        idle(0);

        // The notification is posted under the same id as its alarm.
        Notification posted = notifications.getNotification(104);
        Bundle extras = posted.extras;
        assertEquals("Kỷ Nguyên Thần Thú: Champion League đã mở cổ vũ Chung Kết, vào cổ vũ tuyển thủ nhận quà ngay!",
                extras.get(Notification.EXTRA_TITLE) + ": " + extras.get(Notification.EXTRA_TEXT));
        // The expanded text must repeat the body.
        assertEquals(extras.get(Notification.EXTRA_TEXT), extras.get(Notification.EXTRA_BIG_TEXT));
        assertEquals(GameApp.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // A different ScheduledAlarm under 104 shows the receiver scheduled the next occurrence.
        assertNotSame(monthly, alarms().get(104));
    }

    @Test
    public void bootCompletedSchedulesEveryReminderAgain() {
        // Clearing every alarm first makes the count below come only from the boot broadcast.
        alarms().values().forEach(alarm -> app.getSystemService(AlarmManager.class).cancel(alarm.operation));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        // Eight is the same set of ids that a launch schedules in
        // gameStartCancelsLegacyAlarmsAndSchedulesEveryReminder.
        assertEquals(8, alarms().size());
    }

    private String opened(Intent request) {
        app.startActivity(request);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Null when nothing was started; otherwise action and data, with null printed for a
        // missing action.
        return opened == null ? null : opened.getAction() + " " + opened.getDataString();
    }

    @Test
    public void registerAndLoginLinksOpenThePortalPagesOrAskTheEmulatorsHost() throws Exception {
        Intent register = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/dang-ky?from=game"));
        String view = Intent.ACTION_VIEW + " https://portal.example/";
        assertEquals(view + "dang-ky", opened(register));
        // A url extra from another host still maps to the register page.
        assertEquals(view + "dang-ky", opened(new Intent().putExtra("url", "http://legacy-portal.example/shop")));
        assertEquals(view + "dang-nhap", opened(new Intent().putExtra("url", "https://portal.example/dang-nhap")));
        // An intent with data but no action is started with its action still null and its data
        // unchanged.
        assertEquals("null https://portal.example/news", opened(new Intent().setData(Uri.parse("https://portal.example/news"))));

        // Listens on the emulator host's port; on x86_64 hardware no activity starts, and a GET
        // /open-dang-ky request must arrive here instead.
        try (ServerSocket host = new ServerSocket(45829, 1, InetAddress.getByName("127.0.0.1"))) {
            ShadowBuild.setHardware("android_x86_64");
            assertNull(opened(register));
            // The timeout makes accept fail after 5 seconds instead of hanging when no request
            // comes.
            host.setSoTimeout(5000);
            assertTrue(new Scanner(host.accept().getInputStream()).nextLine().startsWith("GET /open-dang-ky "));
        }
    }

    @Test
    public void syncChecksEachFileCopiesDownloadsAndCleansThenTheNextStartPlaysIt() throws Exception {
        // Each INTRO line names the local file, a check value, a size and the file on the server;
        // intro1.jpg must end up 584 bytes long, and new_v2.mp4 is saved as new.mp4.
        String manifest = "VER 2\nINTRO intro1.jpg fcbe9f6922a0fe8100499c2a0605aa5a 584 intro1.jpg\n"
                + "INTRO new.mp4 76010858c8362d7302ef5f9436aa6639 5 new_v2.mp4\n";
        Map<String, byte[]> cdn = new HashMap<>(Map.of("/manifest.txt", manifest.getBytes(), "/new_v2.mp4", "broke".getBytes()));
        // The server takes the port from the kntt.media.base system property, which is where the
        // sync fetches from.
        HttpServer server = serve(URI.create(System.getProperty("kntt.media.base")).getPort(), cdn);
        File intro = new File(app.getFilesDir(), "kntt_media/kntt_intro");
        intro.mkdirs();
        // No manifest line names this file, so the sync must delete it.
        new File(intro, "old.mp4").createNewFile();

        new KNTTMediaSync(app).run();
        // With the first body of new_v2.mp4, this run must not write active.txt; the second run,
        // after the body changes, writes it with the manifest's exact text.
        assertFalse(new File(intro, "../active.txt").exists());
        cdn.put("/new_v2.mp4", "fresh".getBytes());
        new KNTTMediaSync(app).run();

        assertEquals(584, new File(intro, "intro1.jpg").length());
        assertEquals("fresh", Files.readString(new File(intro, "new.mp4").toPath()));
        assertFalse(new File(intro, "old.mp4").exists());
        assertEquals(manifest, Files.readString(new File(intro, "../active.txt").toPath()));
        // Stopping the server first proves that the next intro plays from the synced file on disk.
        server.stop(0);
        assertEquals(DataSource.toDataSource(intro + "/new.mp4"), shadowOf(startIntro(app)).getDataSource());
        // The media lists are process-wide; the next test starts from the bundled assets again.
        KNTTIntroManager.sVideos = null;
    }

    /** The README's start, left out of the test run: the engine's and Android's part in a running game's order. */
    @Test
    public void example() throws Exception {
        // Robolectric's log lines go to stdout, interleaved in order with the show lines.
        ShadowLog.stream = System.out;
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.getScheduledAlarms().forEach(alarm -> show("reminder", new Date(alarm.triggerAtTime), alarm.interval));
        app.OpenSplashView();
        show("OpenSplashView: welcome layout", app.m_WelcomLayout.getVisibility());
        MediaPlayer player = startIntro(app);
        show("OpenConnectingView: poster", app.m_StartupBgImage.getDrawable(), shadowOf(player).getState());
        app.HideSplash();
        app.swapBuffers();
        // 1800 ms is past the point where splashHideWaitsForTheDeferredRunThenHides expects the
        // startup views to be gone.
        idle(1800);
        show("HideSplash, 1800 ms: startup views", app.m_StartupBGLayout, shadowOf(player).getState());
        app.OpenNewMapLoadingView();
        app.OpenNewMapLoadingView();
        show("two map loads, register link", opened(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/dang-ky"))));
        ShadowBuild.setHardware("android_x86_64");
        show("login link on the x86_64 emulator", opened(new Intent().putExtra("url", "https://portal.example/dang-nhap")));
        player = startIntro(app);
        controller.pause();
        Object paused = shadowOf(player).getState();
        controller.resume();
        show("intro again, pause, resume", paused, shadowOf(player).getState());
        app.destroyEGLSurface();
        show("destroyEGLSurface", shadowOf(player).getState());
        // Fires whichever reminder is due first.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        show("alarm, BOOT_COMPLETED", shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(), alarms.getScheduledAlarms().size());
        controller.pause().stop().destroy();
        // Passes real time, which idle does not, for work running outside the main looper.
        Thread.sleep(5000);
        show("media synced, next startup", shadowOf(startIntro(Robolectric.buildActivity(KNTTGameApp.class).setup().get())).getState());
    }

    private static void show(Object... what) {
        // Prints the values as one bracketed list after a >> marker.
        System.out.println(">> " + Arrays.asList(what));
    }
}
