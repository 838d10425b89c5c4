/*
 * Holds one inventory query's results, filled in place by IabHelper's query methods.
 */
package com.torvono.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the products' details, by SKU.
 */
public class Inventory
{
	/**
	 * LinkedHashMap keeps insertion order, so both getters list entries in the order the query
	 * added them.
	 */
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public List<SkuDetails> getAllSkus()
	{
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
