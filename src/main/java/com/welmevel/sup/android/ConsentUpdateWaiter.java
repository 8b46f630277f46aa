package com.welmevel.sup.android;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Told when the user's consent choices or age verification change.
 */
public interface ConsentUpdateWaiter {

    /**
     * @param enabled  IDs of the vendors the user consented to
     * @param disabled IDs of the vendors the user refused
     */
    void onConsentUpdate(@NonNull Set<String> enabled, @NonNull Set<String> disabled);

    void onAgeVerificationUpdate(@NonNull AgeVerificationResult verificationResult);
}
