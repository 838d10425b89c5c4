/* Stand-in for the AdColony SDK's reward (see AdColony). */
package com.jirbo.adcolony;

public class AdColonyV4VCReward
{
	final boolean mSuccess;
	final int mAmount;

	AdColonyV4VCReward(boolean success, int amount)
	{
		mSuccess = success;
		mAmount = amount;
	}

	public boolean success()
	{
		return mSuccess;
	}

	public int amount()
	{
		return mAmount;
	}
}
