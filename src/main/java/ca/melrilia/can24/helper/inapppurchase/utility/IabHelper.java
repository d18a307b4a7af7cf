/*
 * Drives the in-app billing service through setup, a purchase and its consumption. startSetup
 * binds the service and reports through its listener whether in-app items are supported.
 * launchPurchaseFlow and consumeAsync both need that bound service and share the _asyncInProgress
 * flag, so only one of them may run at a time. A purchase starts in launchPurchaseFlow and
 * completes when the activity passes its result to handleActivityResult, which builds a Purchase
 * from the returned JSON. consumeAsync then spends the purchase token on a worker thread, and
 * dispose unbinds and forgets the service and the listener.
 */
package ca.melrilia.can24.helper.inapppurchase.utility;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, purchase flow and
 * consumption. Setup binds the service; when none binds, setup reports failure.
 */
public class IabHelper {

	/**
	 * Non-negative codes come from the billing service itself; the negative ones are produced by
	 * this helper for failures on its own side.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	boolean _debugLog = false;
	String _debugTag = "IabHelper";
	Context _context;
	// Public key of the app; this helper checks no purchase signature with it
	String _signatureBase64;
	/**
	 * Set when the service connects and cleared on disconnect or dispose; while null, a purchase
	 * fails at once as billing unavailable.
	 */
	IInAppBillingService _service;
	ServiceConnection _serviceConn;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync. A purchase keeps it set from its launch
	 * until its activity result arrives.
	 */
	boolean _asyncInProgress = false;
	/**
	 * Request code of the pending purchase; handleActivityResult ignores results that carry any
	 * other code.
	 */
	int _requestCode;
	OnIabPurchaseFinishedListener _purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		_context = ctx.getApplicationContext();
		_signatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		_debugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The listener is called from onServiceConnected, not from startSetup, so setup finishes
		// only once the system delivers the binding.
		_serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				_service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				_service = IInAppBillingService.Stub.asInterface(service);
				if (_service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Asks for API version 3 with the inapp item type; any code other than
					// BILLING_RESPONSE_RESULT_OK is passed to the listener as the failure.
					int response = _service.isBillingSupported(3, _context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so it binds only the service in the
		// com.android.vending package.
		serviceIntent.setPackage("com.android.vending");
		if (!_context.bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE)) {
			// Clearing the connection here keeps dispose from unbinding a service that never
			// bound.
			_serviceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (_serviceConn != null && _context != null) {
			_context.unbindService(_serviceConn);
		}
		_serviceConn = null;
		_service = null;
		_purchaseListener = null;
	}

	public IInAppBillingService getBillingService() {
		return _service;
	}

	/**
	 * Asks the billing service for a buy intent and starts it; the result comes back through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// A call before setup has connected, or after dispose, fails here without touching the
		// async flag.
		if (_service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."), null);
			return;
		}
		// Throws IllegalStateException while another purchase or consume is still in progress.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle without a response code is read as success.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Each failure path clears the flag itself; on success the flag stays set until
				// handleActivityResult runs.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Kept so handleActivityResult can match the result to this flow; a flow launched with
			// 10001 accepts only a result with 10001.
			_requestCode = requestCode;
			_purchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the result of the purchase flow. Returns false when the request code isn't the
	 * purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != _requestCode || _purchaseListener == null) return false;
		flagEndAsync();

		// A null intent becomes IABHELPER_BAD_RESPONSE, which only matters when resultCode is
		// RESULT_OK. An intent without a response code counts as success.
		int responseCode = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Any result other than RESULT_OK is reported as a cancel, whatever response code the data
		// holds.
		if (resultCode != Activity.RESULT_OK) {
			_purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			_purchaseListener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else {
			try {
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				_purchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				_purchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Consumes the purchase on a new thread; the listener is called on the caller's thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		// Created on the calling thread so the listener runs there; that thread needs a Looper.
		final Handler handler = new Handler();
		final String packageName = _context.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = _service.consumePurchase(3, packageName, purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				// Cleared before the listener is posted, so the listener may start another
				// operation.
				flagEndAsync();
				final IabResult consumeResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}).start();
	}

	void flagStartAsync(String operation) {
		if (_asyncInProgress) throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
		_asyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	public void flagEndAsync() {
		_asyncInProgress = false;
	}

	void logDebug(String msg) {
		if (_debugLog) Log.d(_debugTag, msg);
	}
}
