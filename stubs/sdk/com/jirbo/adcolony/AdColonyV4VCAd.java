/*
 * Stand-in for the AdColony SDK's rewarded video (see AdColony): on an active zone the video plays at
 * once and every listener is rewarded.
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd
{
	final String mZone;

	public AdColonyV4VCAd(String zone_id)
	{
		mZone = zone_id;
	}

	public void show()
	{
		if (AdColony.statusForZone(mZone).equals("active"))
		{
			for (AdColonyV4VCListener listener : AdColony.listeners)
			{
				// Reward is synchronous here; the SDK rewards after playback.
				listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, AdColony.rewardAmount));
			}
		}
	}
}
