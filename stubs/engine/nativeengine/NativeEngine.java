/*
 * Stand-in for TorvoNo Engine's native side (the C++ engine, its renderer and audio), which is not
 * rebuilt. Under Robolectric its natives are these shadows, registered in robolectric.properties:
 * each records what the engine received, with its arguments, in one list in call order (GL-thread
 * calls included). ndkIsProductSKUConsumable answers from consumableSkus (-1 for an unknown SKU),
 * ndkGameOnBackPressed with backPressedAnswer; both are a test's to set. ShadowAudioOutput stands in
 * for the device's primary audio output, which Robolectric leaves without a rate.
 */
package nativeengine;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioSystem;
import android.os.Bundle;

import com.torvono.AdColony.PluginAdColony;
import com.torvono.ChartBoost.PluginChartBoost;
import com.torvono.EngineGLSurfaceView;
import com.torvono.GPGS.PluginGPGS;
import com.torvono.InMobi.PluginInMobi;
import com.torvono.TorvoNoEngineActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeEngine
{
	/** Each call as its native's name, then its arguments. */
	public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());
	public static final Map<String, Integer> consumableSkus = new ConcurrentHashMap<String, Integer>();
	public static volatile boolean backPressedAnswer;

	/** Forgets all calls and answers: a test's first step. */
	public static void reset()
	{
		calls.clear();
		consumableSkus.clear();
		backPressedAnswer = false;
	}

	static void record(String name, Object... args)
	{
		List<Object> call = new ArrayList<Object>();
		call.add(name);
		call.addAll(Arrays.asList(args));
		calls.add(call);
	}

	/** The arguments of every call of that native so far, in order. */
	public static List<List<Object>> callsOf(String name)
	{
		List<List<Object>> found = new ArrayList<List<Object>>();
		synchronized (calls)
		{
			for (List<Object> call : calls)
			{
				if (call.get(0).equals(name))
				{
					found.add(call.subList(1, call.size()));
				}
			}
		}
		return found;
	}

	/** Runs the main looper until that native has been called n times (10 s at most); its calls. */
	public static List<List<Object>> await(String name, int n) throws InterruptedException
	{
		for (int i = 0; i < 1000; i++)
		{
			ShadowLooper.idleMainLooper();
			if (callsOf(name).size() >= n)
			{
				return callsOf(name);
			}
			Thread.sleep(10);
		}
		throw new AssertionError(name + " reached the engine fewer than " + n + " times: " + calls);
	}

	@Implements(value = TorvoNoEngineActivity.class, isInAndroidSdk = false)
	public static class ShadowTorvoNoEngineActivity extends ShadowActivity
	{
		@Implementation
		protected static void ndkGameAudioSetPaused(int nPaused)
		{
			record("ndkGameAudioSetPaused", nPaused);
		}

		@Implementation
		protected static void ndkGameAudioSetNativeSampleRateV2(int rate)
		{
			record("ndkGameAudioSetNativeSampleRateV2", rate);
		}

		@Implementation
		protected static void ndkGameAudioSetNativeMinBufferSizeV2(int buffsize)
		{
			record("ndkGameAudioSetNativeMinBufferSizeV2", buffsize);
		}

		@Implementation
		protected static void ndkGameSetAppClassLoader(Object classLoader)
		{
			record("ndkGameSetAppClassLoader", classLoader);
		}

		@Implementation
		protected static void ndkGameSetActivityName(String name)
		{
			record("ndkGameSetActivityName", name);
		}

		@Implementation
		protected static void ndkGameSetFreeRAMInMb(int megabytes)
		{
			record("ndkGameSetFreeRAMInMb", megabytes);
		}

		@Implementation
		protected static void ndkGameSetDeviceDisplayDensity(float density)
		{
			record("ndkGameSetDeviceDisplayDensity", density);
		}

		@Implementation
		protected static void ndkOnAccelerometerChanged(float x, float y, float z)
		{
			record("ndkOnAccelerometerChanged", x, y, z);
		}

		@Implementation
		protected static boolean ndkGameOnBackPressed()
		{
			record("ndkGameOnBackPressed");
			return backPressedAnswer;
		}

		@Implementation
		protected static void ndkOnBillingFinished(int reason, String googleSKU)
		{
			record("ndkOnBillingFinished", reason, googleSKU);
		}

		@Implementation
		protected static void ndkUpdateLocalizedPrice(String googleSKU, String localizedPrice)
		{
			record("ndkUpdateLocalizedPrice", googleSKU, localizedPrice);
		}

		@Implementation
		protected static int ndkIsProductSKUConsumable(String googleSKU)
		{
			record("ndkIsProductSKUConsumable", googleSKU);
			return consumableSkus.getOrDefault(googleSKU, -1);
		}

		@Implementation
		protected static void ndkOnHTTPResponse(String response, String responseheaders, String url, int statusCode, long timeStamp, long ptr1, long ptr2)
		{
			record("ndkOnHTTPResponse", response, responseheaders, url, statusCode, timeStamp, ptr1, ptr2);
		}
	}

	@Implements(value = EngineGLSurfaceView.class, isInAndroidSdk = false)
	public static class ShadowEngineGLSurfaceView extends ShadowGLSurfaceView
	{
		@Implementation
		protected static void ndkGameInit()
		{
			record("ndkGameInit");
		}

		@Implementation
		protected static void ndkGameResize(int width, int height)
		{
			record("ndkGameResize", width, height);
		}

		@Implementation
		protected static void ndkGameRender()
		{
			record("ndkGameRender");
		}

		@Implementation
		protected static void ndkGameTouch(int action, int pointerId, float x, float y)
		{
			record("ndkGameTouch", action, pointerId, x, y);
		}

		@Implementation
		protected static void ndkGameDestroy()
		{
			record("ndkGameDestroy");
		}
	}

	@Implements(value = PluginGPGS.class, isInAndroidSdk = false)
	public static class ShadowPluginGPGS
	{
		@Implementation
		protected static void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			record("nativeOnActivityCreated", activity, savedInstanceState);
		}

		@Implementation
		protected static void nativeOnActivityDestroyed(Activity activity)
		{
			record("nativeOnActivityDestroyed", activity);
		}

		@Implementation
		protected static void nativeOnActivityStarted(Activity activity)
		{
			record("nativeOnActivityStarted", activity);
		}

		@Implementation
		protected static void nativeOnActivityStopped(Activity activity)
		{
			record("nativeOnActivityStopped", activity);
		}

		@Implementation
		protected static void nativeOnActivityPaused(Activity activity)
		{
			record("nativeOnActivityPaused", activity);
		}

		@Implementation
		protected static void nativeOnActivityResumed(Activity activity)
		{
			record("nativeOnActivityResumed", activity);
		}

		@Implementation
		protected static void nativeOnActivitySaveInstanceState(Activity activity, Bundle outState)
		{
			record("nativeOnActivitySaveInstanceState", activity, outState);
		}

		@Implementation
		protected static void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
		{
			record("nativeOnActivityResult", activity, requestCode, resultCode, data);
		}
	}

	@Implements(value = PluginAdColony.class, isInAndroidSdk = false)
	public static class ShadowPluginAdColony
	{
		@Implementation
		protected static void ndkOnRewardedVideoFinished(int reward)
		{
			record("ndkOnRewardedVideoFinished", reward);
		}
	}

	@Implements(value = PluginChartBoost.class, isInAndroidSdk = false)
	public static class ShadowPluginChartBoost
	{
		@Implementation
		protected static void ndkOnAdDismissed()
		{
			record("ndkOnAdDismissed");
		}

		@Implementation
		protected static void ndkOnRewardedVideoFinished(int reward)
		{
			record("ndkOnRewardedVideoFinished", reward);
		}
	}

	@Implements(value = PluginInMobi.class, isInAndroidSdk = false)
	public static class ShadowPluginInMobi
	{
		@Implementation
		protected static void ndkOnAdDismissed()
		{
			record("ndkOnAdDismissed");
		}

		@Implementation
		protected static void ndkOnRewardedVideoFinished(int reward)
		{
			record("ndkOnRewardedVideoFinished", reward);
		}
	}

	@Implements(value = AudioSystem.class, isInAndroidSdk = false)
	public static class ShadowAudioOutput extends ShadowAudioSystem
	{
		/**
		 * Always 48000, whatever the device's primary output runs at, where AudioSystem reports
		 * the hardware's own rate.
		 */
		@Implementation
		protected static int getPrimaryOutputSamplingRate()
		{
			return 48000;
		}

		/**
		 * Always 256, where AudioSystem gives the primary output's actual frame count.
		 */
		@Implementation
		protected static int getPrimaryOutputFrameCount()
		{
			return 256;
		}
	}
}
