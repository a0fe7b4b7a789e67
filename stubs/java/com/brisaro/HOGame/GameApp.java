package com.brisaro.HOGame;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.noiloai.bietdoi.R;

/**
 * Stand-in for the game's base activity, which the native engine and its renderer drive. The host
 * is not rebuilt: this keeps only the fields and methods the KNTT classes use, and its views are
 * plain placeholders.
 */
public class GameApp extends Activity {

    public Handler handler;
    public View m_WelcomLayout;
    public ImageView m_StartupBgImage;
    public ViewGroup m_StartupBGLayout;
    public View NewMapLoadingViewLayout;

    private FrameLayout mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        mRoot = new FrameLayout(this);
        m_WelcomLayout = new View(this);
        m_WelcomLayout.setBackgroundColor(Color.DKGRAY);
        mRoot.addView(m_WelcomLayout);
        setContentView(mRoot);
    }

    public void OpenSplashView() {
        m_WelcomLayout.setVisibility(View.VISIBLE);
    }

    public void OpenConnectingView() {
        FrameLayout layout = new FrameLayout(this);
        m_StartupBgImage = new ImageView(this);
        layout.addView(m_StartupBgImage);
        m_StartupBGLayout = layout;
        mRoot.addView(layout);
    }

    public void HideSplash() {
        if (m_StartupBGLayout != null) {
            mRoot.removeView(m_StartupBGLayout);
            m_StartupBGLayout = null;
            m_StartupBgImage = null;
        }
    }

    public void OpenNewMapLoadingView() {
        if (NewMapLoadingViewLayout == null) {
            FrameLayout layout = new FrameLayout(this);
            ImageView image = new ImageView(this);
            image.setId(R.id_2.bg_image);
            layout.addView(image);
            NewMapLoadingViewLayout = layout;
            mRoot.addView(layout);
        }
        NewMapLoadingViewLayout.setVisibility(View.VISIBLE);
    }

    public void destroyEGLSurface() {
    }

    /** The renderer is not rebuilt, so no frame is drawn. */
    public boolean swapBuffers() {
        return true;
    }
}
