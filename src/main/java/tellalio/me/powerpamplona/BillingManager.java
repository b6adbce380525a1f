/*
 * Sells one in-app product through the Play Billing client and overlays an offer panel on the
 * hosting activity until it is bought. The constructor builds the client and connects. Once
 * connected, querySkuDetails fetches the product's details and caches them in skuDetailsMap; if
 * checkPurchaseStatusOnlineIfNecessary reports the product unbought, it inflates and adds the
 * offer panel. The panel's buy button calls launchPurchaseFlow, whose result returns through
 * onPurchasesUpdated, which acknowledges the purchase, records it in SharedPreferences and hides
 * the panel. The skip button removes the panel, counts skips in SharedPreferences and re-queries
 * after a delay, up to maxSkiping times.
 */
package tellalio.me.powerpamplona;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own purchase listener, so the client built in setupBillingClient reports purchase
 * results straight back to onPurchasesUpdated.
 */
public class BillingManager
        implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private BillingClient billingClient;
    /**
     * A no-argument Handler binds to the looper of the constructing thread; it is used only to
     * delay the re-query after a skip.
     */
    private Handler handler = new Handler();
    /**
     * Suffix appended to skuId to form the preferences key that stores how many times the offer
     * has been skipped.
     */
    private String prefixSkiping =  "_skiping";
    /**
     * Skip count reloaded from preferences each time a panel is built and incremented on each
     * skip; it is shared by every panel this instance builds.
     */
    private int allowSkipBuying = 0;
    /**
     * Skips allowed before the skip button is hidden; with 5 and a stored count of 2, the button
     * reads "Skip (3)".
     */
    private int maxSkiping = 5;

    // Executor to run purchase status checks off the main thread.
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private String skuId;
    private Context context;
    /**
     * Opened on the "app_prefs" file; the purchase flag is stored under the raw skuId and the skip
     * count under skuId plus prefixSkiping.
     */
    private SharedPreferences sharedPreferences;
    private Map<String, SkuDetails> skuDetailsMap;

    public BillingManager(Context context, String skuId) {
        this.skuId = skuId;
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        this.skuDetailsMap = new HashMap<>();
        // The connection starts at once, so the product query and offer panel follow by themselves
        // once setup succeeds.
        setupBillingClient();
    }

    private void setupBillingClient() {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startServiceConnection();
    }

    private void startServiceConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing setup finished successfully.");
                    // Products are queried only after a successful setup; on a failed setup
                    // nothing is retried here, so no offer appears.
                    querySkuDetails();
                } else {
                    Log.e(TAG, "Error setting up billing: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected. Trying to reconnect...");
            }
        });
    }

    public void querySkuDetails() {
        // List.of throws NullPointerException if skuId is null.
        List<String> skuList = List.of(skuId);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.d(TAG, "Product: " + skuDetails.getTitle() + ", Price: " + skuDetails.getPrice());
                        // Each returned product triggers its own status check, and the panel is
                        // added only when that check reports the product unbought.
                        checkPurchaseStatusOnlineIfNecessary(new PurchaseStatusCallback() {
                            @Override
                            public void onPurchaseStatusChecked(boolean isPurchased) {
                                // Show the product offer only if it has not been purchased
                                if (!isPurchased) {
                                    showCustomMessageView(skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice());
                                    Log.d(TAG, "Product has not been purchased.");
                                }
                            }
                        });
                        // Caching by SKU lets launchPurchaseFlow find the details later; a
                        // repeated query after a skip overwrites the entry rather than adding
                        // another.
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                } else {
                    Log.d(TAG, "Failed to query SKU details: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity) {
        // Works only after querySkuDetails has cached the details; before that, or after a failed
        // query, the call just logs and returns.
        SkuDetails skuDetails = skuDetailsMap.get(skuId);
        if (skuDetails != null) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);
            Log.d(TAG, "SKU details not null.");
        } else {
            Log.d(TAG, "SKU details are null.");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every purchase in an OK result is handled; user cancellation and errors are only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "Purchase canceled by user.");
        } else {
            Log.d(TAG, "Error during purchase: " + billingResult.getDebugMessage());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Pending or other states are neither acknowledged nor saved, so a pending purchase is not
        // recorded as owned.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // If acknowledgement fails, nothing is saved and the panel stays visible.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Save the status to SharedPreferences
                        savePurchaseToPreferences();
                        Log.d(TAG, "Purchase successful: " + purchase.getProducts());

                        // Hide the product view after successful purchase
                        AppCompatActivity activity = (AppCompatActivity) context;
                        activity.runOnUiThread(() -> {
                            // Looks the panel up by the product_view id in the activity; if no
                            // view has that id, nothing is hidden.
                            View productView = activity.findViewById(R.id.product_view);
                            if (productView != null) {
                                productView.setVisibility(View.GONE);
                                Log.d(TAG, "Product view has been hidden after successful purchase.");
                            }
                        });
                    }
                }
            });
        } else {
            Log.d(TAG, "Purchase was not completed.");
        }
    }

    private void savePurchaseToPreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(skuId, true);
        // commit writes synchronously, so the flag is on disk before the callback continues.
        editor.commit();
    }

    /**
     * Implementations are invoked on the activity's UI thread, so they may touch views directly.
     */
    public interface PurchaseStatusCallback {
        void onPurchaseStatusChecked(boolean isPurchased);
    }

    /**
     * The lookup runs on the single background executor, and every result is posted back to the UI
     * thread through the context cast to Activity.
     */
    public void checkPurchaseStatusOnlineIfNecessary(PurchaseStatusCallback callback) {
        executorService.execute(() -> {
            // First, check local storage
            if (sharedPreferences.contains(skuId)) {
                boolean isPurchased = sharedPreferences.getBoolean(skuId, false);
                Log.d(TAG, "Purchase found locally for SKU: " + skuId + ". Purchased: " + isPurchased);
                ((Activity) context).runOnUiThread(() -> callback.onPurchaseStatusChecked(isPurchased));
            } else {
                // If not found locally, check online
                AtomicBoolean isProductPurchased = new AtomicBoolean(false);
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Check if the desired SKU is in the purchases list
                        for (Purchase purchase : purchases) {
                            // A purchase counts when skuId is among its SKUs; the first match ends
                            // the scan.
                            if (purchase.getSkus().contains(skuId)) {
                                isProductPurchased.set(true);
                                break;
                            }
                        }
                        // Save to local storage for future use
                        if (isProductPurchased.get()) {
                            savePurchaseToPreferences();
                            Log.d(TAG, "Purchase found online and saved locally for SKU: " + skuId);
                        } else {
                            Log.d(TAG, "No online purchase found for SKU: " + skuId);
                        }
                        ((Activity) context).runOnUiThread(() -> callback.onPurchaseStatusChecked(isProductPurchased.get()));
                    } else {
                        // A failed query is reported as not purchased, so with no local record the
                        // offer is shown.
                        Log.e(TAG, "Error querying purchases: " + billingResult.getDebugMessage());
                        ((Activity) context).runOnUiThread(() -> callback.onPurchaseStatusChecked(false)); // Default to not purchased
                    }
                });
            }
        });
    }

    /**
     * The parameter shadows the skuId field. Only the local store is read: it returns false when
     * the key is absent and never queries online.
     */
    public boolean isProductPurchased(String skuId) {
        // Check local SharedPreferences for the purchase status
        return sharedPreferences.getBoolean(skuId, false);
    }

    private void showCustomMessageView(String productName, String productDescription, String productPrice) {
        AppCompatActivity activity = (AppCompatActivity) context;

        // Inflate your custom view (product_view.xml)
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the layout params are applied later, when the view is added
        // to the content frame.
        View customView = inflater.inflate(R.layout.product_view, null);

        // Set product details (Name, Description, Price)
        TextView name = customView.findViewById(R.id.product_name);
        TextView description = customView.findViewById(R.id.product_description);
        TextView price = customView.findViewById(R.id.product_price);

        Button buyButton = customView.findViewById(R.id.buy_button);
        Button skipButton = customView.findViewById(R.id.skip_buying);

        name.setText(productName);
        description.setText(productDescription);
        price.setText("Price: " + productPrice);

        // Set the layout params to place the view at the top, centered horizontally
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // Handle buy button click
        buyButton.setOnClickListener(view -> {
            Log.d(TAG, "Buy button clicked.");
            launchPurchaseFlow(activity);
        });

        // The count is reread on every build, so skips carry over between app launches.
        allowSkipBuying = sharedPreferences.getInt(skuId + prefixSkiping, 0);
        if (allowSkipBuying < maxSkiping) { // allow skipping the purchase up to maxSkiping times
            // The skip label and click handler are set only after the status check returns, so
            // until then the skip button does nothing.
            checkPurchaseStatusOnlineIfNecessary(new PurchaseStatusCallback() {
                @Override
                public void onPurchaseStatusChecked(boolean isPurchased) {
                    if (isPurchased) {
                        skipButton.setText("Hide");
                        Log.d(TAG, "Product has been purchased.");
                    } else {
                        // With a stored count of 2 and maxSkiping 5, this shows "Skip (3)".
                        skipButton.setText("Skip (" + (maxSkiping - allowSkipBuying) + ")");
                        Log.d(TAG, "Product has not been purchased.");
                    }
                    // Handle skip buying button click (remove view)
                    skipButton.setOnClickListener(view -> {
                        Log.d(TAG, "Skip buying button clicked.");
                        ViewGroup parent = (ViewGroup) customView.getParent();
                        // After the first removal the parent is null, so a second tap on the same
                        // panel neither re-queries nor counts as a skip.
                        if (parent != null) {
                            parent.removeView(customView);
                            // Restart the process after 15 seconds if the user hasn't bought the product
                            checkPurchaseStatusOnlineIfNecessary(new PurchaseStatusCallback() {
                                @Override
                                public void onPurchaseStatusChecked(boolean isPurchased) {
                                    // Check if the product has been purchased
                                    if (!isPurchased) {
                                        // After 15000 ms querySkuDetails runs again, repeating the
                                        // status check, and may add a fresh panel.
                                        handler.postDelayed(() -> querySkuDetails(), 15000);
                                    }
                                }
                            });
                            // The shared count is persisted with apply. For example, 4 becomes 5,
                            // and the next panel hides its skip button because 5 is not below 5.
                            allowSkipBuying++;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(skuId + prefixSkiping, allowSkipBuying);
                            editor.apply();
                        }
                    });
                }
            });
        } else {
            // Once the limit is reached, the panel offers no skip button.
            skipButton.setVisibility(View.GONE);
        }

        // Add the custom view to the activity's main layout
        FrameLayout mainLayout = activity.findViewById(android.R.id.content);
        // Adding the view is posted to the UI thread because view hierarchy changes must happen
        // there.
        activity.runOnUiThread(() -> mainLayout.addView(customView, layoutParams));
    }

    /**
     * Releases the billing client's service connection.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
