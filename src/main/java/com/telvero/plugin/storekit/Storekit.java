/*
 * Bridges Unity to Google Play in-app billing through IabHelper. _StoreKitInstall must run first:
 * it creates the static helper and starts setup. _StoreKitBuy launches a purchase with a random
 * payload; the purchase listener checks that payload and consumes the item, and the consume
 * listener stores the receipt and sends BuyFinished to Unity. _StoreKitRequestProduct queries the
 * inventory, consumes pending purchases and sends product details. The host activity has to
 * forward activity results to handleActivityResult and call Dispose when it is done.
 */
package com.telvero.plugin.storekit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.telvero.dandglow.util.IabHelper;
import com.telvero.dandglow.util.IabResult;
import com.telvero.dandglow.util.Inventory;
import com.telvero.dandglow.util.Purchase;
import com.telvero.dandglow.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;

public class Storekit {
	/**
	 * Becomes true only when setup succeeds.
	 */
	private boolean isStoreKitIsAvailable = false;
	/**
	 * Set by _StoreKitBuy and cleared when a purchase fails or a consumption finishes.
	 */
	private boolean isStoreKitProcessing = false;
	/**
	 * Sent as the BuyFailed result when the failure comes with no Purchase.
	 */
	private String sCurrSKU = "";
	private String sCurrPayload = "";
	
	static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    /**
     * Static, so the static handleActivityResult and Dispose can reach it; each _StoreKitInstall
     * replaces it for all instances.
     */
    private static IabHelper mHelper ;
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("StoreKit", "in onIabPurchaseFinished");

            if (result.isFailure()) {
            	isStoreKitProcessing = false;
            	// The failure text is the SKU alone, or "sku:responseCode" when a Purchase exists.
            	String sResult = "";
            	if( purchase == null )
            		sResult = sCurrSKU;
            	else
            		sResult = purchase.getSku() + ":" + result.getResponse();
            	
                UnityPlayer.UnitySendMessage("StoreKit", "BuyFailed", sResult);
                return;
            }
            // A payload that does not match ends here without any message to Unity.
            if (!verifyDeveloperPayload(purchase)) {
            	return;
            }

            // Purchase successful. Provision content.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };
    
	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Runs for consumptions started both here and in _StoreKitRequestProduct, so a pending
        // purchase found there also stores a receipt and sends BuyFinished. The IabResult is not
        // read.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	isStoreKitProcessing = false;
        	storeTransaction(purchase);
        	UnityPlayer.UnitySendMessage("StoreKit", "BuyFinished", purchase.getSku());
        }

    };
    
    /**
     * Bounds the payload length to 0 to 14 characters.
     */
    private final int MAX_LENGTH = 15;
    
    public Storekit() {
		
    }
        	
    public void _StoreKitInstall( String sObj ) {
          // compute your public key and store it in base64EncodedPublicKey
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                	isStoreKitIsAvailable = false;
                } else {
                	// Success goes to the object named by sObj, not to "StoreKit"; a failed setup
                	// sends nothing.
                	UnityPlayer.UnitySendMessage( sObj, "InstallResult", "success");
                	isStoreKitIsAvailable = true;
                }
            }
        });
    }
    
    public boolean _StoreKitIsAvailable() {
    	return isStoreKitIsAvailable;
    }
    
    public void _StoreKitBuy(final String productName) {
		Log.i("StoreKit", "in _StoreKitBuy");
		
    	isStoreKitProcessing = true;
    	final String payload = random();
    	// Stored before the flow starts so verifyDeveloperPayload can compare against it.
    	sCurrPayload = payload;
        sCurrSKU = productName;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        	public void run() {
		        mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productName,
		                RC_REQUEST, mPurchaseFinishedListener, payload );
        	}
        });
    }

    public boolean _StoreKitIsProcessing() {
    	return isStoreKitProcessing;
    }
    
    public void _StoreKitRequestProduct( String productIdentifiers ) throws RemoteException, JSONException {
    	ArrayList<String> itemList = new ArrayList<String>();
    	
    	// Separate by '/' character
    	final String[] item = productIdentifiers.split("/");
    	
    	for( int i=0; i<item.length; i++ ) {
    		itemList.add(item[i]);
    	}

        IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (result.isFailure()) {
                    return;
                } else {
	                String buffer = "";
	                
	                // itemList and item hold the same ids in the same order, so j indexes both.
	                for (int j = 0; j < itemList.size(); j++) {
                        // Consume any pending purchase of this item
                        Purchase purchase = inventory.getPurchase(item[j]);
                        if (purchase != null) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        }
                        
	                    if( inventory.getSkuDetails(item[j]) != null ) {
	                    	SkuDetails product = inventory.getSkuDetails(item[j]);
	                    	
		                	if( buffer.length() > 0 )
		                		buffer += "|";

		                	Log.d("GALA_TAG", "String:" + product.getSku());
		                	String strPrice = product.getPrice();
		                	// Each found product adds "id:title:price:price", with entries
		                	// separated by "|". Ids without details are skipped, and a failed
		                	// query sends nothing.
		                	buffer += item[j] + ":" + product.getTitle() + ":" + strPrice + ":" + strPrice;
	
		                	Log.d("GALA_TAG", "String:" + buffer);
	                    }
	                }
	                
	                UnityPlayer.UnitySendMessage("StoreKit", "RequestProductFinished", buffer);
	            }
	        }
        };
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        // The first argument asks for details of the listed SKUs as well as owned
		        // purchases.
		        mHelper.queryInventoryAsync(true, itemList, mQueryFinishedListener );
			}
		});
    }
    
    public static void Dispose() {
   	 	// Setting the field to null makes later handleActivityResult calls return false.
   	 	if (mHelper != null) mHelper.dispose();
   		mHelper = null;
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return false;

        // True when the helper handled this request code.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
   boolean verifyDeveloperPayload(Purchase p) {
       if (p == null) return false;
       String payload = p.getDeveloperPayload();

       // Matches only when both payloads are non-null and equal.
       return payload != null && sCurrPayload != null && payload.equals(sCurrPayload);
    }
   
   void storeTransaction( Purchase p ) {
		// Receipt
		String transactionReceiptBase64String = p.getOriginalJson();
		String kind = p.getSignature();

		UnityPlayer.currentActivity.getApplicationContext();

		// One preferences file, named after the package, holds the receipts for every SKU.
		SharedPreferences mPref = UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName(), 1);
		
		String key = "StoreKitReceipts-" + p.getSku();
		
		String sAll = mPref.getString( key, "" );

		// Receipts for a SKU are kept newest first: each entry is "json////////signature", and
		// entries are joined by "||". For example, a second purchase gives
		// "J2////////S2||J1////////S1".
		if( sAll.length() > 0 ) {
			SharedPreferences.Editor ed = mPref.edit();
			ed.putString( key, transactionReceiptBase64String + "////////" + kind + "||" + sAll );
			ed.commit();
		}
		else {
			SharedPreferences.Editor ed = mPref.edit();
			ed.putString( key, transactionReceiptBase64String + "////////" + kind );
			ed.commit();
		}
   }

	public String random() {
		SecureRandom generator = new SecureRandom();
		StringBuilder randomStringBuilder = new StringBuilder();
		// nextInt(15) gives a length from 0 to 14, and each char comes from nextInt(96)+32, so
		// codes range from 32 to 127.
		int randomLength = generator.nextInt(MAX_LENGTH);
		char tempChar;
		for (int i = 0; i < randomLength; i++) {
			tempChar = (char) (generator.nextInt(96) + 32);
			randomStringBuilder.append(tempChar);
		}
		return randomStringBuilder.toString();
	}

}
