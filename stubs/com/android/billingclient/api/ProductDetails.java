// Stand-in for Google Play Billing's ProductDetails; the stand-in never offers any.
package com.android.billingclient.api;

public final class ProductDetails {
    private ProductDetails() {
    }
}
