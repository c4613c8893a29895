/*
 * Keeps one static billing client for one-time in-app products. initialize connects it and, once
 * setup finishes, queries current purchases and purchase history to consume or acknowledge them,
 * while a shared listener acknowledges purchases completed through the purchase flow. checkLicence
 * asks getCachedPurchase about the first product id and, when no purchased entry comes back, shows
 * a bottom sheet that either starts the purchase flow or opens a support email carrying the
 * purchase JSON. getCachedPurchase turns the asynchronous purchase query into a blocking call
 * using a latch with a 16-second timeout, and getCachedPurchaseJson and getCachedPurchaseState
 * build on it. initialize has to run first, because getCachedPurchase returns null while the
 * static client is unset.
 */
package com.zaltetia.ragib.appbackup.iap.biller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zaltetia.ragib.appbackup.iap.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BillingManager {
    private static final String TAG = "BillingManager";
    /**
     * Shared by every method and listener here; it is replaced on each initialize call, including
     * the call made again after a disconnect.
     */
    private static BillingClient billingClient;
    /*
    List of Purchase Items
    */
    public static final String[] productIds = {
            "com.zaltetia.ragib.appbackup.iap.activator",
    };

    /**
     * Receives the results of purchase flows started by launchBillingFlow; initialize registers it
     * on each client it builds.
     */
    @SuppressWarnings("ConstantConditions")
    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Results that are not OK, user cancellations among them, are ignored here.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The null check sits in the loop condition, so an OK result that carries no list
                // skips the loop.
                for(int i = 0; purchases != null && i < purchases.size(); ++i) {
                    Purchase purchase = purchases.get(i);
                    Log.d(TAG, "state updated:" + purchase.getPurchaseState());
                    // Only completed purchases that are not yet acknowledged are handled here;
                    // pending and already acknowledged ones pass through untouched.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // The acknowledgement result is only logged, and only on success; a
                        // purchase whose acknowledgement fails stays unacknowledged until a later
                        // initialize query finds it again.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Log.d(TAG, "acknowledged");
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Builds a client with the shared listener and pending purchases enabled, starts its
     * connection, then blocks the calling thread until setup finishes or the connection drops, for
     * at most 16 seconds.
     */
    public static void initialize(Context context) {
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Either connection callback counts this down once, so the await below returns as soon as
        // one of them fires.
        final CountDownLatch billingClientConnectionWatcher = new CountDownLatch(1);
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Both queries below are issued without checking the setup result; each query's
                // listener checks its own response code instead.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                // Reconciles the purchases currently reported for one-time products, and runs on
                // each initialize call.
                billingClient.queryPurchasesAsync(
                        queryPurchasesParams,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<Purchase> purchases) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for(int i  = 0; i < purchases.size(); ++i) {
                                        Purchase purchase = purchases.get(i);
                                        switch (purchase.getPurchaseState()) {
                                            case Purchase.PurchaseState.PURCHASED:
                                                // A purchased entry whose developer payload equals
                                                // the literal text "null" is consumed, which makes
                                                // the product purchasable again. Any other payload
                                                // leads to acknowledgement, but only if the purchase
                                                // is not acknowledged yet.
                                                if(purchase.getDeveloperPayload().equals("null")) {
                                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                                    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                                                        @Override
                                                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                Log.d(TAG, "consumed");
                                                            } else {
                                                                Log.d(TAG, "could not consume");
                                                            }
                                                        }
                                                    };
                                                    // The consume result is only logged; if consumption
                                                    // fails, the purchase stays owned.
                                                    billingClient.consumeAsync(consumeParams, consumeResponseListener);
                                                } else if(!purchase.isAcknowledged()) {
                                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                            AcknowledgePurchaseParams.newBuilder()
                                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                                    .build();
                                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                        @Override
                                                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                                Log.d(TAG, "acknowledged");
                                                            } else{
                                                                Log.d(TAG, "could not acknowledge");
                                                            }
                                                        }
                                                    });
                                                }
                                                break;
                                            // Pending purchases are only logged, and states other
                                            // than purchased and pending fall through the switch
                                            // with no action.
                                            case Purchase.PurchaseState.PENDING:
                                                Log.d(TAG, "pending...");
                                                break;
                                        }
                                    }
                                }
                            }
                        });

                // A second pass over the purchase history for one-time products; records carrying
                // the same "null" payload text are consumed, and all other records are left alone.
                QueryPurchaseHistoryParams queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                billingClient.queryPurchaseHistoryAsync(
                        queryPurchaseHistoryParams,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                                  @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                                if (billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK) {
                                    for(int i = 0; i < purchaseHistoryRecords.size(); ++i) {
                                        PurchaseHistoryRecord purchaseHistoryRecord = purchaseHistoryRecords.get(i);
                                        if(purchaseHistoryRecord.getDeveloperPayload().equals("null")) {
                                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchaseHistoryRecord.getPurchaseToken())
                                                    .build();
                                            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        Log.d(TAG, "consumed");
                                                    } else {
                                                        Log.d(TAG, "could not consume");
                                                    }
                                                }
                                            };
                                            // As with current purchases, the result is only
                                            // logged, and a failure leaves the item unconsumed.
                                            billingClient.consumeAsync(consumeParams, consumeResponseListener);
                                        }
                                    }
                                }
                            }
                        });
                // The latch is released once both queries have been issued, not when their results
                // arrive, so initialize can return before any consume or acknowledge call
                // finishes.
                billingClientConnectionWatcher.countDown();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // On disconnect, a new client is built and connected by calling initialize again;
                // that call blocks on its own latch before this outer latch is released.
                initialize(context);
                billingClientConnectionWatcher.countDown();
            }
        });
        try {
            // The await result is ignored, so initialize returns after 16 seconds whether or not
            // setup finished; an interrupt is printed and also ends the wait.
            billingClientConnectionWatcher.await(16, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at once when skip_check is set or when the cached purchase for the first
     * product id is in the purchased state. Otherwise it shows the upgrade sheet and returns false
     * straight away; the outcome of any purchase arrives later through purchasesUpdatedListener,
     * not through this return value.
     */
    public static boolean checkLicence(Activity context, boolean skip_check) {
        if(skip_check) return true;
        // getCachedPurchase can block here for up to 16 seconds while it waits for the query.
        Purchase aha = getCachedPurchase(context, BillingManager.productIds[0]);
        if(aha == null || aha.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // Inflated with no parent because the BottomSheetDialog supplies the container through
            // setContentView.
            View root_view = LayoutInflater.from(context).inflate(R.layout.iap_root_view, null, false);
            ProgressBar iap_initialization_progress = root_view.findViewById(R.id.iap_initialization_progress);
            LinearLayout controls_holder = root_view.findViewById(R.id.controls_holder);
            TextView message_view = root_view.findViewById(R.id.iap_message_box);
            Button upgrade_button = root_view.findViewById(R.id.upgrade_button);
            Button contact_support_button = root_view.findViewById(R.id.contact_support_button);

            final BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.setContentView(root_view);

            upgrade_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the buttons for the progress bar and makes the dialog non-cancelable
                    // while product details load, so the sheet cannot be dismissed in the middle
                    // of the query.
                    controls_holder.setVisibility(View.INVISIBLE);
                    iap_initialization_progress.setVisibility(View.VISIBLE);
                    dialog.setCancelable(false);
                    // Builds one query entry per product id; with the single id in productIds, the
                    // list holds one element.
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>(0);
                    for (int i = 0; i < productIds.length; ++i) {
                        productList.add(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productIds[i])
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        );
                    }
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();
                    // Uses the static client directly; the product details come back
                    // asynchronously in the listener below.
                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                     @NonNull List<ProductDetails> productDetailsList) {
                                    // The sheet is dismissed as soon as any response arrives,
                                    // whether it succeeded or not, before either the billing flow
                                    // or the error toast.
                                    dialog.dismiss();
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>(0);
                                        // Every returned product goes into a single billing flow,
                                        // in the order the details list gives.
                                        for(int i = 0; i < productDetailsList.size(); ++i) {
                                            products.add(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetailsList.get(i))
                                                            .build()
                                            );
                                        }
                                        BillingFlowParams billingFlowParams =
                                                BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(
                                                                products
                                                        )
                                                        .build();
                                        // launchBillingFlow only reports whether the purchase
                                        // screen could be opened; the purchase itself is reported
                                        // to purchasesUpdatedListener.
                                        BillingResult launchBillingResult = billingClient.launchBillingFlow(context, billingFlowParams);
                                        if(launchBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            Toast.makeText(context, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(context, R.string.something_wrong_retry, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );

                }
            });

            // Support option: builds a mailto intent whose subject contains the app name and whose
            // recipient is contact_email, then opens it through a chooser.
            contact_support_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Looks the purchase up again, which can block for up to 16 seconds; the
                    // result decides the email body.
                    String purchase_json = getCachedPurchaseJson(context, productIds[0]);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // When JSON is available, the body starts with two blank lines, then a marker
                    // line asking for text above the block, then the raw JSON; otherwise the body
                    // is a placeholder saying no billing info is available.
                    i.setData(Uri.parse(
                            String.format(
                                    "mailto:?subject=Purchasing Issues (%s)&body=%s&to=%s",
                                    context.getString(R.string.app_name),
                                    purchase_json != null ? "\n\n" + "[TYPE_ABOVE_THIS_BLOCK]" + "\n\n" + purchase_json : "[NO_BILLING_INFO_AVAILABLE]" + "\n\n",
                                    context.getString(R.string.contact_email)
                            )
                    ));
                    context.startActivity(Intent.createChooser(i, context.getString(R.string.contact_support_str)));
                }
            });

            // Sets the sheet's starting state: buttons shown, progress hidden, and a message built
            // from two strings as a bold line over a small line.
            controls_holder.setVisibility(View.VISIBLE);
            message_view.setText(Html.fromHtml(String.format("<b>%s</b><br><small>%s</small>", context.getString(R.string.iap_message_1), context.getString(R.string.iap_message_2))));
            iap_initialization_progress.setVisibility(View.INVISIBLE);

            dialog.show();

            return false;
        }
        return true;
    }

    /**
     * Returns the first purchase from the one-time product query whose product list contains
     * product. It returns null when the client is unset, the query fails, nothing matches, or 16
     * seconds pass without a response.
     */
    public static Purchase getCachedPurchase(Context context, String product) {
        if(billingClient != null) {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            final CountDownLatch queryWatcher = new CountDownLatch(1);
            // A one-element array, so the anonymous listener can hand its result back to this
            // method.
            final Purchase[] retPurchase = {null};
            billingClient.queryPurchasesAsync(
                    queryPurchasesParams,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The retPurchase check in the loop condition stops the outer loop
                                // after the first match, while the inner break only leaves the
                                // product list. Example: for purchases A with {x} and B with {x,
                                // y}, asking for "x" returns A.
                                for(int i = 0; retPurchase[0] == null && i < purchases.size(); ++i) {
                                    List<String> products = purchases.get(i).getProducts();
                                    for (int j = 0; j < products.size(); ++j) {
                                        if (product.equals(products.get(j))) {
                                            retPurchase[0] = purchases.get(i);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Counted down on every response, errors included, so the waiting
                            // thread is released without sitting out the full timeout.
                            queryWatcher.countDown();
                        }
                    }
            );
            try {
                // The await result is ignored; a response that arrives after the timeout can still
                // fill retPurchase, but by then this method has already returned null.
                queryWatcher.await(16, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            return retPurchase[0];
        }
        return null;
    }

    /**
     * The raw JSON of the matching purchase, or null in every case where getCachedPurchase returns
     * null.
     */
    public static String getCachedPurchaseJson(Context context, String product) {
        Purchase purchase = getCachedPurchase(context, product);
        return purchase != null ? purchase.getOriginalJson() : null;
    }

    /*
     * 0: unspecified
     * 1: purchased
     * 2: pending
     * -1: no cached purchase found
     * */
    public static int getCachedPurchaseState(Context context, String product) {
        // -1 covers every case where getCachedPurchase returns null, including an unset client, a
        // failed query and a timeout.
        Purchase purchase = getCachedPurchase(context, product);
        return purchase != null ? purchase.getPurchaseState() : -1;
    }
}
