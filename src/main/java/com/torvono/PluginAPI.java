/*
 * Callbacks a game plugin receives: the Activity lifecycle methods of the same names, plus
 * activity results and the back key.
 */
package com.torvono;

import android.content.Intent;
import android.os.Bundle;

/**
 * A plugin of the game activity: TorvoNoEngineActivity hands each plugin in m_Plugins its
 * lifecycle callbacks, the activity results and the back key.
 */
public interface PluginAPI
{
	void onCreate(Bundle savedInstanceState);
	void onStart();
	void onStop();
	void onPause();
	void onResume();
	void onDestroy();
	void onSaveInstanceState(Bundle outState);
	/**
	 * requestCode lets a plugin tell its own results from those of others.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * @return true when the plugin handled the back key, so the activity does nothing more
	 */
	boolean onBackPressed();
}
