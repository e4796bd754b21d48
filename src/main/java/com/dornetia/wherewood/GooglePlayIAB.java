/*
 * A Google Play in-app billing plugin that reports purchase outcomes to the script layer through
 * LeverAppActivity.luaCall. configDeveloperInfo starts the setup chain: helper setup, then an
 * inventory query plus a background price lookup. Owned purchases are posted to a verification
 * server, and its reply sets prepareDone, consumes owned in-app items and reports success to the
 * stored callback. payForProduct launches a purchase only after that preparation. The purchase
 * result comes back through onActivityResult into the helper and then onIabPurchaseFinished, which
 * repeats the verify-then-consume path. Failures go through complain, which maps result codes to
 * status values.
 */
package com.dornetia.wherewood;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dornetia.LeverAppActivity;
import com.dornetia.lever.Application;
import com.dornetia.lever.plugin.AbstractIAP;
import com.dornetia.lever.plugin.ObjectFactory;
import com.dornetia.lever.plugin.PluginHelper;
import com.dornetia.lever.plugin.ProtocolIAP;
import com.dornetia.lever.plugin.RunningOnUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAB extends AbstractIAP implements
		IabHelper.OnIabSetupFinishedListener, IabHelper.OnConsumeMultiFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.DeveloperVerifyFinishListener,
		IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * API version passed to getSkuDetails in the price query.
	 */
	public static final int VER = 3;
	protected AsyncHttpClient httpClient = new AsyncHttpClient();
	public static final String TAG = "GooglePlayIAB";
	public static final int RC_REQUEST = 10001; // Request code for purchase
	private IabHelper iabHelper;
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiQvYvUGfsqfUjorK2qX6qovghikNqPEY0YeWEaMJytA6xE0gi0gWzfTxaBjfEX0HTrQ843y+1PJNKoaTDcks7Rm42o4VwKuCzUHqbNyFo8v6vepFsL8CiCeLn0Kw8Hmw0R7AnOFw83aNI/UpYKaV3ZDODmG65jr0eLfOd/CYPvEKTLt4aBAWSUMAA93gMLTA5xjM9fCi9mOl2rhV/cpbyFcoEs+z2RSVxEvqrN5qJb9dBzIQqyuefw7+uyyBLe3PMFqardL6P0eF/Gy8abkaGYGygGedeWelBqkGtDYWtRQvyGWrQd6WwzWt28fIRHleRS35hc4JxrlIYPzEph54iQIDAQAB";

	@Override
	public void onAttachActivity(LeverAppActivity act) {
		super.onAttachActivity(act);
		// The helper is built only on the first attach, with the context held at that moment;
		// later attachments reuse it.
		if (iabHelper == null) {
			iabHelper = new IabHelper(this.context, base64EncodedPublicKey);
			iabHelper.enableDebugLogging(false);
		}
	}

	private View waitView;

	/**
	 * Shows or hides a loading overlay on the window's decor view. The overlay is inflated once
	 * and reused, msg is a string resource id, and 0 clears the text.
	 */
	public void showWait(int msg, boolean show) {
		ViewGroup rootFrameLayout = (ViewGroup) context.getWindow()
				.peekDecorView();
		if (waitView == null) {
			waitView = context.getLayoutInflater().inflate(R.layout.loading,
					rootFrameLayout, false);
		}
		// The parent checks make a repeated show or hide a no-op, rather than adding the view
		// twice or removing a detached view.
		if (!show && waitView.getParent() != null) {
			rootFrameLayout.removeView(waitView);
		}
		if (show && waitView.getParent() == null) {
			rootFrameLayout.addView(waitView);
		}

		if (show) {
			if (msg == 0) {
				((TextView) waitView.findViewById(R.id.progress_text))
						.setText("");
			} else {
				((TextView) waitView.findViewById(R.id.progress_text))
						.setText(msg);
			}
		}

	}

	private static GooglePlayIAB instance;

	/**
	 * Built once through ObjectFactory.enhanceObj rather than a constructor call, without locking.
	 */
	public static ProtocolIAP getInstance() {
		if (instance == null) {
			instance=ObjectFactory.enhanceObj(GooglePlayIAB.class);
		}
		
		return instance;
	}
	
	private String verifyUrl;
	/**
	 * Becomes true once the first verification round answers, whether it succeeded or not; until
	 * then payForProduct only complains.
	 */
	private boolean prepareDone;

	@Override
	@RunningOnUI
	public void configDeveloperInfo(String infoJson, int callback) {
		// Stores the verification endpoint and starts billing setup; onIabSetupFinished carries
		// the chain on.
		JSONObject json = PluginHelper.jsonObject(infoJson);
		verifyUrl = json.optString("VerifyUrl");
		iabHelper.startSetup(this);
	}

	/**
	 * Script callback id stored by payForProduct and read by complain and the verification result;
	 * 0 until the first purchase request.
	 */
	private int callback;

	@Override
	@RunningOnUI
	public void payForProduct(String productJson, int callback) {
		this.callback = callback;
		Log.d(TAG, "Payfor product " + productJson);
		if (!prepareDone) {
			complain("Billing not ready", null);
		} else {
			JSONObject jobj = PluginHelper.jsonObject(productJson);
			
			// A product JSON without ProductId falls back to a fixed product id.
			String sku = jobj.optString("ProductId", "com.ylsg.novo.c002");
			String orderId=jobj.optString("orderSerial", "");
			String ProductPrice = jobj.optString("needPayRMB","0");
			// Example: orderSerial "A1" and needPayRMB "6" give the payload "orderid=A1&money=6",
			// which is passed to the helper with the purchase request.
			String payLoad="orderid=" + orderId + "&money=" + ProductPrice;
			
			// Ids containing ".sub." go through the subscription flow, the same marker held in
			// SUB_ITEM_FEATURE_STR.
			if(sku.contains(".sub.")){
				iabHelper.launchSubscriptionPurchaseFlow(this.context, sku, RC_REQUEST,this, payLoad);
			}else{
				iabHelper.launchPurchaseFlow(this.context, sku, RC_REQUEST,this, payLoad);					
			}
		}

	}

	/**
	 * Reports a failure to the stored callback. Only when a callback is set and the result code is
	 * -1005 or item-already-owned does it branch: -1005 reports status 4 with the cancel message,
	 * and item-already-owned re-verifies the purchase carried on the result. Every other case,
	 * including a null result, reports status 1 with the failure message.
	 */
	public void complain(String msg, IabResult result) {
		Log.e(TAG, msg);
		if (callback != 0
				&& result != null
				&& (result.getResponse() == -1005 ||
				result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
			
			if(result.getResponse() == -1005){
				// The message value is the string resource id, not its text; the same holds for
				// every report in this class.
				LeverAppActivity.luaCall(callback, mapToJson(new HashMap<String,Object>(){{
					put("status",4);
					put("message",R.string.payCancel);
				}}));
			}else{
				// The purchase was attached to the result by onIabPurchaseFinished; if it is null,
				// verification runs on an empty inventory.
				verifyDeveloperPayload(result.getPurchase(), this);
			}
			
		} else {
			LeverAppActivity
					.luaCall(callback, mapToJson(new HashMap<String, Object>() {
						{
							put("status", 1);
							put("message", R.string.payFail);
						}
					}));
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		// On success two independent queries start: the owned-items inventory, which leads to
		// verification, and the price lookup on its own thread.
		Log.d(TAG, "Setup finished.");
		if (!result.isSuccess()) {

			complain("Problem setting up in-app billing: " + result, result);
			return;
		}

		// Have we been disposed of in the meantime? If so, quit.
		if (iabHelper == null)
			return;

		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Log.d(TAG, "Setup successful. Querying inventory.");
		iabHelper.queryInventoryAsync(this);
		this.queryPriceAsync();
	}
	
	@RunningOnUI
	public void verifyDeveloperPayload(Purchase info,IabHelper.DeveloperVerifyFinishListener listener){
		// Wraps a single purchase in a fresh Inventory so that purchases and startup share one
		// verification path; a null purchase gives an empty inventory.
		Inventory inventory = new Inventory();
		if(info!=null){
			inventory.addPurchase(info);
		}
		verifyDeveloperPayload(inventory, listener);
	}

	
	@RunningOnUI
	public void verifyDeveloperPayload(Inventory inventory,
			final IabHelper.DeveloperVerifyFinishListener listener) {

		// Posts all owned purchases as one JSON object to verifyUrl, with each SKU as a key and
		// that purchase's own JSON string as its value, together with the provider name. Any HTTP
		// success counts as verified whatever the body says, and any failure reports false; either
		// way the listener gets the same inventory.
		JSONObject jobj = new JSONObject();

		List<String> skus = inventory.getAllOwnedSkus();

		for (String sku : skus) {
			try {
				// putOpt leaves the entry out when the value is null.
				jobj.putOpt(sku, inventory.getPurchase(sku).toJsonString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String msg = jobj.toString();
		Log.d(TAG, "verification payload " + msg);
		
		httpClient.post(verifyUrl,new RequestParams(new HashMap<String,String>(){{
			put("platformId",PluginHelper.getProviderName());
			put("payload",msg);
		}}),new AsyncHttpResponseHandler(){
			

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
				if(error!=null&&error.getMessage()!=null){
					Log.d(TAG, error.getMessage());
				}else{
					Log.d(TAG, "onFailure, and arg3 or arg3.getMessage() is null!");
				}
				listener.onDeveloperVeriryFinished(false, inventory);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				listener.onDeveloperVeriryFinished(true, inventory);
			}
		});
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "Query inventory finished.");

		// Have we been disposed of in the meantime? If so, quit.
		if (iabHelper == null)
			return;

		// Is it a failure?
		if (result.isFailure()) {
			complain("Failed to query inventory: " + result, result);
			return;
		}

		Log.d(TAG, "Query inventory was successful.");

		// Owned items found at startup go to the server too; even with an empty inventory the post
		// is made, and its reply is what marks billing as ready.
		verifyDeveloperPayload(inventory,this);		

		Log.d(TAG, "Initial inventory query finished");

	}

	@Override
	public void onDeveloperVeriryFinished(boolean resultOk, Inventory inventory) {
		
		// Set before the outcome is checked, so a failed verification still unlocks payForProduct.
		this.prepareDone = true;
		
		if (!resultOk) {
			complain("verify developer payload failed!", null);
		} else {
			// Only in-app items are consumed, so that they can be bought again; subscriptions stay
			// owned but still count toward the success report below.
			List<String> skuList = inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_INAPP);
			if (skuList.size() >= 1) {
				List<Purchase> purchases = new ArrayList<Purchase>(skuList.size());
				for (String sku : skuList) {
					purchases.add(inventory.getPurchase(sku));
				}
				iabHelper.consumeAsync(purchases, this);
			}
			// A verified but empty inventory, as at a startup with nothing owned, sends no report.
			if(callback!=0 && inventory.getAllOwnedSkus().size() >= 1){
				LeverAppActivity.luaCall(callback, mapToJson(new HashMap<String,Object>(){{
					put("status",0);
					put("message",R.string.paySuccess);
				}}));
			}
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		// Attaching the purchase lets complain re-verify it when the code is item-already-owned.
		result.setPurchase(info);
		// A null purchase or an already-owned failure goes to complain; any other result that
		// carries a purchase is verified as a success.
		if (info == null
				|| (result.isFailure() && result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
			complain("Error purchasing: " + result,result);
		}else{			
			Log.d(TAG, "Purchase successful.");
			verifyDeveloperPayload(info, this);
		} 
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> consumption,
			List<IabResult> results) {
		// Consume outcomes are only logged; nothing is reported to the callback.
		for (IabResult result : results) {
			Log.d(TAG, "Consume result " + result.getMessage());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (requestCode == RC_REQUEST && iabHelper != null) {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode
					+ "," + data);
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public static final String SUB_ITEM_FEATURE_STR = ".sub.";

	public static boolean isQueryingPrice = false;


	/**
	 * Fetches prices for a fixed list of SKUs on a new thread and stores each price in both
	 * session and persistent storage under its SKU.
	 */
	public void queryPriceAsync() {
		if (this.iabHelper != null && !isQueryingPrice) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					isQueryingPrice = true;
					ArrayList<String> skus=new ArrayList<String>();					
					skus.add("com.dornetia.wherewood.temp001");
					skus.add("com.dornetia.wherewood.g001");
					skus.add("com.dornetia.wherewood.g002"); 
					skus.add("com.dornetia.wherewood.g003"); 
					skus.add("com.dornetia.wherewood.g004"); 
					skus.add("com.dornetia.wherewood.g005"); 
					skus.add("com.dornetia.wherewood.g006"); 
					skus.add("com.dornetia.wherewood.g007"); 
					skus.add("com.dornetia.wherewood.g008"); 
					skus.add("com.dornetia.wherewood.g009"); 
					skus.add("com.dornetia.wherewood.g010"); 
					skus.add("com.dornetia.wherewood.g011"); 
					skus.add("com.dornetia.wherewood.g012"); 
					skus.add("com.dornetia.wherewood.g013"); 
					skus.add("com.dornetia.wherewood.g014"); 
					skus.add("com.dornetia.wherewood.g015"); 
					skus.add("com.dornetia.wherewood.g016"); 
					skus.add("com.dornetia.wherewood.g017"); 
					skus.add("com.dornetia.wherewood.g018"); 
					skus.add("com.dornetia.wherewood.g019"); 
					skus.add("com.dornetia.wherewood.g020");
					skus.add("com.dornetia.wherewood.g021");
					skus.add("com.dornetia.wherewood.g022"); 
					skus.add("com.dornetia.wherewood.g023"); 
					skus.add("com.dornetia.wherewood.g024"); 
					skus.add("com.dornetia.wherewood.g025"); 
					skus.add("com.dornetia.wherewood.g026"); 
					skus.add("com.dornetia.wherewood.g027"); 
					skus.add("com.dornetia.wherewood.g028"); 
					skus.add("com.dornetia.wherewood.g029"); 
					skus.add("com.dornetia.wherewood.g030"); 
					
					skus.add("com.dornetia.wherewood.p001"); 
					skus.add("com.dornetia.wherewood.p002");
					skus.add("com.dornetia.wherewood.p003");
					skus.add("com.dornetia.wherewood.p004");
					skus.add("com.dornetia.wherewood.p005");
					skus.add("com.dornetia.wherewood.p006");
					skus.add("com.dornetia.wherewood.p007");
					skus.add("com.dornetia.wherewood.p008");
					skus.add("com.dornetia.wherewood.p009");
					skus.add("com.dornetia.wherewood.p010");
					skus.add("com.dornetia.wherewood.p011");
					skus.add("com.dornetia.wherewood.p012");
					skus.add("com.dornetia.wherewood.p013");
					skus.add("com.dornetia.wherewood.p014");
					skus.add("com.dornetia.wherewood.p015");
					skus.add("com.dornetia.wherewood.p016");
					skus.add("com.dornetia.wherewood.p017");
					skus.add("com.dornetia.wherewood.p018");
					skus.add("com.dornetia.wherewood.p019");
					skus.add("com.dornetia.wherewood.p020");
					skus.add("com.dornetia.wherewood.p021");
					skus.add("com.dornetia.wherewood.p022");
					skus.add("com.dornetia.wherewood.p023");
					skus.add("com.dornetia.wherewood.p024");
					skus.add("com.dornetia.wherewood.p025");
					
					
					IInAppBillingService billingservice = iabHelper
							.getService();
					// Requests go in batches of at most 19 ids: the 56 listed here become batches
					// of 19, 19 and 18.
					while (skus.size() > 0) {
						ArrayList<String> skuSubList = new ArrayList<String>(
								skus.subList(0, Math.min(19, skus.size())));

						// removeAll drops every copy of the batch's ids, so an id repeated later
						// in the list is not queried twice.
						skus.removeAll(skuSubList);
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST",
								skuSubList);
						try {
							Bundle skuDetails = billingservice.getSkuDetails(
									VER,
									context.getApplicationContext()
											.getPackageName(), IabHelper.ITEM_TYPE_INAPP,
									querySkus);
							ArrayList<String> responseList = skuDetails
									.getStringArrayList("DETAILS_LIST");
							Log.d(TAG, "DETAILS_LISTd.");
							// A reply without DETAILS_LIST skips the whole batch; an entry that
							// fails to parse skips only that entry.
							if (responseList != null) {
								for (String thisResponse : responseList) {
									try {
										SkuDetails d1 = new SkuDetails(
												thisResponse);
										Application
												.sessionSet(d1.getSku(),d1.getPrice());
										Application.storageSet(
												d1.getSku(),d1.getPrice());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} finally {
							isQueryingPrice = false;
						}
					}
				}

			}).start();
		}
	}
	

	
}
