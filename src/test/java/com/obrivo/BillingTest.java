/*
 * Runs the billing path end to end against fake stores. Purchases are signed here with generated
 * RSA keys, the app is launched, steps are driven through GameStart, and the messages sent to the
 * engine or the log lines are checked. Two key pairs let a test produce signatures that pass or
 * fail under the key that launchWithTestKey installs.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayBillingService;
import com.obrivo.inapp.IabHelper;
import com.obrivo.inapp.IabResult;
import com.obrivo.inapp.InnapsStorage;
import com.obrivo.inapp.PurchaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    static final String COINS = "com.obrivo.slasharena.coins_1", CHEST = "com.obrivo.slasharena.chest_2";
    /**
     * KEYS signs the purchases the app should accept; OTHER_KEYS signs the ones it must reject.
     */
    static final KeyPair KEYS = keys(), OTHER_KEYS = keys();

    /** The store paid: it holds purchases signed with the test's key and sells through a buy intent. */
    static class PaidStore extends PlayBillingService {
        PaidStore() {
            super(COINS + "=0.99 USD," + CHEST + "=4.99 USD");
        }

        /**
         * Stores the purchase JSON with its KEYS signature under the SKU in the fake store's owned
         * map.
         */
        void own(String sku) {
            String json = purchase(sku);
            owned.put(sku, new String[]{json, sign(json, KEYS)});
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(GameStart.app(), 0, new Intent(), 0));
            return result;
        }
    }

    static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // sign uses the same SHA1withRSA over the same string bytes that verifyPurchase
            // checks, and NO_WRAP base64 decodes with Base64.DEFAULT.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String purchase(String sku) {
        // The purchase token is "token-" plus the SKU, which the VerifyInnap assertions look for.
        return "{\"productId\":\"" + sku + "\",\"packageName\":\"com.mirerex.puzzle.cards\",\"purchaseState\":0,"
                + "\"developerPayload\":\"YOUR_DEVELOPER_PAYLOAD\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    static String sign(String json, KeyPair keys) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(json.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launched, then set up again behind the test's own key, as Billing does with the shipped one. */
    static MainActivity launchWithTestKey(PlayBillingService store) {
        // The app first sets billing up with its shipped key; re-initializing PurchaseAdapter
        // swaps in the test public key before settle and the caller's checks.
        MainActivity activity = GameStart.launch(store);
        PurchaseAdapter.GetInstance().Init(activity, Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP));
        GameStart.settle();
        return activity;
    }

    static Intent purchaseResult(String json, String signature) {
        // Mimics the store's result intent: code 0 plus the data and signature extras that
        // handleActivityResult reads.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void restoreSendsEveryOwnedPurchase() {
        PaidStore store = new PaidStore();
        store.own(COINS);
        launchWithTestKey(store);
        // Expects token before sku in the text, the order in which Send_VerifyInnap builds the
        // JSON.
        assertTrue(GameStart.messages().toString().contains("VerifyInnap {\"token\":\"token-" + COINS + "\",\"sku\":\"" + COINS + "\""));
    }

    @Test
    public void shippedKeyVerifiesNoPurchase() {
        PaidStore store = new PaidStore();
        store.own(COINS);
        // Without the test key, the purchase signed with KEYS fails under the app's own key, and
        // the test expects no VerifyInnap.
        GameStart.launch(store);
        assertFalse(GameStart.messages().toString().contains("VerifyInnap"));
    }

    @Test
    public void pricesSentForProductsWithDetails() throws Exception {
        GameStart.launch(new PaidStore());
        List<String> messages = GameStart.messagesOf("Billing.VerifyItems()");
        assertTrue(messages.contains("PurchaseRrice {\"sku\":\"" + COINS + "\",\"price\":\"0.99 USD\"}"));
        assertTrue(messages.contains("PurchaseRrice {\"sku\":\"" + CHEST + "\",\"price\":\"4.99 USD\"}"));
        // Expects exactly one price message per listed product, and the storage holding details
        // for both products.
        assertEquals(2, messages.size());
        assertEquals(2, InnapsStorage.GetInstance().Data.size());
    }

    @Test
    public void completedPurchaseSendsVerifyInnap() throws Exception {
        MainActivity activity = launchWithTestKey(new PaidStore());
        GameStart.step("Billing.BuyProduct(" + COINS + ")");
        // 10001 has to equal the request code stored when the purchase flow started, or
        // handleActivityResult ignores this result.
        activity.onActivityResult(10001, Activity.RESULT_OK, purchaseResult(purchase(COINS), sign(purchase(COINS), KEYS)));
        assertTrue(GameStart.messages().toString().contains("VerifyInnap {\"token\":\"token-" + COINS + "\""));
    }

    @Test
    public void failedPurchasesSendInnapFailed() throws Exception {
        // The plain store keeps the base getBuyIntent, and the test expects buying to fail with
        // InnapFailed before any screen opens.
        GameStart.launch(new PlayBillingService(COINS + "=0.99 USD")); // unpaid: the store refuses
        assertTrue(GameStart.messagesOf("Billing.BuyProduct(" + COINS + ")").contains("InnapFailed " + COINS));
        MainActivity activity = launchWithTestKey(new PaidStore());
        GameStart.step("Billing.BuyProduct(" + COINS + ")");
        // Signed with the other key, so verification fails and the test expects InnapFailed for
        // that SKU.
        activity.onActivityResult(10001, Activity.RESULT_OK, purchaseResult(purchase(COINS), sign(purchase(COINS), OTHER_KEYS)));
        assertEquals("InnapFailed " + COINS, last());
        GameStart.step("Billing.BuyProduct(" + CHEST + ")");
        // RESULT_CANCELED maps to the user-cancelled result, which the test also expects as
        // InnapFailed.
        activity.onActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("InnapFailed " + CHEST, last());
    }

    @Test
    public void consumeConsumesEveryOwnedPurchaseAndReportsRevenue() throws Exception {
        PaidStore store = new PaidStore();
        launchWithTestKey(store);
        GameStart.step("Billing.VerifyItems()");
        store.own(COINS);
        // CHEST's details are removed before it becomes owned, so consuming finds a purchase with
        // no price to report.
        InnapsStorage.GetInstance().Data.remove(InnapsStorage.GetInstance().GetInnapSkuDetails(CHEST));
        store.own(CHEST);
        GameStart.step("Billing.ConsumeProduct(" + COINS + ")");
        // Consuming COINS has to leave no owned items at all, CHEST included.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // The revenue log carries COINS' 0.99 USD price, while CHEST, which lacks details, is
        // logged as not found.
        assertTrue(GameStart.logged("AppsFlyer report REVENUE=0.99 CURRENCY=USD"));
        assertTrue(GameStart.logged("AppsFlyer cannot find sku details"));
    }

    @Test
    public void unconsumedPurchasesAreLogged() throws Exception {
        PaidStore store = new PaidStore();
        store.own(CHEST);
        launchWithTestKey(store);
        GameStart.step("PurchaseAdapter.RequestUnConsumedPurchases()");
        assertTrue(GameStart.logged("ConsumePurchase::Purchase type: " + CHEST));
    }

    @Test
    public void oneAsyncOperationAtATime() {
        MainActivity activity = GameStart.launch(new PaidStore());
        IabHelper helper = new IabHelper(activity, "");
        final List<IabResult> results = new ArrayList<>();
        helper.startSetup(results::add);
        GameStart.settle();
        // The second call comes before the first query's callback, so it is refused at once and
        // lands at index 1, after the setup result at 0.
        helper.queryInventoryAsync((result, inventory) -> results.add(result));
        helper.queryInventoryAsync((result, inventory) -> results.add(result));
        assertTrue(results.get(1).isFailure());
        // Clearing the guard by hand lets a third query start while the first is still pending;
        // both then succeed, giving four results.
        helper.flagEndAsync();
        helper.queryInventoryAsync((result, inventory) -> results.add(result));
        GameStart.settle();
        assertEquals(4, results.size());
        assertTrue(results.get(2).isSuccess() && results.get(3).isSuccess());
    }

    static String last() {
        // The message sent to the engine most recently.
        return GameStart.messages().get(GameStart.messages().size() - 1);
    }
}
