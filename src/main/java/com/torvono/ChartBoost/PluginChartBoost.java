/*
 * Bridges Chartboost interstitials and rewarded videos to the engine. The constructor stores the
 * activity, itself and the credentials in statics, onCreate starts the SDK with the delegate, and
 * the remaining lifecycle methods forward each activity event to the SDK. Static entry points
 * show, query or cache ads by location and do nothing until a plugin has been constructed. The
 * delegate reports interstitial dismissals and rewarded completions to native code through the
 * activity's render event queue.
 */
package com.torvono.ChartBoost;

import android.os.Bundle;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.torvono.TorvoNoEngineActivity;
import com.torvono.PluginAPIBase;

public class PluginChartBoost extends PluginAPIBase 
{
	public  static String					m_AppID="";
	public  static String					m_AppSignature="";

	static TorvoNoEngineActivity m_StaticActivity;
	static PluginChartBoost m_StaticPluginChartBoost;
	/**
	 * Approves every request and display, refills the cache after each dismissal, and is the only
	 * path from the SDK back to native code.
	 */
	private ChartboostDelegate m_ChartBoostDelegate = new ChartboostDelegate()
	{

		public boolean shouldRequestInterstitial(String location) 
		{
			return true;
		}

		public boolean shouldDisplayInterstitial(String location) 
		{
			return true;
		}

		public void didCacheInterstitial(String location) 
		{
			Log.i("CHARTBOOST", "DID CACHE INTERSTITIAL '" + (location != null ? location : "null") );
		}

		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) 
		{
			Log.i("CHARTBOOST", "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: " + error.name());
		}

		public void didDismissInterstitial(String location) 
		{
			if(m_StaticActivity!=null)
			{
				// A new load is requested only when none is ready, so the next ShowAd for this
				// location has content; native code is told of the dismissal either way.
				boolean bAdIsReady = Chartboost.hasInterstitial(location);
				if( bAdIsReady == false )
				{
					Chartboost.cacheInterstitial(location);
				}

				m_StaticActivity.queueEventRender(new Runnable() {
					public void run() {
						Log.i("CHARTBOOST", "PluginChartBoost - ndkOnAdDismissed" );
						ndkOnAdDismissed();
					}
				});
			}
		}

		public void didCloseInterstitial(String location) 
		{
		}

		public void didClickInterstitial(String location) 
		{
		}

		public void didDisplayInterstitial(String location) 
		{
		}

		public boolean shouldRequestMoreApps(String location) 
		{
			return true;
		}

		public boolean shouldDisplayMoreApps(String location) 
		{
			return true;
		}

		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error)
		{
		}

		public void didCacheMoreApps(String location) 
		{
		}

		public void didDismissMoreApps(String location) 
		{
		}

		public void didCloseMoreApps(String location) 
		{
		}

		public void didClickMoreApps(String location) 
		{
		}

		public void didDisplayMoreApps(String location) 
		{
		}

		public void didFailToRecordClick(String uri, CBError.CBClickError error)
		{
		}
		
		

		
		//Rewarded Ads
		
		@Override
		public boolean shouldDisplayRewardedVideo(String location) 
		{
			return true;
		}
		
		@Override
		public void didCacheRewardedVideo(String location) 
		{
		}
		
		@Override
		public void didFailToLoadRewardedVideo(String location,CBError.CBImpressionError error) 
		{
		}
		
		@Override
		public void didDismissRewardedVideo(String location) 
		{
			// Unlike interstitials, a rewarded dismissal only refills the cache and sends nothing
			// to native code; the reward arrives through didCompleteRewardedVideo.
			if(m_StaticActivity!=null)
			{
				boolean bAdIsReady = Chartboost.hasRewardedVideo(location);
				if( bAdIsReady == false )
				{
					Chartboost.cacheRewardedVideo(location);
				}
			}
		}
		@Override
		public void didCloseRewardedVideo(String location) 
		{
		}
		
		@Override
		public void didClickRewardedVideo(String location) 
		{
		}
		
		//This is only function which is needed to give the rewards
		@Override
		public void didCompleteRewardedVideo(String location, final int reward)
		{
			// The SDK's reward amount is queued on the render event queue and passed to
			// ndkOnRewardedVideoFinished unchanged.
			m_StaticActivity.queueEventRender(new Runnable() {
				public void run() {
					ndkOnRewardedVideoFinished(reward);
				}
			});
		}
		@Override
		public void didDisplayRewardedVideo(String location) 
		{
		}

	};

	public PluginChartBoost(TorvoNoEngineActivity p_activity , String p_AppID, String p_AppSignature)
	{
		m_StaticActivity=p_activity;
		m_StaticPluginChartBoost=this;	
		m_AppID=p_AppID;
		m_AppSignature=p_AppSignature;
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		// Starts the SDK with the credentials the constructor stored, then sets activity-based
		// impressions and installs the delegate before forwarding onCreate.
		Chartboost.startWithAppId(m_StaticActivity,m_AppID, m_AppSignature);
		Chartboost.setImpressionsUseActivities(true);
		Chartboost.setDelegate(m_ChartBoostDelegate);
		Chartboost.onCreate(m_StaticActivity);

	}

	/**
	 * Each lifecycle method forwards the event with the stored activity; onSaveInstanceState does
	 * nothing.
	 */
	public void onDestroy() 
	{
		Chartboost.onDestroy(m_StaticActivity);
	}

	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	}

	public void onStart() 
	{
		Chartboost.onStart(m_StaticActivity);
	}

	public void onStop() 
	{
		Chartboost.onStop(m_StaticActivity);
	}

	public void onResume() 
	{
		Chartboost.onResume(m_StaticActivity);
	}

	public void onPause() 
	{
		Chartboost.onPause(m_StaticActivity);
	}

	public boolean onBackPressed()
	{
		return Chartboost.onBackPressed();
	}



	public static void ShowAd( final String location )
	{
		// A null location becomes "Default", so ShowAd(null) shows the interstitial cached under
		// "Default"; every public static entry point applies the same fallback.
		final String _location = (location != null) ? location : "Default";

		if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{

			// The show call is posted to the UI thread, so ShowAd returns before the ad appears.
			m_StaticActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					// Checked again because the statics may change between posting and running on
					// the UI thread.
					if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
					{
						Chartboost.showInterstitial(_location);
					}
				}
			});

		}

	}

	public static void ShowRewardedVideo(final String location)
	{
		final String _location = (location != null) ? location : "Default";

		if (m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{
			m_StaticActivity.runOnUiThread( new Runnable()
			{
				public void run()
				{
					if(m_StaticActivity!=null && m_StaticPluginChartBoost != null)
					{
						Chartboost.showRewardedVideo(_location);
					}
				}
			});

		}

	}

	public static boolean IsAdReady(final String location)
	{
		final String _location = (location != null) ? location : "Default";

		// Unlike the show and cache methods, the readiness checks query the SDK directly on the
		// caller's thread and return its answer; without a constructed plugin they return false.
		if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{

					if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
					{
						return Chartboost.hasInterstitial(_location);
					}
		}
		return false;

	}
	
	public static boolean IsRewardedVideoReady(final String location)
	{
		final String _location = (location != null) ? location : "Default";

		if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{

					if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
					{
						return Chartboost.hasRewardedVideo(_location);
					}
		}
		
		return false;

	}

	public static void CacheAd(final String location)
	{
		final String _location = (location != null) ? location : "Default";
		
		if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{

			m_StaticActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
					{
						// Nothing new is requested while an interstitial is already ready for this
						// location.
						boolean bAdIsReady = Chartboost.hasInterstitial(_location);
						if( bAdIsReady == false )
						{
							Chartboost.cacheInterstitial(_location);
						}
					}
				}
			});

		}
	}
	
	public static void CacheRewardedVideo(final String location)
	{
		final String _location = (location != null) ? location : "Default";
		
		if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
		{

			m_StaticActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					if(m_StaticActivity!=null && m_StaticPluginChartBoost!=null)
					{
						// Same rule for rewarded videos: a load is requested only when
						// hasRewardedVideo reports none for the location.
						boolean bVideoIsReady = Chartboost.hasRewardedVideo(_location);
						if( bVideoIsReady == false )
						{
							Chartboost.cacheRewardedVideo(_location);
						}
					}
				}
			});

		}
	}

	/**
	 * Implemented in native code; in this class called only from Runnables on the activity's
	 * render event queue.
	 */
	private static native void ndkOnAdDismissed();
	private static native void ndkOnRewardedVideoFinished(int reward);
}
