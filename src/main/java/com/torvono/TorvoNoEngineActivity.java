/*
 * Hosts a native game engine inside an Android activity and connects it to platform services.
 * Audio settings, free memory, display density and accelerometer readings are pushed into native
 * code through the static ndk methods. Native code calls back through static methods that reach
 * the activity via static_activity_ref, which is set in onCreate and cleared in onDestroy. HTTP
 * requests and billing results are worked out on the UI or worker threads and handed to native
 * code on the GL thread through queueEventRender. The GL view is created on the first window
 * focus, and every lifecycle event is forwarded to each PluginAPI in m_Plugins.
 */
package com.torvono;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torvono.billing.util.IabHelper;
import com.torvono.billing.util.IabResult;
import com.torvono.billing.util.Inventory;
import com.torvono.billing.util.Purchase;
import com.torvono.billing.util.SkuDetails;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class TorvoNoEngineActivity extends Activity implements SensorEventListener
{
	public static final int FRAMES_LIVE_AFTER_TOUCH = 1800;
	
	/**
	 * Reset to zero in onCreate.
	 */
	public float m_LastAccelerometerX;
	public float m_LastAccelerometerY;
	public float m_LastAccelerometerZ;
	
	/**
	 * Created on the first focus gain in onWindowFocusChanged and null before that, so every use
	 * checks for null; while it is null, queueEventRender drops what it is given.
	 */
	public EngineGLSurfaceView mGLView;
	
	static final String TAG = "TorvoNo Engine"; 
	
	/**
	 * Raw accelerometer readings in m/s², overwritten on each accelerometer event in
	 * onSensorChanged.
	 */
	private float[]			mGravs	= new float[3];
	/**
	 * Magnetic field readings, overwritten on each magnetic event in onSensorChanged.
	 */
	private float[]			mGeoMags = new float[3];
	/**
	 * Values read by onOrientationSuccess and sent to native code.
	 */
	private float[]			mOrientation	= new float[3];
	private float[]			mRotationM	= new float[16];
	private float[]			mRemapedRotationM	= new float[16];
	private float			mAzimuth;

	public SensorManager m_SensorManager;
	
	/**
	 * While true, UpdateFocusOnChanged keeps the game paused even with focus, and onBackPressed
	 * ignores the back key; onCreate sets it to false.
	 */
	public boolean m_bPauseGameWhileCheckingLicense;

	public boolean mHasFocus;
	
	public boolean m_bIgnoreHistoryTouches;

	// Activity request code for the purchase flow
	static final int RC_REQUEST = 5001;
	
	// Google Play APIv3 fields
	IabHelper mBillingHelper;
	
	/**
	 * Starts at -1 from the constructor.
	 */
	public int m_nLastTouchEvenCounter;
	public boolean m_bScreenOnSet;

	private boolean m_bGetOrientationFailed;
	
	/**
	 * Records whether this activity is registered as a sensor listener, so onPause only
	 * unregisters a live registration and onResume and InitAccelerometer never register twice.
	 */
	boolean m_bSensorReg;
	
	// In-App fields
	static final int PURCHASE_SUCCESS = 0;
	static final int PURCHASE_CANCELLED = 1;
	static final int PURCHASE_ERROR = 2;
	static final int RESTORE_PURCHASES_ERROR = 3;
	static final int RESTORE_NOTHING_TO_RESTORE = 4;
	/**
	 * Every restore path ends by sending RESTORE_FINISHED after any error or per-item codes, so
	 * native code can treat it as the end of a restore.
	 */
	static final int RESTORE_FINISHED = 106;
	
	/**
	 * Null until SetInAppSkus runs; it is replaced as a whole on the UI thread and passed to
	 * queryInventoryAsync when a restore starts.
	 */
	ArrayList<String> m_SkusToQuery; // IN-APP SKUs.
	/**
	 * Read and written only inside UI-thread runnables from ShowRestoreDialog and
	 * HideRestoreDialog.
	 */
	ProgressDialog mRestoreDlg;

	/**
	 * Set in onCreate when the key still equals its initial value, or by the setup listener on
	 * failure; the purchase and restore entry points report an error while it is true.
	 */
	boolean m_bBillingSetupFailed;
	/**
	 * Makes the localized prices go to native code once per activity instance, on the first
	 * successful inventory query.
	 */
	boolean m_bBillingLocalizedPricesUpdated;
	
	protected boolean m_bBillingDebug;

	/**
	 * Lifecycle calls go to the plugins in list order and skip null entries; a plugin must be in
	 * the list before onCreate to receive its onCreate.
	 */
	public ArrayList<PluginAPI> m_Plugins = new ArrayList<PluginAPI>();

	/**
	 * Set after super.onCreate and cleared in onDestroy; runnables re-check it when they run,
	 * because it may be cleared between posting and running.
	 */
	public static TorvoNoEngineActivity static_activity_ref = null;
	
	private native static void ndkGameAudioSetPaused(int nPaused);
	private native static void ndkGameAudioSetNativeSampleRateV2(int rate);
	private native static void ndkGameAudioSetNativeMinBufferSizeV2(int buffsize);
	public native static void ndkGameSetAppClassLoader(Object ClassLoader);
	public native static void ndkGameSetActivityName(String Name);
	public native static int ndkGameGetRAMInMb();
	public native static void ndkGameSetFreeRAMInMb(int Megabytes);
	public native static void ndkGameSetDeviceDisplayDensity(float density);
	public native static void ndkOnAccelerometerChanged(float x, float y, float z);
	private native static boolean ndkGameOnBackPressed();
	public native static void ndkOnBillingFinished(int Reason, String GoogleSKU);
	public native static void ndkUpdateLocalizedPrice(String GoogleSKU, String LocalizedPrice);
	public native static int ndkIsProductSKUConsumable(String GoogleSKU);
	public native static void ndkOnAdRecieved(int bRes);
	public native static void ndkSetNumTapjoyCoins(int NumCoins);
	/**
	 * In this class it is always called on the GL thread, with an empty string for the response
	 * headers; ptr1 and ptr2 come back exactly as the caller passed them.
	 */
	public native static void ndkOnHTTPResponse(String response, String responseheaders, String URL, int status_code, long nTimeStamp, long ptr1, long ptr2);
	
	public boolean m_bWantGLES_2_0;
	public boolean m_bWantZBuffer;
	public boolean m_bWantZBufferPrecise;
	public boolean m_bWantStencilBuffer;
	/**
	 * Gates sensor registration in InitAccelerometer; when false the sensor manager stays null and
	 * onPause and onResume skip the sensors.
	 */
	public boolean m_bNeedAccelerometer;

	public boolean m_bUsingGooglePlayBilling;
	/**
	 * onCreate compares the key with this initial value; if it is unchanged, billing setup is
	 * marked failed and never started.
	 */
	protected String m_sBillingBase64EncodedPublicKey = "override";
	
	/**
	 * Empty hook that a subclass can override.
	 */
	public void OnAfterGameInit()
	{
	}
	
	/**
	 * Used only by InitAccelerometer; onResume re-registers with SENSOR_DELAY_GAME whatever this
	 * holds.
	 */
	public int m_nWantedSensorRate = SensorManager.SENSOR_DELAY_GAME;
	
	/**
	 * Read each time ShowRestoreDialog runs, so a change shows up on the next dialog.
	 */
	public String mRestoreDlgCaption;
	public String mRestoreDlgText;
	/**
	 * Read in onCreate, so it has to be set before that, for example in a subclass constructor.
	 */
	public boolean m_bAutoRotateInLandscapeGame;

	/**
	 * Carries one request and its result: MakeHttpRequest fills in status_code, timestamp and
	 * either response (string mode) or data_response (binary mode) on the same object and returns
	 * it.
	 */
	public class HttpRequestData
	{
		public String url;
		public String http_method;
		/**
		 * Flat name, value, name, value pairs, so the length must be even; with an odd length the
		 * last pair's value index throws, and the outer catch turns that into status_code 0.
		 */
		public String[] headerParams;
		byte[] data_response;
		String response;
		public byte[] postData;		// for POST method
		/**
		 * HTTP response code, or 0 when any step of the request throws.
		 */
		public int status_code;
		/**
		 * The Date header from HttpURLConnection.getDate, in milliseconds since the epoch, or 0
		 * when the header is absent.
		 */
		public long timestamp;
		public long ptr1; // for callbacks
		public long ptr2; // for callbacks
	}
    
	/**
	 * Runs one request off the UI thread in string mode without setting redirect following, then
	 * posts the native callback to the GL thread from onPostExecute.
	 */
	public class HTTPRequestTask extends AsyncTask<HttpRequestData, Void, HttpRequestData> 
	{
		@Override
		protected HttpRequestData doInBackground(HttpRequestData... requests) 
		{
			return TorvoNoEngineActivity.MakeHttpRequest(requests[0], true, false);
		}
 
		@Override
		protected void onPostExecute(HttpRequestData result)
		{
			// The activity may have been destroyed while the request ran; with no activity there
			// is no GL view to queue on, so the result is dropped.
			if (TorvoNoEngineActivity.static_activity_ref != null)
			{
				final HttpRequestData pass = result;
				TorvoNoEngineActivity.static_activity_ref.queueEventRender(new Runnable()
				{
					public void run()
					{
						// Checked again on the GL thread because onDestroy can clear the reference
						// between queueing and execution.
						if (TorvoNoEngineActivity.static_activity_ref != null)
						{
							TorvoNoEngineActivity.ndkOnHTTPResponse(pass.response, "", pass.url, pass.status_code, pass.timestamp, pass.ptr1, pass.ptr2); // thread safe
						}
					}
				});
			}
		}
	}
	
	/**
	 * Only sets defaults; a subclass constructor can change the public flags after this runs and
	 * before onCreate reads them.
	 */
	public TorvoNoEngineActivity()
	{
		this.m_bGetOrientationFailed = false;
		
		this.m_bSensorReg = false;
		
		this.m_nLastTouchEvenCounter = -1;
		this.m_bScreenOnSet = false;
		
		m_bBillingSetupFailed = false;
		m_bBillingLocalizedPricesUpdated = false;
		m_bBillingDebug = false;
		
		mRestoreDlgCaption = "Restoring Game";
		mRestoreDlgText = "Reloading Assets";

		m_bUsingGooglePlayBilling = false;
	
		m_bBillingDebug = false; // Set this value to false for production apk deploy.
		m_bAutoRotateInLandscapeGame = false; // Default value is false
		
		this.m_bIgnoreHistoryTouches = true; // if you own multitouch smartphone, that can detect several touches at once, set this to false, so engine can process all touches. if set to true -we ingore all touches except first one.
	}
	
	/**
	 * Callable from any thread; it dismisses any dialog already shown before creating a new
	 * indeterminate one, so only one exists and no reference is lost.
	 */
	public static void ShowRestoreDialog()
	{
		if (static_activity_ref != null)
		{
			static_activity_ref.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (static_activity_ref != null)
					{
						if (static_activity_ref.mRestoreDlg != null )
						{
							static_activity_ref.mRestoreDlg.dismiss();
							static_activity_ref.mRestoreDlg = null;
						}
						
				    	static_activity_ref.mRestoreDlg = ProgressDialog.show(static_activity_ref, static_activity_ref.mRestoreDlgCaption, static_activity_ref.mRestoreDlgText, true);
					}
				} 
			});
		}
	}
	
	/**
	 * Callable from any thread; it does nothing when no dialog is showing.
	 */
	public static void HideRestoreDialog()
	{
		if (static_activity_ref != null)
		{
			static_activity_ref.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (static_activity_ref != null)
					{
						if (static_activity_ref.mRestoreDlg != null )
						{
							static_activity_ref.mRestoreDlg.dismiss();
							static_activity_ref.mRestoreDlg = null;
						}
					}
				} 
			});
		}
	}
	
	/**
	 * Blocks the calling thread while it fetches the URL in binary mode with redirect following
	 * on, then copies at most min(response length, max_size, diskData.length) bytes. Example: a
	 * 5000-byte body with max_size 4096 and an 8192-byte buffer copies 4096 and returns 4096.
	 * Returns 0 when there is no activity, when the request or read fails, or when the body is
	 * empty.
	 */
	public static int android_get_data_from_url(String url, byte[] diskData, int max_size)
	{
		int data_size = 0;
		if (static_activity_ref != null)
		{
			HttpRequestData request = static_activity_ref.new HttpRequestData();
			request.url = url;
			request.http_method = "GET";
			HttpRequestData response = TorvoNoEngineActivity.MakeHttpRequest(request, false, true);
			// data_response stays null when the connection failed, no stream was available, or
			// reading threw.
			if (response.data_response != null)
			{
				int copy_size = Math.min(response.data_response.length, Math.min(max_size, diskData.length));
				if (copy_size > 0)
				{
					System.arraycopy(response.data_response, 0, diskData, 0, copy_size);
					data_size = copy_size;
				}
			}
		}
		return data_size;
	}
	
	/**
	 * Decodes the stream as UTF-8 in 1024-char chunks and always closes it, even when a read
	 * throws; a null stream gives an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
	    if (is != null)
	    {
	        Writer writer = new StringWriter();
	 
	        char[] buffer = new char[1024];
	        try 
	        {
	            Reader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1)
	            {
	                writer.write(buffer, 0, n);
	            }
	        } 
	        finally 
	        {
	            is.close();
	        }
	        return writer.toString();
	    }
	    else 
	    {       
	        return "";
	    }
	}
	
	/**
	 * Reads one byte at a time until end of stream and leaves the stream open; MakeHttpRequest
	 * closes it by disconnecting.
	 */
	public static byte[] toByteArrayUsingJava(InputStream is) throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Read until eof
		int j = is.read();
		while(j != -1)
		{
			baos.write(j);
			j = is.read();
		} 
		return baos.toByteArray();
	}
	
	/**
	 * Returns 1 at once whatever happens; the result reaches native code later through
	 * ndkOnHTTPResponse on the GL thread. With no activity nothing is sent and no callback ever
	 * arrives. The task is started from a UI-thread runnable because AsyncTask.execute has to be
	 * called on the main thread.
	 */
	public static int MakeHttpRequest(String url, String http_method, String[] headerParams, byte[] postData, long ptr1, long ptr2)
	{
		if (static_activity_ref != null)
		{
			final HttpRequestData pass = static_activity_ref.new HttpRequestData();
			pass.url = url;
			pass.http_method = http_method;
			pass.headerParams = headerParams;
			pass.postData = postData;
			pass.ptr1 = ptr1;
			pass.ptr2 = ptr2;
			static_activity_ref.runOnUiThread(new Runnable() // thread safe
			{
				public void run()
				{
					if (static_activity_ref != null)
					{
						try
						{
							// When the executor refuses the task, the fallback runs the request
							// synchronously on the GL thread, which blocks rendering for as long
							// as the request takes.
							static_activity_ref.new HTTPRequestTask().execute(pass);
						}
						catch (RejectedExecutionException ex)
						{
							Log.i(TAG, "catch RejectedExecutionException" + pass.url);
							// put request into queue
							static_activity_ref.queueEventRender(new Runnable() // thread safe
							{
								public void run()
								{
									if (static_activity_ref != null)
									{
										// execute request manually (synchronously)
										HttpRequestData result = TorvoNoEngineActivity.MakeHttpRequest(pass, true, false);
										Log.i(TAG, "catch RejectedExecutionException 2" + result.response);
										ndkOnHTTPResponse(result.response, "", result.url, result.status_code, result.timestamp, result.ptr1, result.ptr2); // thread safe
									}
								}
							});
						}
					}
				} 
			});
		}
		return 1;
	}
	
	/**
	 * Synchronous core of every request. Each pass of the loop configures the current connection
	 * (timeouts, method, headers, body) and reads the status. A 302, 301 or 303 with a Location
	 * header opens a new connection to that address and loops again. Afterwards the body is read
	 * from the input stream, or from the error stream when that fails, as a string or as bytes.
	 * Any exception sets status_code 0, and the connection is always disconnected in finally.
	 */
	public static HttpRequestData MakeHttpRequest(HttpRequestData request, boolean bOutputWantsString, boolean bFollowRedirects)
	{
		InputStream is = null;
		String response2String = "";
		HttpURLConnection httpConn = null;
		try
		{
			URLConnection conn = new URL(request.url).openConnection();
			if (conn != null)
			{
				httpConn = (HttpURLConnection)conn;

				boolean bWantRedirect = false;
				int nResponseCode;
				do
				{
					bWantRedirect = false;
					// Set inside the loop because each redirect replaces httpConn with a fresh
					// connection that has default settings; each timeout is 30 seconds.
					httpConn.setConnectTimeout(30000);
					httpConn.setReadTimeout(30000);
					httpConn.setRequestMethod(request.http_method);
					// When true, the connection follows redirects itself, so the manual loop only
					// sees those it returns without following.
					if(bFollowRedirects)
						httpConn.setInstanceFollowRedirects(true);
					if (request.headerParams != null)
					{
						int nSize = request.headerParams.length;
						for(int i=0; i<nSize; i+=2)
						{
							httpConn.setRequestProperty(request.headerParams[i], request.headerParams[i+1]);
						}
					}
				
					httpConn.setDoInput(true);
					// The body is written only when postData is non-empty; getOutputStream opens
					// the connection, so the headers have to be set before this.
					if ( (request.postData != null) && (request.postData.length > 0) )
					{
						httpConn.setDoOutput(true);
						OutputStream os = httpConn.getOutputStream();
						
						os.write(request.postData);
						os.flush();
						os.close();
					}
					
					httpConn.connect();
					
					try
					{
		            	// Retries getResponseCode once after an IOException; a second failure
		            	// propagates to the outer catch and gives status_code 0.
		            	nResponseCode = httpConn.getResponseCode();
	            	}
	            	catch(IOException e)
	            	{
	            		nResponseCode = httpConn.getResponseCode(); // second time
	            	}
					
					// Only 302, 301 and 303 start a manual redirect; any other code, 307 included,
					// ends the loop and is reported as it is.
					if ( (nResponseCode != HttpURLConnection.HTTP_OK) && ((nResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (nResponseCode == HttpURLConnection.HTTP_MOVED_PERM) || (nResponseCode == HttpURLConnection.HTTP_SEE_OTHER)) )
					{
					    // redirect url is taken from "Location" header field below
						bWantRedirect = true;
					}
					
					if(bWantRedirect)
					{
						// With no Location header the loop stops, and the redirect code itself
						// becomes status_code.
						String newUrl = httpConn.getHeaderField("Location");
						if ( (newUrl != null) && (newUrl.length() > 0) )
						{
							// get the cookie if need, for login
							String cookies = httpConn.getHeaderField("Set-Cookie");
		
							// open the new connection again
							URL theNewUrl = new URL(newUrl);
							// The old connection is closed before the new one opens; the new
							// request repeats the original method, headers and body, plus the
							// Set-Cookie value from the redirect as a Cookie header.
							httpConn.disconnect();
							httpConn = (HttpURLConnection)theNewUrl.openConnection();
							if (cookies != null)
								httpConn.setRequestProperty("Cookie", cookies);
						}
						else
						{
							bWantRedirect = false;
							break;
						}
					}
				}
				while(bWantRedirect);
			
				request.status_code = nResponseCode;
				request.timestamp = httpConn.getDate();
				
				// HttpURLConnection throws here for error statuses such as 404, so the error
				// stream is tried next to still return the server's error body.
				try
				{
			    	is = httpConn.getInputStream();
				}
				catch(Exception ex1)
				{
					
				}
				
				if (is == null)
				{
					try
					{
						is = httpConn.getErrorStream();
					}
					catch(Exception ex1)
					{
						
					}
				}
				
				// When neither stream is available, response and data_response stay null while
				// status_code keeps the HTTP code.
				if (is != null)
				{
					if ( bOutputWantsString )
					{
						try
						{
							response2String = convertStreamToString(is);
						}
						catch(Exception ex2)
						{
							// A failed read sets status 0 and leaves the response as an empty
							// string.
							request.status_code = 0; // dummy code
						}
						
						if (response2String.length() > 0)
						{
						}
						request.response = response2String;
					}
					else // binary data
					{
						byte[] responseBodyData = null;
						try
						{
							responseBodyData = toByteArrayUsingJava(is);
						}
						catch(Exception ex2)
						{
							request.status_code = 0; // dummy code
						}
						
						request.data_response = responseBodyData;
					}
				}
			}
		}
	    catch (Exception e)
	    {
	    	request.status_code = 0; // dummy code
	    } // catch block ends here
		finally
		{
			if (httpConn != null)
			{
				httpConn.disconnect();
			}
		} // finally block ends here
		
		return request;
	}
	
	/**
	 * Draws white anti-aliased monospace text onto a transparent ARGB_8888 bitmap sized to the
	 * text bounds plus a border on every side, and returns width, height and then the pixels row
	 * by row. Example: bounds 37x12 with bordersize 2 become 38x12, then 42x16, giving an array of
	 * 42*16+2 = 674 ints.
	 */
	public static int[] GetBitmapForUnicodeText(String strText, int wantedHeight, int bordersize)
	{
		Paint paint = new Paint();	// creates a default Paint object
		paint.setStyle(Paint.Style.FILL);	// type of shape Fill
		paint.setColor(Color.WHITE);
		paint.setTextSize(wantedHeight); // this works almost like scale :)
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.LEFT);

		Rect bounds = new Rect();
		int TextLen = strText.length();
		paint.getTextBounds(strText, 0, TextLen, bounds);
		int w = bounds.width();
		int h = bounds.height();
		// The even rounding applies only when bordersize is 2; other border sizes keep odd widths
		// and heights.
		if(bordersize == 2)
		{
			if((w & 1) == 1)
				w++;
			if((h & 1) == 1)
				h++;
		}
		int offWidth = w + bordersize * 2;
		int offHeight = h + bordersize * 2;
		
		Bitmap.Config offConfig = Bitmap.Config.ARGB_8888;

		Bitmap offBitmap = Bitmap.createBitmap(offWidth, offHeight, offConfig);

		Canvas offCanvas = new Canvas(offBitmap);

		// ascent() is negative, so bordersize minus ascent puts the baseline below the top border
		// by the font's ascent.
		offCanvas.drawText(strText, bordersize, bordersize - paint.ascent(), paint);

		int[] pixels = new int[offWidth*offHeight+2];
		pixels[0] = offWidth;
		pixels[1] = offHeight;
		// Offset 2 skips the width and height slots, and the stride equals the row width, so the
		// rows are packed with no gaps.
		offBitmap.getPixels(pixels, 2, offWidth, 0, 0, offWidth, offHeight);
		
		return pixels; // Width, Height, then ARGB pixels from top-left to bottom-right
	}
	
	/**
	 * Passes the runnable to the GL thread through GLSurfaceView.queueEvent; before the view
	 * exists the runnable is silently dropped, so results produced before the first focus are
	 * lost.
	 */
	public void queueEventRender(Runnable a)
	{
		if (mGLView != null)
		{
			mGLView.queueEvent(a);
		}
	
	}
	
	// --- IN-APP BILLING BEGIN ----
	public static void TryToPurchase(String Android_SKU)
	{
		// Every precondition failure below calls ndkOnBillingFinished with PURCHASE_ERROR directly
		// on the calling thread, not via the GL queue; with no activity nothing is reported.
		if (static_activity_ref != null)
		{
			if (static_activity_ref.m_bBillingDebug)
    		{
    			Log.d(TAG, "Android_SKU = " + Android_SKU);
    		}
		}
	
		final String SKU = Android_SKU;
		if (static_activity_ref != null)
		{
			if (!static_activity_ref.m_bUsingGooglePlayBilling)
			{
		        ndkOnBillingFinished(PURCHASE_ERROR, null);
				return;
			}
			// do we have the IabHelper
			if (! static_activity_ref.mBillingHelper.IsSetupDone())
			{
		         ndkOnBillingFinished(PURCHASE_ERROR, null);
				 return;
			}

			// did we have problem during setup ?
			if (static_activity_ref.m_bBillingSetupFailed)
			{
		         ndkOnBillingFinished(PURCHASE_ERROR, null);
				 return;
			}

			String payload = ""; //TODO: For security, generate your payload here for verification.
			final String thread_payload = payload;
			final String thread_SKU = SKU;

			// is in-app in progress?
			if(static_activity_ref.mBillingHelper.IsAsyncInProgress())
			{
		        ndkOnBillingFinished(PURCHASE_ERROR, null);
				return;
			}
			// The purchase flow starts an activity, so it is launched on the UI thread; its result
			// comes back through onActivityResult and handleActivityResult to
			// mBillingPurchaseFinishedListener.
			static_activity_ref.runOnUiThread(new Runnable() // thread safe
			{
				public void run() 
				{
					static_activity_ref.setWaitScreen(true);
		
					// Calling this on mUiThread. So we don't need any Synchronized
					static_activity_ref.mBillingHelper.launchPurchaseFlow(static_activity_ref, thread_SKU, RC_REQUEST, static_activity_ref.mBillingPurchaseFinishedListener, thread_payload); // thread safe					
				} 
			});
		}
	}
	
	public static void TryToRestorePurchases()
	{
		// Each early failure below sends RESTORE_PURCHASES_ERROR and then RESTORE_FINISHED
		// directly on the calling thread.
		if (static_activity_ref != null)
		{
			if (static_activity_ref.m_bBillingDebug)
    		{
    			Log.d(TAG, "Android TryToRestorePurchases");
    		}
		}
	
		if (static_activity_ref != null)
		{
			if (!static_activity_ref.m_bUsingGooglePlayBilling)
			{
		        ndkOnBillingFinished(RESTORE_PURCHASES_ERROR, null);
		        ndkOnBillingFinished(RESTORE_FINISHED, null);
				return;
			}
			// do we have the IabHelper
			if (! static_activity_ref.mBillingHelper.IsSetupDone())
			{
		         ndkOnBillingFinished(RESTORE_PURCHASES_ERROR, null);
			        ndkOnBillingFinished(RESTORE_FINISHED, null);
				 return;
			}

			// did we have problem during setup ?
			if (static_activity_ref.m_bBillingSetupFailed)
			{
		        ndkOnBillingFinished(RESTORE_PURCHASES_ERROR, null);
		        ndkOnBillingFinished(RESTORE_FINISHED, null);
				 return;
			}

			// is in-app in progress?
			if(static_activity_ref.mBillingHelper.IsAsyncInProgress())
			{
		        ndkOnBillingFinished(RESTORE_PURCHASES_ERROR, null);
		        ndkOnBillingFinished(RESTORE_FINISHED, null);
				return;
			}
			
			static_activity_ref.runOnUiThread(new Runnable() // thread safe
			{
				public void run() 
				{
					if (static_activity_ref != null)
					{
						if (static_activity_ref.m_bBillingDebug)
			    		{
			    			Log.d(TAG, "Android TryToRestorePurchases - queryInventoryAsync");
			    		}
					}
						
					// The query covers owned purchases and, with the true argument, details for
					// m_SkusToQuery; mBillingRestorePurchasesListener receives the result.
					static_activity_ref.setWaitScreen(true);

					// Calling this on mUiThread. So we don't need any Synchronized
					static_activity_ref.mBillingHelper.queryInventoryAsync(true, static_activity_ref.m_SkusToQuery, static_activity_ref.mBillingRestorePurchasesListener); // asynchronous
				} 
			});
		}
	}

	public static void SetInAppSkus(String[] skus)
	{
		// Ignored when billing is off or setup failed. Both this method and TryToRestorePurchases
		// do their work through runOnUiThread, so SKUs set before a restore call are in place when
		// that restore's query starts.
		if (static_activity_ref != null)
		{
			if (static_activity_ref.m_bUsingGooglePlayBilling)
			{
				// did we have problem during setup ?
				if (! static_activity_ref.m_bBillingSetupFailed)
				{
					final String _skus[] = skus;
					static_activity_ref.runOnUiThread(new Runnable() // thread safe
					{
						public void run() 
						{
							if (static_activity_ref != null)
							{
								if (static_activity_ref.m_bBillingDebug)
					    		{
					    			Log.d(TAG, "SetInAppSkus" + _skus);
					    		}
							}

							static_activity_ref.m_SkusToQuery = new ArrayList<String>(Arrays.asList(_skus));
						} 
					});
				}
			}
		}
	}

	 /**
	  * Empty hook: flows call it with true before they start and with false when they finish, so a
	  * subclass can show a busy state.
	  */
	 void setWaitScreen(boolean b) 
	 {
	 }

	/**
	 * Its result gates the success path in mBillingPurchaseFinishedListener; false makes the
	 * purchase report PURCHASE_ERROR.
	 */
	boolean verifyDeveloperPayload(Purchase p) 
	{
		String payload = p.getDeveloperPayload();
	
		/*
		 * TODO: verify that the developer payload of the purchase is correct. It will be
		 * the same one that you sent when initiating the purchase.
		 */
	
		return true;
	}

	// IAP FINISH CALLBACK
	IabHelper.OnIabPurchaseFinishedListener mBillingPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Runs when IabHelper finishes the purchase flow started in TryToPurchase. Failures map to
		// cancelled or error, with the result message sent in place of the SKU. Successful
		// purchases ask native code whether the SKU is consumable: 1 consumes first and reports
		// only after consumption, 0 reports success at once, and any other value sends nothing to
		// native code.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (m_bBillingDebug)
			{
				Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			}

			if (result.isFailure()) 
			{
				// Every failure response other than the one checked below maps to PURCHASE_ERROR.
				int Reason = PURCHASE_ERROR;
				int nResponse = result.getResponse();
				if(nResponse == -1005) // user cancelled
					Reason = PURCHASE_CANCELLED;

				final int fReason = Reason;
				final String FailReason = result.getMessage();
				final String thread_SKU = FailReason; // use message string (debug) instead of SKU id.
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(fReason, thread_SKU); // thread safe
					}
				});
	        	setWaitScreen(false);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) 
			{
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(PURCHASE_ERROR, "verifyDeveloperPayload failed"); // thread safe
					}
				});
	        	setWaitScreen(false);
				return;
			}

			if (m_bBillingDebug)
			{
				Log.d(TAG, "Purchase successful.");
			}

			
			// Called directly on the listener's thread, not through the GL queue, because the
			// answer is needed before choosing a path.
			int nConsumable = ndkIsProductSKUConsumable(purchase.getSku());
			if (m_bBillingDebug)
			{
				Log.d(TAG, "+++ndkIsProductSKUConsumable ( " + purchase.getSku() + ");  result: " + nConsumable);
			}
			if (nConsumable == 1) // Consumable
			{
				// Consume, and wait for it's result.
				mBillingHelper.consumeAsync(purchase, mBillingConsumeFinishedListener);				
			}
			else if (nConsumable == 0) // NonConsumable
			{
				final String thread_SKU = purchase.getSku();
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(PURCHASE_SUCCESS, thread_SKU); // thread safe
					}
				});
		        setWaitScreen(false);
			}
			else
			{
				if (m_bBillingDebug)
				{
					Log.d(TAG, "+++Unkown SKU detected ( " + purchase.getSku() + "); ");
				}
			}
		}
	};
	
	// CONSUMPTION RESULTS
	IabHelper.OnConsumeFinishedListener mBillingConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// Shared by the purchase and restore paths, so every consumed item, bought or restored, is
		// reported here; on failure the result message takes the place of the SKU.
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			if (m_bBillingDebug)
			{
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			}
			
			if (result.isSuccess()) 
			{
				// successfully consumed, report the SKU to the engine
				final String thread_SKU = purchase.getSku();
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(PURCHASE_SUCCESS, thread_SKU); // thread safe
					}
				});
			}
			else 
			{
				final String FailReason = result.getMessage();
				final String thread_SKU = FailReason; // use message string (debug) instead of SKU id.
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(PURCHASE_ERROR, thread_SKU); // thread safe
					}
				});
			}
			
			setWaitScreen(false);
			
			if (m_bBillingDebug)
			{
				Log.d(TAG, "End consumption flow.");
			}
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mBillingRestorePurchasesListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// A failed query sends only RESTORE_FINISHED, with no error code. The first successful
		// query also sends each non-empty localized price to native code. Then each owned purchase
		// is consumed or reported, and the listener ends with RESTORE_NOTHING_TO_RESTORE when
		// nothing was counted, followed by RESTORE_FINISHED.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			if (m_bBillingDebug)
			{
				Log.d(TAG, "Query inventory finished.");
			}
			
			if (result.isFailure()) 
			{
				if (m_bBillingDebug)
				{
					Log.d(TAG, "Failed to query inventory: " + result);
				}
				
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(RESTORE_FINISHED, ""); // thread safe
					}
				});			
		        return;
			}

			if (m_bBillingDebug)
			{
				Log.d(TAG, "Query inventory was successful.");
			}

			///Lets Query prices from Google Play Server
		    if (m_bBillingLocalizedPricesUpdated == false)// do this only once
			{
				try
				{
					List<SkuDetails> skus = inventory.getAllSkus();
					if (m_bBillingDebug)
					{			
						Log.d(TAG, "Known SKUs size = " + skus.size());
					}
					int i;
					for (i = 0; i < skus.size(); i++)
					{
						SkuDetails skuDetails = skus.get(i);
						if (skuDetails != null)
						{
							String price = skuDetails.getPrice();
							if (m_bBillingDebug)
							{			
								Log.d(TAG, "Price = " + price);
							}
							// do we have valid prices ?
							if (!TextUtils.isEmpty(price))
							{
    					       	final String _price = price;
    					       	final String _SKU = skuDetails.getSku();
    					       	queueEventRender(new Runnable() // thread safe
    				            {
    				                public void run()
    				                {
						               	ndkUpdateLocalizedPrice(_SKU, _price);
			        				}
				                });
    				        }
				        }
	        		}
				}// end try
				catch(Exception ex)
				{
					
				}
				// Set even when the loop above threw part way, so prices are never queried again
				// in this activity.
				m_bBillingLocalizedPricesUpdated = true;
			}
			
			List<Purchase> purchases = inventory.getAllPurchases();

			int nNumItemsRestored = 0;

			for (int i=0; i < purchases.size(); ++i)
			{
				Purchase purchase = purchases.get(i);
				int nConsumable = ndkIsProductSKUConsumable(purchase.getSku());
				if (m_bBillingDebug)
				{
					Log.d(TAG, "+++ndkIsProductSKUConsumable ( " + purchase.getSku() + ");  result: " + nConsumable);
				}
				
				// Consumes one purchase and waits in 1 ms sleeps until IsAsyncInProgress reports
				// false, so the next consumable's consume starts only after this one is done.
				if (nConsumable == 1)
				{
					mBillingHelper.consumeAsync(purchase, mBillingConsumeFinishedListener);
					while (mBillingHelper.IsAsyncInProgress())
					{
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				
				// Only non-consumables are counted. Example: purchases [consumable A,
				// non-consumable B] consume A, report B with PURCHASE_SUCCESS, count 1, and then
				// send RESTORE_FINISHED.
				if (nConsumable == 0)
				{
					final String thread_SKU = purchase.getSku();
					queueEventRender(new Runnable() // thread safe
					{
						public void run()
						{
							ndkOnBillingFinished(PURCHASE_SUCCESS, thread_SKU); // thread safe
						}
					});
		            setWaitScreen(false);
					nNumItemsRestored++;
				}
				else
				{
					if (m_bBillingDebug)
					{
						Log.d(TAG, "+++Unkown SKU detected ( " + purchase.getSku() + "); ");
					}
				}
			}
			
			if (nNumItemsRestored == 0)
			{
				queueEventRender(new Runnable() // thread safe
				{
					public void run()
					{
						ndkOnBillingFinished(RESTORE_NOTHING_TO_RESTORE, ""); // thread safe
					}
				});
			}
			
			queueEventRender(new Runnable() // thread safe
			{
				public void run()
				{
					ndkOnBillingFinished(RESTORE_FINISHED, ""); // thread safe
				}
			});
		}
	};
	
	// ---- IN-APP BILLING END ----
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The activity name and audio parameters reach native code before super.onCreate. On API
		// 17 and later, the device's preferred output sample rate and frames per buffer replace
		// the AudioTrack values whenever the property parses to a positive number.
		String FullActivityName = this.getClass().getCanonicalName();
		ndkGameSetActivityName(FullActivityName);
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		
		int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
		
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Use a supported frame rate
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			String property = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			
			int myNum = 0;
			try
			{
	    		// A null or non-numeric property throws NumberFormatException, which is caught,
	    		// leaving 0 so the AudioTrack value is kept.
	    		myNum = Integer.parseInt(property);
	    	}
	    	catch(Exception nfe)
	    	{
	    	}
	    	if (myNum > 0)
	    	{
	    		rate = myNum;
	    	}
		}

		ndkGameAudioSetNativeSampleRateV2(rate);
		
		int buffer_size = AudioTrack.getMinBufferSize(rate, 
			    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Use a supported buffer size
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			String property = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
	    	int myNum = 0;
			try
			{
	    		myNum = Integer.parseInt(property);
	    	}
	    	catch(Exception nfe)
	    	{
	    	}
	    	if (myNum > 0)
	    	{
	    		buffer_size = myNum;
	    	}
		}

		ndkGameAudioSetNativeMinBufferSizeV2(buffer_size);

		
		if (m_bBillingDebug)
		{
			Log.d(TAG, "Billing Setup ActivityName = " + FullActivityName);
		}
		
		if (m_bAutoRotateInLandscapeGame)
		{
			if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD)
			{
				int orient = this.getRequestedOrientation();
				
				// Only fixed landscape requests are widened to sensor landscape, which lets the
				// screen flip 180 degrees; portrait and unspecified requests stay as they are.
				if ( (orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) || (orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) )
				{
					// Allowing sensor driven change between current screen orientation, which is 180 degrees to possible initial screen orientation
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
		}
		
		mHasFocus = true;
		
		m_bPauseGameWhileCheckingLicense = false;
		super.onCreate(savedInstanceState);

		// Set only after super.onCreate, so static entry points called earlier find no activity.
		TorvoNoEngineActivity.static_activity_ref = this;

		Class<TorvoNoEngineActivity> theClass = TorvoNoEngineActivity.class;
		ClassLoader cl = theClass.getClassLoader();
		// Hands native code the class loader that loaded this class.
		ndkGameSetAppClassLoader(cl);

		// requestWindowFeature has to come before setContentView, which happens later in
		// onWindowFocusChanged.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();  
		activityManager.getMemoryInfo(memoryInfo);  
		// Bytes to whole megabytes by integer division; for example 1,610,612,736 bytes gives
		// 1536.
		int nFreeRAM = (int)(memoryInfo.availMem / (1024*1024));
		ndkGameSetFreeRAMInMb(nFreeRAM);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		ndkGameSetDeviceDisplayDensity(density);
		
		// g sensor
		m_LastAccelerometerX = 0;
		m_LastAccelerometerY = 0;
		m_LastAccelerometerZ = 0;
		
		m_bSensorReg = false;
		
		m_bGetOrientationFailed = false;
		
		if (m_bUsingGooglePlayBilling)
		{
			String base64EncodedPublicKey = m_sBillingBase64EncodedPublicKey;

			 // Create the helper, passing it our context and the public key to verify signatures with
			mBillingHelper = new IabHelper(this, base64EncodedPublicKey);

			// enable debug logging (for a production application, you should set this to false).
			mBillingHelper.enableDebugLogging(m_bBillingDebug, TAG);
			
			if (m_bBillingDebug)
			{
				Log.d(TAG, "Starting setup.");
			}
			
			m_bBillingSetupFailed = false;
			// what ? does app has real or default key ?
			if (base64EncodedPublicKey.equals("override"))
			{
				if (m_bBillingDebug)
				{
					Log.d(TAG, "Billing Setup failed. Override Key");
				}
				m_bBillingSetupFailed = true;
			}
			
			 // Start setup. This is asynchronous and the specified listener will be called
			 // once setup completes.
			if (m_bBillingSetupFailed == false)
			{
				// The listener first clears the failure flag and sets it again only when setup
				// reports failure.
				mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
				{
					public void onIabSetupFinished(IabResult result) 
					{
						m_bBillingSetupFailed = false;
						if (m_bBillingDebug)
						{
							Log.d(TAG, "Setup finished.");
						}

						if (!result.isSuccess()) 
						{
							// Oh noes, there was a problem.
							if (m_bBillingDebug)
							{
								Log.d(TAG, "Problem setting up in-app billing: " + result);
							}
							
							m_bBillingSetupFailed = true;
							
							return;
						}

						if (m_bBillingDebug)
						{
							Log.d(TAG, "Setup successful. Querying inventory.");
						}
					}
				});
			}
		}
		
		// Plugins get onCreate last, after the window, native state and billing are set up.
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onCreate(savedInstanceState);
			}
		}

	}

	@Override
    protected void onStart()
    {
    	super.onStart();
  	
		// Plugins start after the framework's onStart.
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onStart();
			}
		}

    }
	
	
	@Override
	protected void onStop()
	{
		// Plugins stop before the framework's onStop, the reverse of onStart.
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onStop();
			}
		}
		super.onStop();
	}
	
	public View GetOpenGLView()
	{
		return mGLView;
	}
	
	@Override 
	protected void onPause() 
	{ 
		Log.i("MegaBozz", "onPause 1");
		// The GL view is paused and the sensors are unregistered before the plugins and the
		// framework are told.
		if (mGLView != null)
		{
	        mGLView.onPause(); 
		} 
    
		if (m_SensorManager != null)
		{
			if (m_bSensorReg)
			{
				m_SensorManager.unregisterListener(this);
				m_bSensorReg = false;
			}
		}
		
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onPause();
			}
		}

		super.onPause();
		Log.i("MegaBozz", "onPause 2");
    } 


    @Override 
    protected void onResume() 
    {
    	super.onResume();
    	if (mGLView != null)
    	{
    		mGLView.onResume();
    	}
		
		// The manager exists only when InitAccelerometer created it, so this re-registers only in
		// that case, always at SENSOR_DELAY_GAME.
		if (m_SensorManager != null)
		{
			if (m_bSensorReg == false)
			{
				m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
				m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
				m_bSensorReg = true;
			}
		}
		
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onResume();
			}
		}

    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
	{
		this.mHasFocus = hasFocus;

	
		// The GL view is built on the first focus gain rather than in onCreate; the sensors are
		// set up at the same time.
		if (hasFocus)
		{
			if (mGLView == null)
			{
				mGLView = new EngineGLSurfaceView(this, null);
				setContentView(mGLView);
				InitAccelerometer();
			}
	
			if (mGLView != null)
			{
				mGLView.SetWindowStyles();
			}
		}

		// Runs on every focus change, so losing focus pauses audio and rendering and regaining it
		// resumes them.
		UpdateFocusOnChanged();

		super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (m_bBillingDebug)
		{
			Log.d(TAG, "onActivityResult("+ requestCode + "," + resultCode + "," + data);
		}
    	
		// forward activity result to google play service activity
		if (mBillingHelper != null && mBillingHelper.IsSetupDone()
				&& mBillingHelper.handleActivityResult(requestCode, resultCode, data))
		{
        	if (m_bBillingDebug)
			{
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
	
			for (PluginAPI _plugin : m_Plugins)
			{
				if (_plugin != null)
				{
					_plugin.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

    }

    public void InitAccelerometer()
    {
		// Runs at most once because the manager is kept; when m_bNeedAccelerometer is false no
		// manager is created and the sensors stay off for the activity's life.
		if (m_SensorManager == null)
		{
			if (m_bNeedAccelerometer)
			{
				if (m_bSensorReg == false)
				{
					m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
					m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), m_nWantedSensorRate);
					m_SensorManager.registerListener(this, m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), m_nWantedSensorRate);
					m_bSensorReg = true;
				}
			}
		}
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
        
	}

	/**
	 * Returns one of the Surface.ROTATION_ constants for the default display.
	 */
	public int getRotationFromDefault() 
	{
		return this.getWindowManager().getDefaultDisplay()
				.getRotation();
	}
            
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		// WE USE PURE G SENSOR DATA here
		
		switch (event.sensor.getType()) 
		{
			case Sensor.TYPE_ACCELEROMETER:
				for (int i = 0; i < 3; i++) 
				{
					mGravs[i] = event.values[i];
				}
				
				// Divides m/s² by standard gravity to get g units; a device lying flat reads about
				// (0, 0, 9.81), which is sent as (0, 0, 1).
				ndkOnAccelerometerChanged(mGravs[0]/9.81f, mGravs[1]/9.81f, mGravs[2]/9.81f);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++) 
					mGeoMags[i] = event.values[i];
				break;
			default:
				// Other sensor types return before the orientation step below.
				return;
		}

		onOrientationFailure();
	}

	void onOrientationSuccess()
	{
		if (m_bGetOrientationFailed)
		{
			m_bGetOrientationFailed = false;
		}
		// Sends mOrientation twice, the second time with the axes rotated to the order 1, 2, 0.
		ndkOnAccelerometerChanged(mOrientation[0], mOrientation[1], mOrientation[2]);
		ndkOnAccelerometerChanged(mOrientation[1], mOrientation[2], mOrientation[0]);
	}
	
	void onOrientationFailure()
	{
		if (!m_bGetOrientationFailed)
		{
		}
	}

	public void UpdateFocusOnChanged()
	{
		// While finishing, nothing is changed. Audio pausing goes through the GL queue, while the
		// view's pause flag is set directly on the calling thread.
		if (!this.isFinishing())
		{
			if (mHasFocus && !m_bPauseGameWhileCheckingLicense)
			{
				queueEventRender(new Runnable() 
				{
					public void run()
					{
						ndkGameAudioSetPaused(0);
					}
				});
				
				if (mGLView != null)
				{
					mGLView.SetPaused(false);
				}
			}
			else
			{
				queueEventRender(new Runnable() 
				{
					public void run()
					{
						ndkGameAudioSetPaused(1);
					}
				});
				
				
				if (mGLView != null)
				{
					mGLView.SetPaused(true);
				}
			}				
		}
	}

	@Override
	protected void onDestroy()
	{
		Log.d("MegaBozz", "onDestroy 1");

		// The billing helper is disposed first; an IllegalArgumentException from dispose is only
		// logged.
		if (m_bUsingGooglePlayBilling)
		{
			if (m_bBillingDebug)
			{
				Log.d(TAG, "Destroying Billing helper.");
			}
			
			if (mBillingHelper != null)
			{
				try
				{
					mBillingHelper.dispose();
				}
				catch(IllegalArgumentException ex)
				{
	    			ex.printStackTrace();				
				}
			}
			mBillingHelper = null;
		}
		
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onDestroy();
			}
		}
		
		// Cleared before the game is destroyed, so pending callbacks that check the reference skip
		// their native calls.
		TorvoNoEngineActivity.static_activity_ref = null;

		if (mGLView != null)
		{
			mGLView.DestroyGame();
		}

		
		super.onDestroy();
		Log.d("MegaBozz", "onDestroy 2");

		// Kills this process, so no state survives and the next launch starts fresh; the log line
		// after it may never run.
		android.os.Process.killProcess(android.os.Process.myPid());
		Log.d("MegaBozz", "onDestroy 3");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Plugins save their state after the framework's own state is saved.
		for (PluginAPI _plugin : m_Plugins)
		{
			if (_plugin != null)
			{
				_plugin.onSaveInstanceState(outState);
			}
		}

	}
	
	@Override
	public void onBackPressed()
	{
		// Plugins are asked in list order and the first one that returns true consumes the key;
		// otherwise native code decides, and the default behavior runs only when it returns false.
		if (m_bPauseGameWhileCheckingLicense == false)
		{
			// Sequentially process all onBackPressed handlers in plugins
			for (PluginAPI _plugin : m_Plugins)
			{
				if (_plugin != null)
				{
					boolean bProcessed = _plugin.onBackPressed();
					if (bProcessed)
					{
						return;
					}
				}
			}
			
			boolean bRes = ndkGameOnBackPressed();
			if (bRes == false)
			{
				super.onBackPressed();
			}
		}
	}	

	/**
	 * Opens the URL with an ACTION_VIEW intent on the current activity, so it needs
	 * static_activity_ref to be set.
	 */
	public static void android_open_url(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		static_activity_ref.startActivity(intent);
	}

}
