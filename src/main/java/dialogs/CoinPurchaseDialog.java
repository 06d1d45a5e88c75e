/*
 * Asks the player to confirm spending coins, or, when the loaded profile holds too few, offers
 * getting more coins and possibly other puzzles instead. show builds the dialog, loads its layout
 * asynchronously, wires the views in setupViews and then passes the dialog to onReady. The caller
 * then runs checkAndShow, which gathers alternative puzzles through loadOtherPuzzles and, on the
 * UI thread, lets showPurchaseOptions pick one of three layouts. Each button logs an event and
 * reports to the CoinPurchaseEvents listener, but the buttons themselves do not close the dialog;
 * cancel and dismiss both report onDismissed.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import app.util.Utility;

public class CoinPurchaseDialog extends SlideDownDialog {
    /**
     * Callbacks from the dialog's buttons and from closing; this dialog passes null as the puzzle
     * to onPurchaseConfirmed, together with the coin count it was shown with.
     */
    public interface CoinPurchaseEvents {
        void onPurchaseConfirmed(CatalogItem puzzle, int coins);
        void onPurchaseRefused();
        void onNotEnoughCoins();
        void onOtherPuzzlesSelected(ArrayList<CatalogItem> puzzles);
        void onDismissed();
    }
    /**
     * Receives the dialog once its layout has loaded and its views are wired, which is the
     * earliest point at which checkAndShow may be called.
     */
    public interface CoinPurchaseDialogCallback {
        void onReady(CoinPurchaseDialog dialog);
    }
    private LabelView titleLabel;
    private ImageView icon;
    private LabelView questionLabel;
    private CompositeButton confirmButton;
    private CompositeButton refuseButton;
    private CompositeButton playOtherPuzzlesButton;
    private CompositeButton getMoreCoinsButton;
    private CompositeButton closeButton;
    /**
     * May be null; every call on it is guarded.
     */
    private CoinPurchaseEvents listener;

    private CoinPurchaseDialog(Context context, CoinPurchaseEvents listener) {
        super(context, 100L, true, true, false, true);
        this.listener = listener;
    }

    /**
     * The views are looked up only inside the layout callback and only when callback is non-null,
     * so without a callback the view fields stay null and showPurchaseOptions cannot run.
     */
    public static void show(Context context, final CoinPurchaseEvents listener, final CoinPurchaseDialogCallback callback) {
        final CoinPurchaseDialog dialog = new CoinPurchaseDialog(context, listener);
        dialog.setContentLayoutAsync(R.layout.dialog_puzzle_purchase_confirmation, new ResultCallback() {
            @Override
            public void onResult(Object of) {
                if (callback != null) {
                    dialog.setupViews();
                    callback.onReady(dialog);
                }
            }
        });
    }

    private void setupViews() {
        // The window params are edited and then written back with setAttributes, which is what
        // applies the centred gravity and the fixed width from the dimension resource.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int)getContext().getResources().getDimension(R.dimen.default_dialog_width_dp);
        getWindow().setAttributes(params);

        titleLabel = findViewById(R.id.txtDialogTitle);
        icon = findViewById(R.id.imgDialogTitle);
        questionLabel = findViewById(R.id.txtDialogQuestion);
        confirmButton = findViewById(R.id.btnConfirmPurchase);
        refuseButton = findViewById(R.id.btnRefusePurchase);
        getMoreCoinsButton = findViewById(R.id.btnGetMoreCoins);
        playOtherPuzzlesButton = findViewById(R.id.btnPlayOtherPuzzles);
        closeButton = findViewById(R.id.btnClose);

        // Close and refuse log the same "user_refused" action and both call onPurchaseRefused. The
        // confirm and play-other buttons are wired later in showPurchaseOptions, because their
        // handlers need the coin count and the puzzle list.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("action", "user_refused");
                Utility.logEvent(getContext(), "coin_purchase", extras);
                if (listener != null) {
                    listener.onPurchaseRefused();
                }
            }
        });
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("action", "user_refused");
                Utility.logEvent(getContext(), "coin_purchase", extras);
                if (listener != null) {
                    listener.onPurchaseRefused();
                }
            }
        });
        // showPurchaseOptions makes this button visible only in the two not-enough-coins layouts;
        // it logs "not_enough_coins" before reporting onNotEnoughCoins.
        getMoreCoinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("action", "not_enough_coins");
                Utility.logEvent(getContext(), "coin_purchase", extras);
                if (listener != null) {
                    listener.onNotEnoughCoins();
                }
            }
        });
    }

    // hands the callback other puzzles to offer; the list stays empty when they are not needed or too few
    private void loadOtherPuzzles(boolean checkOtherAlso, final int requiredConins, final int minPuzzles, int maxPuzzles, final ResultCallback callback) {
        // Every path hands the callback a non-null ArrayList, either the fetched items or an empty
        // list. This lets checkAndShow's instanceof check pass, and an empty list means no other
        // puzzles are offered.
        try {
            // No fetch happens when the caller did not ask for alternatives or memory is low.
            if (!checkOtherAlso || Utility.isLowMemory()) {
                if (callback != null) callback.onResult(new ArrayList<CatalogItem>());
                return;
            }
            // A player who can pay needs no alternatives, so the fetch is skipped.
            if (canAffordWithoutOthers(requiredConins)) {
                if (callback != null) callback.onResult(new ArrayList<CatalogItem>());
                return;
            }
            // Asks the player profile for up to maxPuzzles items under the "OTHER_PUZZLES_UUID"
            // key; the answer comes back through the nested callback.
            PlayerProfile.getInstance(getContext()).fetchCatalogItems("OTHER_PUZZLES_UUID", maxPuzzles, new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    if (result != null && result instanceof ArrayList) {
                        try {
                            ArrayList<CatalogItem> items = (ArrayList<CatalogItem>) result;
                            // The test is strictly greater than: with the minPuzzles of 3 from
                            // checkAndShow, a fetch of 4 items is offered, but a fetch of exactly
                            // 3 becomes an empty list.
                            if (items.size() > minPuzzles) {
                                if (callback != null) callback.onResult(items);
                            } else {
                                if (callback != null) callback.onResult(new ArrayList<CatalogItem>());
                            }
                        } catch (Exception e) {
                            // A failure while reading the result is reported and still answered
                            // with an empty list, so the caller gets an answer either way.
                            Utility.reportException(e);
                            if (callback != null) callback.onResult(new ArrayList<CatalogItem>());
                        }
                    } else if (callback != null) {
                        callback.onResult(new ArrayList<CatalogItem>());
                    }
                }
            });
        } catch (Exception e) {
            Utility.reportException(e);
            if (callback != null) callback.onResult(new ArrayList<CatalogItem>());
        }
    }

    /**
     * An unloaded profile is treated as unable to pay. Otherwise the check is inclusive, so a cost
     * of 50 with exactly 50 coins counts as affordable.
     */
    private boolean canAffordWithoutOthers(int coins) {
        return PlayerProfile.isProfileLoaded() && coins <= PlayerProfile.getInstance().getCoins();
    }

    /**
     * Must run on the UI thread after setupViews, because it changes views; otherPuzzles must not
     * be null when the player cannot pay. Affordable shows confirm and refuse in a medium dialog.
     * Unaffordable with alternatives shows get-more-coins and play-other in a large one.
     * Unaffordable without them shows get-more-coins and refuse.
     */
    final void showPurchaseOptions(final ArrayList<CatalogItem> otherPuzzles, final int coins, int unitResId) {
        String txt;
        if (canAffordWithoutOthers(coins)) {
            txt = getContext().getResources().getString(R.string.would_you_spend_some_of_your_coins);
            icon.setImageResource(R.drawable.ic_help_outline_white_48dp);
            titleLabel.setText(R.string.please_confirm);
            getMoreCoinsButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            playOtherPuzzlesButton.setVisibility(View.GONE);
            refuseButton.setVisibility(View.VISIBLE);
            super.applySizeClass(DialogSize.MEDIUM);
        } else {
            if (otherPuzzles.size() > 0) {
                txt = getContext().getResources().getString(R.string.would_you_like_to_get_more_coins_or_play_others);
                icon.setImageResource(R.drawable.ic_priority_high_white_48dp);
                titleLabel.setText(R.string.not_enough_coins);
                getMoreCoinsButton.setVisibility(View.VISIBLE);
                playOtherPuzzlesButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                refuseButton.setVisibility(View.GONE);
                super.applySizeClass(DialogSize.LARGE);
            } else {
                txt = getContext().getResources().getString(R.string.would_you_like_to_get_more_coins);
                icon.setImageResource(R.drawable.ic_priority_high_white_48dp);
                titleLabel.setText(R.string.not_enough_coins);
                getMoreCoinsButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                playOtherPuzzlesButton.setVisibility(View.GONE);
                refuseButton.setVisibility(View.VISIBLE);
                super.applySizeClass(DialogSize.LARGE);
            }
            // The shortage is logged only in the two unaffordable layouts.
            logEvent(75, "not_enough_coins_available");
        }

        // The order matters: XX is first wrapped in a colour tag, newlines become HTML breaks, and
        // only then is XX replaced by the count, so the number keeps the colour. With 30 coins and
        // a unit string of "coins", "Spend XX YY?" becomes "Spend <font color=#fad100>30</font>
        // coins?".
        txt = txt.replace("XX", "<font color=#fad100>XX</font>")
                .replace("\n", "<br />")
                .replace("XX", String.valueOf(coins))
                .replace("YY", getContext().getResources().getString(unitResId));
        questionLabel.setText(Utility.fromHtml(txt));
        // Each call replaces the confirm handler, so a click reports the coin count of the latest
        // call rather than an earlier one.
        confirmButton.setOnClickListener(null);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putInt("count", coins);
                extras.putString("action", "confirm_purchase");
                Utility.logEvent(getContext(), "coin_purchase", extras);
                if (listener != null) {
                    listener.onPurchaseConfirmed(null, coins);
                }
            }
        });
        playOtherPuzzlesButton.setOnClickListener(null);
        // The handler hands back the same list this call was given and logs its size.
        playOtherPuzzlesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putInt("count", coins);
                extras.putInt("other_puzzles", otherPuzzles.size());
                Utility.logEvent(getContext(), "try_other_puzzles", extras);
                if (listener != null) {
                    listener.onOtherPuzzlesSelected(otherPuzzles);
                }
            }
        });
    }

    /**
     * Both cancel and dismiss close through super.dismiss and then report onDismissed, so the
     * listener hears the same event whichever way the dialog closes.
     */
    @Override
    public void cancel() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Looks for more than 3 and at most 25 other puzzles, then fills the dialog for the given cost
     * and unit string resource. callback gets true once showPurchaseOptions has run, and false if
     * a step throws.
     */
    public void checkAndShow(final Activity activity, final int coins, final int unitResId, boolean checkOtherAlso, final ResultCallback callback) {
        loadOtherPuzzles(checkOtherAlso, coins, 3, 25, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                try {
                    if (result != null && result instanceof ArrayList) {
                        try {
                            final ArrayList<CatalogItem> otherPuzzles =(ArrayList<CatalogItem>) result;
                            // The puzzle list may arrive on a thread other than the UI thread, so
                            // the view updates are posted with runOnUiThread and callback is
                            // answered from there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        showPurchaseOptions(otherPuzzles, coins, unitResId);
                                        if (callback != null) {
                                            callback.onResult(true);
                                        }
                                    } catch (Exception e) {
                                        Utility.reportException(e);
                                        if (callback != null) {
                                            callback.onResult(false);
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Utility.reportException(e);
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
                } catch (Exception e) {
                    Utility.reportException(e);
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }
}
