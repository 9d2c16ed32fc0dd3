package com.obrivo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * The hosts' part before the app starts: VK's servers are up (GameStart.startHosts), and a device
 * installs the app signed, so its package info has a signing certificate (VK's SDK reads its
 * fingerprint). Robolectric's has none.
 */
public class SignedApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            GameStart.startHosts();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        super.onCreate();
    }
}
