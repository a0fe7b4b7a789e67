package com.brisaro.HOGame;

import android.app.Activity;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.noiloai.bietdoi.R;

/** Stand-in for the game's engine-driven base activity: only what the KNTT classes use. */
public class GameApp extends Activity {

    public Handler handler;
    public View m_WelcomLayout;
    public ImageView m_StartupBgImage;
    public ViewGroup m_StartupBGLayout;
    public ViewGroup NewMapLoadingViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        m_WelcomLayout = new View(this);
        setContentView(m_WelcomLayout);
    }

    public void OpenSplashView() {
        m_WelcomLayout.setVisibility(View.VISIBLE);
    }

    public void OpenConnectingView() {
        m_StartupBGLayout = new FrameLayout(this);
        m_StartupBgImage = new ImageView(this);
        m_StartupBGLayout.addView(m_StartupBgImage);
    }

    public void HideSplash() {
        m_StartupBGLayout = null;
        m_StartupBgImage = null;
    }

    public void OpenNewMapLoadingView() {
        if (NewMapLoadingViewLayout == null) {
            ImageView image = new ImageView(this);
            image.setId(R.id.bg_image);
            NewMapLoadingViewLayout = new FrameLayout(this);
            NewMapLoadingViewLayout.addView(image);
        }
    }

    public void destroyEGLSurface() {
    }

    public boolean swapBuffers() {
        return true;
    }
}
