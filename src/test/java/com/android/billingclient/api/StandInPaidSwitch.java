package com.android.billingclient.api;

/**
 * Test-tree switch for the Play Billing stand-in: every purchase paid or (the default) unpaid.
 * Also forgets the purchases the stand-in owns, as its state is shared by every test.
 */
public final class StandInPaidSwitch {

    private StandInPaidSwitch() {
    }

    public static void set(boolean paid) {
        StandInStore.paid = paid;
        synchronized (StandInStore.owned) {
            StandInStore.owned.clear();
        }
    }
}
