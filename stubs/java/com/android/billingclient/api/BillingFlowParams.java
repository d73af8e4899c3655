/* Stand-in for the Play billing library's BillingFlowParams (see BillingClient). */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class ProrationMode {
        public static final int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;
        public static final int DEFERRED = 4;
    }

    final SkuDetails skuDetails;
    final SubscriptionUpdateParams subscriptionUpdateParams;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(Builder builder) {
        skuDetails = builder.skuDetails;
        subscriptionUpdateParams = builder.subscriptionUpdateParams;
        obfuscatedAccountId = builder.obfuscatedAccountId;
        obfuscatedProfileId = builder.obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            this.subscriptionUpdateParams = params;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            this.obfuscatedAccountId = id;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            this.obfuscatedProfileId = id;
            return this;
        }

        public BillingFlowParams build() {
            // Builds even without setSkuDetails, where the library's builder throws. Here a
            // missing product only fails later, with a NullPointerException in BillingClient.buy,
            // and only when payments are approved.
            return new BillingFlowParams(this);
        }
    }

    public static class SubscriptionUpdateParams {
        final String oldSkuPurchaseToken;

        private SubscriptionUpdateParams(String oldSkuPurchaseToken) {
            this.oldSkuPurchaseToken = oldSkuPurchaseToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String oldSkuPurchaseToken;

            public Builder setOldSkuPurchaseToken(String token) {
                this.oldSkuPurchaseToken = token;
                return this;
            }

            /** The store replaces the old purchase at once in every mode. */
            public Builder setReplaceSkusProrationMode(int mode) {
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(oldSkuPurchaseToken);
            }
        }
    }
}
