/*
 * Shows one puzzle pack: a header with thumbnail, title, item count and price, a grid of the
 * pack's puzzles, and buttons to buy the pack with coins, download it, remove the download, remove
 * the purchase, or add it to or remove it from favourites. onCreate waits 300 ms, then
 * loadFromBundle parses the pack from a JSON intent extra and passes it to showCategory.
 * showCategory binds the views, builds the grid once, sets every button's visibility from the
 * pack's owned, price, downloaded and favourite state, and requests the config, download and coin
 * purchase dialogs, which arrive later through callbacks. Tapping a puzzle opens the config dialog
 * for playable packs and a preview otherwise; starting from the config dialog, like a
 * rewarded-video puzzle reward, launches the play activity through startActivityDelayed. The
 * shared category field, the navigating flag and the single Handler link these steps, and
 * onDestroy drops any work still posted.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import dialogs.ChoiceDialog;
import dialogs.CoinPurchaseDialog;
import dialogs.DownloadPuzzleDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.PuzzlePreviewDialog;

import app.game.GameActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.puzzle.listitem.BitmapFrameUtils;
import app.puzzle.listitem.PuzzleClickListener;
import app.puzzle.listitem.PuzzleListAdapter;

import org.json.JSONObject;

import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;

import styles.StyleAttrs;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.NextPuzzleToPlayView;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

import app.util.AppPreferences;
import app.util.LayoutUtils;
import app.util.Utility;

/**
 * Screen for a single catalog pack. It receives puzzle taps from the grid adapter through
 * PuzzleClickListener and rewarded-video results through AdManager's pending reward callback,
 * which loadFromBundle registers after the pack is shown.
 */
public class PuzzleCategoryActivity_ND extends GameActivity implements PuzzleClickListener, AdManager.PendingRewardCallback
{
    /**
     * Pack currently on screen. showCategory sets it, and every button action, dialog callback and
     * analytics helper reads it; most of them check it for null first because it stays null until
     * the delayed bundle load has run.
     */
    private CatalogItem category;
    private LinearLayout priceHolder;
    private ImageView priceUnitIcon;
    private AppCompatTextView priceTagText;
    private LinearLayout priceHolder1;
    private LabelView priceTagLabel1;
    private LinearLayout titlePortHolder;
    private LinearLayout titleLandHolder;
    private LabelView titleLabel;
    private LabelView itemsCountLabel;
    private LabelView titleLabel2;
    private LabelView itemsCountLabel2;
    private LabelView tapToPlayNote;
    private ImageView thumbnailView;
    private ImageView buyNowIcon;
    private CompositeButton removeFavButton;
    private CompositeButton addFavButton;
    private CompositeButton removeDownloadButton;
    private CompositeButton downloadAllButton;
    private RelativeLayout buyNowHolder;
    private LinearLayout footerContainer;
    private LinearLayout headerContainer;
    private LinearLayout headerTopSpacer;
    private RelativeLayout headerHolder;
    private CompositeButton removePurchasedButton;
    private LinearLayout contentHolder;
    private LinearLayout categoryTitleHolder;
    private RecyclerView puzzleCategoryList;
    private GridLayoutManager gridLayoutManager;
    private PuzzleListAdapter puzzleListAdapter;
    private NestedScrollView scrollView;
    private NextPuzzleToPlayView nextPuzzleView;
    private SpeechBubbleView speechBubble;
    private LinearLayout similarPacksContainer;
    private LinearLayout similarPacksContentHolder;
    private LabelView similarPacksHeader1;
    private LabelView similarPacksHeader2;
    private RecyclerView similarPacks;
    /**
     * Single main-thread handler for every delayed step: the initial bundle load, delayed activity
     * starts and hiding the remove-purchase button. onDestroy clears all of its callbacks at once.
     */
    final Handler handler = new Handler();
    private PuzzleConfigDialog configDialog;
    private PuzzlePreviewDialog previewDialog;
    private DownloadPuzzleDialog downloadDialog;
    private CoinPurchaseDialog purchaseDialog;
    /**
     * Tint colour passed in the intent extras under "paletteColor". Zero means no colour was
     * supplied, and in that case applyPaletteBackground leaves the scroll view background as it
     * is.
     */
    private int paletteColor = 0;
    /**
     * Set once the screen starts leaving, either by going back or by starting the play activity
     * from the config dialog. After that the thumbnail callbacks stop touching the image view.
     */
    private boolean navigating = false;
    /**
     * Counts speech bubble hint attempts, so showSpeechBubbleHint tries at most once per activity
     * instance.
     */
    private int speechBubbleShownCount = 0;
    /**
     * Confirmation dialogs are held in fields so their own listeners can dismiss them. Each
     * confirm call builds a new dialog and overwrites the field.
     */
    ChoiceDialog deletePurchaseDialog = null;
    ChoiceDialog downloadConfirmDialog = null;
    ChoiceDialog removeDownloadDialog = null;

    /**
     * Runs only when a pack is loaded and not already a favourite, so repeated taps do not add
     * duplicates. It stores a CatalogItem rebuilt from the pack's JSON, swaps the add button for
     * the remove button with a fade, shows a 3.5 second toast and logs the action.
     */
    private void addToFavourite()
    {
        if ((category != null) && (!category.isFavourite(true))) {
            // The profile gets an item rebuilt from toJson(false) rather than the on-screen
            // category object.
            CatalogItem catalogItem = CatalogItem.fromJson(category.toJson(false));

            PlayerProfile.getInstance(this)
                    .addFavourite(catalogItem);

            swapButtons(addFavButton, removeFavButton, true);

            showToastByIdFor(R.string.pack_added_to_your_list, 3500);

            logCategoryEvent("puzzle_category_view", "add_favourite");
        }
    }

    /**
     * Mirror of addToFavourite. It acts only when the pack is currently a favourite, removes it by
     * UUID, then fades the remove button out and the add button in.
     */
    private void removeFromFavourite()
    {
        if ((category != null) && (category.isFavourite(true))) {
            PlayerProfile.getInstance(this)
                    .removeFavourite(category.getUuid());

            swapButtons(removeFavButton, addFavButton, true);

            showToastByIdFor(R.string.pack_removed_from_your_list, 3500);

            logCategoryEvent("puzzle_category_view", "remove_favourite");
        }
    }

    /**
     * Entry point of the buy-now button. Any speech bubble hint is closed first so it does not sit
     * over the dialog. Nothing happens for owned packs, for packs with price zero or less, or
     * while the purchase dialog has not yet been delivered by initDialogs.
     */
    private void showCoinPurchase()
    {
        if (speechBubble != null) speechBubble.hideBubble(false, false);

        if ((!category.isOwned(true)) && (category.getPrice() > 0)) {
            if (purchaseDialog != null) {
                // checkAndShow receives the price and a prompt string, then reports back through
                // the callback whether the purchase dialog should open.
                purchaseDialog.checkAndShow(this, category.getPrice(), R.string.purchase_this_package, true, new ResultCallback() {
                    @Override
                    public void onResult(Object message) {
                        try {
                            // The callback result is cast straight to boolean; a null or
                            // non-Boolean value throws and goes to the catch, where it is reported
                            // and no dialog opens.
                            boolean buy = (boolean) message;

                            if (buy) {
                                purchaseDialog.show();

                                logCategoryEvent("coin_purchase", "category_buy_now");
                            }
                        }
                        catch (Exception e) {
                            Utility.reportException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks for confirmation before downloading the whole pack. It applies only to packs that are
     * owned or free (price exactly 0) and not yet downloaded, so a priced pack that has not been
     * bought never reaches the download dialog.
     */
    private void confirmDownloadAll()
    {
        if (((category.isOwned(true)) || (category.getPrice() == 0)) && (!category.isDownloaded(true))) {
            downloadConfirmDialog = new ChoiceDialog(this, true, new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onChoiceSelected(String result) {
                    // Only the "Positive" choice, compared case-insensitively, starts the
                    // download; any other result closes the dialog without doing anything.
                    if (result.equalsIgnoreCase("Positive")) {
                        downloadConfirmDialog.dismissAnimated(false);
                        // The confirmation closes before the download dialog starts the pack
                        // download and opens. The downloaded record is written later, in
                        // onPuzzleDownloaded.
                        downloadDialog.beginDownload(category, true);
                        downloadDialog.show();

                        logCategoryEvent("puzzle_category_view", "add_download");
                    }
                    else {
                        downloadConfirmDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {

                }
            });
            downloadConfirmDialog.configure(R.string.download_confirm, R.drawable.ic_file_download_white_48dp, R.string.confirm_to_download_puzzle_package, R.string.download, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            downloadConfirmDialog.show();
        }
    }

    /**
     * Confirms and removes a downloaded pack. The profile record goes first, the buttons swap back
     * to download-all, and then the pack's sub-items are deleted one by one.
     */
    private void confirmRemoveDownload()
    {
        if ((category != null) && (category.isDownloaded(true))) {
            removeDownloadDialog = new ChoiceDialog(this, true, new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onChoiceSelected(String result) {
                    if (result.equalsIgnoreCase("Positive")) {
                        PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                .removeDownload(category.getUuid());

                        swapButtons(removeDownloadButton, downloadAllButton, true);

                        removeDownloadDialog.dismiss();

                        // The sub-item deletes run on a plain background thread, so the dialog and
                        // the button swap are not held up while each item is deleted; with no
                        // sub-items, no thread starts.
                        if (category.getSubItems().size() > 0) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for(CatalogItem item : category.getSubItems()) {
                                        PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                                .deleteItem(item.getUuid(), false);
                                    }
                                }
                            }).start();
                        }

                        logCategoryEvent("puzzle_category_view", "remove_download");
                    }
                    else {
                        removeDownloadDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {

                }
            });
            removeDownloadDialog.configure(R.string.remove_confirm, R.drawable.ic_delete_white_48dp, R.string.confirm_to_remove_downloaded_puzzle_package, R.string.remove, R.drawable.ic_check_gold_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            removeDownloadDialog.show();
        }
    }

    /**
     * Removes the purchase of an owned pack after the user agrees. Unlike the other confirmation
     * dialogs, this one also shows a neutral button.
     */
    private void confirmDeletePurchase()
    {
        // delete purchase
        if (category.isOwned(true)) {
            deletePurchaseDialog = new ChoiceDialog(this, true, new ChoiceDialog.ChoiceDialogListener()
            {
                @Override
                public void onChoiceSelected(String result) {
                    if (result.equalsIgnoreCase("Positive")) {
                        deletePurchaseDialog.dismissAnimated(true);

                        // The loading indicator stays up while the profile deletes the purchase
                        // and is hidden as soon as the result callback fires, whatever the
                        // outcome.
                        showLoadingIndicator(View.VISIBLE);

                        logCategoryEvent("coin_purchase", "category_remove_buy");

                        PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                .deletePurchase(category.getUuid(), new ResultCallback() {
                                    @Override
                                    public void onResult(Object data) {
                                        hideLoadingIndicator(View.VISIBLE);

                                        // Success is a Boolean true only. False, null or any other
                                        // type all give the 8 second failure toast, and the
                                        // remove-purchase button stays visible.
                                        if (data instanceof Boolean) {
                                            if ((Boolean) data) {
                                                if (handler != null) {
                                                    // The button is hidden 300 ms later on the shared
                                                    // handler, so the hide is dropped if the activity is
                                                    // destroyed first.
                                                    handler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            removePurchasedButton.setVisibility(View.GONE);
                                                        }
                                                    }, 300);
                                                }

                                                showToastByIdFor(R.string.successful_delete_purchased_item, 5000L);
                                            }
                                            else {
                                                showToastByIdFor(R.string.unable_to_delete_purchased_item, 8000L);
                                            }
                                        }
                                        else showToastByIdFor(R.string.unable_to_delete_purchased_item, 8000L);
                                    }
                                });
                    }
                    else {
                        deletePurchaseDialog.dismiss();
                    }
                }

                @Override
                public void onDismissed() {

                }
            });
            deletePurchaseDialog.configure(R.string.delete_confirm, R.drawable.ic_delete_forever_white_48dp, R.string.agree_to_delete_purchased_item, R.string.yes_sure, R.drawable.ic_delete_forever_white_48dp, R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deletePurchaseDialog.showNeutralButton();
            deletePurchaseDialog.show();
        }
    }

    /**
     * Builds the puzzle grid for a pack. Because of the adapter null check this runs only once per
     * activity instance, so later showCategory calls (after a purchase, for example) keep the list
     * and item sizes built here.
     */
    private void setupPuzzleList(CatalogItem category)
    {
        if (puzzleListAdapter == null) {
            int itemWidth, itemHeight;
            // Reads the "sortItemsByCompletedLast" preference, falling back to
            // Utility.isSortByCompletedDefault() when the preference has never been saved.
            boolean sortBySolved = AppPreferences.getInstance(this)
                    .getBoolean("sortItemsByCompletedLast", (Utility.isSortByCompletedDefault() ? true : false));

            List<CatalogItem> list = new ArrayList<>();

            for(int i = 0; i < category.getSubItems().size(); i++) {
                // mark whether the puzzle item has been completed
                CatalogItem item = category.getSubItems().get(i);
                // Every item is first reset to unlocked. Only with sorting on are items whose
                // getPack(true) is non-null flagged locked, and that flag is what the comparator
                // below sorts by.
                item.setLocked(false);
                if (sortBySolved) {
                    if (item.getPack(true) != null) {
                        item.setLocked(true);
                    }
                    else item.setLocked(false);
                }
                list.add(item);
            }

            // sort list by completed, so that uncompleted item appears first
            // appears on first row of the grid layout.

            // sort only if "sortItemsByCompletedLast" is enabled
            if (sortBySolved) {
                // Locked items compare after unlocked ones, and equal flags compare as 0.
                // Collections.sort is stable, so items in each group keep their catalog order; for
                // example U1 L1 U2 L2 becomes U1 U2 L1 L2.
                Collections.sort(list, new java.util.Comparator<CatalogItem>() {
                    @Override
                    public int compare(CatalogItem lhs, CatalogItem rhs) {
                        if ((lhs.isLocked()) && (rhs.isLocked())) return 0;
                        else if ((lhs.isLocked()) && (!rhs.isLocked())) {// sort it to the bottom
                            return 1;
                        }
                        else if ((!lhs.isLocked()) && (rhs.isLocked())) {
                            return -1;
                        }
                        else return 0;
                    }
                });
            }

            Configuration config = getResources().getConfiguration();
            boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
            int[] size = Utility.getScreenSize(this);
            // The content holder's measured size; it is 0 if the view has not been laid out yet.
            int[] ct = new int[] {contentHolder.getWidth(), contentHolder.getHeight()}; // x for view width, y for view height

            // Takes the first screen-size element in landscape and the second in portrait, but a
            // measured content holder width replaces either choice.
            int av_width = (isLandscape ? size[0] : size[1]);
            if (ct[0] != 0) av_width = ct[0];

            // The returned array holds column count, item width and item height, in that order.
            int[] metrics = computeGridLayout(this, av_width, list.size());

            // bottom spacing between grid rows
            final int _paddingX = Utility.dpToPx(this, 7);

            // The 7 dp bottom offset is applied to every cell. Because the whole method runs once,
            // the decoration is never added twice.
            puzzleCategoryList.addItemDecoration(new RecyclerView.ItemDecoration()
            {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.bottom = _paddingX;
                }
            });

            int columnCount = metrics[0];
            itemWidth = metrics[1];
            itemHeight = metrics[2];

            gridLayoutManager = new GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false);

            puzzleCategoryList.setLayoutManager(gridLayoutManager);
            puzzleCategoryList.setHasFixedSize(true);

            // The adapter gets the sorted list and the computed cell size, and this activity
            // serves as both of the trailing listener arguments.
            puzzleListAdapter = new PuzzleListAdapter(list, itemWidth, itemHeight, false, this, this);

            puzzleCategoryList.setAdapter(puzzleListAdapter);
        }
    }

    /**
     * Recomputes the grid on rotation, because the manifest-driven configuration change keeps the
     * activity alive. Nothing happens until setupPuzzleList has created both the layout manager
     * and the adapter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if ((gridLayoutManager != null) && (puzzleListAdapter != null)) {
            boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            int[] size = Utility.getScreenSize(this);
            // Unlike setupPuzzleList, this path always uses the screen size and never the content
            // holder width, because the holder has not been re-measured for the new orientation
            // yet.
            int av_width = (isLandscape ? size[0] : size[1]);
            int[] metrics = computeGridLayout(this, av_width, puzzleListAdapter.getItemCount());
            int columnCount = metrics[0];
            int itemWidth = metrics[1];
            int itemHeight = metrics[2];

            // The layout manager is detached while its span count changes and then attached again,
            // so the RecyclerView lays out afresh with the new column count.
            puzzleCategoryList.setLayoutManager(null);
            gridLayoutManager.setSpanCount(columnCount);
            puzzleCategoryList.setLayoutManager(gridLayoutManager);
            // Removing and re-setting the adapter makes the RecyclerView drop its existing item
            // views, so the new cell size from setItemSize is applied to every rebuilt cell.
            puzzleCategoryList.setAdapter(null);
            puzzleListAdapter.setItemSize(itemWidth, itemHeight);
            puzzleCategoryList.setAdapter(puzzleListAdapter);

            // Phone landscape shows the landscape title holder; all other layout types show the
            // portrait one, the same rule showCategory uses.
            if (LayoutUtils.getLayoutType(this) == LayoutUtils.PHONE_LANDSCAPE) {
                titlePortHolder.setVisibility(View.GONE);
                titleLandHolder.setVisibility(View.VISIBLE);
            }
            else {
                titleLandHolder.setVisibility(View.GONE);
                titlePortHolder.setVisibility(View.VISIBLE);
            }

            // Theme dimensions are applied again because the theme values can differ per
            // configuration.
            applyThemeLayout();
        }
    }

    /**
     * Requests the three dialogs the screen needs. Each is delivered asynchronously through its
     * onConfigured or onReady callback into a field, so those fields stay null until the callbacks
     * fire; creation is attempted only while a field is still null.
     */
    private void initDialogs()
    {
        // create puzzle config dialog
        if (configDialog == null) {
            // PuzzleConfigDialog.showConfigDialogDefault takes a start listener for when the user
            // begins a puzzle and a config listener that delivers the dialog instance.
            PuzzleConfigDialog.showConfigDialogDefault(this, new PuzzleConfigDialog.PuzzleStartListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onStart(Intent intent) {
                    Utility.logInfo("PuzzleCategoryActivity_ND", "onConfigurationSelected");

                    // then start the puzzle play activity
                    intent.setClass(PuzzleCategoryActivity_ND.this, PuzzlePlayActivity.class);
                    // navigating is set before the 300 ms delayed start so that thumbnail
                    // callbacks arriving in the meantime leave the image view alone.
                    navigating = true;
                    startActivityDelayed(intent, 300);
                }
            },
            new PuzzleConfigDialog.ConfigListener() {
                @Override
                public void onConfigured(PuzzleConfigDialog configDialog1) {
                    configDialog = configDialog1;
                }
            });
        }

        // create download dialog
        if (downloadDialog == null) {
            // Download dialog callbacks: onPuzzleDownloaded records the finished pack download,
            // and onReady delivers the dialog instance.
            DownloadPuzzleDialog.show(this, new DownloadPuzzleDialog.DownloadDialogEvents() {
                @Override
                public void onClosed() {

                }

                @Override
                public void onPuzzleDownloaded(CatalogItem item) {
                    try {
                        // The downloaded record is written only if the pack is not already marked
                        // downloaded; this keeps a duplicate record from being added, and the
                        // buttons then fade from download-all to remove-download.
                        if ((category != null) && (!category.isDownloaded(true))) {
                            CatalogItem catalogItem = CatalogItem.fromJson(category.toJson(false));
                            PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                    .addDownloaded(catalogItem);

                            trackClick(50L, "puzzle_package_downloaded");

                            swapButtons(downloadAllButton, removeDownloadButton, true);
                        }
                        else {
                            // The already-downloaded or no-category case counts as an error; the
                            // download dialog is closed only when a category exists, and the user
                            // sees a plain-text toast.
                            if (category != null) {
                                downloadDialog.dismiss();
                            }

                            String message = "Unexpected error, we were unable to finalise your download! Please try again or alternatively contact support for help.";
                            Utility.logInfo("PuzzleCategoryActivity_ND", message);
                            showToastText(message);
                        }
                    }
                    catch (Exception e) {
                        Utility.reportException(e);
                        // Any exception while recording the download gets the same handling: it is
                        // reported, the dialog is closed if a pack is loaded, and a toast asks the
                        // user to retry.
                        if (category != null) {
                            downloadDialog.dismiss();
                        }

                        String message = "Unexpected error, we were unable to complete your download! Please try again or alternatively contact support for help.";
                        Utility.logInfo("PuzzleCategoryActivity_ND", message);
                        showToastText(message);
                    }
                }
            },
            new DownloadPuzzleDialog.DownloadDialogCallback() {
                @Override
                public void onReady(DownloadPuzzleDialog downloadDialog1) {
                    downloadDialog = downloadDialog1;
                }
            });
        }

        // create coin purchase dialog
        if (purchaseDialog == null) {
            // Coin purchase dialog callbacks cover a confirmed purchase, too few coins, a refusal
            // and a switch to other puzzles.
            CoinPurchaseDialog.show(this, new CoinPurchaseDialog.CoinPurchaseEvents() {
                @Override
                public void onDismissed() {

                }

                @Override
                public void onPurchaseConfirmed(CatalogItem item, int rewardAmount) {
                    try {
                        // The purchase is accepted only for a loaded, unowned pack with a positive
                        // price. Setting the price to 0 before serialising means both the stored
                        // purchased copy and later isFree checks (getPrice() == 0) treat the pack
                        // as free in this session.
                        if ((category != null) && (!category.isOwned(true)) && (category.getPrice() > 0)) {
                            // local session change
                            category.setPrice(0);

                            // The purchase is recorded before the coins are spent. refreshStatus
                            // then updates the coin display.
                            CatalogItem catalogItem = CatalogItem.fromJson(category.toJson(false));
                            PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                    .addPurchased(catalogItem);

                            // deduct purchased amount
                            PlayerProfile.getInstance(PuzzleCategoryActivity_ND.this)
                                    .spendCoins(rewardAmount);

                            refreshStatus(true);

                            // play reward animation - lots of coins
                            int coinCount = (rewardAmount > 1000 ? 60 : (rewardAmount > 100 ? 45 : 25));

                            // The animation size grows with the amount spent: over 1000 coins
                            // gives 60 coins, over 100 gives 45, anything else 25. For example,
                            // 1500 gives 60, 500 gives 45 and exactly 100 gives 25.
                            playCoinRewardAnimation(puzzleCategoryList, coinCount, 700, true);

                            trackClick(50L, "puzzle_package_purchased");

                            // showCategory runs again with the stored copy, whose price is 0, so
                            // its visibility rules pick the free-pack layout; the grid itself is
                            // not rebuilt.
                            showCategory(catalogItem);

                            // These views are hidden straight away, with no animation, because
                            // fadeOutView only acts on visible views.
                            fadeOutView(buyNowHolder, false);
                            fadeOutView(footerContainer, false);

                            // Fading the button out without animation first forces it to GONE,
                            // because showCategory has just made it visible; fadeInButton only
                            // animates views that are not visible, so this lets it play its 400 ms
                            // fade-in.
                            fadeOutView(downloadAllButton, false);
                            fadeInButton(downloadAllButton, true);

                            fadeOutView(addFavButton, false);
                            fadeInButton(addFavButton, true);

                            // Closes the dialog once the purchase has been recorded.
                            purchaseDialog.dismissAnimated(false);

                            showToastByIdFor(R.string.thanks_for_purchase_tap_to_play, 3500);
                        }
                        else {
                            String message = "Unexpected error, we were unable to finalise your purchase! Please try again or alternatively contact support for help.";
                            Utility.logInfo("PuzzleCategoryActivity_ND", message);
                            showToastText(message);
                        }
                    }
                    catch (Exception e) {
                        Utility.reportException(e);
                        String message = "Unexpected error, we were unable to complete your purchase! Please try again or alternatively contact support for help.";
                        Utility.logInfo("PuzzleCategoryActivity_ND", message);
                        showToastText(message);
                    }
                }

                @Override
                public void onNotEnoughCoins() {
                    // Too few coins sends the user to the in-app coin store, and the purchase
                    // dialog then closes.
                    if (purchaseDialog != null) {
                        openInAppPurchase(false);
                        purchaseDialog.dismiss();
                    }
                }

                @Override
                public void onPurchaseRefused() {
                    if (purchaseDialog != null) {
                        purchaseDialog.dismiss();
                    }
                }

                @Override
                public void onOtherPuzzlesSelected(ArrayList<CatalogItem> pendingList) {
                    if (purchaseDialog != null) {
                        // Only a non-empty pending list shows the next-puzzle view; an empty or
                        // null list just closes the dialog.
                        if ((pendingList != null) && (pendingList.size() > 0) && (nextPuzzleView != null)) {
                            // remove old touch listener
                            nextPuzzleView.setOnTouchListener(null);
                            // Any previous touch listener is replaced. A touch-down hides the view
                            // and consumes the event; every other touch action passes through.
                            nextPuzzleView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if ((event.getAction() == MotionEvent.ACTION_DOWN) && (nextPuzzleView != null)) {
                                        nextPuzzleView.hide(true);
                                        return true; // stop propagate
                                    }
                                    return false;
                                }
                            });

                            // Shows the pending list starting at index 0, with 300 as the last
                            // argument.
                            nextPuzzleView.display(0, pendingList, true, 300);
                        }

                        purchaseDialog.dismiss();
                    }
                }
            },
            new CoinPurchaseDialog.CoinPurchaseDialogCallback() {
                @Override
                public void onReady(CoinPurchaseDialog purchaseDialog1) {
                    purchaseDialog = purchaseDialog1;
                }
            });
        }
    }

    /**
     * Chooses column count and cell size for the grid. It starts from an orientation and device
     * default, raises the count to a floor when there are few items, then drops columns while
     * cells are narrower than the minimum width, but never below two.
     */
    private int[] computeGridLayout(Context context, int screenWidth, int itemCount)
    {
        int columnCount, itemWidth, itemHeight;

        Configuration config = context.getResources().getConfiguration();
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        boolean isTablet = Utility.isTablet(context);

        // Cell height is derived from this dimension value, which acts as a height-to-width
        // multiplier.
        float aspectRatio = context.getResources().getDimension(R.dimen.puzzle_mask_aspect_ratio);

        int _paddingX = Utility.dpToPx(context, 2) * -1;
        // The horizontal space reserved per column is twice the list item padding dimension less 2
        // dp. For example, a 15 px padding and 6 px for 2 dp give (15 - 6) * 2 = 18 px per column.
        int prefPaddingRef = (int) ((context.getResources().getDimension(R.dimen.puzzle_list_item_padding_dp) + _paddingX) * 2);

        // The minimum cell width is 140 dp on tablets and 130 dp on phones, converted to pixels.
        int MIN_WIDTH = Utility.dpToPx(context, (isTablet ? 140 : 130));
        int screenPadding = Utility.dpToPx(context, 10);

        // 10 dp is taken off the available width before it is divided into columns.
        screenWidth -= screenPadding;

        // Landscape default: 4 columns for up to 8 items and 5 above that. Portrait default: 2 on
        // phones; tablets get 3 for up to 12 items and 4 above that.
        if (isLandscape) {
            // if item <= 8, we use 4, else we use 5
            columnCount = (itemCount <= 8 ? 4 : 5);
        }
        else {
            int lgDefaultColumns = (itemCount <= 12 ? 3 : 4);

            columnCount = (isTablet ? lgDefaultColumns : 2);
        }

        // Column floor: landscape tablets 5, landscape phones 4, portrait tablets 3, portrait
        // phones 2.
        int MIN_COLUMNS = (isLandscape ? (isTablet ? 5 : 4) : (isTablet ? 3 : 2));

        // When there are fewer items than default columns, the count becomes the larger of item
        // count and floor, so it can rise. A landscape tablet with 3 items starts at 4 columns and
        // ends at max(3, 5) = 5.
        if (columnCount > itemCount) {
            columnCount = Math.max(itemCount, MIN_COLUMNS);
        }

        // Width per column is the space left after the per-column padding, divided by the column
        // count and rounded to the nearest pixel.
        itemWidth = Math.round(((float) (screenWidth - (columnCount * prefPaddingRef)) / columnCount));

        // drop columns until items reach the minimum width
        while((itemWidth < MIN_WIDTH) && (columnCount > 2)) {
            // Example: width 800 px, padding 20 px, minimum 390 px. 5 columns give 140 px, 4 give
            // 180, 3 give 247 and 2 give 380. The loop stops at 2 columns even though 380 is still
            // below the minimum.
            columnCount--;
            itemWidth = Math.round(((float) (screenWidth - (columnCount * prefPaddingRef)) / columnCount));
        }

        // Height is the rounded width times the aspect value, so a 380 px cell with a multiplier
        // of 0.75 is 285 px tall.
        itemHeight = Math.round((itemWidth * aspectRatio));

        return new int[] {columnCount, itemWidth, itemHeight};
    }

    /**
     * Binds every view on first use, remembers the pack, loads its thumbnail, builds the grid,
     * then shows or hides the header and action controls from the pack's state. It runs again
     * after a successful purchase, and each view lookup happens only while its field is still
     * null.
     */
    private void showCategory(final CatalogItem item)
    {
        if (scrollView == null) scrollView = findViewById(R.id.nestedScrollView);

        if (thumbnailView == null) {
            thumbnailView = findViewById(R.id.imgCategoryThumbnail);
        }

        if (buyNowIcon == null) {
            buyNowIcon = findViewById(R.id.imgBuyNowIcon);
        }

        if (headerTopSpacer == null) {
            headerTopSpacer = findViewById(R.id.pnlHeaderTopSpacer);
        }

        if (headerContainer == null) {
            headerContainer = findViewById(R.id.pnlHeaderContainer);
        }

        if (headerHolder == null) {
            headerHolder = findViewById(R.id.pnlHeaderHolder);
        }

        if (categoryTitleHolder == null) {
            categoryTitleHolder = findViewById(R.id.pnlCategoryTitle);
        }

        if (titleLabel == null) {
            titleLabel = findViewById(R.id.txtCategoryTitle);
        }

        if (titleLabel2 == null) {
            titleLabel2 = findViewById(R.id.txtCategoryTitle2);
        }

        if (priceHolder == null) {
            priceHolder = findViewById(R.id.pnlCategoryPriceHolder);
        }

        if (priceUnitIcon == null) {
            priceUnitIcon = findViewById(R.id.imgCategoryPriceUnit);
        }

        if (priceTagText == null) {
            priceTagText = findViewById(R.id.txtCategoryPriceTag);
        }

        if (priceHolder1 == null) {
            priceHolder1 = findViewById(R.id.pnlCategoryPriceHolder1);
        }

        if (priceTagLabel1 == null) {
            priceTagLabel1 = findViewById(R.id.txtCategoryPriceTag1);
        }

        if (itemsCountLabel == null) {
            itemsCountLabel = findViewById(R.id.txtCategoryItemsCount);
        }

        if (itemsCountLabel2 == null) {
            itemsCountLabel2 = findViewById(R.id.txtCategoryItemsCount2);
        }

        if (tapToPlayNote == null) {
            tapToPlayNote = findViewById(R.id.lblTapToPlayNote);
        }

        if (removeFavButton == null) {
            removeFavButton = findViewById(R.id.btnRemoveFromFavourite);
        }

        if (addFavButton == null) {
            addFavButton = findViewById(R.id.btnAddToFavourite);
        }

        if (removeDownloadButton == null) {
            removeDownloadButton = findViewById(R.id.btnRemoveFromDownload);
        }

        if (downloadAllButton == null) {
            downloadAllButton = findViewById(R.id.btnDownloadAll);
        }

        if (buyNowHolder == null) {
            buyNowHolder = findViewById(R.id.btnBuyNow);
        }

        if (footerContainer == null) {
            footerContainer = findViewById(R.id.footerContainer);
        }

        if (removePurchasedButton == null) {
            removePurchasedButton = findViewById(R.id.btnRemovePurchasedItem);
        }

        if (contentHolder == null) {
            contentHolder = findViewById(R.id.pnlContentHolder);
        }

        if (puzzleCategoryList == null) {
            puzzleCategoryList = findViewById(R.id.puzzleCategory);
        }

        if (nextPuzzleView == null) nextPuzzleView = findViewById(R.id.nextPuzzleToPlayView);
        if (speechBubble == null) speechBubble = findViewById(R.id.speechBubbleView);

        if (titlePortHolder == null) {
            titlePortHolder = findViewById(R.id.pnlCategoryTitlePortHolder);
        }

        if (titleLandHolder == null) {
            titleLandHolder = findViewById(R.id.pnlCategoryTitleLandHolder);
        }

        if (similarPacksContainer == null) {
            similarPacksContainer = findViewById(R.id.pnlSimilarPacksContainer);
        }

        if (similarPacksContentHolder == null) {
            similarPacksContentHolder = findViewById(R.id.pnlSimilarPacksContentHolder);
        }

        if (similarPacksHeader1 == null) {
            similarPacksHeader1 = findViewById(R.id.lblSimilarPacksHeader1);
        }

        if (similarPacksHeader2 == null) {
            similarPacksHeader2 = findViewById(R.id.lblSimilarPacksHeader2);
        }

        if (similarPacks == null) {
            similarPacks = findViewById(R.id.similarPacks);
        }

        // The category field has to be set before the buttons are wired and the dialogs created,
        // because all of their handlers read it.
        category = item;

        // load thumbnail
        loadThumbnail(item);

        // This builds the grid only on the first call; see setupPuzzleList.
        setupPuzzleList(item);

        // All optional controls are hidden first; the state checks below then turn on only the
        // ones that apply, so a second call cannot leave controls from the earlier state visible.
        similarPacksContainer.setVisibility(View.GONE);

        priceHolder.setVisibility(View.GONE);
        priceHolder1.setVisibility(View.GONE);

        removeFavButton.setVisibility(View.GONE);
        removeDownloadButton.setVisibility(View.GONE);
        addFavButton.setVisibility(View.GONE);

        tapToPlayNote.setVisibility(View.GONE);

        downloadAllButton.setVisibility(View.GONE);

        buyNowHolder.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);

        removePurchasedButton.setVisibility(View.GONE);

        nextPuzzleView.setVisibility(View.GONE);

        titlePortHolder.setVisibility(View.GONE);
        titleLandHolder.setVisibility(View.GONE);

        if (LayoutUtils.getLayoutType(this) == LayoutUtils.PHONE_LANDSCAPE) titleLandHolder.setVisibility(View.VISIBLE);
        else titlePortHolder.setVisibility(View.VISIBLE);

        applyThemeLayout();

        final int padding = Utility.dpToPx(this, 20);

        // Past 20 dp of scroll the floating title is hidden, and it comes back once the scroll is
        // back within that distance.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener()
        {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
            {
                if (scrollY > padding) { // scroll down
                    PuzzleCategoryActivity_ND.super.hideTitle();
                }
                else {
                    PuzzleCategoryActivity_ND.super.showTitle();
                }
            }
        });

        // Each listener is cleared and set again on every call, so the handlers act on the pack
        // that is current then.
        removeFavButton.setOnClickListener(null);
        removeFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                removeFromFavourite();
            }
        });

        addFavButton.setOnClickListener(null);
        addFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                addToFavourite();
            }
        });

        removeDownloadButton.setOnClickListener(null);
        removeDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                confirmRemoveDownload();
            }
        });

        downloadAllButton.setOnClickListener(null);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                confirmDownloadAll();
            }
        });

        buyNowHolder.setOnClickListener(null);
        buyNowHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                showCoinPurchase();
            }
        });

        removePurchasedButton.setOnClickListener(null);
        removePurchasedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackClick(50, "button_click");
                confirmDeletePurchase();
            }
        });

        // The title shows only for a non-empty name with isNameVisible set.
        if ((item.getName().length() > 0) && (item.isNameVisible())) {
            categoryTitleHolder.setVisibility(View.VISIBLE);

            titleLabel.setVisibility(View.VISIBLE);
            titleLabel2.setVisibility(View.VISIBLE);

            // When the name matches a string resource, the localised text is used; otherwise the
            // raw name appears in both title labels.
            int titleId = Utility.getStringResourceId(this, item.getName());
            if (titleId > 0) {
                titleLabel.setText(titleId);
                titleLabel2.setText(titleId);
            }
            else {
                titleLabel.setText(item.getName());
                titleLabel2.setText(item.getName());
            }
        }
        else categoryTitleHolder.setVisibility(View.GONE);

        if (item.getSubItems().size() > 0) {
            itemsCountLabel.setVisibility(View.VISIBLE);
            itemsCountLabel2.setVisibility(View.VISIBLE);

            // Every "XX" in the count string is replaced with the sub-item count; with 24 items
            // each XX becomes "24".
            String s = getResources().getString(R.string.package_puzzle_count);
            s = s.replace("XX", String.valueOf(item.getSubItems().size()));

            itemsCountLabel.setText(s);
            itemsCountLabel2.setText(s);
        }
        else {
            itemsCountLabel.setVisibility(View.GONE);
            itemsCountLabel2.setVisibility(View.GONE);
        }

        // Owned pack: the buy controls and price are hidden, remove-purchase and the tap-to-play
        // note are shown, and remove-download or download-all appears depending on whether the
        // pack is downloaded.
        if (item.isOwned(true)) { // purchased item
            if (item.isDownloaded(true)) removeDownloadButton.setVisibility(View.VISIBLE);
            else downloadAllButton.setVisibility(View.VISIBLE);

            buyNowHolder.setVisibility(View.GONE);
            footerContainer.setVisibility(View.GONE);

            removePurchasedButton.setVisibility(View.VISIBLE);

            tapToPlayNote.setVisibility(View.VISIBLE);

            priceHolder.setVisibility(View.GONE);
            priceHolder1.setVisibility(View.GONE);
        }
        else {
            // Unowned pack: the price is shown first and then hidden again when the price is not
            // visible.
            priceHolder.setVisibility(View.VISIBLE);
            priceHolder1.setVisibility(View.VISIBLE);

            if (!item.isPriceVisible()) {
                buyNowHolder.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);

                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);
            }

            // A price of zero or less, or a hidden price, is handled like a free pack: the
            // tap-to-play note and the download or remove-download button appear instead of
            // buy-now.
            if ((item.getPrice() <= 0) || (!item.isPriceVisible())) {
                buyNowHolder.setVisibility(View.GONE);
                footerContainer.setVisibility(View.GONE);

                priceHolder.setVisibility(View.GONE);
                priceHolder1.setVisibility(View.GONE);

                tapToPlayNote.setVisibility(View.VISIBLE);

                if (item.isDownloaded(true)) removeDownloadButton.setVisibility(View.VISIBLE);
                else downloadAllButton.setVisibility(View.VISIBLE);
            }
            else {
                // Only an unowned pack with a positive, visible price shows the buy-now holder,
                // the footer and the price text in both price labels.
                buyNowHolder.setVisibility(View.VISIBLE);
                footerContainer.setVisibility(View.VISIBLE);

                priceTagText.setText(String.valueOf(item.getPrice()));
                priceTagLabel1.setText(String.valueOf(item.getPrice()));
            }
        }

        // Exactly one favourite button is shown, matching the current favourite state.
        if (item.isFavourite(true)) removeFavButton.setVisibility(View.VISIBLE);
        else addFavButton.setVisibility(View.VISIBLE);

        // create dialogs
        initDialogs();

        // This hides the indicator that onCreate showed before the delayed load.
        super.hideLoadingIndicator(View.VISIBLE);
    }

    @Override
    public void onPuzzleSelected(CatalogItem item)
    {
        // purchased, free packs and free items open the config dialog, others a preview
        if ((category.isOwned(true)) || (category.getPrice() == 0) || (item.convertFreeSubscription())) {
            openConfigDialog(item);
        }
        else {
            // One preview dialog is created and reused for every later tap, so only the puzzle
            // item changes; closing it may show the buy-now speech bubble hint.
            if (previewDialog == null) {
                previewDialog = new PuzzlePreviewDialog(this, new PuzzlePreviewDialog.CloseListener()
                {
                    @Override
                    public void onClosed() {
                        showSpeechBubbleHint();
                    }
                });
            }
            previewDialog.setPuzzleItem(item);
            previewDialog.show();
        }
    }

    /**
     * Sends an analytics event with the pack's price, name and UUID plus the action text; nothing
     * is logged before a pack is loaded.
     */
    private void logCategoryEvent(String event, String desc)
    {
        if (category != null) {
            Bundle params = new Bundle();
            // The "count" parameter carries the pack price.
            params.putInt("count", category.getPrice());
            params.putString("category_name", category.getName());
            params.putString("category_uuid", category.getUuid());
            params.putString("action", desc);
            Utility.logEvent(getApplicationContext(), event, params);
        }
    }

    /**
     * Logs a standard view_item event with the pack's name, UUID and price under the fixed
     * category "puzzle_category".
     */
    private void logViewItem()
    {
        if (category != null) {
            // view_item
            Bundle params = new Bundle();
            params.putString("item_name", category.getName());
            params.putString("item_id", category.getUuid());
            params.putString("item_category", "puzzle_category");
            params.putInt("price", category.getPrice());
            Utility.logEvent(getApplicationContext(), "view_item", params);
        }
    }

    /**
     * Loads the pack from the intent extras. A missing bundle, an empty or absent
     * "PuzzleListSectionItem" string, or any parse or display exception all leave the screen
     * through onBackPressed.
     */
    private void loadFromBundle(final Bundle bundle)
    {
        if (bundle != null) {
            // The rewarded video is preloaded as soon as extras exist, before the pack is parsed.
            preloadRewardedAd();

            // let's get the selected section
            paletteColor = bundle.getInt("paletteColor", paletteColor);
            String sectionItem = bundle.getString("PuzzleListSectionItem", "");
            if (sectionItem.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(sectionItem);
                    // This local variable shadows the field; the field is set inside showCategory.
                    CatalogItem category = CatalogItem.fromJson(jsonObject);
                    showCategory(category);

                    // Pending ad rewards are routed to this screen only after the pack is on
                    // display, so processRewardedVideo always has a loaded screen behind it.
                    if (AdManager.hasInstance()) {
                        AdManager.getInstance().setPendingRewardListener(this);
                    }

                    logCategoryEvent("puzzle_category_view", "open_category");
                    logViewItem();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A failed parse or display is printed and the screen is closed.
                    this.onBackPressed();
                }
            }
            else this.onBackPressed();
        }
        else this.onBackPressed();
    }

    /**
     * Sets up the themed frame, then schedules the pack load.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // The layout resource must be set before super.onCreate, which uses it. When isReady() is
        // false the method stops before any content is set or the load is scheduled.
        super.setLayoutResource(R.layout.custom_app_themed_layout_floating_title);
        super.onCreate(savedInstanceState);
        if (!isReady()) return;

        super.setContentView(R.layout.activity_puzzle_category_nd);

        Utility.logInfo("PuzzleCategoryActivity_ND", "onCreate");

        super.setTitleText(-1);
        super.setTitleIcon(-1);
        super.setTitleBackground(-1);
        super.setAppMenuVisibility(View.GONE);
        super.setBackStackVisibility(View.VISIBLE);
        // The loading indicator stays visible until showCategory finishes.
        super.showLoadingIndicator(View.INVISIBLE);

        // load the category after a short delay
        handler.postDelayed(new Runnable()
        {
            public void run() {
                // The load runs 300 ms after creation on the shared handler; it is dropped if the
                // activity is destroyed before then.
                loadFromBundle(getIntent().getExtras());
            }
        }, 300);
    }

    /**
     * Offers one speech bubble pointing at the buy-now button, and only when that button is
     * visible.
     */
    private void showSpeechBubbleHint()
    {
        try {
            // let's add speech bubble hints
            if (speechBubbleShownCount < 1) {
                // The counter goes up before the visibility checks, so a hint skipped because the
                // bubble is busy or buy-now is hidden still uses up the single attempt.
                speechBubbleShownCount++;
                if ((speechBubble != null) && (!speechBubble.isShowing())) {
                    if (buyNowHolder.getVisibility() == View.VISIBLE) {
                        speechBubble.showAnchoredTo(R.string.tap_to_get_it_now, 130, 90, buyNowHolder, 5, 4, 350, 5000, true, true, R.drawable.speech_bubble_right);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Applies a reward passed on by AdManager. COIN_REWARD adds a positive amount of coins once
     * the profile is loaded; PUZZLE_REWARD starts the play activity with the supplied intent.
     * Actions are matched case-insensitively, and a null or unknown action does nothing.
     */
    private void processRewardedVideo(String action, Intent intent, int reward) {
        if ((action != null) && (action.equalsIgnoreCase("COIN_REWARD"))) {
            Utility.logInfo("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> COIN_REWARD");

            if ((PlayerProfile.isProfileLoaded()) && (reward > 0)) {
                PlayerProfile.getInstance().addCoins(reward);
            }
        }
        else if ((action != null) && (action.equalsIgnoreCase("PUZZLE_REWARD"))) {
            // Without an intent the puzzle reward is dropped. Unlike the config dialog path,
            // navigating is not set here.
            if (intent != null) {
                Utility.logInfo("PuzzleCategoryActivity_ND", "processRewardedVideoReward -> PUZZLE_REWARD");

                // then start the puzzle play activity
                intent.setClass(PuzzleCategoryActivity_ND.this, PuzzlePlayActivity.class);
                startActivityDelayed(intent, 300);
            }
        }
    }

    /**
     * Requests a rewarded video only when the profile is loaded, it reports no video available,
     * and the ad manager exists. Any failure is reported and otherwise ignored.
     */
    private void preloadRewardedAd()
    {
        // let's preload a rewarded video
        try {
            if (PlayerProfile.isProfileLoaded()) {
                if (!PlayerProfile.getInstance().isVideoAvailable()) {
                    if (AdManager.hasInstance()) {
                        AdManager.getInstance()
                                .loadRewardedVideoAd(this, null);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Gives the scroll view a top-to-bottom gradient from the palette colour at alpha 55 of 255 to
     * fully transparent. Nothing changes when no colour was passed.
     */
    private void applyPaletteBackground()
    {
        try {
            if (paletteColor != 0) {
                GradientDrawable gradient = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {Color.argb(55,
                                Color.red(paletteColor),
                                Color.green(paletteColor),
                                Color.blue(paletteColor)), 0x0000});

                scrollView.setBackground(gradient);
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Puts the loaded bitmap into the header image. It does nothing once navigating is set, when
     * the view is missing, or when the bitmap is null or recycled, and the flag is checked again
     * after each bitmap step.
     */
    private void applyThumbnail(CatalogItem category, Bitmap bitmap)
    {
        try {
            if ((!navigating) && (thumbnailView != null) && (bitmap != null) && (!bitmap.isRecycled())) {
                // When resolveMystery() returns true, the bitmap gets a framed blur from
                // BitmapFrameUtils before the usual scale and overlay.
                if (category.resolveMystery()) {
                    bitmap = BitmapFrameUtils.createFramedBlur(PuzzleCategoryActivity_ND.this, bitmap);

                    if (!navigating) {
                        if ((bitmap != null) && (!bitmap.isRecycled())) {
                            // Scaling uses the image view's current size; createScaledBitmap falls
                            // back to the source size if the view has not been measured.
                            bitmap = createScaledBitmap(bitmap, thumbnailView.getWidth(), thumbnailView.getHeight());

                            if (!navigating) {
                                if ((bitmap != null) && (!bitmap.isRecycled())) {
                                    thumbnailView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                }
                else {
                    bitmap = createScaledBitmap(bitmap, thumbnailView.getWidth(), thumbnailView.getHeight());

                    if (!navigating) {
                        if ((bitmap != null) && (!bitmap.isRecycled())) {
                            thumbnailView.setImageBitmap(bitmap);
                        }
                    }
                }

                // The palette background is applied as part of a successful thumbnail display, and
                // the call is skipped when the first check fails.
                applyPaletteBackground();
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Loads the pack thumbnail with Glide as a bitmap at high priority. The view stays invisible
     * until a bitmap arrives, and applyThumbnail then decides what to show.
     */
    private void loadThumbnail(final CatalogItem item)
    {
        try {
            if (thumbnailView != null) {
                thumbnailView.setVisibility(View.INVISIBLE);

                // Utility.getBestThumbnailPath picks the path from the item's resolved image path
                // using the fixed size arguments given here.
                Glide.with(this)
                        .load(Utility.getBestThumbnailPath(this, item.resolveImagePath(this, true, true), 749, 504))
                        .asBitmap()
                        .priority(Priority.HIGH)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                thumbnailView.setVisibility(View.INVISIBLE);

                                // Returning true tells Glide the listener handled the result, so
                                // Glide itself does not set anything on the view.
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // A bitmap that arrives after the screen started leaving is
                                // ignored, and the view stays invisible.
                                if (!navigating) {
                                    thumbnailView.setVisibility(View.VISIBLE);
                                    applyThumbnail(item, resource);
                                }

                                return true;
                            }
                        })
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontAnimate()
                        .into(thumbnailView);
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }
    }

    /**
     * Scales a bitmap to the target size and applies a fixed dark colour overlay, returning the
     * new bitmap. It returns null for a null or recycled source, a failed scale, or any exception.
     */
    private Bitmap createScaledBitmap(Bitmap sourceImage, int targetWidth, int targetHeight)
    {
        try {
            if ((sourceImage != null) && (!sourceImage.isRecycled())) {
                // A target of zero or less on either axis, such as an image view not yet laid out,
                // keeps the source dimensions.
                if ((targetWidth <= 0) || (targetHeight <= 0)) {
                    targetWidth = sourceImage.getWidth();
                    targetHeight = sourceImage.getHeight();
                }

                Bitmap scaledBitmap = Utility.scaleBitmap(
                        sourceImage,
                        targetWidth,
                        targetHeight
                );

                if ((scaledBitmap != null) && (!scaledBitmap.isRecycled())) {
                    return Utility.applyColorOverlay(scaledBitmap, 0x99000000, 0);
                }
            }
        }
        catch (Exception e)
        {
            Utility.reportException(e);
        }

        return null;
    }

    /**
     * Reads optional sizes from the puzzle_play theme attributes at fixed indexes and applies them
     * to the buy-now holder weight, the thumbnail height, the header height, the header spacer
     * height, the header bottom padding and the buy-now icon size. Any failure, such as an
     * unexpected layout params type, is reported and the remaining values are skipped.
     */
    private void applyThemeLayout()
    {
        // let's pickup other attributes from theme
        try {
            TypedArray themeAttrs = getTheme().obtainStyledAttributes(StyleAttrs.puzzle_play);
            LinearLayout.LayoutParams bwParams = ((LinearLayout.LayoutParams) buyNowHolder.getLayoutParams());
            // getDimension returns 0 when the attribute is not set, and setLayoutParams is called
            // only for nonzero values.
            bwParams.weight = (int) (themeAttrs.getDimension(
                    14, 0));

            if (bwParams.weight != 0) {
                buyNowHolder.setLayoutParams(bwParams);
            }

            ViewGroup.LayoutParams thumbParams = thumbnailView.getLayoutParams();
            thumbParams.height = (int) (themeAttrs.getDimension(
                    12, 0));

            if (thumbParams.height != 0) {
                thumbnailView.setLayoutParams(thumbParams);
            }

            ViewGroup.LayoutParams headerParams = headerContainer.getLayoutParams();
            headerParams.height = (int) (themeAttrs.getDimension(
                    13, 0));

            if (headerParams.height != 0) {
                headerContainer.setLayoutParams(headerParams);
            }

            ViewGroup.LayoutParams headerSpacerParams = headerTopSpacer.getLayoutParams();
            headerSpacerParams.height = (int) (themeAttrs.getDimension(
                    38, 0));

            if (headerSpacerParams.height != 0) {
                headerTopSpacer.setLayoutParams(headerSpacerParams);
            }

            int headerPadding = (int) (themeAttrs.getDimension(
                    15, 0));

            // Only the header's bottom padding changes; the other three sides keep their current
            // values.
            if (headerPadding != 0) {
                headerHolder.setPadding( headerHolder.getPaddingLeft(),
                                         headerHolder.getPaddingTop(),
                                         headerHolder.getPaddingRight(),
                                         headerPadding);
            }

            ViewGroup.LayoutParams boughtIconParams = buyNowIcon.getLayoutParams();
            boughtIconParams.width = (int) (themeAttrs.getDimension(
                    11, 0));
            boughtIconParams.height = (int) (themeAttrs.getDimension(
                    10, 0));
            // The TypedArray is recycled once all values have been read, before the last nonzero
            // check.
            themeAttrs.recycle();

            // The icon's params are applied only when the width is nonzero, even when only the
            // height came from the theme.
            if (boughtIconParams.width != 0) {
                buyNowIcon.setLayoutParams(boughtIconParams);
            }
        }
        catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * Makes a hidden or gone button visible, with a 400 ms fade-in when animate is true. Buttons
     * that are already visible are left alone.
     */
    private void fadeInButton(CompositeButton button, boolean animate)
    {
        if (button.getVisibility() != View.VISIBLE) {
            if (animate) {
                AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeAnimation.setDuration(400);
                button.startAnimation(fadeAnimation);
                button.setVisibility(View.VISIBLE);
            }
            else button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides a visible view. With animation it fades out over 400 ms and becomes GONE only when the
     * animation ends; without animation it becomes GONE at once. Views that are not visible are
     * left alone.
     */
    private void fadeOutView(final View view, boolean animate)
    {
        if (view.getVisibility() == View.VISIBLE) {
            if (animate) {
                AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setDuration(400);
                view.startAnimation(fadeAnimation);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else view.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces one visible button with a hidden one. Nothing happens unless button1 is visible and
     * button2 is not, so calling it again after a finished swap has no effect.
     */
    private void swapButtons(final CompositeButton button1, final CompositeButton button2, boolean animate)
    {
        if (((button1.getVisibility() == View.VISIBLE) && (button2.getVisibility() != View.VISIBLE))) {
            if (animate) {
                AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setDuration(400);
                button1.startAnimation(fadeAnimation);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        button1.setVisibility(View.GONE);
                        // The second button starts its fade-in only after the first has finished
                        // fading out, so the two never show at the same time.
                        fadeInButton(button2, true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                // Without animation both visibility changes happen at once.
                button1.setVisibility(View.GONE);
                button2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the config dialog for the tapped puzzle, using the same owned, free-pack or free-item
     * rule as onPuzzleSelected.
     */
    private void openConfigDialog(CatalogItem item)
    {
        if ((category.isOwned(true)) || (category.getPrice() == 0) || (item.convertFreeSubscription())) {
            configDialog.setPuzzleItem(item);
            configDialog.show();
        }
    }

    /**
     * Starts the given intent after the delay on the shared handler, using a slide-left
     * transition. A null intent does nothing, and onDestroy cancels a start that is still pending.
     */
    private void startActivityDelayed(final Intent intent, long delay)
    {
        if ((intent != null) && (handler != null)) {
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    // finishAffinity closes this activity together with the activities below it
                    // that share its affinity in the task.
                    ActivityCompat.finishAffinity(PuzzleCategoryActivity_ND.this);
                    // Closes the config dialog once the play activity has been started; a
                    // rewarded start can come before the dialog exists.
                    if (configDialog != null) configDialog.dismissAnimated(false);
                }
            }, delay);
        }
    }

    /**
     * Stops pending work and releases references when the screen is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Utility.logInfo("PuzzleCategoryActivity_ND", "onDestroy");
        // Removing all callbacks cancels the delayed bundle load, delayed activity starts and the
        // delayed button hide together.
        handler.removeCallbacksAndMessages(null);

        if (nextPuzzleView != null) {
            // The next-puzzle view has its pending navigation cancelled and its touch listener
            // removed before the reference is dropped.
            nextPuzzleView.cancelPendingNavigation();
            nextPuzzleView.setOnTouchListener(null);
            nextPuzzleView = null;
        }

        // Glide's in-memory cache is cleared here, which frees the bitmaps held for this screen's
        // thumbnails.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // navigating is set after the superclass handling so that thumbnail callbacks still
        // arriving leave the view alone; the activity then finishes with a slide-right transition.
        navigating = true;
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    /**
     * Retry requests from the grid do nothing on this screen.
     */
    @Override
    public void onPuzzleRetry(final CatalogItem item)
    {

    }

    /**
     * Info requests from the grid do nothing on this screen.
     */
    @Override
    public void onPuzzleInfo(final PuzzleEntry puzzle)
    {

    }

    /**
     * AdManager calls this with a reward that was earned earlier; it is passed straight to
     * processRewardedVideo.
     */
    @Override
    public void onPendingReward(String action, final Intent intent, int reward) {
        Utility.logInfo("PuzzleCategoryActivity_ND", "onRewardedVideoPendingReward");
        processRewardedVideo(action, intent, reward);
    }
}
