/*
 * Stand-in for Google Play's in-app billing service, which no package registry serves. It answers
 * unpaid: it owns no purchase and refuses every buy, until a test's own call to handOutPurchase
 * lets the next buy through, as Google Play would after a payment.
 */
package ca.melrilia.can24.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import ca.melrilia.can24.helper.inapppurchase.utility.IabHelper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

	private static final int _USER_CANCELED = 1;
	private static final int _ITEM_NOT_OWNED = 8;

	private final Application _application;
	private final ArrayList<String> _ownedPurchases = new ArrayList<String>();
	private boolean _purchaseHandedOut = false;
	private int _orderCount = 0;

	private BillingStandIn(Application application) {
		_application = application;
	}

	/**
	 * Makes this service the one that binds for Google Play's billing intent.
	 */
	public static BillingStandIn bindAsPlayService(Application application) {
		BillingStandIn billing = new BillingStandIn(application);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		return billing;
	}

	/**
	 * For a test's own call only: the next buy is paid.
	 */
	public void handOutPurchase() {
		_purchaseHandedOut = true;
	}

	/**
	 * What Google Play hands back to the activity once the last purchase is paid.
	 */
	public synchronized Intent purchaseResult() {
		// The signature is empty, where Google Play signs the purchase data.
		return new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
				.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, _ownedPurchases.get(_ownedPurchases.size() - 1))
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "");
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Subscriptions are always reported unavailable here.
		return apiVersion >= 3 && IabHelper.ITEM_TYPE_INAPP.equals(type) ? IabHelper.BILLING_RESPONSE_RESULT_OK : IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		// Until handOutPurchase, every buy is answered at once with code 1, user canceled; Google
		// Play instead returns a buy intent and lets the user decide.
		if (!_purchaseHandedOut) {
			bundle.putInt(IabHelper.RESPONSE_CODE, _USER_CANCELED);
			return bundle;
		}
		_purchaseHandedOut = false;
		_orderCount++;
		try {
			_ownedPurchases.add(new JSONObject().put("orderId", "standin." + _orderCount).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", "token." + _orderCount).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(IabHelper.RESPONSE_BUY_INTENT, PendingIntent.getActivity(_application, _orderCount, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		for (String purchase : _ownedPurchases) {
			skus.add(token(purchase, "productId"));
		}
		Bundle bundle = new Bundle();
		bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		// Unlike Google Play, no signature list is returned, and the type and continuation token
		// are ignored.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_ownedPurchases));
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String purchase : _ownedPurchases) {
			if (token(purchase, "purchaseToken").equals(purchaseToken)) {
				_ownedPurchases.remove(purchase);
				return IabHelper.BILLING_RESPONSE_RESULT_OK;
			}
		}
		return _ITEM_NOT_OWNED;
	}

	private static String token(String purchase, String key) {
		try {
			return new JSONObject(purchase).optString(key);
		} catch (JSONException e) {
			return "";
		}
	}
}
