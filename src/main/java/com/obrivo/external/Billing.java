/*
 * Connects the game to in-app purchases through PurchaseAdapter. Init must run first: it takes
 * MainActivity._activity and hands it, with the app secret, to the adapter, and ReInit repeats
 * that with the stored activity. BuyProduct adds a callback to the adapter's shared callbacks list
 * and then starts the purchase. When the adapter reports a result, the callback whose product id
 * matches sends either the purchase data for verification or the failure to GameInterface.
 * RestorePurchase sends an existing purchase down the same verification path.
 */
package com.obrivo.external;

import android.app.Activity;
import android.content.Intent;

import com.obrivo.Config;
import com.obrivo.GameInterface;
import com.obrivo.MainActivity;
import com.obrivo.inapp.Purchase;
import com.obrivo.inapp.PurchaseAdapter;
import com.obrivo.inapp.PurchaseCallback;

import java.util.Arrays;
import java.util.List;

public class Billing
{
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException, while set still works.
     */
    public static List<String> ProductList = Arrays.asList(
            "com.obrivo.slasharena.chest_1",
            "com.obrivo.slasharena.chest_2",
            "com.obrivo.slasharena.chest_3",
            "com.obrivo.slasharena.chest_4",
            "com.obrivo.slasharena.chest_5",
            "com.obrivo.slasharena.chest_6",
            "com.obrivo.slasharena.coins_1",
            "com.obrivo.slasharena.coins_2",
            "com.obrivo.slasharena.coins_3",
            "com.obrivo.slasharena.coins_4",
            "com.obrivo.slasharena.coins_5",
            "com.obrivo.slasharena.coins_6",
            "com.obrivo.slasharena.vip_7",
            "com.obrivo.slasharena.vip_30"
    );

    /**
     * Created eagerly when the class loads, and GetInstance always returns this same object.
     */
    private static Billing instance = new Billing();

    public static Billing GetInstance()
    {
        return instance;
    }

    /**
     * Static, so it is shared by every Billing object, and it stays null until Init runs.
     */
    private static Activity _activity;

    public void Init()
    {
        _activity = MainActivity._activity;
        PurchaseAdapter.GetInstance().Init(_activity, Config.GetAppSecret());
    }

    public static void ReInit(){
        PurchaseAdapter.GetInstance().Init(_activity, Config.GetAppSecret());
    }

    public void ConsumeProduct(String sku)
    {
        Utils.Log("ConsumeProduct: "+sku);
        PurchaseAdapter.GetInstance().ConsumePurchase();
    }

    public void BuyProduct(final String productId_)
    {
        Utils.Log("PurchaseAdapter.BuyProduct: "+productId_);
        // The callback returns true only for the product id it was made for and false for any
        // other. The adapter can use that to tell which registered callback handled the event.
        PurchaseAdapter.callbacks.add(new PurchaseCallback() {
            @Override
            public boolean PurchaseCompleted(String productId, String developerPayload, String token, String originalJson, String signature) {
                if (productId_.equals(productId)) {
                    Utils.Log("PurchaseAdapter.callbacks.PurchaseCompleted");
                    VerifyProduct(productId_, developerPayload, token, originalJson, signature, false);
                    return true;
                }
                else
                    return false;
            }

            @Override
            public boolean PurchaseFailed(String productId) {
                if (productId_.equals(productId)) {
                    Utils.Log("PurchaseAdapter.callbacks.PurchaseFailed");
                    // Goes through GetInstance because inside this anonymous class a bare
                    // PurchaseFailed would resolve to the callback's own boolean method and call
                    // itself.
                    GetInstance().PurchaseFailed(productId);
                    return true;
                }
                else
                    return false;
            }
        });

        // The callback is added before the purchase starts, so it is already in the list when the
        // adapter reports back.
        PurchaseAdapter.GetInstance().purchaseItem( productId_, Config.GetInappPayload());
    }

    private void VerifyProduct(String sku, String developerPayload, String token, String originalJson, String signature, boolean restored)
    {
        // The argument order changes here: token goes first, then sku, signature, payload and
        // original JSON.
        GameInterface.Send_VerifyInnap(token, sku, signature, developerPayload, originalJson);
    }

    private void PurchaseFailed(String productId)
    {
        GameInterface.Send_InnapFailed(productId);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes the activity result unchanged to the adapter, which finishes the purchase flow
        // from it.
        PurchaseAdapter.GetInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void RestorePurchase(Purchase purchase)
    {
        // A null purchase is ignored, and the game receives no message for it.
        if (null == purchase)
            return;

        VerifyProduct(purchase.getSku(), purchase.getDeveloperPayload(), purchase.getToken(), purchase.getOriginalJson(), purchase.getSignature(),true);
    }

    /**
     * Static, so it can be called without the instance. It relies on the adapter having been set
     * up by Init.
     */
    public static void VerifyItems(){
        PurchaseAdapter.GetInstance().sendVerifyProductRequest();
    }

}
