/*
 * Stand-in for the Play billing library's client, which talks only to Google Play's billing
 * service and can't be had here. It is a small in-process store, shared by every client of the
 * process: its catalogue is empty and it answers unpaid (the flow ends USER_CANCELED) unless a
 * test's own call adds a product or approves payments. Listeners are called at once, on the
 * calling thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Does nothing here. The library's build() refuses a client on which this was not
            // called, and this store never makes a pending purchase.
            return this;
        }

        /**
         * Builds even with a null listener, where the library's build() throws; here that null
         * only shows up later, as a NullPointerException in launchBillingFlow.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /** The store: products by type and sku, and the purchases it holds by type. */
    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, List<Purchase>> held = new HashMap<>();
    private static boolean paymentsApproved = false;
    private static int orderNumber = 0;

    /** Test hook: lists a product in the catalogue. */
    public static synchronized void addProduct(String sku, String type, String price) {
        catalogue.put(type + "/" + sku, new SkuDetails(sku, type, price));
    }

    /** Test hook: lets billing flows go through (true) or end unpaid (false, the default). */
    public static synchronized void approvePayments(boolean approved) {
        paymentsApproved = approved;
    }

    /** Test hook: empties the catalogue and the held purchases and answers unpaid again. */
    public static synchronized void resetStore() {
        catalogue.clear();
        held.clear();
        paymentsApproved = false;
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = catalogue.get(params.type + "/" + sku);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(held.getOrDefault(skuType, Collections.emptyList()));
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (paymentsApproved) {
                purchase = buy(params);
            }
        }
        if (purchase == null) {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Makes and holds the purchase; a subscription update replaces the one with the old token. */
    private Purchase buy(BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        List<Purchase> ofType = held.computeIfAbsent(details.type, type -> new ArrayList<>());
        if (params.subscriptionUpdateParams != null) {
            String oldToken = params.subscriptionUpdateParams.oldSkuPurchaseToken;
            ofType.removeIf(p -> p.getPurchaseToken().equals(oldToken));
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA.STANDIN-" + (++orderNumber))
                    .put("packageName", context.getPackageName())
                    .put("productId", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            }
            if (params.obfuscatedProfileId != null) {
                json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            }
            String originalJson = json.toString();
            // The signature is only a Base64 SHA-256 digest of the JSON, not one made with the
            // app's Play license key, so verifying it against that public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
            ofType.add(purchase);
            return purchase;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
