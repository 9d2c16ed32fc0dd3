/*
 * startSetup binds the store's billing service, and queries, consumes and purchases can reach it
 * only after the connection callback fills mService. Inventory queries and consumes are posted to
 * a private HandlerThread, and their listeners are called back through mMainHandler. A purchase
 * instead opens the store's screen through the caller's activity, and its answer returns through
 * handleActivityResult, which the activity has to forward. mAsyncInProgress is the shared guard:
 * startAsync sets it, flagEndAsync clears it, and both the query path and the purchase path go
 * through it. A purchase enters an Inventory or a success result only after verifyPurchase accepts
 * it.
 */
package com.obrivo.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). Queries and consumes run on the
 * helper's background thread and report on the main thread. Only one query or purchase flow runs
 * at a time; every purchase must verify against the public key.
 */
public class IabHelper {
    /**
     * These are codes as the billing service returns them; the negative codes below belong to this
     * helper, for failures around the service call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_ASYNC_IN_PROGRESS = -1008;

    /**
     * Passed to each service call that takes a product type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context is taken in the constructor, so the helper stores no activity;
     * launchPurchaseFlow uses its activity argument only for that call.
     */
    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; queryInventory checks
     * for null, while the other calls use the field directly.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;

    /**
     * The guard for one query or purchase flow at a time; mAsyncOperation names the holder for the
     * refusal message.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * Set only once a buy intent has been obtained; handleActivityResult matches results against
     * these and clears the listener, so one purchase is answered once.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Listeners run on the main looper, and mWorker runs on this helper's own HandlerThread,
     * started in the constructor.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    Handler mWorker;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        HandlerThread thread = new HandlerThread("IabHelper");
        thread.start();
        mWorker = new Handler(thread.getLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    /**
     * The listener is called from onServiceConnected after a successful bind, or right away when
     * bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Setup succeeds only if the service answers 0 for in-app items at API version 3;
                // any other code is passed through as the result's response.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }
        };

        // Setting the package ties the bind to the store's own billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no connection callback will follow, so the failure is reported
        // here.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * When a flow is already running this returns false and changes nothing, so the earlier
     * operation keeps its name.
     */
    boolean startAsync(String operation) {
        if (mAsyncInProgress) return false;
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
        return true;
    }

    /**
     * Queries call this on the main thread just before their listener runs, so the listener may
     * start the next operation at once.
     */
    public void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    IabResult asyncInProgress(String operation) {
        return new IabResult(IABHELPER_ASYNC_IN_PROGRESS, "Can't start async operation (" + operation
                + ") because another async operation (" + mAsyncOperation + ") is in progress.");
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Trace: the first call takes the guard and posts its work. A second call made before the
     * first one's main-thread callback is refused at once with ASYNC_IN_PROGRESS and a null
     * inventory, without waiting.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        if (!startAsync("refresh inventory")) {
            listener.onQueryInventoryFinished(asyncInProgress("refresh inventory"), null);
            return;
        }
        mWorker.post(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    // On failure inv stays null, so the listener gets a null inventory along with
                    // the failure result.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // The guard is released here on the main thread rather than on the worker,
                        // so a follow-up query started by the listener is accepted.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        });
    }

    /**
     * Makes blocking service calls; queryInventoryAsync runs it on the worker thread.
     */
    Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (mService == null)
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        Inventory inv = new Inventory();
        try {
            String continueToken = null;
            // Owned purchases come in pages: each reply may carry a continuation token, and the
            // loop asks again with it until the token is null or empty.
            do {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // The two lists are matched by position, so signature i belongs to data entry
                    // i; entries that fail verification are logged and dropped, not treated as an
                    // error.
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                        inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                    } else {
                        logDebug("Purchase signature verification FAILED, not adding item: " + purchaseDataList.get(i));
                    }
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);

            if (querySkuDetails) {
                // Details are requested for the owned SKUs plus moreSkus, skipping duplicates:
                // owned [a] with moreSkus [a, b] asks for [a, b].
                ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skuList.contains(sku)) skuList.add(sku);
                    }
                }
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
                int response = details.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK)
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                // Products the service returns no details for are simply absent, which hasDetails
                // reveals.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException e) {
            // Service failures and parse failures are both wrapped with the helper's own codes, so
            // callers handle a single IabException type.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inv;
    }

    /**
     * Unlike queries, this does not take the async guard, and the listener may be null; the
     * service consumes the purchase by its token.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mWorker.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                logDebug(result.toString());
                final IabResult finalResult = result;
                // With no listener the result is only logged.
                if (listener != null) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        });
    }

    /**
     * The guard is taken first and released on each failure inside this method; when the buy
     * screen starts, the guard stays held until handleActivityResult runs.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (!startAsync("launchPurchaseFlow")) {
            listener.onIabPurchaseFinished(asyncInProgress("launchPurchaseFlow"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // The request code and listener are stored before the screen starts, so a result for
            // that code can be matched later.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false and changes nothing for other request codes or when no purchase is pending.
     * Otherwise it takes the pending listener and frees the guard before reporting, so the
     * listener can start another flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as OK; a present code is read as any Number, so an
        // Integer or a Long extra both work.
        Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
        int responseCode = code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();

        // Success needs both RESULT_OK from the activity and a service code of 0; for example,
        // RESULT_OK with code 1 falls to the last branch as an unknown response.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // Parsed before verifying, so a failed check can still name the SKU and hand the
                // purchase to the listener.
                Purchase purchase = new Purchase(purchaseData, dataSignature);
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * SHA1withRSA over the purchase JSON, with the X.509 RSA key in base64. A key that doesn't
     * decode verifies nothing.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the JSON text exactly as received, so both callers pass the raw
            // purchase string, not re-serialized JSON.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }
}
