/*
 * Wraps the in-app billing service in setup, inventory, purchase and consume operations that
 * report through listener callbacks. startSetup must succeed first, since every other operation
 * calls checkSetupDone and uses the bound service. flagStartAsync and flagEndAsync keep a single
 * lock flag, so an operation started while another runs throws IllegalStateException. Inventory
 * and consume work runs on a new thread and posts its listener to the main-looper handler. A
 * purchase spans launchPurchaseFlow and handleActivityResult, which share requestCode,
 * purchasingSku and purchaseListener.
 */
package com.alralix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing (version 3) through Google Play's billing service. One asynchronous operation
 * runs at a time; listeners are called on the UI thread. Every purchase is verified against the
 * public key given to the constructor.
 */
public class IabHelper {
    /**
     * Codes 0 and 3 are billing-service codes; the negative codes are made by this class for
     * failures it detects itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    private final String signatureBase64;
    /**
     * Bound to the main looper, so the listeners of the thread-based operations run on the UI
     * thread whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    private String debugTag = "IabHelper";
    /**
     * Set by connect from the binder; it is null before setup, when no service answered, or after
     * the service disconnects.
     */
    private IInAppBillingService service;
    private boolean setupDone = false;
    /**
     * The lock flag of the one running asynchronous operation, with asyncOperation naming it for
     * the exception message. They are read and written only in the synchronized flag methods.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    // The purchase under way
    private int requestCode;
    /**
     * Set only once a buy intent is about to be sent. A non-null purchaseListener is what marks a
     * purchase as open for handleActivityResult.
     */
    private String purchasingSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept rather than the caller's, so the helper holds no
        // reference to any one activity.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    /**
     * Binds to Google Play's billing service and checks that it supports in-app billing. Where no
     * service answers, the listener gets a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed setup leaves setupDone false, so startSetup may be called again after a failure
        // but not after a success.
        if (setupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs once the bind completes. connect both stores the binder and checks billing
                // support, so the listener sees the full outcome.
                listener.onIabSetupFinished(connect(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // The explicit package limits the bind to the Play Store's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService refuses, the listener is called at once on the caller's thread with
        // connect(null), which yields the billing-unavailable result, code 3.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(connect(null));
    }

    private IabResult connect(IBinder binder) {
        // asInterface of a null binder gives null, which is how the failed-bind path reaches the
        // unavailable result.
        service = IInAppBillingService.Stub.asInterface(binder);
        if (service == null)
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        try {
            // Any code other than 0 reaches the listener unchanged, with the code appended to the
            // message by IabResult.
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error checking for billing v3 support.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // Only this success path marks setup as done.
        setupDone = true;
        logDebug("Setup successful.");
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /**
     * Reads the owned items off the UI thread; the listener gets them on it.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Both checks throw on the caller's thread before any thread starts, and because of their
        // order a helper that isn't set up never takes the lock.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (IabException e) {
                    // On failure the inventory stays null and the result carries the code of the
                    // IabException.
                    result = e.getResult();
                }
                // The lock is released before the listener is posted, so the listener can start
                // the next operation without being refused.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    Inventory queryInventory() throws IabException {
        try {
            // Makes a single call with a null continuation token; only the lists in this one
            // bundle are read.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            // A bundle without RESPONSE_CODE counts as success.
            int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel, with entry i of the signatures signing entry i of the
            // data, so a size mismatch makes the whole answer unusable.
            if (data == null || signatures == null || data.size() != signatures.size())
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while refreshing inventory."));
            Inventory inventory = new Inventory();
            for (int i = 0; i < data.size(); i++) {
                // One item that fails verification fails the whole query; no partial inventory is
                // returned.
                if (!verifyPurchase(data.get(i), signatures.get(i)))
                    throw new IabException(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item."));
                inventory.addPurchase(new Purchase(data.get(i)));
            }
            return inventory;
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
        }
    }

    /**
     * Asks the service for a buy intent and starts it for result with requestCode. The answer
     * comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        checkSetupDone("launchPurchaseFlow");
        // The lock taken here is released only by handleActivityResult or by the failure path
        // below.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntent.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
                // The request fields are stored before the intent starts, so handleActivityResult
                // can match the answer whenever it arrives.
                this.requestCode = requestCode;
                purchasingSku = sku;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-zero service code becomes the failure result as it is.
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Clearing the listener and the lock lets a later purchase start. The failure is reported
        // synchronously on the caller's thread, with a Purchase that holds only the SKU that was
        // asked for.
        purchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, asked(sku));
    }

    /**
     * Claims only the answer to the purchase under way, and reports it to its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no purchase in progress, returns false so the caller handles
        // the result itself.
        if (purchaseListener == null || requestCode != this.requestCode)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared and the lock released before reporting. A repeated delivery with
        // the same code then returns false, and the listener may start a new operation.
        purchaseListener = null;
        flagEndAsync();

        Purchase purchase = asked(purchasingSku);
        IabResult result;
        // With no data, response is -1002; otherwise a missing RESPONSE_CODE extra counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // The checks run in order, so a cancel wins over any RESPONSE_CODE: RESULT_CANCELED with
        // data gives -1005 even when the extra says 0.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // The parsed purchase replaces the SKU-only one before verification, so even a
                // verification failure reports the parsed data.
                purchase = new Purchase(purchaseData);
                result = verifyPurchase(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchasingSku);
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wraps the one purchase in a one-element list, which is why the single listener later
        // reads index 0 of both lists.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    /**
     * The results come in the order of the purchases.
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener single, final OnConsumeMultiFinishedListener multi) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another on this thread. A failure does not stop
                // the rest, since each purchase gets its own result.
                for (Purchase purchase : purchases)
                    results.add(consume(purchase));
                flagEndAsync();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only one of the two listeners is non-null, depending on which public
                        // overload was called.
                        if (single != null)
                            single.onConsumeFinished(purchases.get(0), results.get(0));
                        if (multi != null)
                            multi.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    IabResult consume(Purchase purchase) {
        try {
            // The purchase token names what to consume; a Purchase built from a SKU alone has an
            // empty token.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            if (response == BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Successful consume of sku " + purchase.getSku());
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    /**
     * Ends the running asynchronous operation, so that the next one is not refused.
     */
    public synchronized void flagEndAsync() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    synchronized void flagStartAsync(String operation) {
        // For example, queryInventoryAsync during a consume throws with a message that names
        // "refresh inventory" and "consume".
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
                    + asyncOperation + ") is in progress.");
        asyncInProgress = true;
        asyncOperation = operation;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Checks Google Play's signature of the purchase data against the app's public key. A key or
     * a signature that can't be read fails.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is rebuilt from the constructor's Base64 X.509 text on every call, so
            // nothing is kept between purchases.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON text exactly as received, which is
            // why the raw string is passed here and not the parsed Purchase.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Purchase not verified: " + e);
            return false;
        }
    }

    /**
     * What a purchase that did not go through reports: the SKU that was asked for.
     */
    private static Purchase asked(String sku) {
        try {
            // The JSON holds only productId, so the developer payload and token read as empty
            // strings. The catch exists because put declares JSONException, which is rethrown
            // unchecked.
            return new Purchase(new JSONObject().put("productId", sku).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void logDebug(String message) {
        if (debugLog)
            Log.d(debugTag, message);
    }
}
