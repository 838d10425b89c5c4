/*
 * Stand-in for the InMobi SDK (the served 7.2.7 lacks InMobiInterstitial.InterstitialAdListener): the
 * members PluginInMobi calls. No ad service is reached and no real ad is shown.
 */
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk
{
	public enum LogLevel
	{
		DEBUG
	}

	static String accountId;

	public static void init(Context context, String accountId)
	{
		InMobiSdk.accountId = accountId;
	}

	public static boolean isInitialized()
	{
		return accountId != null;
	}

	/**
	 * Ignored here; the SDK sets its log verbosity.
	 */
	public static void setLogLevel(LogLevel logLevel)
	{
	}
}
