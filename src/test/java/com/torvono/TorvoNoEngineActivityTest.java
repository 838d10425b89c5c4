/*
 * Robolectric tests of the game activity. Each test drives the activity through its lifecycle with
 * an ActivityController, then reads what reached the engine's natives from the NativeEngine call
 * log. The @Before step clears that log and the canned answers, so callsOf(...).get(0) always
 * means this test's first call. Asynchronous results, such as focus-driven audio pausing and HTTP
 * responses, are read with await, which runs the main looper until the nth call has arrived. The
 * HTTP tests start a loopback HttpServer per test and stop it in finally, and closedPortUrl
 * supplies a URL that refuses connections.
 */
package com.torvono;

import static java.nio.charset.StandardCharsets.UTF_8;
import static nativeengine.NativeEngine.await;
import static nativeengine.NativeEngine.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TorvoNoEngineActivityTest
{
	/**
	 * Setting m_bNeedAccelerometer in the constructor puts it in place before setup() runs
	 * onCreate, since Robolectric builds the activity first; this is how the tests get an activity
	 * that asks for the accelerometer.
	 */
	public static class TiltGame extends TorvoNoEngineActivity
	{
		public TiltGame()
		{
			m_bNeedAccelerometer = true;
		}
	}

	@Before
	public void forgetTheEngine()
	{
		NativeEngine.reset();
	}

	@Test
	public void startHandsTheDeviceToTheEngineAndShowsTheGameFullScreen() throws Exception
	{
		// setup() runs create, start, postCreate, resume and visible. windowFocusChanged(true) is
		// a separate step that gives the window focus, as a device would after showing it.
		ActivityController<TorvoNoEngineActivity> controller = Robolectric.buildActivity(TorvoNoEngineActivity.class).setup().windowFocusChanged(true);
		TorvoNoEngineActivity activity = controller.get();

		// callsOf(name).get(0).get(0) is the first argument of the first call of that native.
		assertEquals("com.torvono.TorvoNoEngineActivity", callsOf("ndkGameSetActivityName").get(0).get(0));
		assertSame(TorvoNoEngineActivity.class.getClassLoader(), callsOf("ndkGameSetAppClassLoader").get(0).get(0));
		// Only a value above zero is checked, so the exact rate and buffer size the audio output
		// reports don't matter.
		assertTrue((Integer) callsOf("ndkGameAudioSetNativeSampleRateV2").get(0).get(0) > 0);
		assertTrue((Integer) callsOf("ndkGameAudioSetNativeMinBufferSizeV2").get(0).get(0) > 0);
		// Exactly one free-RAM report is expected from setup; its value is not checked.
		assertEquals(1, callsOf("ndkGameSetFreeRAMInMb").size());
		assertEquals(activity.getResources().getDisplayMetrics().density, callsOf("ndkGameSetDeviceDisplayDensity").get(0).get(0));

		// The engine's GL surface is expected as the first child of the content root.
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof EngineGLSurfaceView);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// await counts every ndkGameAudioSetPaused so far, so indices 1 and 2 assume exactly one
		// earlier call from setup and focus. Losing focus must then send 1 (paused), and regaining
		// it must send 0.
		controller.windowFocusChanged(false);
		assertEquals(Arrays.asList(1), await("ndkGameAudioSetPaused", 2).get(1));
		controller.windowFocusChanged(true);
		assertEquals(Arrays.asList(0), await("ndkGameAudioSetPaused", 3).get(2));
	}

	@Test
	public void accelerometerReachesTheEngineInGAndStopsOnPause()
	{
		ActivityController<TiltGame> controller = Robolectric.buildActivity(TiltGame.class).setup().windowFocusChanged(true);
		TiltGame game = controller.get();
		ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));

		// The values are in m/s² and must arrive scaled to g: 9.81 becomes exactly 1f and -9.81
		// becomes -1f. The float comparison is exact, so a different divisor fails it. No await is
		// needed because the listener runs on the test thread.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] { 9.81f, 0f, -9.81f }).build());
		assertEquals(Arrays.asList(1f, 0f, -1f), callsOf("ndkOnAccelerometerChanged").get(0));

		// The activity itself is the SensorEventListener; it must unregister in onPause and
		// register again in onResume.
		controller.pause();
		assertFalse(sensors.hasListener(game));
		controller.resume();
		assertTrue(sensors.hasListener(game));
	}

	@Test
	public void backKeyGoesToPluginsFirstThenTheEngineDecides()
	{
		ActivityController<TorvoNoEngineActivity> controller = Robolectric.buildActivity(TorvoNoEngineActivity.class);
		TorvoNoEngineActivity activity = controller.get();
		// A one-element array lets the anonymous plugin see later changes to the answer, since it
		// may only capture an effectively final variable.
		final boolean[] pluginTakesIt = { true };
		// The plugin is added before setup(), so it is in m_Plugins from onCreate on.
		activity.m_Plugins.add(new PluginAPIBase()
		{
			public boolean onBackPressed()
			{
				return pluginTakesIt[0];
			}
		});
		controller.setup();

		// A plugin that returns true consumes the key, so the engine is never asked.
		activity.onBackPressed();
		assertTrue(callsOf("ndkGameOnBackPressed").isEmpty());

		pluginTakesIt[0] = false;
		// With no plugin taking the key, the engine decides: true means it handled the key and the
		// activity stays.
		NativeEngine.backPressedAnswer = true;
		activity.onBackPressed();
		assertEquals(1, callsOf("ndkGameOnBackPressed").size());
		assertFalse(activity.isFinishing());

		// false means the engine declined, so the activity finishes itself.
		NativeEngine.backPressedAnswer = false;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** A server on this machine: /score answers 201 with what it got, /file ten bytes, /moved redirects there, /broken breaks off its body. */
	static HttpServer startServer(final List<String> received) throws Exception
	{
		// Port 0 lets the system choose a free port, which the tests read back through
		// getAddress(); backlog 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/score", exchange -> {
			// The method, the X-Game header (null if absent) and the UTF-8 body are joined into
			// one string that the test compares.
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			// The declared length 5 matches the five bytes of "saved".
			exchange.sendResponseHeaders(201, 5);
			exchange.getResponseBody().write("saved".getBytes(UTF_8));
			exchange.close();
		});
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, 10);
			exchange.getResponseBody().write("0123456789".getBytes(UTF_8));
			exchange.close();
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/file");
			// A length of -1 sends the redirect with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/broken", exchange -> {
			// A length of 0 selects chunked encoding. Throwing after "part" ends the exchange
			// without the final chunk, so the client's read fails even though status 200 was
			// already sent.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("part".getBytes(UTF_8));
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		server.start();
		return server;
	}

	static String closedPortUrl() throws Exception
	{
		// The socket is closed when the try ends, so the returned port has no listener and a
		// connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void httpRequestSendsMethodHeadersAndBodyAndAnswersTheEngine() throws Exception
	{
		List<String> received = new ArrayList<String>();
		HttpServer server = startServer(received);
		try
		{
			// The static request calls below are made only after an activity exists; the instance
			// itself is not kept.
			Robolectric.buildActivity(TorvoNoEngineActivity.class).setup().windowFocusChanged(true);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score";

			// The values 7 and 8 must come back unchanged as the last two response arguments, as
			// longs.
			TorvoNoEngineActivity.MakeHttpRequest(url, "POST", new String[] { "X-Game", "torvono" }, "points=10".getBytes(UTF_8), 7, 8);
			// The response arrives asynchronously, so the test uses await rather than callsOf.
			List<Object> response = await("ndkOnHTTPResponse", 1).get(0);
			assertEquals(Arrays.asList("POST torvono points=10"), received);
			// Arguments 0 to 3 are the body, the response headers (expected empty here), the URL
			// and the status. Argument 4, the timestamp, is not checked.
			assertEquals(Arrays.asList("saved", "", url, 201), response.subList(0, 4));
			assertEquals(Arrays.asList(7L, 8L), response.subList(5, 7));

			// A refused connection reports status 0.
			TorvoNoEngineActivity.MakeHttpRequest(closedPortUrl(), "GET", null, null, 1, 2);
			assertEquals(0, await("ndkOnHTTPResponse", 2).get(1).get(3));

			// A body cut off mid-stream also reports status 0, not the 200 that was already sent.
			TorvoNoEngineActivity.MakeHttpRequest(url.replace("/score", "/broken"), "GET", null, null, 3, 4);
			assertEquals(0, await("ndkOnHTTPResponse", 3).get(2).get(3));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void downloadCopiesUpToMaxFollowingRedirects() throws Exception
	{
		HttpServer server = startServer(new ArrayList<String>());
		try
		{
			Robolectric.buildActivity(TorvoNoEngineActivity.class).setup();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			byte[] buffer = new byte[16];

			// The /moved redirect to /file is followed, and max 4 caps the copy at 4 of the 10
			// bytes, "0123", returning 4.
			assertEquals(4, TorvoNoEngineActivity.android_get_data_from_url(base + "/moved", buffer, 4));
			assertEquals("0123", new String(buffer, 0, 4, UTF_8));
			// With room for 16 bytes, all 10 bytes of the file are copied and 10 is returned.
			assertEquals(10, TorvoNoEngineActivity.android_get_data_from_url(base + "/file", buffer, 16));
			// A refused connection returns 0 bytes copied.
			assertEquals(0, TorvoNoEngineActivity.android_get_data_from_url(closedPortUrl(), buffer, 16));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textBecomesPixelsAfterItsSize()
	{
		// The result holds width and height in its first two ints, then width*height ARGB pixels,
		// hence the +2 length check. For this call, both dimensions are expected to be even.
		int[] pixels = TorvoNoEngineActivity.GetBitmapForUnicodeText("Hi", 32, 2);
		int width = pixels[0];
		int height = pixels[1];

		assertEquals(0, width % 2);
		assertEquals(0, height % 2);
		assertEquals(width * height + 2, pixels.length);
		int drawn = 0;
		// The loop starts at 2 to skip the width and height.
		for (int i = 2; i < pixels.length; i++)
		{
			drawn += (Color.alpha(pixels[i]) > 0) ? 1 : 0;
		}
		assertTrue(drawn > 0);
	}

	@Test
	public void restoreDialogIsShownThenDismissed()
	{
		Robolectric.buildActivity(TorvoNoEngineActivity.class).setup();

		// The static call must find the current activity itself. The message TextView is looked up
		// inside the custom view, so the text sits in a layout the dialog sets rather than in its
		// standard message.
		TorvoNoEngineActivity.ShowRestoreDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Restoring Game", shadowOf(dialog).getTitle().toString());
		assertEquals("Reloading Assets", ((TextView) dialog.findViewById(android.R.id.custom).findViewById(android.R.id.message)).getText().toString());

		TorvoNoEngineActivity.HideRestoreDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openUrlStartsTheViewer()
	{
		TorvoNoEngineActivity activity = Robolectric.buildActivity(TorvoNoEngineActivity.class).setup().get();

		// Robolectric records the started intent instead of launching a viewer, so the URL is only
		// compared and never fetched.
		TorvoNoEngineActivity.android_open_url("https://torvono.example/help");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://torvono.example/help"), started.getData());
	}

	@Test
	public void pluginsGetEveryCallbackInOrder()
	{
		final List<String> received = new ArrayList<String>();
		ActivityController<TorvoNoEngineActivity> controller = Robolectric.buildActivity(TorvoNoEngineActivity.class);
		// A dynamic proxy implements every PluginAPI method by logging its name. Boolean methods
		// answer false, so onBackPressed leaves the decision to the engine; other methods get
		// null, as void methods need.
		controller.get().m_Plugins.add((PluginAPI) Proxy.newProxyInstance(PluginAPI.class.getClassLoader(), new Class<?>[] { PluginAPI.class },
				(proxy, method, args) -> {
					received.add(method.getName());
					return (method.getReturnType() == boolean.class) ? false : null;
				}));

		controller.setup();
		controller.get().onActivityResult(9, Activity.RESULT_OK, null);
		controller.get().onBackPressed();
		// The expected list pins each lifecycle step as forwarded exactly once and in the order
		// the controller drives it. onSaveInstanceState falls between onPause and onStop because
		// saveInstanceState is called there.
		controller.pause().saveInstanceState(new Bundle()).stop().destroy();
		assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onActivityResult", "onBackPressed", "onPause", "onSaveInstanceState", "onStop", "onDestroy"), received);
	}
}
