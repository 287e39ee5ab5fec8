/*
 * Abstract billing interface: initialize it, query product details and purchases, launch and
 * consume purchases by product ID, then destroy it; onNewIntent does nothing unless overridden.
 */
package ru.bridanix.nfm;

import android.content.Intent;

public abstract class BillingSystemBase {
    public abstract void initialize();
    public abstract void queryProductDetails(String[] productIDs);
    public abstract void queryPurchases();
    public abstract boolean isReady();
    public abstract void launchBillingFlow(String productID);
    public abstract void consumePurchase(String productID);
    public abstract void destroy();

    public void onNewIntent(Intent intent) {}
}
