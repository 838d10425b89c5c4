/*
 * Robolectric tests of the game's plugins. Each plugin is added to m_Plugins before the activity
 * is created, so it receives the full lifecycle through PluginAPI. The SDK classes used here
 * expose static fields such as rewardAmount, paused, apiKey and sessionOpen, which the tests set
 * and read to check what a plugin forwarded. Native callbacks are read back from NativeEngine.
 */
package com.torvono;

import static nativeengine.NativeEngine.await;
import static nativeengine.NativeEngine.callsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.jirbo.adcolony.AdColony;
import com.torvono.AdColony.PluginAdColony;
import com.torvono.ChartBoost.PluginChartBoost;
import com.torvono.Flurry.PluginFlurry;
import com.torvono.GPGS.PluginGPGS;
import com.torvono.InMobi.PluginInMobi;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest
{
	@Before
	public void forgetTheEngine()
	{
		NativeEngine.reset();
	}

	/** The game activity, not yet created, with the plugin added as a game adds it. */
	static ActivityController<TorvoNoEngineActivity> gameWith(Function<TorvoNoEngineActivity, PluginAPI> plugin)
	{
		ActivityController<TorvoNoEngineActivity> controller = Robolectric.buildActivity(TorvoNoEngineActivity.class);
		// The plugin is added after the activity object exists but before setup, so onCreate
		// already reaches it.
		controller.get().m_Plugins.add(plugin.apply(controller.get()));
		return controller;
	}

	@Test
	public void gpgsHandsEachLifecycleCallToItsNativesAndShowsToasts()
	{
		ActivityController<TorvoNoEngineActivity> controller = gameWith(PluginGPGS::new).setup();
		TorvoNoEngineActivity activity = controller.get();
		// The result is handed to every plugin, so it should arrive at nativeOnActivityResult.
		activity.onActivityResult(9, Activity.RESULT_OK, null);
		PluginGPGS.ShowToast("Signed in");
		assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

		// The rest of the lifecycle is run so that every callback has fired.
		controller.pause().saveInstanceState(new Bundle()).stop().destroy();
		for (String name : new String[] { "nativeOnActivityCreated", "nativeOnActivityStarted", "nativeOnActivityResumed", "nativeOnActivityResult",
				"nativeOnActivityPaused", "nativeOnActivitySaveInstanceState", "nativeOnActivityStopped", "nativeOnActivityDestroyed" })
		{
			// Each native call gets the activity as its first argument.
			assertSame(name, activity, callsOf(name).get(0).get(0));
		}
	}

	@Test
	public void adColonyRewardsTheConfiguredZone() throws Exception
	{
		ActivityController<TorvoNoEngineActivity> controller = gameWith(a -> new PluginAdColony(a, "version:1.0", "app-id", "zone-1"));
		// Not ready before setup; ready once the activity is created and focused.
		assertFalse(PluginAdColony.IsRewardedVideoReady());
		controller.setup().windowFocusChanged(true);
		assertTrue(PluginAdColony.IsRewardedVideoReady());

		AdColony.rewardAmount = 10;
		PluginAdColony.ShowRewardedVideo();
		// The configured reward amount is what reaches ndkOnRewardedVideoFinished.
		assertEquals(Arrays.asList(Arrays.asList(10)), await("ndkOnRewardedVideoFinished", 1));
		controller.pause();
		// Pause and resume are forwarded to the SDK.
		assertTrue(AdColony.paused);
		controller.resume();
		assertFalse(AdColony.paused);
	}

	@Test
	public void chartBoostShowsCachedAdsRecachesThemAndRewards() throws Exception
	{
		gameWith(a -> new PluginChartBoost(a, "app-id", "app-signature")).setup().windowFocusChanged(true);

		PluginChartBoost.CacheAd(null);
		assertTrue(PluginChartBoost.IsAdReady(null));
		PluginChartBoost.ShowAd(null);
		await("ndkOnAdDismissed", 1);
		// A null location counts as "Default", and after the ad is dismissed one is cached there
		// again.
		assertTrue(PluginChartBoost.IsAdReady("Default"));

		Chartboost.rewardAmount = 25;
		PluginChartBoost.CacheRewardedVideo(null);
		PluginChartBoost.ShowRewardedVideo(null);
		assertEquals(Arrays.asList(25), await("ndkOnRewardedVideoFinished", 1).get(0));

		// nothing cached at this location: no ad, no dismiss (the rewarded video, cached again, shows after it)
		PluginChartBoost.ShowAd("Level End");
		PluginChartBoost.ShowRewardedVideo(null);
		await("ndkOnRewardedVideoFinished", 2);
		// Only the first ad was dismissed, so the uncached location showed nothing.
		assertEquals(1, callsOf("ndkOnAdDismissed").size());
	}

	@Test
	public void flurryOpensASessionAndLogsTimedEvents()
	{
		ActivityController<TorvoNoEngineActivity> controller = gameWith(a -> new PluginFlurry(a, "flurry-key")).setup();
		assertEquals("flurry-key", FlurryAgent.apiKey);
		assertTrue(FlurryAgent.sessionOpen);

		// Arguments alternate between key and value and become map entries; true makes the event
		// timed.
		PluginFlurry.sLogEvent("win", new String[] { "level", "3", "mode", "hard" }, true);
		assertEquals(Map.of("level", "3", "mode", "hard"), FlurryAgent.loggedEvents.get("win"));
		assertTrue(FlurryAgent.openTimedEvents.contains("win"));
		// Ending with no parameters still closes the timed event.
		PluginFlurry.sEndTimedEvent("win", new String[0]);
		assertFalse(FlurryAgent.openTimedEvents.contains("win"));

		controller.pause().stop();
		// Pausing and stopping the activity closes the session.
		assertFalse(FlurryAgent.sessionOpen);
	}

	@Test
	public void inMobiShowsACachedInterstitialAndLoadsTheNext() throws Exception
	{
		gameWith(a -> new PluginInMobi(a, "property-id", 1234L)).setup().windowFocusChanged(true);

		PluginInMobi.CacheAd(null);
		assertTrue(PluginInMobi.IsAdReady(null));
		PluginInMobi.ShowAd(null);
		await("ndkOnAdDismissed", 1);
		// Ready again after dismissal, so the next interstitial was loaded.
		assertTrue(PluginInMobi.IsAdReady(null));
	}
}
