/*
 * Forwards analytics events to Flurry. The constructor stores the activity, itself and the API key
 * in statics, onCreate initialises the agent, and onStart and onStop open and close a session. The
 * static sLogEvent and sEndTimedEvent post to the UI thread and call the instance methods, which
 * turn a flat array of alternating keys and values into the parameter map.
 */
package com.torvono.Flurry;

import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.torvono.TorvoNoEngineActivity;
import com.torvono.PluginAPIBase;

import java.util.HashMap;
import java.util.Map;

public class PluginFlurry extends PluginAPIBase 
{
	public  static String				m_APIKey="";
	static PluginFlurry					m_StaticPluginFlurry;
	static TorvoNoEngineActivity   	m_StaticActivity;

	public final static boolean m_DEBUG=false;

	public PluginFlurry(TorvoNoEngineActivity p_activity , String p_APIKey)
	{
		m_StaticActivity=p_activity;	
		m_StaticPluginFlurry=this;
		m_APIKey=p_APIKey;
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		FlurryAgent.init(m_StaticActivity, m_APIKey);
	}


	public void onStart()
	{
		FlurryAgent.onStartSession(m_StaticActivity);
	}

	public void onStop()
	{
		FlurryAgent.onEndSession(m_StaticActivity);
	}


	public static void sLogEvent(String EventID,String[] params,boolean timed)
	{
		if(m_StaticActivity!=null)
		{
			final String     f_EventID=EventID;
			final String[]   f_params=params;
			final boolean    f_timed=timed;

			m_StaticActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					// Re-checked on the UI thread; the instance comes from the static set by the
					// same constructor as the activity.
					if(m_StaticActivity!=null )
					{
						m_StaticPluginFlurry.LogEvent( f_EventID,f_params,f_timed);
					}
				}
			});			
		}
	};


	public static void sEndTimedEvent(String EventID,String[] params)
	{
		if(m_StaticActivity!=null)
		{
			final String     f_EventID=EventID;
			final String[]   f_params=params;

			m_StaticActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					if(m_StaticActivity!=null )
					{
						m_StaticPluginFlurry.EndTimedEvent( f_EventID,f_params);
					}
				}
			});			
		}
	};

	public void LogEvent(String EventID,String[] params,boolean timed)
	{

		Map<String ,String>map=new HashMap<String ,String>();

		// params holds key/value pairs
		int nSize=params.length;
		// Steps by two over alternating keys and values, so {"level","3","mode","hard"} gives
		// level=3 and mode=hard. params must be non-null with an even length, or params[i+1] runs
		// past the end; a repeated key keeps its last value.
		for(int i=0; i < nSize; i+=2)
		{
			map.put( params[i],params[i+1]);
		}

		FlurryAgent.logEvent(EventID,map,timed);
	}

	public void EndTimedEvent(String EventID,String[] params)
	{
		Map<String ,String>map=new HashMap<String ,String>();

		// params holds key/value pairs
		int nSize=params.length;
		// Same pairing as LogEvent; the map goes with the event ID to endTimedEvent.
		for(int i=0; i < nSize; i+=2)
		{
			map.put( params[i],params[i+1]);
		}

		FlurryAgent.endTimedEvent(EventID,map);
	}

}
