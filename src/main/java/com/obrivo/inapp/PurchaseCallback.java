package com.obrivo.inapp;

/**
 * Told of each purchase flow's outcome; returning true means the result was handled and the
 * callback is dropped.
 */
public interface PurchaseCallback {
    boolean PurchaseCompleted(String productId, String developerPayload, String token, String originalJson, String signature);
    boolean PurchaseFailed(String productId);
}
