/*
 * Wraps the Play in-app billing v3 service for one-time products. startSetup binds it and reports
 * through a listener whether billing is supported; after that, launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync use the bound mService. A purchase has two steps:
 * launchPurchaseFlow stores the request code and listener and opens Play's buy screen, and only
 * handleActivityResult, fed from the activity's onActivityResult, completes it. Queries and
 * consumes each run on a new thread and post their listener to the main looper through
 * finishAsync. mAsyncInProgress is the busy flag callers poll, and dispose unbinds and drops the
 * service.
 */
package com.torvono.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing, API version 3: binds Play's billing service, runs the purchase
 * flow, and queries and consumes what the user owns. A purchase reaches the listeners only when
 * its signature verifies against the app's public key.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * IabHelper's own codes are negative, keeping them apart from billing responses such as 0 and
	 * 3 above.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Sent with every service call, and checked first by isBillingSupported.
	 */
	static final int API_VERSION = 3;
	/**
	 * Only this product type is ever queried, bought or consumed here.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	String mDebugTag = "IabHelper";

	/**
	 * Null until onServiceConnected, and again after a disconnect or dispose; purchase, query and
	 * consume use it directly, so they need a successful setup first.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * True only when the service connected and isBillingSupported answered 0.
	 */
	boolean mSetupDone;
	/**
	 * Volatile because it is set on the caller's thread and cleared on worker threads.
	 */
	volatile boolean mAsyncInProgress;

	/**
	 * This and mPurchaseListener describe the one purchase in flight; a second launch overwrites
	 * both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so async listeners run on the UI thread whichever thread started
	 * them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context keeps the binding from being tied to the activity that created
		// the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag)
	{
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(mDebugTag, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null)
				{
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				}
				else
				{
					try
					{
						// Any non-zero answer is passed through unchanged as the result's code.
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK) ? "Setup successful." : "In-app billing v3 not supported.");
					}
					catch (RemoteException e)
					{
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				mSetupDone = result.isSuccess();
				logDebug("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Only the service is dropped; mSetupDone keeps its value.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails, the listener is called synchronously inside startSetup; otherwise it
		// is called later from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean IsSetupDone()
	{
		return mSetupDone;
	}

	public boolean IsAsyncInProgress()
	{
		return mAsyncInProgress;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Set before the remote call, so IsAsyncInProgress stays true for the whole flow,
		// including the buy screen.
		mAsyncInProgress = true;
		IabResult result;
		try
		{
			// extraData is sent as the developer payload, which Play returns in the purchase JSON
			// and Purchase reads as developerPayload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// handleActivityResult matches on these two, so they are stored before the screen
				// starts.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// in progress until handleActivityResult gets the purchase screen's answer
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// No listener call here; handleActivityResult makes it once the screen answers.
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (IntentSender.SendIntentException e)
		{
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Every failed launch drops the flag and reports synchronously with a null purchase.
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			// False tells the caller the result was not this helper's: either another request
			// code, or no purchase is pending, for instance one already handled or disposed.
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a repeated result with the same code is ignored.
		mPurchaseListener = null;
		mAsyncInProgress = false;

		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
		{
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		else if (resultCode != Activity.RESULT_OK || data == null)
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else
		{
			// A missing RESPONSE_CODE defaults to 0 and so goes on to the signature check.
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				result = new IabResult(response, "Problem purchasing item.");
			}
			else if (!verifyPurchase(purchaseData, dataSignature))
			{
				// A null purchaseData or signature also ends here, since verifyPurchase returns
				// false on any exception.
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			}
			else
			{
				try
				{
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e)
				{
					// Reached when the signed JSON has no productId or cannot be parsed.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		mAsyncInProgress = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					// Owned purchases come first; prices are fetched only when that succeeded and
					// details were asked for.
					result = queryPurchases(inv);
					if (result.isSuccess() && querySkuDetails)
					{
						result = querySkuDetails(inv, moreSkus);
					}
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult fResult = result;
				finishAsync(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(fResult, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mAsyncInProgress = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, ((response == BILLING_RESPONSE_RESULT_OK) ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				final IabResult fResult = result;
				finishAsync(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	// The flag is cleared on the worker thread, before the listener is posted: a listener on the UI
	// thread may wait for it.
	void finishAsync(Runnable listenerCall)
	{
		mAsyncInProgress = false;
		mHandler.post(listenerCall);
	}

	IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException
	{
		// A null token asks for the first page; each response may carry a continuation token, and
		// the loop runs until it comes back null or empty.
		String continueToken = null;
		do
		{
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel by index; entries that fail verification are skipped, so
			// they are left out of the inventory rather than failing the query.
			for (int i = 0; i < purchaseDataList.size(); i++)
			{
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
				{
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Keyed by SKU, so a later entry for the same SKU replaces an earlier one.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
	{
		// Owned SKUs come first, then those of moreSkus not yet listed: owned [gold] with moreSkus
		// [gold, gems] gives [gold, gems].
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null)
		{
			for (String sku : moreSkus)
			{
				if (!skuList.contains(sku))
				{
					skuList.add(sku);
				}
			}
		}
		// With no SKUs the service is not called, and the result is a success with an empty
		// mSkuMap.
		if (!skuList.isEmpty())
		{
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			}
			for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
			{
				SkuDetails details = new SkuDetails(json);
				inv.mSkuMap.put(details.getSku(), details);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// SHA1withRSA against the app's public key; a bad key, bad Base64 or missing data never verifies
	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is decoded again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, so the data is
			// checked before it is parsed.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logDebug("Purchase signature not verified: " + e);
			return false;
		}
	}

	public void dispose()
	{
		mSetupDone = false;
		// With the listener gone, a late handleActivityResult returns false.
		mPurchaseListener = null;
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		// Nulled after unbinding, so a second dispose does not unbind again.
		mServiceConn = null;
		mService = null;
	}
}
