/*
 * Runs the home screen that lists catalog sections and routes taps on them to the other screens.
 * onCreate only prepares the RecyclerView; 300 ms later setupSections builds the adapter from
 * PlayerProfile's entries and registers this activity as profile listener and pending-reward
 * listener, and showHomeExtras drives the frame extras and the hints. Profile change callbacks
 * rebuild the whole adapter through reloadSections, while taps arrive through the
 * PuzzleClickListener methods. All delayed work shares one handler, which onDestroy empties before
 * the profile listener is removed. listAdapter and configDialog stay null until their asynchronous
 * setup finishes, and most methods check for that.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ads.AdManager;
import app.game.GameActivity;
import app.puzzle.listitem.PuzzleClickListener;
import app.puzzle.listitem.PuzzleListVerticalAdapter;
import app.puzzle.listitem.PuzzleRowViewHolder;
import app.puzzle.listitem.PuzzleViewHolder;
import app.puzzle.listitem.SortOrder;
import app.puzzles.CatalogItem;
import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleEntry;
import app.util.AppPreferences;
import app.util.DataCache;
import app.util.Utility;
import challenges.ChallengeManager;
import dialogs.ChoiceDialog;
import dialogs.PuzzleConfigDialog;
import dialogs.SortDialog;
import tek.games.net.jigsawpuzzle.R;

/**
 * Home screen: the puzzle catalogue in the app's themed frame (title bar, coins, stars, menu).
 * Its body is the vertical list of catalog sections, each a row of packs and puzzles.
 */
public class PuzzleListActivity extends GameActivity
        implements PuzzleClickListener,
                   PlayerProfile.PuzzleManagerListener,
                   AdManager.PendingRewardCallback {

    /**
     * Every delayed step (setup, highlight passes, hints, play start, reloads) is posted here, so
     * the single removeCallbacksAndMessages(null) in onDestroy cancels all of them at once.
     */
    final Handler handler = new Handler();

    private RecyclerView sectionList;
    private LinearLayoutManager layoutManager;
    /**
     * Stays null until setupSections succeeds; sortPuzzles, reloadSections, onResume and
     * onConfigurationChanged treat null as "not built yet" and do nothing.
     */
    private PuzzleListVerticalAdapter listAdapter;
    /**
     * Assigned only from the ConfigListener callback in showConfiguration, so until that callback
     * fires, tapping a single puzzle does nothing.
     */
    private PuzzleConfigDialog configDialog;
    /**
     * Non-null while a delete confirmation is open, which keeps onPuzzleRetry from stacking a
     * second dialog.
     */
    private ChoiceDialog deleteDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity is not ready, no layout is set and nothing is posted, so
        // listAdapter stays null and the lifecycle hooks below skip their work.
        if (!isReady()) {
            return;
        }
        super.setContentView(R.layout.activity_puzzle_list);
        super.setBackStackVisibility(View.GONE);
        super.showLoadingIndicator(View.INVISIBLE);
        sectionList = findViewById(R.id.puzzleSectionsList);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        sectionList.setLayoutManager(layoutManager);
        sectionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Highlighting runs once scrolling stops, not on every frame of a scroll, so it
                // only touches rows that have settled on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    highlightVisibleRows();
                }
            }
        });
        // The list is built 300 ms after creation, as on the other catalog screens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupSections();
                showHomeExtras(getIntent().getExtras());
            }
        }, 300L);
    }

    /**
     * Rows are built from every section of the profile's catalog; the saved sort order is applied.
     */
    private void setupSections() {
        try {
            // Without a loaded profile nothing is built and no listener is registered, so later
            // profile callbacks cannot reach this screen either.
            if (PlayerProfile.isProfileLoaded()) {
                PlayerProfile.getInstance().addListener(PuzzleListActivity.this);
                // The two screen dimensions are assigned by orientation: for a returned {1920,
                // 1080}, landscape gives width 1920 and height 1080, and portrait swaps them to
                // width 1080 and height 1920.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                int[] screenSize = Utility.getScreenSize(this);
                int width = landscape ? screenSize[0] : screenSize[1];
                int height = landscape ? screenSize[1] : screenSize[0];
                listAdapter = new PuzzleListVerticalAdapter(loadSections(), SortDialog.getSavedOrder(this), width, height, this, this);
                sectionList.setAdapter(listAdapter);
                hideLoadingIndicator(View.VISIBLE);
                showConfiguration();
                if (AdManager.hasInstance()) {
                    AdManager.getInstance().setPendingRewardListener(PuzzleListActivity.this);
                }
                // A second highlight pass comes 2 s after the adapter is set, because highlighting
                // only reaches rows that already have bound view holders and no scroll event has
                // happened yet.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightVisibleRows();
                    }
                }, 2000L);
            }
        } catch (Exception e) {
            // Any failure during setup is only reported; the screen then keeps whatever was built
            // before the exception.
            Utility.reportException(e);
        }
    }

    private ArrayList<PuzzleEntry> loadSections() {
        ArrayList<PuzzleEntry> sections = PlayerProfile.getInstance().getEntries(false);
        // A null catalog becomes an empty list, so the adapter is never constructed with null.
        return (sections != null) ? sections : new ArrayList<PuzzleEntry>();
    }

    /**
     * Rebuilds the rows after the catalog changed (update from the server, deleted or paused games).
     */
    private void reloadSections() {
        // The rebuild is posted rather than run inline, so it executes on the handler's thread and
        // is dropped if onDestroy clears the handler first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh adapter replaces the old one instead of updating it, using the same
                // orientation-based size and the saved sort order as setupSections.
                if (listAdapter != null && PlayerProfile.isProfileLoaded()) {
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    int[] screenSize = Utility.getScreenSize(PuzzleListActivity.this);
                    listAdapter = new PuzzleListVerticalAdapter(loadSections(), SortDialog.getSavedOrder(PuzzleListActivity.this),
                            landscape ? screenSize[0] : screenSize[1], landscape ? screenSize[1] : screenSize[0],
                            PuzzleListActivity.this, PuzzleListActivity.this);
                    sectionList.setAdapter(listAdapter);
                }
            }
        });
    }

    /**
     * Lets one thumbnail of every visible row start flipping.
     */
    private void highlightVisibleRows() {
        if (layoutManager == null || sectionList == null) {
            return;
        }
        // The last visible position is read again on each pass. When nothing is visible the first
        // position is -1 and the loop ends at once; with first 2 and last 4, rows 2, 3 and 4 are
        // each given their own position.
        for (int i = layoutManager.findFirstVisibleItemPosition(); i >= 0 && i <= layoutManager.findLastVisibleItemPosition(); i++) {
            RecyclerView.ViewHolder holder = sectionList.findViewHolderForAdapterPosition(i);
            // Holders that are not yet bound come back null and fail the instanceof check, as do
            // rows of any other holder type.
            if (holder instanceof PuzzleRowViewHolder) {
                ((PuzzleRowViewHolder) holder).highlightRandomVisible(i);
            }
        }
    }

    /**
     * The parts of the frame only the home screen drives: interstitial after a game, booster, sale,
     * reward center, season and the hints.
     */
    private void showHomeExtras(Bundle extras) {
        try {
            // The interstitial needs all of these: the launching intent's showInterstitialAd flag,
            // an existing AdManager, and a player who is not ad-free.
            if (extras != null && extras.getBoolean("showInterstitialAd", false) && AdManager.hasInstance()
                    && !PlayerProfile.getInstance(this).isAdFree()) {
                AdManager.getInstance().showInterstitial(this);
            }
            updateScoreBooster(true);
            updateSaleButton();
            updateRewardCenter();
            playSeasonalAnimation();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHints();
                }
            }, 1500L);
        } catch (Exception e) {
            Utility.reportException(e);
        }
    }

    /**
     * A completed challenge waits in the rewards screen: the reward button leads there.
     */
    private void updateRewardCenter() {
        // The first argument to updateReturningReward is 0 when a completed challenge waits and 1
        // otherwise, and only the waiting case starts the heartbeat animation.
        boolean rewardWaiting = ChallengeManager.getInstance(this).hasCompletedChallenge(true);
        updateReturningReward(rewardWaiting ? 0 : 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAchievements();
            }
        }, true, false);
        if (rewardWaiting) {
            startHeartbeatAnimation();
        }
    }

    /**
     * At most one hint per visit, each a limited number of times: welcome (first starts), then the
     * challenge hint (until the rewards screen was opened, which sets its count to 100), then login.
     */
    private void showHints() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        int usageCounter = prefs.getInt("appUsageCounter", 0);
        int welcomeHintCount = prefs.getInt("startPlayingWelcomeHintCount", 0);
        // During the first three uses, while the welcome hint has been shown fewer than 2 times,
        // this branch returns even if no hint appears, so the challenge and login hints cannot
        // show then.
        if (usageCounter <= 3 && welcomeHintCount < 2) {
            // the first row that shows a puzzle (an empty "My Puzzles" row has none)
            PuzzleViewHolder cell = null;
            // The number of attached child views is used as the upper bound on adapter positions,
            // and the search stops at the first row that has a thumbnail holder at index 0.
            for (int position = 0; sectionList != null && cell == null && position < sectionList.getChildCount(); position++) {
                RecyclerView.ViewHolder row = sectionList.findViewHolderForAdapterPosition(position);
                cell = (row instanceof PuzzleRowViewHolder) ? ((PuzzleRowViewHolder) row).findThumbnailHolder(0) : null;
            }
            // Counts rise only when the show call reports success: a welcome count of 1 becomes 2
            // after a shown hint, and the welcome branch is then closed for good.
            if (cell != null && showWelcomeHint(cell.itemView, 0, 4000)) {
                prefs.putString("startPlayingWelcomeHintCount", String.valueOf(welcomeHintCount + 1));
            }
            return;
        }
        int challengeHintCount = prefs.getInt("readyForChallengeHintCount", 0);
        if (challengeHintCount < 3 && ChallengeManager.getInstance(this).hasCompletedChallenge(false)) {
            if (showChallengeHint(0, 4000)) {
                prefs.putString("readyForChallengeHintCount", String.valueOf(challengeHintCount + 1));
            }
            return;
        }
        int loginHintCount = prefs.getInt("loginToProtectCoinsHintCount", 0);
        // The login hint needs more than five uses, so with a usage counter of 4 or 5 and no
        // challenge hint due, no hint is shown on that visit.
        if (loginHintCount < 3 && usageCounter > 5 && !PlayerProfile.getInstance(this).isSignedIn()) {
            if (showLoginHint(0, 4000)) {
                prefs.putString("loginToProtectCoinsHintCount", String.valueOf(loginHintCount + 1));
            }
        }
    }

    /**
     * Asks for the order of the items in the sections (settings menu, More, Sort).
     */
    public void sortPuzzles() {
        new SortDialog(this, new SortDialog.SortListener() {
            @Override
            public void onOrderSelected(SortOrder order) {
                if (listAdapter != null) {
                    // Reorders the current adapter in place and redraws it, whereas reloadSections
                    // builds from SortDialog.getSavedOrder.
                    listAdapter.applySortOrder(order);
                    listAdapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    private void showConfiguration() {
        // Only asks for a dialog while none exists; the instance arrives later through
        // onConfigured.
        if (configDialog == null) {
            PuzzleConfigDialog.showConfigDialogDefault(PuzzleListActivity.this, new PuzzleConfigDialog.PuzzleStartListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onStart(Intent config) {
                    // Whatever target the config intent carries is replaced by PuzzlePlayActivity
                    // before it is started with the usual 300 ms delay.
                    config.setClass(PuzzleListActivity.this, PuzzlePlayActivity.class);
                    startPlayAfterDelay(config, 300L);
                }
            }, new PuzzleConfigDialog.ConfigListener() {
                @Override
                public void onConfigured(PuzzleConfigDialog dialog) {
                    PuzzleListActivity.this.configDialog = dialog;
                }
            });
        }
    }

    private void startPlayAfterDelay(final Intent puzzlePlayIntent, long delay) {
        if (puzzlePlayIntent != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(puzzlePlayIntent);
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                    // finishAffinity closes this screen and the activities below it in the task,
                    // so back from the play screen does not return here. The config dialog is then
                    // closed without animation.
                    ActivityCompat.finishAffinity(PuzzleListActivity.this);
                    if (configDialog != null) configDialog.dismissAnimated(false);
                }
            }, delay);
        }
    }

    @Override
    public void onPuzzleSelected(CatalogItem selected) {
        // A puzzle with no sub-items opens the config dialog only when that dialog exists and the
        // item is owned or free; otherwise the tap is ignored. Items with sub-items open the
        // category screen with the item as JSON and its cached overlay colour.
        if (selected.getSubItems().size() == 0) {
            if (configDialog != null && (selected.isOwned(true) || selected.getPrice() == 0)) {
                configDialog.setPuzzleItem(selected);
                configDialog.show();
            }
        } else {
            Intent intent = new Intent(PuzzleListActivity.this, PuzzleCategoryActivity_ND.class);
            intent.putExtra("PuzzleListSectionItem", selected.toJsonString());
            intent.putExtra("paletteColor", DataCache.getInstance(this).getOverlayColor(selected.getUuid()));
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    @Override
    public void onPuzzleInfo(PuzzleEntry section) {
        Intent intent;
        // The history section, matched ignoring case, gets its own screen and no extras; every
        // other section is passed by its UUID.
        if (section.getUuid().equalsIgnoreCase(PlayerProfile.HISTORY_SECTION_UUID)) {
            intent = new Intent(PuzzleListActivity.this, PuzzleHistoryActivity_ND.class);
        } else {
            intent = new Intent(PuzzleListActivity.this, PuzzleSectionActivity_ND.class);
            intent.putExtra("SectionUUID", section.getUuid());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
    }

    @Override
    public void onPuzzleRetry(final CatalogItem currentItem) {
        // Only deletable items get a confirmation, and only when the profile is loaded and no
        // confirmation is already open.
        if (currentItem.isDeletable() && PlayerProfile.isProfileLoaded() && deleteDialog == null) {
            deleteDialog = new ChoiceDialog(PuzzleListActivity.this, true, new ChoiceDialog.ChoiceDialogListener() {
                @Override
                public void onChoiceSelected(String option) {
                    if (deleteDialog != null) {
                        // Only the "Positive" choice deletes; any choice then closes the dialog
                        // and clears the field, and onDismissed clears it too so that a new
                        // confirmation can open later.
                        if (option.equalsIgnoreCase("Positive")) {
                            PlayerProfile.getInstance().deleteItem(currentItem.getUuid());
                        }
                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                }

                @Override
                public void onDismissed() {
                    deleteDialog = null;
                }
            });
            deleteDialog.configure(R.string.please_confirm, R.drawable.ic_highlight_off_white_48dp,
                    R.string.agree_to_delete_list_item, R.string.yes_sure,
                    R.drawable.ic_check_gold_48dp,
                    R.string.cancel, R.drawable.ic_clear_white_48dp, -1, -1);
            deleteDialog.show();
        }
    }

    @Override
    public void onPendingReward(String type, Intent puzzlePlayIntent, int coins) {
        // Coin rewards are added only with a loaded profile and a positive amount, and the status
        // bar is then refreshed. A puzzle reward needs an intent and starts play the same way as
        // the config dialog does.
        if (type != null && type.equalsIgnoreCase("COIN_REWARD")) {
            if (PlayerProfile.isProfileLoaded() && coins > 0) {
                PlayerProfile.getInstance().addCoins(coins);
                refreshStatus(true);
            }
        } else if (type != null && type.equalsIgnoreCase("PUZZLE_REWARD") && puzzlePlayIntent != null) {
            puzzlePlayIntent.setClass(PuzzleListActivity.this, PuzzlePlayActivity.class);
            startPlayAfterDelay(puzzlePlayIntent, 300L);
        }
    }

    @Override
    public void onSectionChanged(String sectionId, int position, int difference) {
        // Each of the four profile callbacks ignores its arguments and rebuilds the full list.
        reloadSections();
    }

    @Override
    public void onSectionAdded(String sectionId, int position, int difference) {
        reloadSections();
    }

    @Override
    public void onSectionRemoved(String sectionId, int position, int difference) {
        reloadSections();
    }

    @Override
    public void onMajorChange() {
        reloadSections();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before setup has built the adapter, resuming updates nothing, because the delayed setup
        // calls showHomeExtras itself.
        if (listAdapter != null) {
            updateScoreBooster(true);
            updateRewardCenter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listAdapter != null) {
            // The adapter is told the new orientation and then fully redrawn.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                listAdapter.refreshIfLandscape(this);
            } else {
                listAdapter.refreshIfPortrait(this);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending runnable so no setup, hint or play start runs on a destroyed
        // screen, then unregisters from the profile if it is loaded.
        handler.removeCallbacksAndMessages(null);
        if (PlayerProfile.isProfileLoaded()) {
            PlayerProfile.getInstance().removeListener(PuzzleListActivity.this);
        }
    }

    /**
     * This screen is the task root: back asks whether to leave the app.
     */
    @Override
    public void onBackPressed() {
        // With the settings menu present, back shows its exit dialog instead of closing the
        // screen.
        if (settingsMenuFragment != null) {
            settingsMenuFragment.showExitDialog(false, true);
        } else {
            super.onBackPressed();
        }
    }
}
