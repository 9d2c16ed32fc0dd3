/*
 * Parses one product entry from a details query and keeps the raw JSON for toString.
 */
package com.obrivo.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, as the billing service's details JSON gives them. mPriceMicro is the price
 * in millionths of the currency unit.
 */
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mPriceMicro;
    String mCurrencyCode;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        // Missing keys leave empty strings rather than throwing; only text that is not a JSON
        // object makes the constructor fail.
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        // Kept as text, not parsed; for example, 990000 micros stands for 0.99 of the currency.
        mPriceMicro = o.optString("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getPriceMicro() { return mPriceMicro; }
    public String getCurrencyCode() { return mCurrencyCode; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
