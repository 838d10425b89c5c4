/*
 * Bridges Android activity lifecycle events to native C++ code. The constructor stores the
 * activity and the instance in static fields. Each lifecycle method then passes that stored
 * activity, with any bundle, intent or codes, to a matching native function. The constructor must
 * therefore run before any lifecycle callback. A static helper also lets callers show a long toast
 * on the UI thread.
 */
package com.torvono.GPGS;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.torvono.TorvoNoEngineActivity;
import com.torvono.PluginAPIBase;

public class PluginGPGS extends PluginAPIBase {

	public static final boolean m_DEBUG = false;

	private static final String LIB_ART="libart.so";
	private static final String LIB_ART_D="libartd.so";
	private static final String LIB_DALVIK="libdvm.so";
	private static final String SELECT_RUNTIME_PROPERTY="persist.sys.dalvik.vm.lib";
	private static final String SELECT_RUNTIME_PROPERTY2="persist.sys.dalvik.vm.lib.1";

	/**
	 * Static fields hold the most recently constructed instance and its activity, so a second
	 * construction replaces both for every static caller.
	 */
	static PluginGPGS m_StaticPluginGPGS;
	static TorvoNoEngineActivity m_StaticActivity;

	
	/**
	 * Must run before any lifecycle method, since those hand m_StaticActivity to native code and
	 * would pass null otherwise.
	 */
	public PluginGPGS(final TorvoNoEngineActivity activity) {
		m_StaticActivity = activity;
		m_StaticPluginGPGS = this;
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		nativeOnActivityCreated(m_StaticActivity, savedInstanceState);
	}

	public void onDestroy()
	{
		nativeOnActivityDestroyed(m_StaticActivity);
	}

	public void onStart()
	{
		nativeOnActivityStarted(m_StaticActivity);
	}

	public void onStop()
	{
		nativeOnActivityStopped(m_StaticActivity);
	}

	public void onPause()
	{
		nativeOnActivityPaused(m_StaticActivity);
	}

	public void onResume()
	{
		nativeOnActivityResumed(m_StaticActivity);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		nativeOnActivitySaveInstanceState(m_StaticActivity, outState);
	}

	/**
	 * The request code, result code and intent reach native code unchanged, so request codes are
	 * interpreted on the native side.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		nativeOnActivityResult(m_StaticActivity, requestCode, resultCode, data);
	}

	public static Object GetStaticActivity(){
		return m_StaticActivity;
	}

	private static int getCurrentAPILevel(){
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Dalvik reports a java.vm.version starting with "1.", so "1.6.0" gives false and "2.1.0"
	 * gives true. A missing property also gives false, which makes getCurrentRuntimeValue report
	 * "Dalvik".
	 */
	private static boolean IsArtInUse()
	{
		final String vmVersion = System.getProperty("java.vm.version");
		return vmVersion != null && !vmVersion.startsWith("1.");
	}

	private static String getCurrentRuntimeValue() {

		return IsArtInUse() ? "ART" : "Dalvik";

	}

	// Native Interface to some C++ methods
	private static native void nativeOnActivityCreated(Activity activity, Bundle savedInstanceState);
	private static native void nativeOnActivityDestroyed(Activity activity);
	private static native void nativeOnActivityStarted(Activity activity);
	private static native void nativeOnActivityStopped(Activity activity);
	private static native void nativeOnActivityPaused(Activity activity);
	private static native void nativeOnActivityResumed(Activity activity);
	private static native void nativeOnActivitySaveInstanceState(Activity activity, Bundle outState);
	private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data);



	/**
	 * Does nothing before an activity is registered. Otherwise the toast is built and shown inside
	 * a runnable posted to the UI thread, so any thread may call this.
	 */
	public static void ShowToast(final String message) {
		if (m_StaticActivity != null) {
			m_StaticActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast t = Toast.makeText(m_StaticActivity, message, Toast.LENGTH_LONG);
					t.show();
				}
			});
		}

	}
}
