/*
 * Stand-in for Google Play's billing service interface (billing is not rebuilt here): only the
 * price query that GooglePlayIAB calls. IabHelper.getService gives the store's answer.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;
}
