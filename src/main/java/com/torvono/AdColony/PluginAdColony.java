/*
 * Bridges AdColony rewarded video to the engine. The constructor stores the activity, itself and
 * the configuration strings in static fields, which both the lifecycle methods and the static
 * entry points read. onCreate configures the SDK and registers a reward listener.
 * ShowRewardedVideo and IsRewardedVideoReady use m_ZoneIDs as the zone, and a successful reward
 * goes back to native code through the activity's render event queue.
 */
package com.torvono.AdColony;

import android.os.Bundle;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.torvono.TorvoNoEngineActivity;
import com.torvono.PluginAPIBase;

public class PluginAdColony extends PluginAPIBase
{

	
	/**
	 * Set only by the constructor and passed by onCreate to AdColony.configure, so the constructor
	 * must run before onCreate.
	 */
	public  static String					m_client_options="";
	public  static String					m_AppID="";
	public  static String					m_ZoneIDs="";

	static TorvoNoEngineActivity			m_StaticActivity;
	static PluginAdColony					m_StaticPluginAdColony;
	
	private static native void ndkOnRewardedVideoFinished(int reward);

	public PluginAdColony(TorvoNoEngineActivity p_activity, String p_client_options, String p_AppID, String p_ZoneIDs)
	{
		m_StaticActivity = p_activity;
		m_StaticPluginAdColony=this;
		m_client_options=p_client_options;
		m_AppID=p_AppID;
		m_ZoneIDs=p_ZoneIDs;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// configure AdColony
		AdColony.configure(m_StaticActivity,m_client_options ,m_AppID, m_ZoneIDs);
		
		// Set up an AdColonyV4VCListener which will be notified when a
		// rewarded video grants its reward.
		
		AdColonyV4VCListener listener = new AdColonyV4VCListener()
		{
			@Override
			public void onAdColonyV4VCReward( AdColonyV4VCReward reward ){
				//Query the event object to determine if the reward was successful.
				if(m_StaticActivity!=null)
				{
					// Failed rewards are dropped; only a success reaches native code, with its
					// amount copied into a final local so the Runnable can capture it.
					if( reward.success() )
					{
						final int _reward=reward.amount();
						
						m_StaticActivity.queueEventRender(new Runnable() {
							public void run() {
								Log.i("ADCOLONY", "PluginAdColony - ndkOnRewardedVideoFinished" );
								ndkOnRewardedVideoFinished(_reward);
							}
						});
					}
				}
			}
		};
		
		AdColony.addV4VCListener(listener);
		
	}

	public void onPause()
	{
		AdColony.pause();
	}

	public void onResume()
	{
		AdColony.resume( m_StaticActivity );
	}

	public static void ShowRewardedVideo()
	{
		if(m_StaticActivity!=null && m_StaticPluginAdColony!=null)
		{
			// Show the ad
			m_StaticActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Checked again inside the Runnable because the statics may change between
					// posting and running on the UI thread.
					if(m_StaticActivity!=null && m_StaticPluginAdColony!=null)
					{
						AdColonyV4VCAd ad = new AdColonyV4VCAd( m_ZoneIDs );
						ad.show();
					}
				}
			});
		}	
	}

	public static boolean IsRewardedVideoReady()
	{
		if(m_StaticActivity!=null && m_StaticPluginAdColony!=null)
		{
			String zone_status = AdColony.statusForZone(m_ZoneIDs);
			// Only the exact status string "active" counts as ready; any other status returns
			// false.
			if( zone_status.equals("active") )
			{
				return true;
			}
		}
		return false;
	}

	public static void CacheRewardedVideo()
	{
		//AdColony Cache functionnality to be implemented 
	}
	
	

}
