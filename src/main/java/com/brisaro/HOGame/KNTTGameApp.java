/*
 * Extends GameApp so that it arms the event reminders on each creation, sends every activity
 * launch through KNTTWebOpen.interceptRegister, and forwards lifecycle, splash, loading-view and
 * GL events to KNTTIntroManager. Launches the interceptor declines go to GameApp unchanged, while
 * callSuperStartActivity skips the check.
 */
package com.brisaro.HOGame;

import android.content.Intent;
import android.os.Bundle;

/**
 * GameApp của riêng dự án KNTT.
 *
 * Ghi đè các hàm lifecycle cần thiết để chèn intro và chặn luồng mở web đăng ký.
 */
public class KNTTGameApp extends GameApp {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlarmReceiver.scheduleAllEvents(this);
    }

    /**
     * Launches nothing when interceptRegister reports the intent as handled, which includes the
     * case where it failed.
     */
    @Override
    public void startActivity(Intent intent) {
        if (!KNTTWebOpen.interceptRegister(this, intent)) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!KNTTWebOpen.interceptRegister(this, intent)) {
            super.startActivity(intent, options);
        }
    }

    /**
     * Calls the superclass directly, so KNTTWebOpen can start its browser intent without passing
     * back through the overrides above.
     */
    public void callSuperStartActivity(Intent intent) {
        super.startActivity(intent, null);
    }

    @Override
    public void destroyEGLSurface() {
        // GL context/surface bị hủy.
        KNTTIntroManager.onGlContextLost();
        super.destroyEGLSurface();
    }

    @Override
    public void OpenSplashView() {
        super.OpenSplashView();
        KNTTIntroManager.onSplashViewOpened(this);
    }

    @Override
    public void HideSplash() {
        // Không gọi super ở đây; phần gốc chạy qua callSuperHideSplash().
        KNTTIntroManager.onHideSplashRequested(this);
    }

    public void callSuperHideSplash() {
        super.HideSplash();
    }

    @Override
    public void OpenConnectingView() {
        super.OpenConnectingView();
        KNTTIntroManager.onStartupViewsCreated(this);
    }

    @Override
    public void OpenNewMapLoadingView() {
        super.OpenNewMapLoadingView();
        KNTTIntroManager.onMapLoadingOpened(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KNTTIntroManager.onActivityResume();
    }

    /**
     * The intro manager is told before the superclass pauses; on resume it is told after.
     */
    @Override
    protected void onPause() {
        KNTTIntroManager.onActivityPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        KNTTIntroManager.onActivityDestroy();
        super.onDestroy();
    }

    /**
     * The intro manager is called after every buffer swap, once the frame has been presented.
     */
    @Override
    public boolean swapBuffers() {
        boolean result = super.swapBuffers();
        KNTTIntroManager.onGlFrame(this);
        return result;
    }
}
