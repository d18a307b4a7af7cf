/*
 * Stand-in for the interface of Google Play's in-app billing service (version 3), which no package
 * registry serves: the calls the app makes, and a Stub whose asInterface hands the service from
 * the IBinder that bindService returns. There is no IPC: the service runs in the app's process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder or one that holds no billing service.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
