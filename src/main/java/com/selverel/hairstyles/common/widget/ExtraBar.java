/*
 * Builds a tool bar that shows a row of tappable extra icons and swaps it for a sub-panel when
 * some of those icons are tapped. The constructor inflates the bar's layout, fills the icon row,
 * loads three add-on item panels from asset folders and adds a hidden drawing tool panel. Panel
 * icons hide the row, show their panel and report the new state to the Delegate through
 * changeState. showMain, also reached from onBackPressed and closeDrawingTool, hides the panels
 * again and reports idle. Colour and pen choices from the drawing tools go to the same Delegate.
 */
package com.selverel.hairstyles.common.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.data.AddonItemManager;
import com.selverel.hairstyles.common.Debug;
import com.selverel.hairstyles.common.R;
import com.selverel.hairstyles.common.UpgradeActivity;
import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.hairstyles.common.libs.drawable.StarDrawable;
import com.selverel.layout.DrawingToolLayout;
import com.selverel.libs.activities.ideas.IdeaActivity;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.utils.DeviceInfo;

public class ExtraBar extends FrameLayout implements DrawingToolLayout.Delegate {

    /**
     * States passed to Delegate.onStateChanged: painting when the drawing tools open, accessories
     * when an add-on panel opens, and idle on return to the icon row.
     */
    public static enum StateEnum {painting, accessories, idle}

    public static enum ExtraEnum {mirror, decor, clock, crayon, glasses, polar, postit, accessory}

    /**
     * Callbacks to the hosting screen; every call made here first checks that the delegate is
     * non-null. The result of onStateChanged is heeded only when entering painting, where false
     * keeps the drawing tools hidden.
     */
    public static interface Delegate {
        void onColorSelected(ExtraBar extraBar, int color, int penSize);

        void onCameraDisplay(ExtraBar extraBar);

        void onTimeDisplay(ExtraBar extraBar);

        void onPostItClick(ExtraBar extraBar);

        void onPolarClick(ExtraBar extraBar);

        boolean onStateChanged(ExtraBar extraBar, StateEnum newState);
    }

    ViewGroup extrasLayout;
    ViewGroup accessoriesLayout;
    AddonItemManager addonItemManager;
    AddonItemManager gemsItemManager;
    AddonItemManager glassesItemManager;
    DrawingToolLayout drawingTools;
    /**
     * Read only by the idea icon's click handler, so it must be set before that icon is tapped.
     */
    public Activity activity;

    public ExtraBar(Context context) {
        this(context, null);
    }

    public ExtraBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The level-11 annotation covers the setLayerType call, which runs only when the device
     * reports API level 11 or higher.
     */
    @TargetApi(11)
    public ExtraBar(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        WidgetManager.makeWidget(this);

        if (DeviceInfo.getAPILevel() >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Must run first: it inflates the layout, and the accessories, gems and glasses containers
        // looked up below exist only after that. Its click listeners use the item managers before
        // they are assigned, which works because they are only read on a later tap.
        loadExtras();

        // find sub menu
        accessoriesLayout = (ViewGroup) findViewById(R.id.accessories);
        addonItemManager = new AddonItemManager(getContext());
        addonItemManager.loadFolder((ViewGroup) WidgetManager.findViewById(this, R.id.accessories), "asset://libs/accessories/01_items", 3, UpgradeActivity.SKU.accessories);
        gemsItemManager = new AddonItemManager(getContext());
        gemsItemManager.loadFolder((ViewGroup) WidgetManager.findViewById(this, R.id.gems), "asset://libs/accessories/02_gems", 3, UpgradeActivity.SKU.jewels);
        glassesItemManager = new AddonItemManager(getContext());
        glassesItemManager.loadFolder((ViewGroup) WidgetManager.findViewById(this, R.id.glasses), "asset://libs/accessories/glasses", 3, UpgradeActivity.SKU.sunglasses);
        // Created in code at full width and its own height, and hidden until the crayon icon is
        // tapped; this bar listens to it as its delegate.
        drawingTools = new DrawingToolLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        drawingTools.setLayoutParams(params);
        drawingTools.setVisibility(GONE);
        this.addView(drawingTools);
        drawingTools.delegate = this;
    }

    /**
     * Shares one add-on delegate across all three item managers.
     */
    public void setAddonDelegate(AddonItemManager.Delegate delegate) {
        addonItemManager.delegate = delegate;
        gemsItemManager.delegate = delegate;
        glassesItemManager.delegate = delegate;
        addonItemManager.delegate = delegate;
    }

    /**
     * Returns to the icon row: every panel is hidden, the row is shown and idle is reported, and
     * the delegate's answer is ignored here.
     */
    public void showMain() {
        gemsItemManager.view.setVisibility(GONE);
        glassesItemManager.view.setVisibility(GONE);
        addonItemManager.view.setVisibility(GONE);
        drawingTools.setVisibility(GONE);
        extrasLayout.setVisibility(VISIBLE);
        changeState(StateEnum.idle);
    }

    /**
     * True while a sub-panel is open, that is, whenever the icon row is not visible.
     */
    public boolean canGoBack() {
        return (extrasLayout.getVisibility() != VISIBLE);
    }

    public void onBackPressed() {
        showMain();
    }

    public Delegate delegate;

    /**
     * Asks the delegate whether to enter the state; with no delegate, the change is always
     * allowed.
     */
    boolean changeState(StateEnum state) {
        if (delegate != null) {
            return delegate.onStateChanged(this, state);
        }
        return true;
    }

    /**
     * Inflates the bar's layout into this view, then adds the icons in a fixed order, which
     * becomes their order in the row. The mirror icon appears only on devices with a camera, and
     * the idea icon only when Debug.feedBack is set.
     */
    public void loadExtras() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_extrabar, this);
        extrasLayout = (ViewGroup) WidgetManager.findViewById(this, R.id.extrasList);

        String ExtraBarFolderName = "asset://libs/extras";
        addExtraItem(ExtraBarFolderName + "/glasses.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                glassesItemManager.view.setVisibility(VISIBLE);
                extrasLayout.setVisibility(GONE);
                changeState(StateEnum.accessories);
            }
        });
        addExtraItem(ExtraBarFolderName + "/crayon.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing tools open only when the delegate accepts the painting state.
                if (changeState(StateEnum.painting)) {
                    drawingTools.setVisibility(VISIBLE);
                    extrasLayout.setVisibility(GONE);
                }
            }
        }, UpgradeActivity.SKU.crayons);
        addExtraItem(ExtraBarFolderName + "/polar.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onPolarClick(ExtraBar.this);
                }
            }
        }, UpgradeActivity.SKU.pictures);
        addExtraItem(ExtraBarFolderName + "/accessory.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                accessoriesLayout.setVisibility(VISIBLE);
                extrasLayout.setVisibility(GONE);
                changeState(StateEnum.accessories);
            }
        });
        addExtraItem(ExtraBarFolderName + "/decor.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                gemsItemManager.view.setVisibility(VISIBLE);
                extrasLayout.setVisibility(GONE);
                changeState(StateEnum.accessories);
            }
        });
        if (DeviceInfo.supportsCamera()) {
            addExtraItem(ExtraBarFolderName + "/mirroricon.png", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onCameraDisplay(ExtraBar.this);
                    }
                }
            }, UpgradeActivity.SKU.mirror);
        }
        addExtraItem(ExtraBarFolderName + "/clock.png", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onTimeDisplay(ExtraBar.this);
                }
            }
        });
        if (Debug.feedBack) {
            addExtraItem(ExtraBarFolderName + "/ideabulb.png", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IdeaActivity.start(activity);
                }
            });

        }
    }

    public void addExtraItem(String imageUrl, OnClickListener onClickListener) {
        addExtraItem(imageUrl, onClickListener, null);
    }

    /**
     * The icon is placed in the row and then given its listener; a null sku means no star badge.
     */
    public void addExtraItem(String imageUrl, OnClickListener onClickListener, String sku) {
        ImageView iview = makeToolItem(imageUrl, sku);
        extrasLayout.addView(iview);
        iview.setOnClickListener(onClickListener);
    }

    /**
     * Builds a square icon from the image at imageUrl, layered as a button, and adds a
     * StarDrawable on top when a non-empty sku is given.
     */
    public ImageView makeToolItem(String imageUrl, String sku) {
        ImageView iview = new ImageView(getContext());
        ReloadableBitmapDrawable rdrawable = new ReloadableBitmapDrawable(imageUrl);
        Drawable drawable = ButtonDrawable.layerOnTop(rdrawable);

        // An empty sku is treated like null, so it adds no star.
        if (null != sku && sku.length() <= 0) {
            sku = null;
        }

        if (sku != null) {
            drawable = ButtonDrawable.layer(drawable, new StarDrawable(sku));
        }

        iview.setImageDrawable(drawable);

        iview.setClickable(true);
        // The side is DeviceInfo.ppc() rounded up, so 37.2 gives 38 pixels, with 10 dp of margin
        // on the left and right.
        int itemSize = (int) Math.ceil(1.0 * DeviceInfo.ppc());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
        lp.leftMargin = lp.rightMargin = DeviceInfo.dpToPixels(10);
        iview.setLayoutParams(lp);
        return iview;
    }

    @Override
    public void closeDrawingTool(DrawingToolLayout dtLayout) {
        showMain();
    }

    @Override
    public void functionToolsSelect(DrawingToolLayout dtLayout, boolean usingEraser, int penSize, int color) {
        if (delegate != null) {
            // With the eraser on, the colour becomes 0, which is fully transparent in Android's
            // ARGB ints, while the pen size is kept.
            if (usingEraser) {
                color = 0;
            }
            delegate.onColorSelected(ExtraBar.this, color, penSize);
        }
    }
}
