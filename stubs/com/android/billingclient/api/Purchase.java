// Stand-in for Google Play Billing's Purchase; tests build one with the public constructor.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId, purchaseToken, developerPayload;
    private final int purchaseState;
    boolean acknowledged;

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    /**
     * Play Billing builds a Purchase from its JSON and signature; this stub takes the fields and
     * assembles getOriginalJson from them.
     */
    public Purchase(String productId, String purchaseToken, int purchaseState, String developerPayload, boolean acknowledged) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return "{\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken)
                + ",\"purchaseState\":" + purchaseState
                + ",\"developerPayload\":" + JSONObject.quote(developerPayload)
                + ",\"acknowledged\":" + acknowledged + "}";
    }
}
