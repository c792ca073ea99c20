/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api, the 7.x API as this
 * app calls it), written for this project from its callers. See BillingClient for how the
 * stand-in answers. QueryProductDetailsParams lists the products (id and type) whose details are asked for.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    @NonNull
    private final List<Product> productList;

    private QueryProductDetailsParams(@NonNull List<Product> productList) {
        this.productList = productList;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    List<Product> getProductList() {
        return productList;
    }

    public static final class Builder {
        @NonNull
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        @NonNull
        public Builder setProductList(@NonNull List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        @NonNull
        public QueryProductDetailsParams build() {
            // Builds even with no products, where the library's build throws
            // IllegalArgumentException.
            return new QueryProductDetailsParams(productList);
        }
    }

    /** One product asked for: its Play product id and its BillingClient.ProductType. */
    public static final class Product {
        @NonNull
        private final String productId;
        @NonNull
        private final String productType;

        private Product(@NonNull String productId, @NonNull String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        @NonNull
        public static Builder newBuilder() {
            return new Builder();
        }

        @NonNull
        String getProductId() {
            return productId;
        }

        @NonNull
        String getProductType() {
            return productType;
        }

        public static final class Builder {
            private String productId = "";
            private String productType = "";

            private Builder() {
            }

            @NonNull
            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }

            @NonNull
            public Builder setProductType(@NonNull String productType) {
                this.productType = productType;
                return this;
            }

            @NonNull
            public Product build() {
                // An unset id or type stays empty here, where the library's build throws instead.
                return new Product(productId, productType);
            }
        }
    }
}
