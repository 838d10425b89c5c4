/*
 * Stand-in for the AdColony SDK, which is not served: the members PluginAdColony calls. Configured
 * zones are "active"; a video plays at once and rewards rewardAmount, a value a caller sets. No ad
 * service is reached and no real ad is shown.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony
{
	public static int rewardAmount;
	public static boolean paused;

	static final Set<String> zones = new HashSet<String>();
	static final List<AdColonyV4VCListener> listeners = new ArrayList<AdColonyV4VCListener>();

	public static void configure(Activity activity, String client_options, String app_id, String... zone_ids)
	{
		zones.addAll(Arrays.asList(zone_ids));
	}

	public static void addV4VCListener(AdColonyV4VCListener listener)
	{
		listeners.add(listener);
	}

	public static void pause()
	{
		paused = true;
	}

	public static void resume(Activity activity)
	{
		paused = false;
	}

	/**
	 * Only "active" or "unknown" here; the SDK also reports loading and off zones.
	 */
	public static String statusForZone(String zone_id)
	{
		return zones.contains(zone_id) ? "active" : "unknown";
	}
}
