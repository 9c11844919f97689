package cz.dorvezo.iab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * In-app purchases of add-ons through the store's billing service. {@link #init} connects to the
 * store, {@link #queryPurchases} loads the purchases of the add-ons for sale (an add-on is
 * unlocked only when a purchase of it is found, locked otherwise), {@link #dispose} disconnects.
 * Without a store the setup fails and nothing is unlocked.
 */
public final class IabManager {
    private static final Log LOG = new Log(IabManager.class);

    /** How long the store may take to answer the setup before it counts as failed. */
    private static final long SETUP_TIMEOUT_MS = 30_000;

    private static IabManager sInstance;

    /** Engine setting listing further add-ons for sale. */
    private static final Preferences.ROKey<String> ADDON_PRODUCTS = new Preferences.ROKey<>("iabAddonProducts");

    /** Told how the connection to the store went. */
    public interface IabSetupListener {
        void showProgressDialog(boolean isOn);

        void onSetupFinished(boolean success);
    }

    /** Told about the loaded purchases. */
    public interface IabPurchaseQueryListener {
        void showProgressDialog(boolean isOn);

        /** The purchased add-ons by product id. */
        void purchasesLoaded(HashMap<String, Purchase> purchases);

        void onPurchaseQueryFailed();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private BillingClient mBillingClient;

    private IabManager() {
    }

    @NonNull
    public static synchronized IabManager getInstance() {
        if (sInstance == null)
            sInstance = new IabManager();
        return sInstance;
    }

    /**
     * Product ids of the add-ons offered for sale: those of the app's store configuration
     * ({@code R.array.iab_addon_products}) and those the provisioning lists in the engine setting
     * {@code iabAddonProducts} (comma separated).
     */
    @NonNull
    public static Collection<String> getAddonsAvailableForPurchase() {
        final Set<String> result = new LinkedHashSet<>();
        try {
            for (String product : AndroidUtil.getResources().getStringArray(R.array.iab_addon_products))
                addProduct(result, product);
        } catch (RuntimeException e) {
            LOG.warning("No add-ons configured: %s", e);
        }
        if (Instance.isInitialized()) {
            final String provisioned = ADDON_PRODUCTS.get();
            if (provisioned != null) {
                for (String product : provisioned.split(","))
                    addProduct(result, product);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    private static void addProduct(Set<String> products, @Nullable String product) {
        if (product != null && !product.trim().isEmpty())
            products.add(product.trim());
    }

    /** Connects to the store; the listener gets the result once. */
    public void init(@NonNull Context context, @NonNull IabSetupListener listener) {
        dispose();
        final boolean[] reported = {false};
        final Runnable timeout = () -> report(reported, listener, false, "timeout");
        listener.showProgressDialog(true);
        try {
            mBillingClient = BillingClient.newBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context)
                    .setListener((result, purchases) -> LOG.info("Purchases updated: %d", result.getResponseCode()))
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            mHandler.postDelayed(timeout, SETUP_TIMEOUT_MS);
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    mHandler.removeCallbacks(timeout);
                    report(reported, listener, result.getResponseCode() == BillingClient.BillingResponseCode.OK,
                            "code " + result.getResponseCode() + " " + result.getDebugMessage());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    mHandler.removeCallbacks(timeout);
                    report(reported, listener, false, "disconnected");
                }
            });
        } catch (RuntimeException e) {
            mHandler.removeCallbacks(timeout);
            report(reported, listener, false, e.toString());
        }
    }

    private void report(boolean[] reported, IabSetupListener listener, boolean success, String why) {
        mHandler.post(() -> {
            if (reported[0])
                return;
            reported[0] = true;
            LOG.info("Billing setup %s (%s)", success ? "done" : "failed", why);
            listener.showProgressDialog(false);
            listener.onSetupFinished(success);
        });
    }

    /**
     * Loads the purchases of one-time products. Add-ons for sale are unlocked when purchased and
     * locked otherwise; the listener gets the purchased ones.
     */
    public void queryPurchases(@NonNull IabPurchaseQueryListener listener) {
        final BillingClient client = mBillingClient;
        if (client == null || !client.isReady()) {
            LOG.warning("Billing not set up");
            listener.onPurchaseQueryFailed();
            return;
        }
        listener.showProgressDialog(true);
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> mHandler.post(() -> {
                    listener.showProgressDialog(false);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        LOG.warning("Purchase query failed: %d", result.getResponseCode());
                        listener.onPurchaseQueryFailed();
                        return;
                    }
                    final HashMap<String, Purchase> purchased = new HashMap<>();
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                            continue;
                        for (String product : purchase.getProducts())
                            purchased.put(product, purchase);
                    }
                    applyPurchases(purchased);
                    listener.purchasesLoaded(purchased);
                }));
    }

    /** Unlocks the purchased add-ons for sale and locks the others. */
    private static void applyPurchases(@NonNull HashMap<String, Purchase> purchased) {
        final GuiContext context = GuiContext.peekInstance();
        if (context == null)
            return;
        for (String addon : getAddonsAvailableForPurchase())
            context.setAddonEnabled(addon, purchased.containsKey(addon));
    }

    /** Disconnects from the store. */
    public void dispose() {
        if (mBillingClient != null) {
            try {
                mBillingClient.endConnection();
            } catch (RuntimeException e) {
                LOG.warning("End of billing connection failed: %s", e);
            }
            mBillingClient = null;
        }
    }
}
