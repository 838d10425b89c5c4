/* Stand-in for the Chartboost SDK's errors (see Chartboost). */
package com.chartboost.sdk.Model;

public final class CBError
{
	/**
	 * Only NO_AD_FOUND; the SDK's enum has many more values.
	 */
	public enum CBImpressionError
	{
		NO_AD_FOUND
	}

	public enum CBClickError
	{
	}
}
