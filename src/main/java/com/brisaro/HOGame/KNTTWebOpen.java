/*
 * Checks whether an activity intent from the game points at the login, register or legacy shop
 * page, and if so launches the portal's login or register page itself instead. The browser intent
 * is marked with EXTRA_PASS so that its launch through KNTTGameApp is not intercepted again. On
 * hardware reported as android_x86_64 it instead uses a background thread to ask a helper on the
 * host, over HTTP on port 45829, to open the page.
 */
package com.brisaro.HOGame;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Chặn luồng đăng ký/đăng nhập của KNTT và mở trang web tương ứng.
 * Trên emulator x86_64 thì báo về máy host qua 10.0.2.2 để mở trang.
 */
public class KNTTWebOpen implements Runnable {
    private static final String DEFAULT_PATH = "dang-ky";
    private static final String LEGACY_SHOP_URL = "legacy-portal.example";
    private static final String LEGACY_LOGIN_URL = "portal.example/dang-nhap";
    /**
     * Boolean extra marking intents already rewritten here; interceptRegister lets them through.
     */
    private static final String EXTRA_PASS = "kntt_pass";
    /**
     * The default is the Android emulator's address for the host machine; a system property can
     * override it.
     */
    private static final String HOST = System.getProperty("kntt.host", "10.0.2.2");

    private final String mPath;

    public KNTTWebOpen(String path) {
        mPath = path;
    }

    /**
     * Được gọi ở KNTTGameApp.startActivity.
     *
     * @return true nếu đã chặn startActivity gốc vì app tự mở trình duyệt.
     */
    public static boolean interceptRegister(KNTTGameApp app, Intent intent) {
        try {
            if (app == null || intent == null) {
                return false;
            }

            if (intent.getBooleanExtra(EXTRA_PASS, false)) {
                return false;
            }

            // The target comes from the intent data, or else from a url string extra; intents with
            // neither pass through.
            String target = intent.getDataString();
            if (target == null) {
                target = intent.getStringExtra("url");
                if (target == null) {
                    return false;
                }
            }

            boolean loginIntent = target.contains(LEGACY_LOGIN_URL);
            boolean registerIntent = target.contains("/dang-ky");
            boolean legacyShopIntent = target.contains(LEGACY_SHOP_URL);

            if (!loginIntent && !registerIntent && !legacyShopIntent) {
                return false;
            }

            // Login wins when a target matches more than one pattern; a register match or a legacy
            // shop match both open the register path.
            String path;
            if (loginIntent) {
                path = "dang-nhap";
            }
            else {
                path = DEFAULT_PATH;
            }

            Log.i("KNTTIntro", "Open web register: https://portal.example/" + path);

            if ("android_x86_64".equals(Build.HARDWARE)) {
                new Thread(new KNTTWebOpen(path)).start();
                return true;
            }

            Uri uri = Uri.parse("https://portal.example/" + path);
            Intent web = new Intent(Intent.ACTION_VIEW, uri);
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.putExtra(EXTRA_PASS, true);
            app.callSuperStartActivity(web);
            return true;
        } catch (Throwable e) {
            Log.e("KNTTIntro", "Open web register error", e);
            return true;
        }
    }

    /**
     * Opening the input stream sends the GET request. The body is never read, and any connection
     * error, including the 1500 ms timeouts, is ignored.
     */
    @Override
    public void run() {
        try {
            URL url = new URL("http://" + HOST + ":45829/open-" + mPath);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(1500);
            connection.setUseCaches(false);
            InputStream inputStream = connection.getInputStream();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Throwable e) {
            // Bỏ qua lỗi kết nối.
        }
    }
}
