/*
 * Stand-in for the Chartboost SDK, which is not served: the members PluginChartBoost calls. Caching
 * makes a location's ad ready at once; showing it displays it and closes it at once, a rewarded video
 * rewarding rewardAmount, a value a caller sets; showing with nothing cached fails to load. No ad
 * service is reached and no real ad is shown.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
	public static int rewardAmount;

	static ChartboostDelegate delegate = new ChartboostDelegate()
	{
	};
	static final Set<String> interstitials = new HashSet<String>();
	static final Set<String> rewardedVideos = new HashSet<String>();

	/**
	 * Empty here: the app ID and signature are ignored and no session starts, where the Chartboost
	 * SDK starts its service with them.
	 */
	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
	}

	public static void setImpressionsUseActivities(boolean impressionsUseActivities)
	{
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		Chartboost.delegate = delegate;
	}

	/**
	 * All six lifecycle calls do nothing here, where the SDK tracks the activity through them.
	 */
	public static void onCreate(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}

	/** Whether an open ad took the back key: never, as every ad here closes at once. */
	public static boolean onBackPressed()
	{
		return false;
	}

	public static boolean hasInterstitial(String location)
	{
		return interstitials.contains(location);
	}

	public static void cacheInterstitial(String location)
	{
		if (delegate.shouldRequestInterstitial(location))
		{
			interstitials.add(location);
			delegate.didCacheInterstitial(location);
		}
	}

	public static void showInterstitial(String location)
	{
		if (!interstitials.contains(location))
		{
			delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
		else if (delegate.shouldDisplayInterstitial(location))
		{
			interstitials.remove(location);
			delegate.didDisplayInterstitial(location);
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
		}
	}

	public static boolean hasRewardedVideo(String location)
	{
		return rewardedVideos.contains(location);
	}

	public static void cacheRewardedVideo(String location)
	{
		rewardedVideos.add(location);
		delegate.didCacheRewardedVideo(location);
	}

	public static void showRewardedVideo(String location)
	{
		if (!rewardedVideos.contains(location))
		{
			delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
		else if (delegate.shouldDisplayRewardedVideo(location))
		{
			rewardedVideos.remove(location);
			delegate.didDisplayRewardedVideo(location);
			delegate.didCompleteRewardedVideo(location, rewardAmount);
			delegate.didDismissRewardedVideo(location);
			delegate.didCloseRewardedVideo(location);
		}
	}
}
