/*
 * Holds two maps filled by IabHelper.queryInventory: purchases and details, each keyed by product
 * id, so a later entry with the same SKU replaces the earlier one. The list getters return new
 * copies, so changing a returned list leaves the inventory unchanged.
 */
package com.obrivo.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the product details, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
