/*
 * Stand-in for Google Play billing's purchase record (billing is not rebuilt here): the store's
 * purchase JSON, keyed by its productId.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final String originalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String toJsonString() {
		return originalJson;
	}
}
