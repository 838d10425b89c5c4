/*
 * Parses one purchase's JSON into the fields billing needs and keeps the raw text.
 */
package com.torvono.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, as Google Play's INAPP_PURCHASE_DATA JSON and its signature describe it.
 */
public class Purchase
{
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// productId is required, and getString throws JSONException without it; the optString
		// fields tolerate being absent.
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Kept exactly as it was signed, and printed by toString.
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
