package com.brisaro.HOGame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.noiloai.bietdoi.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class KNTTIntroManagerTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<KNTTGameApp> controller;
    private KNTTGameApp app;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(KNTTGameApp.class).setup();
        app = controller.get();
    }

    /** The TextureView that the intro added last to the startup views. */
    private static TextureView introView(KNTTGameApp app) {
        return (TextureView) app.m_StartupBGLayout.getChildAt(app.m_StartupBGLayout.getChildCount() - 1);
    }

    /** The engine opens the startup views, then the display makes the TextureView's surface available. */
    static MediaPlayer startIntro(KNTTGameApp app, List<MediaPlayer> players) {
        app.OpenConnectingView();
        introView(app).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 2400);
        shadowOf(Looper.getMainLooper()).idle();
        return players.get(players.size() - 1);
    }

    @Test
    public void splashViewHidesWelcomeLayout() {
        app.OpenSplashView();
        assertEquals(View.GONE, app.m_WelcomLayout.getVisibility());
    }

    @Test
    public void startupIntroPlaysLoopedMutedAndNextStartPicksTheOtherClip() {
        MediaPlayer first = startIntro(app, players);

        assertEquals(View.GONE, app.m_WelcomLayout.getVisibility());
        assertTrue(app.m_StartupBgImage.getDrawable() instanceof BitmapDrawable);
        assertEquals(ImageView.ScaleType.CENTER_CROP, app.m_StartupBgImage.getScaleType());
        assertEquals(State.STARTED, shadowOf(first).getState());
        assertTrue(first.isLooping());
        assertEquals(0f, shadowOf(first).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(first).getRightVolume(), 0f);
        // A portrait 1080x2400 view is widened to cover it with 16:9 video.
        float[] m = new float[9];
        introView(app).getTransform(new Matrix()).getValues(m);
        assertEquals((16f / 9f) / (1080f / 2400f), m[Matrix.MSCALE_X], 0.001f);
        assertEquals(1f, m[Matrix.MSCALE_Y], 0.001f);

        MediaPlayer second = startIntro(app, players);
        assertNotEquals(shadowOf(first).getDataSource(), shadowOf(second).getDataSource());
    }

    @Test
    public void splashHideWaitsForTheDeferredRunThenHides() {
        MediaPlayer player = startIntro(app, players);

        app.HideSplash();
        // Frames swapped while the renderer has no stage do not count as stage frames.
        for (int i = 0; i < 3; i++) assertTrue(app.swapBuffers());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertNotNull(app.m_StartupBGLayout);
        assertEquals(State.STARTED, shadowOf(player).getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(null, app.m_StartupBGLayout);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void mapLoadingSetsTheNextStaticAndRecyclesTheOld() {
        app.OpenNewMapLoadingView();
        ImageView image = app.NewMapLoadingViewLayout.findViewById(R.id_2.bg_image);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int firstColour = first.getPixel(0, 0);
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());

        app.OpenNewMapLoadingView();
        Bitmap second = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotSame(first, second);
        assertTrue(first.isRecycled());
        assertNotEquals(firstColour, second.getPixel(0, 0));
    }

    @Test
    public void lifecyclePausesRestartsAndReleasesThePlayer() {
        MediaPlayer player = startIntro(app, players);

        controller.pause();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        controller.resume();
        assertEquals(State.STARTED, shadowOf(player).getState());
        app.destroyEGLSurface();
        assertEquals(State.END, shadowOf(player).getState());

        player = startIntro(app, players);
        controller.pause().stop().destroy();
        assertEquals(State.END, shadowOf(player).getState());
    }
}
