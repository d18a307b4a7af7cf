/*
 * Models a purchase (number, transaction date, buyer) and converts it to and from JSON. The buyer
 * is carried only as a nested object holding its id, so a round trip keeps the user's id and drops
 * any other user data. Dates go through DateTimeFormatHelper both ways, so the string written by
 * getAsJSONObject is the one parseFromJSON reads back.
 */
package ca.melrilia.can24.domain;

import android.util.Log;

import ca.melrilia.can24.helper.DateTimeFormatHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;

    private String _purchaseNo;
    private Date _transactionDate;
    private User _user;

    public String getPurchaseNo() {
        return _purchaseNo;
    }
    public void setPurchaseNo(String purchaseNo) {
        _purchaseNo = purchaseNo;
    }

    public Date getTransactionDate() {
        return _transactionDate;
    }
    public void setTransactionDate(Date transactionDate) {
        _transactionDate = transactionDate;
    }

    public User getUser() {
        return _user;
    }
    public void setUser(User user) {
        _user = user;
    }

    /**
     * A null input gives null. Otherwise each present key fills its field, and a JSONException
     * stops the remaining keys, leaving a partly filled Purchase that is still returned.
     */
    public static Purchase parseFromJSON(JSONObject purchaseJSONObject)  {
    	Purchase purchase = null;

        if (purchaseJSONObject != null) {
        	purchase = new Purchase();

            try  { 
                if (purchaseJSONObject.has("purchaseNo"))
                	purchase.setPurchaseNo(purchaseJSONObject.getString("purchaseNo"));
                
                if (purchaseJSONObject.has("transactionDate"))
                	purchase.setTransactionDate(DateTimeFormatHelper.getDateFromString(purchaseJSONObject.getString("transactionDate")));

                // A user is attached only when the nested object has an "id", so {"user":{}}
                // leaves getUser() null. The id is read with getInt, so it must fit in an int even
                // though User stores a long.
                if (purchaseJSONObject.has("user")) {
                    JSONObject userJSONObject = purchaseJSONObject.getJSONObject("user");

                    if (userJSONObject != null) {
                        if (userJSONObject.has("id")) {
                            User user = new User();
                            user.setId(userJSONObject.getInt("id"));

                            purchase.setUser(user);
                        }
                    }
                }
            }
            catch (JSONException e)  { 
                e.printStackTrace(); 
            } 
        }

        return purchase;
    }

    /**
     * Returns null for a null purchase. When the purchase has no user, userJSONObject stays null,
     * and putting null under "user" leaves that key out, so parseFromJSON then finds no "user" key
     * and keeps the user null.
     */
    public static JSONObject getAsJSONObject(Purchase purchase)  {
    	JSONObject purchaseJSONObject = null;
    	
    	if (purchase != null) {
    		purchaseJSONObject = new JSONObject();
    		
			try {
				 purchaseJSONObject.put("purchaseNo", purchase.getPurchaseNo());
				 purchaseJSONObject.put("transactionDate", DateTimeFormatHelper.getStringFromDate(purchase.getTransactionDate()));

                 JSONObject userJSONObject = null;
                 if (purchase.getUser() != null) {
                     userJSONObject = new JSONObject();
                     userJSONObject.put("id", purchase.getUser().getId());
                 }

                 purchaseJSONObject.put("user", userJSONObject);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(Purchase.class.getSimpleName(), e.getMessage());
			}
    	}
    	
    	return purchaseJSONObject;
    }
}
