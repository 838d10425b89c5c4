/*
 * A no-op implementation of every PluginAPI callback.
 */
package com.torvono;

import android.content.Intent;
import android.os.Bundle;

/**
 * Empty callbacks, so that a plugin overrides only those it uses.
 */
public abstract class PluginAPIBase implements PluginAPI
{
	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public boolean onBackPressed()
	{
		// False means the back key was not handled, so the activity goes on with its own handling.
		return false;
	}
}
