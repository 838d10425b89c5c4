/*
 * Hands the native engine its lifecycle on the GL thread: the renderer initialises the game once
 * on the first surface, passes on every size change, and draws a frame on each onDrawFrame unless
 * paused. Touches arrive on the UI thread, are copied into arrays there and replayed to
 * ndkGameTouch through queueEvent. The activity's m_nLastTouchEvenCounter and m_bScreenOnSet are
 * shared by both threads: a touch resets the counter and keeps the screen on, and the renderer
 * counts frames until it clears the flag again.
 */
package com.torvono;

import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game view: the engine renders into it on the GL thread, and gets its touches there.
 */
public class EngineGLSurfaceView extends GLSurfaceView
{
	TorvoNoEngineActivity mActivity;
	EngineRenderer mRenderer;
	/**
	 * Volatile because SetPaused writes it on the caller's thread while onDrawFrame reads it on
	 * the GL thread.
	 */
	volatile boolean mPaused;

	private native static void ndkGameInit();
	private native static void ndkGameResize(int width, int height);
	private native static void ndkGameRender();
	private native static void ndkGameTouch(int action, int pointerId, float x, float y);
	private native static void ndkGameDestroy();

	public EngineGLSurfaceView(TorvoNoEngineActivity activity, AttributeSet attrs)
	{
		super(activity, attrs);
		mActivity = activity;

		if (activity.m_bWantGLES_2_0)
		{
			// GLSurfaceView requires this and setEGLConfigChooser to be called before setRenderer,
			// so their order here matters.
			setEGLContextClientVersion(2);
		}
		int depthBits = 0;
		if (activity.m_bWantZBuffer)
		{
			// For example, a z buffer without the precise option gives 16 depth bits, and no z
			// buffer gives 0.
			depthBits = activity.m_bWantZBufferPrecise ? 24 : 16;
		}
		int stencilBits = activity.m_bWantStencilBuffer ? 8 : 0;
		// 8 bits each of red, green and blue, with no alpha.
		setEGLConfigChooser(8, 8, 8, 0, depthBits, stencilBits);

		mRenderer = new EngineRenderer();
		setRenderer(mRenderer);
	}

	class EngineRenderer implements GLSurfaceView.Renderer
	{
		/**
		 * onSurfaceCreated runs again whenever the EGL context is recreated, so this guard keeps
		 * ndkGameInit and OnAfterGameInit to one call per view.
		 */
		boolean mGameInitDone;

		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			if (!mGameInitDone)
			{
				mGameInitDone = true;
				ndkGameInit();
				mActivity.OnAfterGameInit();
			}
		}

		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			ndkGameResize(width, height);
		}

		public void onDrawFrame(GL10 gl)
		{
			if (mPaused)
			{
				// While paused, the keep-screen-on countdown below does not advance either.
				return;
			}
			ndkGameRender();

			// the screen stays on for FRAMES_LIVE_AFTER_TOUCH frames after the last touch
			if (mActivity.m_nLastTouchEvenCounter >= 0)
			{
				mActivity.m_nLastTouchEvenCounter++;
				if (mActivity.m_nLastTouchEvenCounter >= TorvoNoEngineActivity.FRAMES_LIVE_AFTER_TOUCH)
				{
					// Setting -1 before posting means later frames skip this block, so clearFlags
					// is posted only once per touch burst.
					mActivity.m_nLastTouchEvenCounter = -1;
					mActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Window flags may only be changed on the UI thread.
							mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							mActivity.m_bScreenOnSet = false;
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final int action = event.getActionMasked();
		// When history touches are ignored, only pointer index 0 is forwarded, so a two-finger
		// move gives a single call.
		final int count = mActivity.m_bIgnoreHistoryTouches ? 1 : event.getPointerCount();
		// The values are copied now because the framework may recycle the MotionEvent once
		// onTouchEvent returns, and the runnable runs later.
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		queueEvent(new Runnable()
		{
			public void run()
			{
				for (int i = 0; i < count; i++)
				{
					ndkGameTouch(action, ids[i], xs[i], ys[i]);
				}
			}
		});

		// Zero restarts the countdown, and also re-arms it when it was -1.
		mActivity.m_nLastTouchEvenCounter = 0;
		if (!mActivity.m_bScreenOnSet)
		{
			// The flag is set before posting, so a burst of touches posts addFlags only once.
			mActivity.m_bScreenOnSet = true;
			mActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		// Consuming every event keeps the following moves and the up of a gesture coming to this
		// view.
		return true;
	}

	public void SetWindowStyles()
	{
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public void SetPaused(boolean bPaused)
	{
		// This only makes onDrawFrame return early; the GL thread itself keeps running.
		mPaused = bPaused;
	}

	public void DestroyGame()
	{
		// Queued behind any pending touches, and run on the thread that owns the GL context.
		queueEvent(new Runnable()
		{
			public void run()
			{
				ndkGameDestroy();
			}
		});
	}
}
