/*
 * Wraps an IabHelper for a single premium in-app product behind a lazily created shared instance.
 * onCreate must run first: it stores the activity, reads the premium SKU from resources and starts
 * setup, and the setup listener then queries inventory if setup succeeds. The inventory result and
 * a successful purchase both go through updatePremiumStatus, which passes the flag to
 * P.setPremiumStatus and then notifies every registered Listener. maybeBlockByPurchase offers the
 * purchase to users who are not premium, and the hosting activity must forward onActivityResult so
 * the purchase flow can finish.
 */
package ixlevel.play.inapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import inapp.util.IabHelper;
import inapp.util.IabResult;
import inapp.util.Inventory;
import inapp.util.Purchase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ixlevel.media.audiorecorder.P;
import ixlevel.play.R;
import ixlevel.utils.log.L;
import ixlevel.utils.ui.DialogUtils;

public class InAppBillingHelper {

    /**
     * One shared instance whose fields are replaced by each onCreate call, so it works with the
     * activity from the latest onCreate.
     */
    private static InAppBillingHelper inAppBillingHelper;

    public static interface Listener {
        public void onPremiumStatusUpdated(boolean premium);
    }

    /**
     * Request code given to launchPurchaseFlow for the purchase screen.
     */
    private static final int RC_REQUEST = 10001;

    Activity activity;

    String skuPremium;

    IabHelper iabHelper;

    InAppBillingSetUpListener setUpListener;

    /**
     * If the query fails, premium status is left untouched. If it succeeds, status becomes true
     * only when the inventory holds a verified purchase for skuPremium, and false otherwise.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {

            // Callbacks that arrive after onDestroy disposed the helper are ignored.
            if (iabHelper.isDisposed()) {
                return;
            }

            if (result.isFailure()) {
                L.e("Failed to query inventory: " + result);
                return;
            }

            // If no purchase exists for the SKU, getPurchase gives null and the status is written
            // as false, which revokes premium.
            Purchase purchase = inventory.getPurchase(skuPremium);
            updatePremiumStatus(purchase != null && verifyDeveloperPayload(purchase));
        }

    };

    /**
     * Raw set of Listener objects; adding the same listener twice still notifies it only once.
     */
    private final Set listeners = new HashSet();

    /**
     * Can only grant premium, never revoke it. A failed flow shows an error dialog and leaves the
     * status unchanged.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            L.d("Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper.isDisposed()) {
                return;
            }

            if (result.isFailure()) {

                String message = result.getMessage();

                // Falls back to the generic error resource when the result has no message text.
                if (TextUtils.isEmpty(message)) {
                    DialogUtils.displayError(activity, R.string.error_title, R.string.error_in_app_purchase);
                }
                else {
                    DialogUtils.displayError(activity, activity.getString(R.string.error_title), message);
                }

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                L.e("Error purchasing. Authenticity verification failed.");
                return;
            }


            // A successful purchase of any other SKU is accepted without changing premium status.
            if (purchase.getSku().equals(skuPremium)) {
                updatePremiumStatus(true);
            }

        }

    };

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized InAppBillingHelper getInstance() {

        if (inAppBillingHelper == null) {
            inAppBillingHelper = new InAppBillingHelper();
        }

        return inAppBillingHelper;
    }

    /**
     * Keeps the setup result so that a later tap on the purchase dialog can explain why buying is
     * not possible.
     */
    class InAppBillingSetUpListener implements IabHelper.OnIabSetupFinishedListener {

        private IabResult result;

        /**
         * Shows nothing while setup is still pending (result is null) or after it succeeded.
         */
        public void maybeShowInAppBillingSetUpError() {
            if (result != null && result.isFailure()) {
                DialogUtils.displayError(activity, activity.getString(R.string.error_title), result.getMessage());
            }
        }

        public void onIabSetupFinished(final IabResult result) {

            this.result = result;

            // The failed result is already stored above, so maybeShowInAppBillingSetUpError can
            // show it later.
            if (!result.isSuccess()) {
                L.e("In-app Billing setup failed: " + result.getMessage());
                return;
            }

            if (iabHelper.isDisposed()) {
                return;
            }

            L.d("In-app Billing is set up OK");

            iabHelper.queryInventoryAsync(gotInventoryListener);

        }

    }

    private InAppBillingHelper() {
    }

    /**
     * Passes the status to P first and then notifies the listeners, in HashSet iteration order.
     */
    final void updatePremiumStatus(boolean premiumUpdated) {

        P.setPremiumStatus(activity, premiumUpdated);

        for (Iterator i = listeners.iterator(); i.hasNext();) {
            Listener listener = (Listener)i.next();
            listener.onPremiumStatusUpdated(premiumUpdated);
        }

    }

    /**
     * Returns true for every purchase, so acceptance rests only on the result and SKU checks.
     */
    final boolean verifyDeveloperPayload(final Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns true when the caller should block the feature. For example, premium=false shows the
     * benefits dialog and returns true, while premium=true shows nothing and returns false.
     */
    public boolean maybeBlockByPurchase(final boolean premium) {

        if (!premium) {

            DialogUtils.displayPremiumBenefits(activity, R.string.dialog_premium_needed, R.string.dialog_premium_needed_message,
                    R.array.premium_benefits_titles, R.array.premium_benefits_details, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // If setup is pending or has failed, the stored setup error is shown
                            // instead, or nothing while it is still pending.
                            if (iabHelper.isSetupDone()) {
                                startPurchase();
                            }
                            else {
                                setUpListener.maybeShowInAppBillingSetUpError();
                            }

                        }
                    });

        }

        return !premium;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false before onCreate, when iabHelper is null, or when the helper does not claim
        // the result, so the caller handles it itself.
        return iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new IabHelper on every call. The SKU comes from R.string.in_app_sku, and the key is
     * passed straight to IabHelper.
     */
    public void onCreate(Activity activity, String base64Key) {

        this.activity = activity;
        this.skuPremium = activity.getString(R.string.in_app_sku);

        iabHelper = new IabHelper(activity, base64Key);
        iabHelper.enableDebugLogging(false);


        // Assigned before startSetup because the dialog click path reads setUpListener.
        setUpListener = new InAppBillingSetUpListener();
        iabHelper.startSetup(setUpListener);

    }

    /**
     * After dispose, pending callbacks return early through their isDisposed checks.
     */
    public void onDestroy() {
        iabHelper.dispose();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends an empty developer payload; verifyDeveloperPayload does not compare it.
     */
    public void startPurchase() {
        iabHelper.launchPurchaseFlow(activity, skuPremium, RC_REQUEST, purchaseFinishedListener, "");
    }

}
