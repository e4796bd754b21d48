/*
 * Stand-in for Google Play billing's result of an operation (billing is not rebuilt here).
 */
package com.android.vending.billing.util;

public class IabResult {
	private final int response;
	private final String message;
	private Purchase purchase;

	/**
	 * Keeps the message unchanged; the billing sample's own IabResult appends a description of the
	 * response.
	 */
	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public Purchase getPurchase() {
		return purchase;
	}

	public void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
