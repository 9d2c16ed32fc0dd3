/*
 * Drives in-app billing through one shared IabHelper. Init sets up the helper, and on success it
 * queries owned purchases, hands each one to Billing for restoring, then requests SKU details for
 * Billing.ProductList. Those details refill InnapsStorage and their prices go to GameInterface.
 * purchaseItem launches a purchase flow whose outcome fans out to the static callbacks list.
 * ConsumePurchase consumes owned purchases and reports revenue to AppsFlyer using the stored
 * details, so it depends on a details query having filled InnapsStorage first. The flags
 * _isPurchasePossible, _canVerifyItems and _needVerifyItems decide when verifyProductsList may
 * query.
 */
package com.obrivo.inapp;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.obrivo.GameInterface;
import com.obrivo.MainActivity;
import com.obrivo.external.Billing;
import com.obrivo.external.Utils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseAdapter {  
	
	private Activity _activity;
	/**
	 * Set only from the setup result. While it is false, verifyProductsList logs a failure and
	 * sends nothing.
	 */
	private boolean _isPurchasePossible = false;
	/**
	 * Becomes true after a successful owned-items query. Any failed inventory query in this class
	 * sets it back to false.
	 */
	private boolean _canVerifyItems = false;
	/**
	 * Marks a verifyProductsList call that arrived before items could be verified, so the
	 * inventory listener can serve it later.
	 */
	private boolean _needVerifyItems = false;
	
	/**
	 * Notified of each purchase outcome. A callback stays registered until one of its methods
	 * returns true.
	 */
	public static List<PurchaseCallback> callbacks = new ArrayList<PurchaseCallback>();
		
	private static PurchaseAdapter instance = new PurchaseAdapter();
	
	private IabHelper _marketHelper;
	
	 /**
	  * Handles the owned-items query started after setup. On success it passes each owned SKU's
	  * purchase to Billing for restoring, enables verification and sends a details request.
	  */
	 IabHelper.QueryInventoryFinishedListener     _gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		 public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Utils.Log("#onQueryInventoryFinished Start");
			if (result.isFailure()) {
				Utils.Log("#onQueryInventoryFinished Failed");
				Utils.Log("Failed to query inventory: " + result);
				_canVerifyItems = false;
			} else {
				Utils.Log("#onQueryInventoryFinished Succeded");
				List<String> itemsList = inventory.getAllOwnedSkus();				
				Utils.Log("Query inventory was successful."+inventory.getAllOwnedSkus().toString());

					for(String item : itemsList)
					{
					   Utils.Log("Item Fround: "+item);
					   Purchase p = inventory.getPurchase(item);
					   Billing.GetInstance().RestorePurchase(p);						
					}	
					
					_canVerifyItems = true;

					// If _needVerifyItems is also set, the block below sends a second details
					// request, because _canVerifyItems is now true.
					sendVerifyProductRequest();				
			}
			
			// Serves a deferred verifyProductsList call. After a failed query it only logs, since
			// _canVerifyItems was just cleared.
			if (_needVerifyItems) {
				Utils.Log("#onQueryInventoryFinished Verify Start");
				if (_canVerifyItems) {
					Utils.Log("#onQueryInventoryFinished Verify Start 2"); 
					try{
					    sendVerifyProductRequest();
					}
					catch (Exception e) {
						Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
					}
					
				
				} else {
					Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
				}
			}
		  }						
	};
	
	/**
	 * Offers the failure to each callback in list order. The iterator's remove drops callbacks
	 * during the walk without a ConcurrentModificationException.
	 */
	private static void PurchaseFail(String productId)
	{
		Iterator<PurchaseCallback> iterator = callbacks.iterator();
		while (iterator.hasNext()) 
		{	
		    if(iterator.next().PurchaseFailed(productId) == true){				    
			   iterator.remove();
		    }			   
		}	
	}
	
	/**
	 * Uses the same removal rule as PurchaseFail and passes the purchase fields through unchanged.
	 */
	private static void PurchaseComplete(String productId, String developerPayload,String token,String originalJson,String signature )
	{
		Iterator<PurchaseCallback> iterator = callbacks.iterator();
		while (iterator.hasNext()) 
		{	
		    if(iterator.next().PurchaseCompleted(productId, developerPayload,token,originalJson,signature) == true){				    
			   iterator.remove();
		    }			   
		}	
	}
	
	/**
	 * Product of the latest purchaseItem call. The finish listener reports every outcome under
	 * this ID, not the SKU in the returned purchase.
	 */
	static String _productId;
	
 IabHelper.OnIabPurchaseFinishedListener _purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Utils.Log("#onIabPurchaseFinished start");
			
			String productId = _productId;
			// These default to empty strings, so callbacks get these values whenever the result
			// carries no purchase.
			String developerPayload = "";
			String token = "";			
			String originalJson  ="";
			String originalSignature ="";
			
			if (purchase != null) {
				developerPayload = purchase.getDeveloperPayload();
				token = purchase.getToken();
			    originalJson = purchase.getOriginalJson();
			    originalSignature = purchase.getSignature();
				}			
			
			// Only success reaches PurchaseComplete. Cancel, the helper's user cancel and every other
			// failure end in PurchaseFail; only the log text differs.
			if (result.isSuccess()) 
			{  
				Utils.Log("Full json:"+purchase.getOriginalJson());				
				Utils.Log("onIabPurchaseFinished purchaseProductCompleted"+productId+developerPayload+token);
				PurchaseComplete(productId, developerPayload, token, originalJson, originalSignature);
								
				
			} else if (result.isCanceled()) {				
				Utils.Log("onIabPurchaseFinished purchaseProductCanceled"+productId+developerPayload+token);
				PurchaseFail(productId);
				
			} else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {	
				Utils.Log("-1005 onIabPurchaseFinished purchaseProductCanceled"+productId+developerPayload+token);							
				PurchaseFail(productId);				

				
			} else if (result.isFailure()) {				
				Utils.Log("isFailure onIabPurchaseFinished purchaseProductFailed"+productId+developerPayload+token);
				PurchaseFail(productId);
				
			} else {		
			  Utils.Log("onIabPurchaseFinished purchaseProductFailed"+productId+developerPayload+token);
			  PurchaseFail(productId);
			 
			}
		}
	};
	
	
	/**
	 * Receives SKU details for Billing.ProductList. For each product that has details, it stores
	 * them in InnapsStorage and sends the SKU and display price to GameInterface.
	 */
	IabHelper.QueryInventoryFinishedListener     _queryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		 public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			
			if (result.isFailure()) {
		    	Utils.Log("Purchase.nativeOnVerifyProductsListFailed");		    	
		    } else {   
		    	
		    	try{
		    		JSONArray jarray = new JSONArray();
		    		Utils.Log("verifiedList: "+jarray.toString());
				    
				    // Clearing first leaves only the latest query's details, so GetInnapSkuDetails
				    // returns null for products the store gave no details for.
				    InnapsStorage.GetInstance().Data.clear();
				    
				    for( String item : Billing.ProductList){			    									    
						    JSONObject itemObj = new JSONObject();
						    Utils.Log("SKU:"+item);
							if (inventory.hasDetails(item)) {
							Utils.Log("SKU:"+item+"HasInfo");
							SkuDetails details = inventory.getSkuDetails(item);
							Utils.Log("SkuDetails : "+ details);
							itemObj.put("productId", details.getSku()); 
							itemObj.put("type", details.getType());
							itemObj.put("price", details.getPrice());
							itemObj.put("title", details.getTitle());
							itemObj.put("priceMicro", details.getPriceMicro());
							itemObj.put("currencyCode", details.getCurrencyCode());
							
							GameInterface.Send_PurchaseRrice(details.getSku(), details.getPrice());
														
							Utils.Log("sku details: "+details.toString());							
							Utils.Log("price: "+details.getPrice());
							InnapsStorage.GetInstance().Data.add(details);
							}
						 Utils.Log("SKU:"+item+"NoInfo");	
						 
						 InnapsStorage.GetInstance().DebugPrint();
					}
		    
				    Utils.Log("Completed recieving products info: "+jarray.toString());
				    Utils.Log("Purchase.nativeOnVerifyProductsListCompleted");
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    	Utils.Log(" Error during recieving products info " + result);
			    	
			    }
		    }
		   }
    }; 

	public static PurchaseAdapter GetInstance()
	{
		return instance;
	}
	
	
	/**
	 * Must run before the other instance methods, since they use _activity or _marketHelper. If
	 * startSetup throws, the error is only logged and _isPurchasePossible stays false.
	 */
	public void Init(Activity activity, String base64EncodedPublicKey)
	{
		_activity = activity;
	    _marketHelper = new IabHelper(activity, base64EncodedPublicKey);
	    _marketHelper.enableDebugLogging(true);
	    
	    Utils.Log("PurchaseAdapter.StartedSetup");
	    
	    try {	    	
	    	_marketHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
		    	   public void onIabSetupFinished(IabResult result)
		    	   {
		    		     _isPurchasePossible = result.isSuccess();	    			   
		    		    
		    			   if (_isPurchasePossible)		    			
		    			   {
		    				   // Only a successful setup starts the owned-items query, which in
		    				   // turn triggers the first details request.
		    				   _marketHelper.queryInventoryAsync(_gotInventoryListener);
		    			   }		    						    			   	
		    			   Utils.Log("PurchaseAdapter.Setup.Done");		    
		    	   }
		           });
	    	} catch (Exception e) {
	    		Utils.Log("PurchaseAdapter.Setup.FAILED "+e.getMessage());
			}		    
		}

	/**
	 * Forwards the billing activity result so the helper can finish the purchase flow. Any
	 * exception is ignored, including one raised when Init has not run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			_marketHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Records the product ID for the finish listener before launching. 10001 is passed to the
	 * helper as the request code.
	 */
	public void purchaseItem(String productId, String developerPayload) 
	{
		_productId = productId;	
		Utils.Log("purchaseItem"+productId+" ... "+developerPayload);
		_marketHelper.launchPurchaseFlow(_activity, productId, 10001,_purchaseFinishedListener, developerPayload);	
	}  
	
	/**
	 * Returns the currency code for the default locale's country. If Currency.getInstance throws,
	 * for example for a locale without a supported country, it returns an empty string.
	 */
	static String ExtractCurrencyCode() {
		try{
			Currency currency = Currency.getInstance(Locale.getDefault());
			
		return currency.getCurrencyCode();	
		} catch (Exception e) {
			return "";
		}		
	}


	/**
	 * Posts the query to the UI thread. The true flag asks the helper to fetch SKU details for
	 * Billing.ProductList, and the result arrives in _queryFinishedListener.
	 */
	public void sendVerifyProductRequest() {
		_activity.runOnUiThread(new Runnable() {
					 
					@Override
					public void run() {
				_marketHelper.queryInventoryAsync(true, Billing.ProductList, _queryFinishedListener);		 
					}			
				});			
	}
	   
	/**
	 * Queries at once when allowed. Before the first successful owned-items query it only sets
	 * _needVerifyItems, so the inventory listener can act on it later.
	 */
	public void verifyProductsList()
	{
		
		if (!_isPurchasePossible) {
			Utils.Log("Purchase.nativeOnVerifyProductsListFailed");
		} else {
			if(_canVerifyItems)
			{
				sendVerifyProductRequest();
				Utils.Log("sendVerifyProductRequest");
				
			}
			else
			{
				_needVerifyItems = true;
				Utils.Log("_needVerifyItems");
			}
		}
	}

	/**
	 * Hands the work to the UI thread, so it can be called from any thread.
	 */
	public void ConsumePurchase() {
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		  ConsumePurchaseOnUiThread();
			}
		});		
	}
	
	public void ConsumePurchaseOnUiThread() {	
		try {
			
			
			//Need to be run on UI thread

			
			_marketHelper.flagEndAsync();
			// flagEndAsync first clears the helper's in-progress mark, so this query is not
			// refused while an earlier async operation is still flagged as running.
			_marketHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isFailure()) {
								Utils.Log("ConsumePurchase::Failed to query inventory: "
										+ result);
								_canVerifyItems = false;
							} else {
								inventory.getAllOwnedSkus();
								Utils.Log("ConsumePurchase::Query inventory was successful."
										+ inventory.getAllOwnedSkus()
												.toString());

								// purchase has sku field for SKU
								List<Purchase> inv = inventory.getAllPurchases();
								for (Purchase p : inv) {
									// Consumption passes no listener, and the revenue report below
									// runs whether or not the consume succeeds.
									_marketHelper.consumeAsync(p,null);
									Utils.Log("ConsumePurchase::PURCHASE CONSUMED: "	+ p.getSku());
									// Details come from InnapsStorage, so a SKU missing from the
									// last details query gets no AppsFlyer event.
									SkuDetails details = InnapsStorage.GetInstance().GetInnapSkuDetails(p.getSku());
									
									if (null!=details)
									{
										try{
											
											// Converts micro-units to a price: a priceMicro of
											// 990000 gives 990000 / 1000000 = 0.99. Values above
											// 2147483647 micros fail parseInt, and that exception
											// is only logged.
											float revenue= Integer.parseInt(details.mPriceMicro)/1000000f;
											
											Map<String, Object> eventValue = new HashMap<String, Object>();
											eventValue.put("af_revenue", revenue);
											eventValue.put("af_content_type", details.getType());
											eventValue.put("af_content_id", details.getSku());
											eventValue.put("af_currency", details.getCurrencyCode());
											
											// Sends the purchase to AppsFlyer with the revenue,
											// type, SKU and currency code taken from the stored
											// details.
											AppsFlyerLib.getInstance().trackEvent(MainActivity._activity.getApplicationContext(), "af_purchase", eventValue);
											
											
											Utils.Log("AppsFlyer report REVENUE="+revenue+" CURRENCY="+details.getCurrencyCode());
											
										}
										catch (Exception exc){
											Utils.Log("AppsFlyer exception");
										}
									}
									else{
										Utils.Log("AppsFlyer cannot find sku details");
									}
									
									InnapsStorage.GetInstance().DebugPrint();
								}
							}
						}
					});
		} catch (Exception e) {
			Utils.Log("Purchase.purchaseConsumedFailed");
		}
	}
	
	/**
	 * Hands the work to the UI thread, so it can be called from any thread.
	 */
	public void RequestUnConsumedPurchases() {
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		  RequestUnConsumedPurchasesOnUiThread();
			}
		});		
	}
	
	/**
	 * Logs the SKU, state and package name of every owned purchase. Nothing is consumed, and no
	 * callback is notified.
	 */
	public void RequestUnConsumedPurchasesOnUiThread() {		
		try {
			
			
			//Need to be run on UI thread

			
			_marketHelper.flagEndAsync();
			// Clears the in-progress mark first for the same reason as in
			// ConsumePurchaseOnUiThread.
			_marketHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (result.isFailure()) {
								Utils.Log("RequestUnConsumedPurchases::Failed to query inventory: "
										+ result);
								_canVerifyItems = false;
							} else {								
											
								for (Purchase p : inventory.getAllPurchases()) {
									Utils.Log("############################################");
									Utils.Log("ConsumePurchase::Purchase type: " + p.getSku());							
									Utils.Log("ConsumePurchase::Purchase state: " + p.getPurchaseState());
									Utils.Log("ConsumePurchase::Purchase packagename: " + p.getPackageName());
									Utils.Log("############################################");
									
									p.getSku();
									p.getDeveloperPayload();
									p.getToken();
									p.getOriginalJson();
									p.getSignature();
									
									Utils.Log("Purchase.purchaseUnComsumedGetted");
								}
							}
						}
					});
		} catch (Exception e) {
			// Only exceptions thrown while starting the query reach here. Query failures are
			// handled inside the listener.
			Utils.Log("Purchase.purchaseUnComsumedGettedFailed");
		}
	}
	
	
}
