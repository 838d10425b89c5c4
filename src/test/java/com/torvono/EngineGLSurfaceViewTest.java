/*
 * Robolectric tests of EngineGLSurfaceView. They call its renderer callbacks directly on the test
 * thread, and send touches and destroy through the real GL thread. CountingGame counts
 * OnAfterGameInit calls, and native calls are read back from NativeEngine. waitForGlThread queues
 * a latch behind whatever is already queued; once the latch opens, the earlier queueEvent
 * runnables have run.
 */
package com.torvono;

import static nativeengine.NativeEngine.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineGLSurfaceViewTest
{
	public static class CountingGame extends TorvoNoEngineActivity
	{
		int afterInitCount;

		public void OnAfterGameInit()
		{
			afterInitCount++;
		}
	}

	ActivityController<CountingGame> controller;
	CountingGame game;
	EngineGLSurfaceView view;

	@Before
	public void startGame()
	{
		NativeEngine.reset();
		controller = Robolectric.buildActivity(CountingGame.class).setup().windowFocusChanged(true);
		game = controller.get();
		view = game.mGLView;
	}

	/** Waits until the GL thread has run all that was queued on it. */
	void waitForGlThread() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so the latch opens only after the touch
		// runnables.
		view.queueEvent(done::countDown);
		// A stalled GL thread fails the test after ten seconds instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static MotionEvent twoFingers()
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		properties[0].id = 0;
		properties[1].id = 1;
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		// A two-pointer ACTION_MOVE, with ids 0 and 1 at (10, 20) and (30, 40).
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void engineInitRunsOnceThenOnAfterGameInitAndResize()
	{
		view.mRenderer.onSurfaceCreated(null, null);
		// The second call plays a recreated context; init and OnAfterGameInit must still happen
		// once.
		view.mRenderer.onSurfaceCreated(null, null);
		view.mRenderer.onSurfaceChanged(null, 640, 480);

		assertEquals(1, callsOf("ndkGameInit").size());
		assertEquals(1, game.afterInitCount);
		assertEquals(Arrays.asList(640, 480), callsOf("ndkGameResize").get(0));
	}

	@Test
	public void framesReachTheEngineOnlyWhileNotPaused()
	{
		view.mRenderer.onDrawFrame(null);
		view.SetPaused(true);
		view.mRenderer.onDrawFrame(null);
		view.SetPaused(false);
		view.mRenderer.onDrawFrame(null);

		// The paused frame is skipped, so three frames make two renders.
		assertEquals(2, callsOf("ndkGameRender").size());
	}

	@Test
	public void touchesReachTheEngineOnTheGlThreadFirstPointerOnlyWhenIgnoringHistory() throws Exception
	{
		view.onTouchEvent(twoFingers());
		waitForGlThread();
		// With the activity's default setting, only pointer 0 reaches the engine.
		assertEquals(Arrays.asList(Arrays.asList(MotionEvent.ACTION_MOVE, 0, 10f, 20f)), callsOf("ndkGameTouch"));

		game.m_bIgnoreHistoryTouches = false;
		view.onTouchEvent(twoFingers());
		waitForGlThread();
		// Both pointers now go through, making calls two and three overall, and index 2 is pointer
		// 1.
		assertEquals(Arrays.asList(MotionEvent.ACTION_MOVE, 1, 30f, 40f), callsOf("ndkGameTouch").get(2));
		assertEquals(3, callsOf("ndkGameTouch").size());
	}

	@Test
	public void touchKeepsTheScreenOnForFramesLiveAfterTouch()
	{
		view.onTouchEvent(twoFingers());
		assertTrue(game.m_bScreenOnSet);
		// The touch sets the counter to 0, so FRAMES_LIVE_AFTER_TOUCH - 1 frames leave it one
		// short of the limit and the flag stays set.
		for (int i = 1; i < TorvoNoEngineActivity.FRAMES_LIVE_AFTER_TOUCH; i++)
		{
			view.mRenderer.onDrawFrame(null);
		}
		assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// This frame reaches the limit. runOnUiThread runs at once on the UI thread that the test
		// is on, so the flag is already cleared.
		view.mRenderer.onDrawFrame(null);
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertFalse(game.m_bScreenOnSet);
		assertEquals(-1, game.m_nLastTouchEvenCounter);
	}

	@Test
	public void windowStylesAreImmersiveFullScreen()
	{
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Only the three immersive bits are compared; the layout bits are left out.
		assertEquals(immersive, view.getSystemUiVisibility() & immersive);
	}

	@Test
	public void destroyingTheActivityDestroysTheGameOnTheGlThread() throws Exception
	{
		controller.pause().stop().destroy();
		// Awaited, because DestroyGame's native call runs later on the GL thread.
		assertEquals(1, NativeEngine.await("ndkGameDestroy", 1).size());
	}
}
