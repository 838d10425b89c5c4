/*
 * Stand-in for Google Play's billing service, which is not rebuilt: it answers unpaid. Billing is
 * supported; SKU details come only for the products that a caller put in its catalogue; a buy intent
 * opens a purchase screen that never returns purchase data; getPurchases lists only what a caller put
 * there, and consuming removes it. It makes no key and signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	final Context mContext;
	final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public BillingServiceStandIn(Context context)
	{
		mContext = context;
	}

	public synchronized void addProduct(String sku, String price)
	{
		mCatalogue.put(sku, price);
	}

	/** Puts an owned purchase, its data and signature as given, under its purchase token. */
	public synchronized void addOwned(String purchaseToken, String purchaseData, String signature)
	{
		mOwned.put(purchaseToken, new String[] { purchaseData, signature });
	}

	/**
	 * Always RESULT_OK, whatever the API version or type; Google Play's service answers an error
	 * code for versions or types it does not support.
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (mCatalogue.containsKey(sku))
			{
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", mCatalogue.get(sku))).toString());
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The type and continuation token are ignored. Unlike Google Play's answer, this one has no
	 * INAPP_PURCHASE_ITEM_LIST and no INAPP_CONTINUATION_TOKEN.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values())
		{
			data.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return (mOwned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	static Bundle response(int code)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
