/*
 * Parses the purchase JSON once, in the constructor, and keeps three of its fields. IabHelper
 * builds these both from service data and from SKU-only JSON for failed purchases.
 */
package com.alralix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase data (JSON) that Google Play signs.
 */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // optString gives an empty string for an absent key, so a missing field reads as "" and
        // not null; only text that is not a JSON object throws.
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
        token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
