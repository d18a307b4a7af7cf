package ca.melrilia.can24;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.melrilia.can24.helper.inapppurchase.utility.IabHelper;
import ca.melrilia.can24.helper.inapppurchase.utility.IabResult;
import ca.melrilia.can24.helper.inapppurchase.utility.Purchase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TestInAppPurchaseActivity extends Activity {
    static final String TAG = TestInAppPurchaseActivity.class.getSimpleName();
 
    // identifiant de la requête (in-app payment)
    static final int RC_REQUEST = 10001;
   
    // Le caisser
    IabHelper mHelper;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_in_app_purchase);
       
        Button buyOneDayAccessButton = (Button)findViewById(R.id.buyOneDayAccessButton);
        buyOneDayAccessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buyOneDayAccess();
			}
		});
             
		initInAppPurchase();
    }

    private void initInAppPurchase()
    {
    	Log.d(TAG, "Creating IAB helper.");
	    mHelper = new IabHelper(this, ConfigFile.IN_APP_KEY);
	     
	    // enable debug logging (for a production application, you should set
	    // this to false).
	    // Ce code permet de débugger les AchatsInAppli
	    mHelper.enableDebugLogging(true);
	 
	    // Start the billing setup
	    Log.d(TAG, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				
				if (!result.isSuccess()) {
		        // Oops, there's a problem in the support of AppStore purchases
		            writeStatus("Problem setting up in-app billing: " + result);
		            return;
		        }
		 
		        // if we were disposed of in the meantime, quit.
		        if (mHelper == null) return;
		 
		        // IAB is fully configured and ready to receive calls.
		        writeStatus("In app billing signed in correctly");
		 
		        // Consume the purchases still owned by the user
		        consumeOldPurchase();
			}
		});
    }
    
    private void buyOneDayAccess() {
        Log.d(TAG, "Buy One Day Access clicked.");
     
        // Mise en place d'une icône d'attente
        setWaitScreen(true);
     
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        Log.d(TAG, "Launching purchase flow.");
        
        if (mHelper != null) mHelper.flagEndAsync();
 
        mHelper.launchPurchaseFlow(this, 
        		ConfigFile.IN_APP_SKU_ONE_DAY_ACCESS, RC_REQUEST, 
        		mPurchaseFinishedListener, ConfigFile.IN_APP_PAYLOAD_ONE_DAY_ACCESS);
    }

    /*
     * Vérifie que le payload de l'achat correspond à celui
     * de l'accès d'une journée.
    */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload();
        
        if(payload.equals(ConfigFile.IN_APP_PAYLOAD_ONE_DAY_ACCESS)) {
        	Log.d(TAG, "Le payload a \u00e9t\u00e9 v\u00e9rifi\u00e9 avec succ\u00e8s");
        	return true;
        }
        else {
        	Log.e(TAG, "Erreur lors de la v\u00e9rification du payload");
        	return false;
        }
    }
     
    /*
     * Appelée à la fin d'un achat ; lance la consommation de l'accès d'une journée.
    */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
            {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
     
                    // if we were disposed of in the meantime, quit.
                    if (mHelper == null) return;
     
                    if (result.isFailure()) {
                            writeStatus("Error purchasing: " + result);
                            setWaitScreen(false);
                            return;
                    }
                    if (!verifyDeveloperPayload(purchase)) {
                            writeStatus("Error purchasing. Authenticity verification failed.");
                            setWaitScreen(false);
                            return;
                    }
                     
                    Log.d(TAG, "Purchase successful.");
                    
                    if (purchase.getSku().equals(ConfigFile.IN_APP_SKU_ONE_DAY_ACCESS)) {
                            // bought one day access. So consume it.
                            writeStatus("Purchase one day access. Starting one day access consumption.");
                            Log.d(TAG, "Purchase one day access. Starting one day access consumption.");
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
            }
    };
     
    /*
     * Appelée à la fin de la consommation d'un produit.
    */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
            new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
 
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
 
            // Only the one day access sku is consumed,
            // so we don't check which sku was consumed.
 
            // We must check if the consumption succeeded. If it does, 
            // We can provide the content the user bought.
            if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. Provisioning.");
                    writeStatus("Consumption successful. Provisioning.");
            }
            else {
                writeStatus("Error while consuming: " + result);
            }
            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "End consumption flow.");
        }
	};
    
    private void writeStatus(String text) {
    	TextView statusTextView = (TextView)findViewById(R.id.statusTextView);
    	statusTextView.setText(text);
    }
    
    public void updateUi() {
        
    }
     
    void setWaitScreen(boolean set) {
        findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }
     
    /*
     * Transmet le résultat de l'activité au helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
            Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
            if (mHelper == null) return;

            // Transférer l'intent aussi à l'helper
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // Le helper ne gère pas le résultat :
                    // traitement par défaut de l'activité
                    super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
    }
     
    /*
     * Libère le caisser quand l'activité est détruite.
     */
    @Override
    public void onDestroy() {
            super.onDestroy();
            Log.d(TAG, "Destroying helper.");
            if (mHelper != null) {
                    mHelper.dispose();
                    mHelper = null;
            }
    }
    
    private void consumeOldPurchase(){
    	Bundle ownedItems = null;
        try {
            
			ownedItems = mHelper.getBillingService().getPurchases(3, 
					getPackageName(), "inapp", null /*if next page */);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        /* Check if no error in request */
        int response = ownedItems != null ? ownedItems.getInt("RESPONSE_CODE") : -1;
        if (response == 0) {
        	ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        	
        	for (int i = 0; i < purchaseDataList.size(); ++i) {
        		
        		try {
        			String purchaseData = purchaseDataList.get(i);
        			JSONObject jo = new JSONObject(purchaseData);
        			String token = jo.getString("purchaseToken");
        			
        			String sku = null;
        			if(ownedSkus != null)
        				sku = ownedSkus.get(i);
        			
        			try {
        				mHelper.getBillingService().consumePurchase(3,
        						getPackageName(), token);
        					
        			} catch (RemoteException e) {
        				e.printStackTrace();
        			}
        			
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
        }
        
        String rawPurchase = "inapp:" + getPackageName() + ":" + ConfigFile.IN_APP_SKU_ONE_DAY_ACCESS;
        try {
			mHelper.getBillingService().consumePurchase(3,
					getPackageName(), rawPurchase);
			Log.d(TAG, "CONSUME SUCCESS");
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d(TAG, "CONSUME ERROR : " + e.getMessage());
		}
    }
}
