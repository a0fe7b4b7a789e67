/*
 * Shows a muted, looping intro video behind the startup screen and rotates background images on
 * the map loading view. Static entry points called from the app's lifecycle and render loop drive
 * one reused instance. onStartupViewsCreated picks a video, shows its poster and adds a
 * TextureView whose surface starts a MediaPlayer. onGlFrame polls nativeQueryStage; once it
 * returns a texture id, it moves the player's output onto a SurfaceTexture in a second EGL context
 * that shares objects with the caller's, and draws each new frame into that texture through a
 * framebuffer. Hiding the splash waits until two frames reach the stage or a delay passes.
 */
package com.brisaro.HOGame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.noiloai.bietdoi.R;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Plays the intro video behind the startup views, first on a TextureView and then,
 * once the native side reports a stage texture, into that texture through a shared EGL context.
 */
public class KNTTIntroManager
        implements TextureView.SurfaceTextureListener,
                   MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnErrorListener,
                   SurfaceTexture.OnFrameAvailableListener,
                   Runnable
{
    // ========================================================================
    // Native
    // ========================================================================
    private static boolean sNativeReady = false;
    /**
     * Read only by onGlFrame: zero or negative means no stage texture is available, and a positive
     * value is narrowed to an int texture id.
     */
    public native static long nativeQueryStage();

    // ========================================================================
    // Singleton / static state
    // ========================================================================
    private static KNTTIntroManager sInst;
    /**
     * Set before the sync thread starts, so the thread is started at most once per process even if
     * starting it throws.
     */
    private static boolean sSyncStarted = false;

    /**
     * Filled lazily by listMediaItems; null means not listed yet or listing failed, and the next
     * caller that finds null lists again.
     */
    public volatile static String[] sVideos;
    public volatile static String[] sStatics;
    /**
     * A leading "/" marks an absolute downloaded file, otherwise an asset path. While null,
     * startup adds no video, hide requests hide at once and onGlFrame does nothing.
     */
    private static String sCurrentVideo;
    /**
     * Derived from the video path by replacing ".mp4" with ".jpg", so a poster is looked up beside
     * its video.
     */
    private static String sCurrentPoster;

    private KNTTGameApp mApp;

    // ========================================================================
    // TextureView / MediaPlayer
    // ========================================================================
    private TextureView mTextureView;
    private Surface mUiSurface;
    private MediaPlayer mPlayer;
    /**
     * Remembers an activity pause so onPrepared does not start a player that finished preparing
     * while paused.
     */
    private boolean mPaused;
    /**
     * Playback may only start after preparation; resumeInternal checks this flag, and onPrepared
     * starts players that were not ready yet.
     */
    private boolean mPrepared;
    /**
     * Marks that the GL surface already received a fresh player, so the 450 ms watchdog in
     * onGlFrame restarts at most once per stage texture.
     */
    private boolean mDidFallback;
    /**
     * Pending start position in milliseconds, applied and cleared by onPrepared.
     */
    private int mSeekTargetMs;

    // ========================================================================
    // Shared EGL state
    // ========================================================================
    private boolean mInGlMode;
    /**
     * Stage texture the GL setup was last done for; a different id from the native query triggers
     * a new setup.
     */
    private int mStageTexId;
    /**
     * Frames drawn into the stage since entering GL mode; two is the threshold for hiding the
     * splash early.
     */
    private int mGlFramesBlitted;
    private int mFboId;
    private int[] mScratchInts = new int[20];
    private EGLDisplay mEglDpy;
    /**
     * Caller's context and surfaces, captured on each enterSharedEgl so leaveSharedEgl can make
     * them current again.
     */
    private EGLContext mUe3Ctx;
    private EGLSurface mUe3Draw;
    private EGLSurface mUe3Read;
    /**
     * 1x1 pbuffer and shared context, created once and reused until stopGlAndPlayer clears them.
     */
    private EGLSurface mPbufSurf;
    private EGLContext mSharedCtx;

    // ========================================================================
    // Blit
    // ========================================================================
    private int mOesTexId;
    private int mProgram;
    private int mPosLoc, mTexLoc, mMatLoc, mSampLoc;
    private FloatBuffer mQuadBuf;
    /**
     * Filled from SurfaceTexture.getTransformMatrix and applied to texture coordinates in the
     * vertex shader.
     */
    private float[] mStMatrix = new float[16];
    private Surface mGlSurface;
    private SurfaceTexture mGlSurfaceTex;
    /**
     * Set by onFrameAvailable and consumed by onGlFrame; volatile so the write is visible to
     * whichever thread calls onGlFrame.
     */
    private volatile boolean mFrameAvailable;

    // ========================================================================
    // Signal / hide
    // ========================================================================
    private volatile boolean mHideRequested;
    /**
     * Guards run(), so the splash is hidden once per startup even if both the delayed post and the
     * frame-count post arrive.
     */
    private boolean mHideDone;
    private long mGlStartTimeMs;
    /**
     * Set when the stage texture disappears during GL mode, so the next stage appearance picks a
     * new video before playing.
     */
    private boolean mNeedPickOnNextLogin;

    // ========================================================================
    // Public API
    // ========================================================================
    public static void onStartupViewsCreated(KNTTGameApp app) {
        try {
            // ensureInit picks the next video on every call, so each startup screen advances the
            // video bag.
            ensureInit(app);
            if (sCurrentVideo == null) return;

            KNTTIntroManager m = sInst;
            // The instance is reused across startups, which is why every per-startup flag is reset
            // below.
            if (m == null) { m = new KNTTIntroManager(); sInst = m; }

            m.mApp = app;
            m.mHideRequested = false;
            m.mHideDone = false;
            m.mInGlMode = false;
            m.mDidFallback = false;
            m.mPaused = false;
            m.mNeedPickOnNextLogin = false;
            m.mGlFramesBlitted = 0;
            m.mStageTexId = 0;

            if (app.m_WelcomLayout != null) app.m_WelcomLayout.setVisibility(View.GONE);

            // Poster
            try {
                // The poster fills the background until video frames render; any decode failure is
                // swallowed so the video still starts.
                if (app.m_StartupBgImage != null) {
                    String poster = sCurrentPoster;
                    if (poster != null) {
                        Bitmap bmp = null;
                        if (poster.startsWith("/")) {
                            bmp = BitmapFactory.decodeFile(poster);
                        } else {
                            InputStream is = app.getAssets().open(poster);
                            bmp = BitmapFactory.decodeStream(is);
                            is.close();
                        }
                        if (bmp != null) {
                            app.m_StartupBgImage.setImageBitmap(bmp);
                            app.m_StartupBgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            } catch (Throwable th) {}

            // The manager is the TextureView's listener, so playback starts in
            // onSurfaceTextureAvailable once the view has a surface.
            if (app.m_StartupBGLayout != null) {
                TextureView tv = new TextureView(app);
                tv.setSurfaceTextureListener(m);
                m.mTextureView = tv;
                app.m_StartupBGLayout.addView(tv,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Throwable t) { Log.e("KNTTIntro", "onStartupViewsCreated err", t); }
    }

    public static void onHideSplashRequested(KNTTGameApp app) {
        // With an active intro, hiding is deferred to run(): posted now if two frames already
        // reached the stage, otherwise after 1800 ms, and onGlFrame may post it sooner. Without a
        // handler, or without the native library or a video, the splash hides immediately.
        KNTTIntroManager m = sInst;
        if (m != null && sNativeReady && sCurrentVideo != null) {
            m.mHideRequested = true;
            Handler h = app.handler;
            if (h != null) {
                if (m.mGlFramesBlitted >= 2) h.post(m);
                else h.postDelayed(m, 1800);
            } else {
                app.callSuperHideSplash();
            }
        } else {
            if (m != null) m.releasePlayerOnly();
            app.callSuperHideSplash();
        }
    }

    public static void onMapLoadingOpened(KNTTGameApp app) {
        try {
            // Picks from the "bg" bag, kept apart from the "vid" bag, and puts the image into
            // bg_image of the map loading layout.
            ensureStatics(app);
            String[] s = sStatics;
            if (s == null) return;
            String path = pickNextFromBag(app, s, "bg");
            if (path == null) return;

            View v = app.NewMapLoadingViewLayout;
            if (v == null) return;
            int id = R.id.bg_image;
            // Guards against a zero resource id, which findViewById would not match.
            if (id == 0) return;
            View iv = v.findViewById(id);
            if (iv == null || !(iv instanceof ImageView)) return;
            ImageView img = (ImageView) iv;

            Bitmap bmp = null;
            if (path.startsWith("/")) {
                bmp = BitmapFactory.decodeFile(path);
            } else {
                InputStream is = app.getAssets().open(path);
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            }
            if (bmp != null) {
                Drawable prev = img.getDrawable();
                img.setImageBitmap(bmp);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Recycles the replaced bitmap only if it is a different, live bitmap, so the one
                // just set is never recycled.
                if (prev != null && prev instanceof BitmapDrawable) {
                    Bitmap old = ((BitmapDrawable) prev).getBitmap();
                    if (old != null && old != bmp && !old.isRecycled()) old.recycle();
                }
                Log.i("KNTTIntro", path);
            }
        } catch (Throwable t) { Log.e("KNTTIntro", "onMapLoadingOpened err", t); }
    }

    public static void onSplashViewOpened(KNTTGameApp app) {
        try {
            if (app.m_WelcomLayout != null) app.m_WelcomLayout.setVisibility(View.GONE);
        } catch (Throwable t) {}
    }

    public static void onGlFrame(KNTTGameApp app) {
        try {
            // Called per GL frame: query the stage, set up or tear down, run the watchdog, then
            // draw any pending frame.
            if (!sNativeReady) return;
            KNTTIntroManager m = sInst;
            if (m == null || sCurrentVideo == null) return;

            long qr = nativeQueryStage();
            if (qr <= 0) {
                // Losing the stage during GL mode destroys the player, surfaces and shared EGL
                // objects, and flags a new pick for the next stage.
                if (m.mInGlMode) { m.mNeedPickOnNextLogin = true; m.stopGlAndPlayer(true); }
                return;
            }
            int texId = (int)qr;
            // Catches a positive query result whose low 32 bits are zero after narrowing.
            if (texId == 0) return;

            if (!m.mInGlMode || m.mStageTexId != texId) {
                // After the teardown above mPlayer is null, so handoffPlayerToGl starts a fresh
                // player on the newly picked video.
                if (m.mNeedPickOnNextLogin) {
                    m.mNeedPickOnNextLogin = false;
                    pickNextVideo(app);
                }
                // Must run before handoffPlayerToGl, because it creates the mGlSurface the handoff
                // draws into.
                m.initGlForStage(texId);
                m.mStageTexId = texId;
                m.mInGlMode = true;
                m.mDidFallback = false;
                m.mGlFramesBlitted = 0;
                m.mGlStartTimeMs = SystemClock.uptimeMillis();
                m.handoffPlayerToGl();
            }

            if (m.mGlFramesBlitted == 0 && !m.mDidFallback) {
                // Watchdog: if no frame was drawn 450 ms after entering GL mode, restart the
                // player on the GL surface at its current position, once per stage.
                if (SystemClock.uptimeMillis() - m.mGlStartTimeMs > 450) m.fallbackRestartOnGl();
            }

            if (m.mFrameAvailable) {
                m.mFrameAvailable = false;
                m.blitOesToStageFbo();
                m.mGlFramesBlitted++;
                // Posting run() here can beat the 1800 ms delay from onHideSplashRequested;
                // mHideDone makes the later post a no-op.
                if (m.mGlFramesBlitted >= 2 && m.mHideRequested && !m.mHideDone) {
                    Handler h = app.handler;
                    if (h != null) h.post(m);
                }
            }
        } catch (Throwable t) {}
    }

    public static void onGlContextLost() {
        KNTTIntroManager m = sInst;
        // Tears down with destroyEgl false, so no EGL call is made and the next initGlForStage
        // creates a new shared context and pbuffer.
        if (m != null) m.stopGlAndPlayer(false);
    }

    public static void onActivityPause() {
        KNTTIntroManager m = sInst;
        if (m != null) m.pauseInternal();
    }

    public static void onActivityResume() {
        KNTTIntroManager m = sInst;
        if (m != null) m.resumeInternal();
    }

    public static void onActivityDestroy() {
        KNTTIntroManager m = sInst;
        if (m != null) m.stopGlAndPlayer(false);
    }

    // ========================================================================
    // TextureView / MediaPlayer callbacks
    // ========================================================================
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        try {
            // Starts UI playback only outside GL mode; in GL mode the player already draws into
            // the GL surface.
            applyCenterCrop(w, h);
            if (!mInGlMode) {
                Surface s = new Surface(st);
                mUiSurface = s;
                startMediaPlayer(s, 0);
            }
        } catch (Throwable t) {}
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) { applyCenterCrop(w, h); }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Returning true lets the TextureView release its SurfaceTexture; only the Surface made
        // from it is released here.
        try { if (mUiSurface != null) { Surface s = mUiSurface; mUiSurface = null; s.release(); } }
        catch (Throwable t) {}
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    @Override
    public void onFrameAvailable(SurfaceTexture st) { mFrameAvailable = true; }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized(this) {
            // Ignores callbacks from replaced players. Example: fallback at 3200 ms sets
            // mSeekTargetMs to 3200; here it seeks to 3200, clears the target, and starts unless
            // paused.
            try { if (mPlayer != mp) return; mPrepared=true; int t=mSeekTargetMs; if(t>0){mSeekTargetMs=0;mp.seekTo(t);} if(!mPaused)mp.start(); }
            catch(Throwable x){}
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int w, int e) {
        Log.w("KNTTIntro", "MediaPlayer error");
        // Errors are only logged; returning true marks them handled, so MediaPlayer does not go on
        // to call a completion listener.
        return true;
    }

    // ========================================================================
    // Internal state
    // ========================================================================
    public void resumeInternal() {
        synchronized(this) {
            // An unprepared player is not started here; onPrepared starts it later because mPaused
            // is now false.
            try { mPaused=false; if(mPlayer!=null&&mPrepared)mPlayer.start(); } catch(Throwable t){}
        }
    }

    public void pauseInternal() {
        synchronized(this) {
            try { mPaused=true; MediaPlayer p=mPlayer; if(p!=null&&p.isPlaying())p.pause(); }
            catch(Throwable t){}
        }
    }

    public void startMediaPlayer(Surface surface, int seekMs) {
        synchronized(this) {
            try {
                // The current player is released first, even when a missing surface, app or video
                // then returns with no player.
                releasePlayerOnly();
                if(surface==null) return; KNTTGameApp app=mApp;
                if(app==null) return; String v=sCurrentVideo;
                if(v==null) return; mSeekTargetMs=seekMs;
                MediaPlayer mp;
                // Assets are opened through a descriptor with offset and length; absolute paths
                // are passed directly.
                if(v.startsWith("/")){mp=new MediaPlayer();mp.setDataSource(v);}
                else{AssetFileDescriptor afd=app.getAssets().openFd(v);mp=new MediaPlayer();mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());afd.close();}
                mp.setSurface(surface); mp.setLooping(true);
                // mPrepared is cleared before prepareAsync, so resumeInternal cannot start the new
                // player before onPrepared.
                mp.setVolume(0f,0f); mp.setOnErrorListener(this); mp.setOnPreparedListener(this); mPrepared=false; mPlayer=mp; mp.prepareAsync();
            } catch(Throwable t){Log.e("KNTTIntro","startMediaPlayer err",t);}
        }
    }

    @Override public void run() {
        try {
            // Runs on the handler. Clearing mTextureView stops applyCenterCrop; the player is kept
            // in GL mode, where it keeps feeding the stage texture.
            if(!mHideDone){mHideDone=true;mTextureView=null;if(!mInGlMode)releasePlayerOnly();KNTTGameApp a=mApp;if(a!=null)a.callSuperHideSplash();}
        } catch(Throwable t){}
    }

    public void handoffPlayerToGl() {
        synchronized(this) {
            try {
                // Without the GL surface nothing changes and the player keeps its current target.
                Surface g=mGlSurface; if(g==null)return;
                MediaPlayer p=mPlayer;
                if(p!=null){
                    // Position is read before switching surfaces; if any step throws, a new player
                    // starts on the GL surface at that position (0 if the read failed). Both
                    // restart paths set mDidFallback so the watchdog does not restart again.
                    int cur=0; try{cur=p.getCurrentPosition();p.setSurface(g);if(!p.isPlaying())p.start();}
                    catch(Throwable t){mDidFallback=true;startMediaPlayer(g,cur);}
                } else {mDidFallback=true;startMediaPlayer(g,0);}
            } catch(Throwable t){}
        }
    }

    public void fallbackRestartOnGl() {
        synchronized(this) {
            try {
                mDidFallback=true; Surface g=mGlSurface; if(g==null)return; int cur=0;
                // A failed position read leaves cur at 0, so playback restarts from the beginning.
                MediaPlayer p=mPlayer; if(p!=null){try{cur=p.getCurrentPosition();}catch(Throwable x){}}
                startMediaPlayer(g,cur);
            } catch(Throwable t){}
        }
    }

    public void releasePlayerOnly() {
        synchronized(this) {
            try {
                MediaPlayer p=mPlayer;
                // mPlayer is cleared first so a late onPrepared from this player is ignored;
                // release still runs if setSurface or stop throws.
                if(p!=null){mPlayer=null;try{p.setSurface(null);p.stop();}catch(Throwable x){}p.release();}
            } catch(Throwable t){}
        }
    }

    // Without destroyEgl the EGL handles are only forgotten, not destroyed.
    public void stopGlAndPlayer(boolean destroyEgl) {
        try {
            // The player is released before the surface it draws into; ids reset to 0 make
            // initGlForStage generate new names and a new program.
            releasePlayerOnly(); mInGlMode=false; mFrameAvailable=false; mStageTexId=0; mGlFramesBlitted=0;
            Surface g=mGlSurface; if(g!=null){mGlSurface=null;g.release();}
            SurfaceTexture st=mGlSurfaceTex; if(st!=null){mGlSurfaceTex=null;st.release();}
            if(destroyEgl){EGL10 egl=(EGL10)EGLContext.getEGL();EGLDisplay d=mEglDpy;if(d!=null){EGLSurface ps=mPbufSurf;if(ps!=null)egl.eglDestroySurface(d,ps);EGLContext sc=mSharedCtx;if(sc!=null)egl.eglDestroyContext(d,sc);}}
            mPbufSurf=null;mSharedCtx=null;mOesTexId=0;mFboId=0;mProgram=0;
        } catch(Throwable t){}
    }

    // ========================================================================
    // Shared EGL
    // ========================================================================
    public boolean enterSharedEgl() {
        try {
            // Must run where the caller's context is current; returns false when none is current.
            // Each call recaptures the caller's state.
            EGL10 egl=(EGL10)EGLContext.getEGL(); EGLDisplay dpy=egl.eglGetCurrentDisplay();
            EGLContext ctx=egl.eglGetCurrentContext(); EGLSurface draw=egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
            EGLSurface read=egl.eglGetCurrentSurface(EGL10.EGL_READ); if(dpy==null||ctx==null)return false;
            mEglDpy=dpy;mUe3Ctx=ctx;mUe3Draw=draw;mUe3Read=read;
            EGLContext sc=mSharedCtx;
            if(sc==null){
                // Chooses a pbuffer-capable RGB888 ES 2 config for a 1x1 pbuffer, which only gives
                // the shared context a current surface.
                int[] a={EGL10.EGL_SURFACE_TYPE,EGL10.EGL_PBUFFER_BIT,EGL10.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,EGL10.EGL_RED_SIZE,8,EGL10.EGL_GREEN_SIZE,8,EGL10.EGL_BLUE_SIZE,8,EGL10.EGL_NONE};
                EGLConfig[]cfgs=new EGLConfig[1];int[]n=new int[1];
                if(!egl.eglChooseConfig(dpy,a,cfgs,1,n)||n[0]<=0)return false;
                EGLConfig cfg=cfgs[0];
                EGLSurface ps=egl.eglCreatePbufferSurface(dpy,cfg,new int[]{EGL10.EGL_WIDTH,1,EGL10.EGL_HEIGHT,1,EGL10.EGL_NONE});
                if(ps==null||ps==EGL10.EGL_NO_SURFACE)return false;mPbufSurf=ps;
                // Sharing with the caller's context is what makes the native stage texture id
                // valid inside this context.
                sc=egl.eglCreateContext(dpy,cfg,mUe3Ctx,new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,2,EGL10.EGL_NONE});
                if(sc==null||sc==EGL10.EGL_NO_CONTEXT)return false;mSharedCtx=sc;Log.i("KNTTIntro","sharedEGL created OK");
            }
            return egl.eglMakeCurrent(dpy,mPbufSurf,mPbufSurf,sc);
        } catch(Throwable t){Log.e("KNTTIntro","enterSharedEgl err",t);return false;}
    }

    public void leaveSharedEgl() {
        // glFinish makes the draws into the stage texture complete before the caller's context
        // resumes and may sample it.
        try{GLES20.glFinish();EGL10 egl=(EGL10)EGLContext.getEGL();egl.eglMakeCurrent(mEglDpy,mUe3Draw,mUe3Read,mUe3Ctx);}catch(Throwable t){}
    }

    public void initGlForStage(int texId) {
        try {
            // One-time objects are built only while their ids are 0; the stage texture is
            // re-specified and attached on every call. Any failure restores the caller's context.
            if(!enterSharedEgl())return;
            // Slot 3 of mScratchInts serves as scratch space for generated names.
            int[]buf=mScratchInts;
            if(mProgram==0){
                int vs=compileShader(GLES20.GL_VERTEX_SHADER,
                    "attribute vec2 aPos;\nattribute vec2 aTex;\nuniform mat4 uMat;\nvarying vec2 vTex;\nvoid main(){\n"+
                    "  gl_Position=vec4(aPos,0.0,1.0);\n"+
                    "  vTex=(uMat*vec4(aTex,0.0,1.0)).xy;\n}\n");
                int fs=compileShader(GLES20.GL_FRAGMENT_SHADER,
                    "#extension GL_OES_EGL_image_external : require\n"+
                    "precision mediump float;\nuniform samplerExternalOES uTex;\nvarying vec2 vTex;\nvoid main(){\n"+
                    "  gl_FragColor=vec4(texture2D(uTex,vTex).rgb,1.0);\n}\n");
                int p=GLES20.glCreateProgram();GLES20.glAttachShader(p,vs);GLES20.glAttachShader(p,fs);GLES20.glLinkProgram(p);GLES20.glDeleteShader(vs);GLES20.glDeleteShader(fs);
                mProgram=p;mPosLoc=GLES20.glGetAttribLocation(p,"aPos");mTexLoc=GLES20.glGetAttribLocation(p,"aTex");
                mMatLoc=GLES20.glGetUniformLocation(p,"uMat");mSampLoc=GLES20.glGetUniformLocation(p,"uTex");
            }
            if(mQuadBuf==null){
                // 64 bytes hold 16 floats: four strip vertices of x, y, u, v, with v running from
                // 1 at the bottom to 0 at the top.
                FloatBuffer q=ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
                q.put(new float[]{-1f,-1f,0f,1f, 1f,-1f,1f,1f, -1f,1f,0f,0f, 1f,1f,1f,0f});q.position(0);mQuadBuf=q;
            }
            if(mOesTexId==0){
                GLES20.glGenTextures(1,buf,3);int oid=buf[3];mOesTexId=oid;GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,oid);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
                // Frame callbacks go to mApp.handler's thread and only set mFrameAvailable.
                SurfaceTexture st=new SurfaceTexture(oid);mGlSurfaceTex=st;st.setOnFrameAvailableListener(this,mApp.handler);mGlSurface=new Surface(st);
            }
            if(mFboId==0){GLES20.glGenFramebuffers(1,buf,3);mFboId=buf[3];}
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texId);GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
            // A null data pointer allocates 1280x720 RGBA storage, replacing the texture's
            // previous contents, to match the viewport in blitOesToStageFbo.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,0,GLES20.GL_RGBA,1280,720,0,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFboId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,texId,0);
            leaveSharedEgl();
        } catch(Throwable t){leaveSharedEgl();Log.e("KNTTIntro","initGlForStage err",t);}
    }

    public void blitOesToStageFbo() {
        try {
            if(!enterSharedEgl())return;
            // updateTexImage latches the newest decoded frame into the external texture before it
            // is sampled.
            SurfaceTexture st=mGlSurfaceTex;if(st!=null){st.updateTexImage();st.getTransformMatrix(mStMatrix);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,mFboId);GLES20.glViewport(0,0,1280,720);
                GLES20.glUseProgram(mProgram);GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,mOesTexId);GLES20.glUniform1i(mSampLoc,0);
                GLES20.glUniformMatrix4fv(mMatLoc,1,false,mStMatrix,0);
                // Stride is 16 bytes per vertex; position reads from float 0 and texture
                // coordinates from float 2 of the same buffer, drawn as a four-vertex strip
                // covering the viewport.
                FloatBuffer q=mQuadBuf;q.position(0);GLES20.glEnableVertexAttribArray(mPosLoc);GLES20.glVertexAttribPointer(mPosLoc,2,GLES20.GL_FLOAT,false,16,q);q.position(2);GLES20.glEnableVertexAttribArray(mTexLoc);GLES20.glVertexAttribPointer(mTexLoc,2,GLES20.GL_FLOAT,false,16,q);GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);}
            leaveSharedEgl();
        } catch(Throwable t){leaveSharedEgl();}
    }

    // ========================================================================
    // Private
    // ========================================================================
    private static int compileShader(int type, String source) {
        int id=GLES20.glCreateShader(type);GLES20.glShaderSource(id,source);GLES20.glCompileShader(id);return id;
    }

    // Shuffled play order kept in preferences, one char per index (offset by 256).
    private static String pickNextFromBag(KNTTGameApp app, String[] items, String prefix) {
        try {
            // A single item returns at once without touching preferences. A new shuffle happens
            // when the stored order's length differs from the item count or pos is out of range,
            // as after the last item of a round.
            if(items==null||items.length<=0)return null;int bs=items.length;if(bs==1)return items[0];
            SharedPreferences sp=app.getSharedPreferences("kntt_intro_pref",Context.MODE_PRIVATE);
            String ordK=prefix+"_ord",posK=prefix+"_pos",lastK=prefix+"_last";
            String order=sp.getString(ordK,"");int pos=sp.getInt(posK,0);int lastI=sp.getInt(lastK,-1);
            if(order==null||order.length()!=bs||pos<0||pos>=bs){
                int[]idx=new int[bs];for(int i=0;i<bs;i++)idx[i]=i;Random rnd=new Random();
                for(int i=bs-1;i>0;i--){int j=rnd.nextInt(i+1);int t=idx[i];idx[i]=idx[j];idx[j]=t;}
                // Fisher-Yates shuffle, then the first slot is swapped if it equals the last pick.
                // Example: three items, last pick 2, shuffle [2,0,1] becomes [0,2,1] or [1,0,2].
                if(idx[0]==lastI){int sw=1+rnd.nextInt(bs-1);int t=idx[0];idx[0]=idx[sw];idx[sw]=t;}
                // Index 2 is stored as char 258; reading subtracts 256 again.
                char[]cs=new char[bs];for(int i=0;i<bs;i++)cs[i]=(char)(idx[i]+256);order=new String(cs);pos=0;
            }
            int li=order.charAt(pos)-256;String pick;
            // An out-of-range stored index falls back to item 0.
            if(li>=0&&li<bs)pick=items[li];else{li=0;pick=items[0];}
            // commit writes synchronously; pos+1 equal to the item count forces a reshuffle on the
            // next call.
            sp.edit().putString(ordK,order).putInt(posK,pos+1).putInt(lastK,li).commit();return pick;
        } catch(Throwable t){return null;}
    }

    private static void pickNextVideo(KNTTGameApp app) {
        try {
            // Lists again if the cached list is null; a failed listing or pick leaves the previous
            // video in place.
            String[]v=sVideos;if(v==null){v=listMediaItems(app,"kntt_intro",".mp4");sVideos=v;if(v==null)return;}
            String pick=pickNextFromBag(app,v,"vid");if(pick==null)return;
            sCurrentVideo=pick;sCurrentPoster=pick.replace(".mp4",".jpg");Log.i("KNTTIntro",sCurrentVideo);
        } catch(Throwable t){}
    }

    private static void ensureInit(KNTTGameApp app) {
        // On failure sNativeReady stays false, disabling the GL path, and the load is retried on
        // the next call.
        if(!sNativeReady){try{System.loadLibrary("knttstage");sNativeReady=true;}catch(Throwable t){Log.e("KNTTIntro","loadLibrary failed",t);}}
        if(!sSyncStarted){sSyncStarted=true;try{new Thread(new KNTTMediaSync(app)).start();}catch(Throwable t){}}
        if(sVideos==null)sVideos=listMediaItems(app,"kntt_intro",".mp4");
        pickNextVideo(app);
    }

    private static void ensureStatics(KNTTGameApp app) {
        if(sStatics==null)sStatics=listMediaItems(app,"kntt_static",".jpg");
    }

    // Prefers downloaded media (when active.txt exists), otherwise the bundled assets.
    private static String[] listMediaItems(KNTTGameApp app, String dirName, String ext) {
        try {
            File fd=app.getFilesDir();
            // Downloaded files are used only when the marker exists and at least one file matches;
            // names are sorted and returned as absolute paths, which the "/" checks elsewhere rely
            // on.
            if(fd!=null){File mr=new File(fd,"kntt_media");if(new File(mr,"active.txt").isFile()){File ld=new File(mr,dirName);String[]files=ld.list();if(files!=null){ArrayList<String>m=new ArrayList<String>();for(String f:files)if(f.endsWith(ext))m.add(f);int ml=m.size();if(ml>0){Collections.sort(m);String[]p=new String[ml];for(int i=0;i<ml;i++){String s=m.get(i);p[i]=new File(ld,s).getAbsolutePath();}return p;}}}}
            // Asset names are sorted and returned as "dir/name"; this may be an empty array, which
            // pickNextFromBag treats as nothing to pick.
            String[]files=app.getAssets().list(dirName);if(files==null)return null;ArrayList<String>m=new ArrayList<String>();for(String f:files)if(f.endsWith(ext))m.add(f);Collections.sort(m);int ml=m.size();String[]p=new String[ml];String px=dirName+"/";for(int i=0;i<ml;i++)p[i]=px+m.get(i);return p;
        } catch(Throwable t){return null;}
    }

    public void applyCenterCrop(int w, int h) {
        try {
            TextureView tv=mTextureView;
            if(tv==null||w<=0||h<=0)return;
            float aspect=(float)w/h;float sx=1f,sy=1f;
            float va=16f/9f;
            // Scales one axis so 16:9 content fills the view and crops the rest. Example:
            // 1080x2400 gives aspect 0.45, so sx = 1.778/0.45 ≈ 3.95; 2400x1080 gives sy =
            // 2.222/1.778 = 1.25.
            if(aspect>va)sy=aspect/va;else sx=va/aspect;
            float cx=w*0.5f,cy=h*0.5f;
            Matrix m=new Matrix();m.setScale(sx,sy,cx,cy);tv.setTransform(m);
        } catch(Throwable t){}
    }
}
