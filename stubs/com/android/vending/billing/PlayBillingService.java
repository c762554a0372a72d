/*
 * Stand-in for Google Play's billing service, which cannot be had here. It answers: billing
 * supported; nothing owned (it answers unpaid); a buy intent for its purchase screen, whose answer
 * is the user cancelling; consuming an item that is not owned fails. Only a test's own call to
 * own() makes it own an item. The Play Store's part, serving it for bindIntent(), is the host's:
 * the start and the tests register it with Robolectric.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    /** Purchase data (JSON) of each owned SKU. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public PlayBillingService(Context context) {
        this.context = context;
    }

    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /**
     * The answer of the purchase screen: the user cancelled.
     */
    public static Intent purchaseAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    /**
     * For a test only: the user owns sku, bought with developerPayload.
     */
    public void own(String sku, String developerPayload) throws JSONException {
        owned.put(sku, new JSONObject().put("orderId", "stand-in." + sku).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", "token." + sku).toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            return answer;
        }
        // developerPayload is ignored here; Play returns it in the data of the purchase.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * The owned items, each signed with an empty signature: the stand-in has no Google key.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored, and every owned item comes in one answer,
        // whereas Play returns only items of the type asked for.
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++)
            signatures.add("");
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /**
     * Its tokens are "token." followed by the SKU.
     */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = purchaseToken.startsWith("token.") ? purchaseToken.substring("token.".length()) : "";
        return owned.remove(sku) != null ? OK : ITEM_NOT_OWNED;
    }
}
