// Stand-in for Google Play's in-app billing service (version 3), which isn't rebuilt: it answers
// unpaid. It knows the products it is given ("SKU=PRICE CURRENCY,..."), owns what it holds in
// owned (nothing, as nobody paid) and refuses every purchase as canceled by the user.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private final Map<String, String> details = new LinkedHashMap<>();
    /** SKU to {purchase JSON, signature}. */
    protected final Map<String, String[]> owned = new LinkedHashMap<>();

    public PlayBillingService(String products) {
        for (String product : products.split(",")) {
            String[] skuAndPrice = product.trim().split("=", 2);
            if (skuAndPrice.length < 2) continue;
            String[] priceAndCurrency = skuAndPrice[1].trim().split(" ");
            try {
                details.put(skuAndPrice[0], new JSONObject()
                        .put("productId", skuAndPrice[0])
                        .put("type", "inapp")
                        .put("price", skuAndPrice[1].trim())
                        .put("title", skuAndPrice[0])
                        .put("price_amount_micros", Math.round(Double.parseDouble(priceAndCurrency[0]) * 1000000))
                        .put("price_currency_code", priceAndCurrency.length > 1 ? priceAndCurrency[1] : "")
                        .toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException(product, e);
            }
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is reported as supported here (3 for anything else); Google Play also
        // reports "subs" as supported where subscriptions are available.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (details.containsKey(sku)) list.add(details.get(sku));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", list);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Every purchase is refused with code 1, user canceled, and no BUY_INTENT is returned;
        // Google Play returns code 0 with a BUY_INTENT for a product it sells.
        result.putInt("RESPONSE_CODE", 1);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue()[0]);
            signatures.add(purchase.getValue()[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        try {
            for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                if (purchaseToken.equals(new JSONObject(purchase.getValue()[0]).optString("purchaseToken"))) {
                    owned.remove(purchase.getKey());
                    return 0;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 8;
    }
}
