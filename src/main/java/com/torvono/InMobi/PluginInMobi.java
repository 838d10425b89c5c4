/*
 * Drives an InMobi interstitial ad for the engine activity. The constructor records the activity,
 * account property ID and placement ID in static fields. onCreate then starts the SDK and creates
 * one listener and one interstitial bound to that placement. Static methods reach the ad through
 * the stored instance to query, load or show it. Loading and showing are posted to the UI thread.
 * When the ad is dismissed, it is reloaded if needed and a native callback is queued on the render
 * thread. onCreate must have run before these static methods, since m_interstitial is only
 * assigned there.
 */
package com.torvono.InMobi;

import android.os.Bundle;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.torvono.TorvoNoEngineActivity;
import com.torvono.PluginAPIBase;

import java.util.Map;

public class PluginInMobi extends PluginAPIBase {

	static PluginInMobi m_StaticPluginInMobi;
	static TorvoNoEngineActivity m_StaticActivity;
	// This ID comes from inmobi account
	public static String m_PropertyID = "";
	/**
	 * Set by the constructor and read in onCreate, so it must be assigned before onCreate creates
	 * the interstitial.
	 */
	public static long m_PlacementID = 0;

	InMobiInterstitial m_interstitial;
	InMobiInterstitial.InterstitialAdListener m_interstitialAdListener;
	
	public PluginInMobi(final TorvoNoEngineActivity activity, String ad_property_id, long placement_id) {
		m_StaticActivity = activity;
		m_StaticPluginInMobi = this;
		m_PropertyID = ad_property_id;
		m_PlacementID = placement_id;
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		// initialize the SDK
		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
		InMobiSdk.init(m_StaticActivity, m_PropertyID);

		// Null checks make repeated onCreate calls reuse the same listener and interstitial
		// instead of building new ones.
		if(m_interstitialAdListener == null){
			m_interstitialAdListener = new InMobiInterstitial.InterstitialAdListener() {
				@Override
				public void onAdLoadSucceeded(InMobiInterstitial ad) {
					Log.i("INMOBI", "DID LOAD INTERSTITIAL: ");
				}

				@Override
				public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus) {
					Log.i("INMOBI", "DID FAIL TO LOAD INTERSTITIAL: ");
					Log.i("INMOBI", "error message: " + requestStatus.getMessage());

				}

				@Override
				public void onAdDisplayed(InMobiInterstitial ad) {
				}

				// Reloads the ad straight after dismissal so the next show has one ready. The
				// native notification goes through queueEventRender, so ndkOnAdDismissed runs on
				// the render thread rather than the SDK callback thread.
				@Override
				public void onAdDismissed(InMobiInterstitial ad) {
					Log.i("INMOBI", "DID DISMISS INTERSTITIAL: ");

					if(m_StaticActivity != null && m_StaticPluginInMobi != null){
						boolean bAdIsReady = m_StaticPluginInMobi.m_interstitial.isReady();
						if(!bAdIsReady){
							m_StaticPluginInMobi.m_interstitial.load();
						}

						// trigger event into C++ here
						m_StaticActivity.queueEventRender(new Runnable() {
							@Override
							public void run() {
								ndkOnAdDismissed();
							}
						});


					}
				}

				@Override
				public void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params) {
				}

				@Override
				public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
				}

				@Override
				public void onUserLeftApplication(InMobiInterstitial ad) {
				}
			};
		}

		if(m_interstitial == null){
			m_interstitial = new InMobiInterstitial(m_StaticActivity, m_PlacementID, m_interstitialAdListener);
		}


	}

	public void onDestroy()
	{

	}

	public void onSaveInstanceState(Bundle outState)
	{

	}

	public void onStart()
	{

	}

	public void onStop()
	{

	}

	public void onResume()
	{


	}

	public void onPause()
	{

	}


	public boolean onBackPressed() {
		return false;
	}



	/**
	 * The checks are repeated inside the runnable because it runs later on the UI thread. If the
	 * ad is not ready, nothing is shown and no load is started.
	 */
	public static void ShowAd(String location) {

		if (m_StaticActivity != null && m_StaticPluginInMobi != null) {

			// We need to do all these jobs on the main UI thread
			m_StaticActivity.runOnUiThread(new Runnable() {
				public void run() {

					if(m_StaticActivity != null && m_StaticPluginInMobi != null){
						boolean bAdIsReady = m_StaticPluginInMobi.m_interstitial.isReady();
						if(bAdIsReady){
							// if it's ready, we also need to display it on main UI thread
							m_StaticPluginInMobi.m_interstitial.show();
						}
					}
				}
			});

		}

	}



	public static void ShowRewardedVideo(String location) {

	}


	/**
	 * Runs on the caller's thread without posting. It returns false when no activity or instance
	 * has been registered yet.
	 */
	public static boolean IsAdReady(String location) {

		boolean bAdIsReady = false;

		if (m_StaticActivity != null && m_StaticPluginInMobi != null) {
			bAdIsReady = m_StaticPluginInMobi.m_interstitial.isReady();
		}


		return bAdIsReady;
	}

	public static boolean IsRewardedVideoReady(String location) {

		return false;

	}

	// trigger a back end ad cache process
	public static void CacheAd(String location) {

		if (m_StaticActivity != null && m_StaticPluginInMobi != null) {

			// We need to do all these jobs on the main UI thread
			m_StaticActivity.runOnUiThread(new Runnable() {
				public void run() {

					if(m_StaticActivity != null && m_StaticPluginInMobi != null){
						boolean bAdIsReady = m_StaticPluginInMobi.m_interstitial.isReady();
						if(!bAdIsReady){
							m_StaticPluginInMobi.m_interstitial.load();
						}
					}
				}
			});

		}
	}


	public static void CacheRewardedVideo(String location) {

	}

	// Native methods
	private static native void ndkOnRewardedVideoFinished(final int reward_amt);
	private static native void ndkOnAdDismissed();

}
