/*
 * Shows a store screen with one row per entry in PRODUCTS, and offers static checks that other
 * screens call before opening a paid feature. initializePurchases makes sure Application.appStore
 * exists and asks it for product details. onCreate calls it first, because getSkuDetails, onResume
 * and purchase all use appStore without a null check. Each row starts with the built-in title,
 * description and "Buy", then takes the store's text when a detail carries the same sku. Tapping a
 * row goes through buy, whose purchase callback is moved to the UI thread before it touches the
 * row or shows a dialog.
 */
package com.selverel.hairstyles.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selverel.hairstyles.common.libs.billing.SkuDetails;
import com.selverel.hairstyles.common.libs.widget.UpgradeWidget;

import java.io.IOException;
import java.util.List;

/**
 * The store screen (one row per product) and the purchase checks used by the rest of the app.
 * Ownership is asked of Application.appStore, whose default answers that nothing is bought.
 */
public class UpgradeActivity extends Activity {
    private static final String TAG = UpgradeActivity.class.getSimpleName();

    /**
     * Product ids; the values are also logged as event names.
     */
    public static class SKU {
        /**
         * Each value is both the sku passed to the store and column 0 of PRODUCTS; hasSomething
         * and hasEverything look only at skus listed in PRODUCTS.
         */
        public static final String haircolors = "haircolors";
        public static final String crayons = "crayons";
        public static final String pictures = "pictures";
        public static final String mirror = "mirror";
        public static final String accessories = "accessories";
        public static final String jewels = "jewels";
        public static final String sunglasses = "sunglasses";
    }

    // sku, title, description, row image (asset path)
    static final String[][] PRODUCTS = {
        {SKU.haircolors, "Hair Colors", "Every hair color on the color wheel", "libs/HairColors/Red1.png"},
        {SKU.crayons, "Crayons", "Draw on your photo", "libs/extras/crayon.png"},
        {SKU.pictures, "Pictures", "Polaroid pictures of your looks", "libs/extras/polar.png"},
        {SKU.mirror, "Mirror", "Try hairstyles live with the camera", "libs/extras/mirroricon.png"},
        {SKU.accessories, "Accessories", "All accessories", "libs/extras/accessory.png"},
        {SKU.jewels, "Jewels", "All jewels", "libs/extras/decor.png"},
        {SKU.sunglasses, "Sunglasses", "All sunglasses", "libs/extras/glasses.png"},
    };

    /**
     * Creates the store once; later calls keep the one there is.
     */
    public static void initializePurchases(Activity activity) {
        // The guard means a later call, for example from a re-created UpgradeActivity, keeps the
        // existing store object instead of replacing it.
        if (Application.appStore == null) {
            Application.appStore = new Application.AppStore();
        }
        // Details are requested on every call, even when the store already existed. The callback
        // only logs, so nothing here rebuilds rows when details arrive later.
        Application.appStore.queryDetails(new Application.AppStore.Runnable() {
            @Override
            public void run(boolean b) {
                Log.d(TAG, "Store details " + (b ? "received" : "not available"));
            }
        });
    }

    /**
     * A null sku is a free item.
     */
    public static boolean hasFeature(String sku) {
        if (sku == null) {
            return true;
        }
        // Before initializePurchases has run, appStore is null and every non-null sku counts as
        // locked.
        return Application.appStore != null && Application.appStore.hasPurchased(sku);
    }

    public static boolean hasSomething() {
        // Stops at the first owned product; owning only mirror returns true after four checks
        // (haircolors, crayons, pictures, mirror).
        for (String[] p : PRODUCTS) {
            if (hasFeature(p[0])) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEverything() {
        // Stops at the first product not owned, so owning everything but sunglasses still checks
        // all seven before returning false.
        for (String[] p : PRODUCTS) {
            if (!hasFeature(p[0])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the sku is locked; a prompt offering the store is then shown and the
     * caller must not go on. False when the sku is owned or null.
     */
    public static boolean promoteFeature(final Activity activity, String sku) {
        if (hasFeature(sku)) {
            return false;
        }
        // The dialog does not block: the method returns true at once, and "Later", having no
        // listener, just dismisses it.
        new AlertDialog.Builder(activity)
            .setTitle("Locked")
            .setMessage("This is part of the upgrade. Would you like to unlock it?")
            .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The caller is not told the outcome, so it has to ask hasFeature again after
                    // the store screen closes.
                    activity.startActivity(new Intent(activity, UpgradeActivity.class));
                }
            })
            .setNegativeButton("Later", null)
            .show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getSkuDetails below and before onResume, which both use appStore
        // directly.
        initializePurchases(this);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.BLACK);

        TextView header = new TextView(this);
        header.setText("Upgrade");
        header.setTextColor(Color.WHITE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 20, 0, 20);
        list.addView(header);

        // May be null; each row then keeps its built-in title, description and "Buy" label.
        List<SkuDetails> details = Application.appStore.getSkuDetails();
        for (String[] p : PRODUCTS) {
            final UpgradeWidget row = new UpgradeWidget(this);
            row.sku = p[0];
            row.setTitle(p[1]);
            row.setSubTitle(p[2]);
            row.setPrice("Buy");
            if (details != null) {
                // There is no break, so if several details share the sku, the last one wins.
                for (SkuDetails d : details) {
                    if (p[0].equals(d.getSku())) {
                        row.setTitle(d.getTitle());
                        row.setSubTitle(d.getDescription());
                        row.setPrice(d.getPrice());
                    }
                }
            }
            // A missing image is only logged; the row is still added without it.
            try {
                row.setImage(p[3]);
            } catch (IOException e) {
                Log.w(TAG, "No image for " + p[0]);
            }
            // Set once here; after that, only a successful buy refreshes it.
            row.setPurchased(hasFeature(p[0]));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(row);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // The list is wrapped so that all seven rows can scroll on small screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(list);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // appStore is non-null here because onCreate, which runs before onResume, created it.
        Application.appStore.onResume();
    }

    void buy(final UpgradeWidget row) {
        // Stops a second purchase of an item the store already reports as owned.
        if (hasFeature(row.sku)) {
            showMessage("You already own this.");
            return;
        }
        Application.appStore.purchase(row.sku, new Application.AppStore.Runnable() {
            @Override
            public void run(final boolean bought) {
                // runOnUiThread keeps the view and dialog work on the UI thread, whatever thread
                // the callback comes from.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bought) {
                            // Reads ownership again from the store rather than taking bought as
                            // proof.
                            row.setPurchased(hasFeature(row.sku));
                            showMessage("Thank you! The upgrade is unlocked.");
                        } else {
                            showMessage("The purchase could not be completed.");
                        }
                    }
                });
            }
        });
    }

    void showMessage(String msg) {
        new AlertDialog.Builder(this)
            .setTitle("Store")
            .setMessage(msg)
            .setPositiveButton("OK", null)
            .show();
    }
}
