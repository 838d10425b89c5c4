/*
 * Stand-in for the Flurry analytics SDK (the served 12.x lacks init(Context, String)): the members
 * PluginFlurry calls. It keeps the key, whether a session is open, the events logged and the timed
 * ones not yet ended, for a caller to read; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent
{
	public static String apiKey;
	public static boolean sessionOpen;
	public static final Map<String, Map<String, String>> loggedEvents = new HashMap<String, Map<String, String>>();
	public static final Set<String> openTimedEvents = new HashSet<String>();

	public static void init(Context context, String apiKey)
	{
		FlurryAgent.apiKey = apiKey;
	}

	public static void onStartSession(Context context)
	{
		sessionOpen = true;
	}

	public static void onEndSession(Context context)
	{
		sessionOpen = false;
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		loggedEvents.put(eventId, new HashMap<String, String>(parameters));
		if (timed)
		{
			openTimedEvents.add(eventId);
		}
	}

	/**
	 * The parameters are ignored here, where Flurry adds them to the ended event.
	 */
	public static void endTimedEvent(String eventId, Map<String, String> parameters)
	{
		openTimedEvents.remove(eventId);
	}
}
