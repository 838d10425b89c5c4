/*
 * Stand-in for the InMobi SDK's interstitial (see InMobiSdk): load makes the ad ready once the SDK is
 * initialised; show displays a ready ad and dismisses it at once.
 */
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial
{
	public interface InterstitialAdListener
	{
		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdDismissed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

		void onUserLeftApplication(InMobiInterstitial ad);
	}

	final InterstitialAdListener mListener;
	boolean mReady;

	/**
	 * Ignores context and placementId, unlike the SDK, which loads ads for that placement.
	 */
	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener)
	{
		mListener = listener;
	}

	public void load()
	{
		if (!InMobiSdk.isInitialized())
		{
			mListener.onAdLoadFailed(this, new InMobiAdRequestStatus("SDK not initialized: call InMobiSdk.init first"));
			return;
		}
		mReady = true;
		mListener.onAdLoadSucceeded(this);
	}

	public boolean isReady()
	{
		return mReady;
	}

	public void show()
	{
		if (mReady)
		{
			// Dismissed at once, with no ad shown.
			mListener.onAdDisplayed(this);
			mReady = false;
			mListener.onAdDismissed(this);
		}
	}
}
