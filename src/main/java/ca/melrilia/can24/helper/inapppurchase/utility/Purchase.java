/*
 * Holds one in-app purchase parsed from the JSON purchase data the billing service returns. The
 * constructor reads the order id, the product id as the SKU, the developer payload and the
 * purchase token. optString turns a missing key into an empty string, while malformed JSON throws
 * JSONException. toString shows the item type and the raw JSON.
 */
package ca.melrilia.can24.helper.inapppurchase.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data that the billing service returns.
 */
public class Purchase {
	String _itemType;
	String _orderId;
	String _sku;
	String _developerPayload;
	String _token;
	String _originalJson;
	String _signature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		_itemType = itemType;
		_originalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(_originalJson);
		_orderId = o.optString("orderId");
		_sku = o.optString("productId");
		_developerPayload = o.optString("developerPayload");
		_token = o.optString("purchaseToken");
		_signature = signature;
	}

	public String getSku() {
		return _sku;
	}

	public String getOrderId() {
		return _orderId;
	}

	public String getDeveloperPayload() {
		return _developerPayload;
	}

	public String getToken() {
		return _token;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + _itemType + "):" + _originalJson;
	}
}
