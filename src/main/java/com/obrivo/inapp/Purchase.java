/*
 * Keeps the raw purchase JSON and its signature next to the fields read from it, so the exact text
 * can be verified or forwarded later.
 */
package com.obrivo.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, as the billing service's purchase JSON and its signature give it.
 */
public class Purchase {
    String mSku;
    String mPackageName;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    /**
     * The input text is kept unchanged, because signatures are checked over these exact
     * characters.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString and optInt turn absent keys into an empty string or 0 instead of failing; the
        // constructor throws only when the text is not a JSON object.
        mSku = o.optString("productId");
        mPackageName = o.optString("packageName");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getPackageName() { return mPackageName; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
