/*
 * Starts the app through its manifest against a fake billing store and checks what launch leaves
 * behind. It expects both static instances set, billing support asked once, a remote notification
 * token holding the sender id, the stored push icon and an online network state.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayBillingService;
import com.mirerex.puzzle.cards.R;
import com.obrivo.http.NetworkStateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsThroughItsManifest() {
        // An array so the anonymous store can count its calls; the test expects exactly one, which
        // matches IabHelper's setup callback.
        final int[] billingAsked = {0};
        MainActivity activity = GameStart.launch(new PlayBillingService("") {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                billingAsked[0]++;
                return super.isBillingSupported(apiVersion, packageName, type);
            }
        });
        assertSame(GameStart.app(), MainApplication._application);
        assertSame(activity, MainActivity._activity);
        assertEquals(1, billingAsked[0]);
        assertTrue(Config.GetRemoteNotificationToken().contains(Config.GetRemoteNotificationSenderId()));
        assertEquals(R.drawable.notify_icon, activity.getSharedPreferences("_resources_", 0).getInt("notify_icon", -1));
        assertTrue(NetworkStateChecker.isOnline());
    }
}
