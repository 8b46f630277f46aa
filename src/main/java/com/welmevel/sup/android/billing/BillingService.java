package com.welmevel.sup.android.billing;

import android.content.Intent;
import android.content.IntentSender;
import android.os.RemoteException;

import com.welmevel.sup.android.NativeOffersWaiter;

import java.util.List;

/**
 * A store's in-app purchases, as SupPurchaseManager drives them.
 */
public interface BillingService {

    void getNativeOffers(List<String> nativeOfferIDsArray, NativeOffersWaiter nativeOffersWaiter);

    /**
     * @return the product ID whose consumption was started, or null when none was
     */
    String consumeTheProductOfReceipt(String receipt);

    void checkout(String offerID, String checkoutData) throws RemoteException, IntentSender.SendIntentException;

    void tryToConsumeOwnedProducts();

    void showInAppPromo();

    void onStart();

    void onResume();

    void onStop();

    void onDestroy();

    /**
     * For stores whose purchase flow answers through the activity result; others ignore it.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
