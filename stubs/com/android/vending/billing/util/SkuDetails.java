/*
 * Stand-in for Google Play billing's product details (billing is not rebuilt here).
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String sku;
	private final String price;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		sku = json.getString("productId");
		price = json.getString("price");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
