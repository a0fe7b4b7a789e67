package com.brisaro.HOGame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Syncs against a CDN on 127.0.0.1, at the kntt.media.base that the build sets, serving this test's files. */
@RunWith(RobolectricTestRunner.class)
public class KNTTMediaSyncTest {

    private final Map<String, byte[]> served = new HashMap<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer cdn;
    private KNTTGameApp app;
    private File media;

    @Before
    public void startCdnAndGame() throws Exception {
        URI base = URI.create(System.getProperty("kntt.media.base"));
        cdn = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        cdn.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        cdn.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = Robolectric.buildActivity(KNTTGameApp.class).setup().get();
        media = new File(app.getFilesDir(), "kntt_media");
    }

    @After
    public void stopCdnAndForgetDownloads() {
        cdn.stop(0);
        // The media lists are process-wide; the next test starts from the bundled assets again.
        KNTTIntroManager.sVideos = null;
        KNTTIntroManager.sStatics = null;
    }

    private static String line(String kind, String name, byte[] data, String remoteName) throws Exception {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        return kind + " " + name + " " + md5 + " " + data.length + " " + remoteName + "\n";
    }

    private void serveManifest(String manifest) {
        served.put("manifest.txt", manifest.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void syncKeepsCopiesDownloadsAndCleansThenTheNextStartPlaysDownloads() throws Exception {
        byte[] bundled = KNTTMediaSync.readBytes(app.getAssets().open("kntt_intro/intro1.mp4"));
        byte[] fresh = "a fresh clip from the CDN".getBytes(StandardCharsets.UTF_8);
        served.put("fresh_v2.mp4", fresh);
        serveManifest("VER 2\n" + line("INTRO", "intro1.mp4", bundled, "intro1.mp4")
                + line("INTRO", "fresh.mp4", fresh, "fresh_v2.mp4"));
        File stale = new File(media, "kntt_intro/old.mp4");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        new KNTTMediaSync(app).run();

        File intro = new File(media, "kntt_intro");
        assertArrayEquals(bundled, KNTTMediaSync.readBytes(new FileInputStream(new File(intro, "intro1.mp4"))));
        assertArrayEquals(fresh, KNTTMediaSync.readBytes(new FileInputStream(new File(intro, "fresh.mp4"))));
        assertFalse(stale.exists());
        assertArrayEquals(served.get("manifest.txt"),
                KNTTMediaSync.readBytes(new FileInputStream(new File(media, "active.txt"))));

        MediaPlayer player = KNTTIntroManagerTest.startIntro(app, players);
        DataSource playing = shadowOf(player).getDataSource();
        assertTrue(playing.equals(DataSource.toDataSource(new File(intro, "intro1.mp4").getAbsolutePath()))
                || playing.equals(DataSource.toDataSource(new File(intro, "fresh.mp4").getAbsolutePath())));

        // The same manifest again: nothing is rewritten.
        long written = new File(intro, "fresh.mp4").lastModified();
        new File(intro, "fresh.mp4").setLastModified(written - 60000);
        new KNTTMediaSync(app).run();
        assertEquals(written - 60000, new File(intro, "fresh.mp4").lastModified());
    }

    @Test
    public void aFileWithTheWrongSizeOrMd5AbortsAndLeavesTheOldMediaActive() throws Exception {
        byte[] fresh = "a fresh clip from the CDN".getBytes(StandardCharsets.UTF_8);
        served.put("fresh_v2.mp4", "a broken download".getBytes(StandardCharsets.UTF_8));
        serveManifest("VER 2\n" + line("INTRO", "fresh.mp4", fresh, "fresh_v2.mp4"));

        new KNTTMediaSync(app).run();

        assertFalse(new File(media, "active.txt").exists());
        assertFalse(new File(media, "kntt_intro/fresh.mp4").exists());
    }
}
