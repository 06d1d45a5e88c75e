/*
 * Runs the coin shop from the app's start under Robolectric: the splash, the home list, a tap on
 * the title bar's coins and then the shop screen. setUp() drops the settings singleton, resets the
 * ad manager and sets the usage counter, so every test starts from the same returning player.
 * row() finds a pack by its coin text, showsText() searches the visible view tree, and savePng()
 * writes screenshots under target/screens. The tests check the listed packs and prices, an unpaid
 * purchase, the rewarded video, ads in a puzzle, sale packs, a late reward and the video overlay's
 * callbacks.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ads.AdManager;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import menu.ExitAction;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.AdHocRewardedVideoDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coin shop, billing and ads, run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-xhdpi")
public class InAppPurchaseActivity_NDTest {
    private Context context;

    @Before
    public void setUp() {
        // Releasing the singleton first makes the next getInstance build a new one bound to this
        // test's context.
        if (AppPreferences.isInitialized()) AppPreferences.getInstance(null).release();
        // The ad manager is a singleton too; without the reset, a loaded or watched video could
        // carry over from an earlier test.
        if (AdManager.hasInstance()) AdManager.getInstance().reset(false);
        context = RuntimeEnvironment.getApplication();
        // A returning player: ads start from the second use of the app.
        AppPreferences.getInstance(context).putString("appUsageCounter", "5");
    }

    /**
     * Each round is 50 ms of looper time against 5 ms of real sleep, so background threads get
     * some time to run.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Polls up to 300 rounds, 15 s of looper time, then asserts once more, so a condition that is
     * still false at the end fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(50);
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app, opens home and taps the coins in its title bar. */
    private static InAppPurchaseActivity_ND openShop() throws Exception {
        // The splash's own next-screen intent starts home, as in a real launch.
        Intent next = IntroLoadingActivityTest.runSplash(Robolectric.buildActivity(IntroLoadingActivity.class).setup());
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        idle(500);
        // performClick returns true only when a click listener ran, so this also asserts that the
        // coins panel handles taps.
        assertTrue(home.findViewById(R.id.pnlScoreCoinsHolder).performClick());
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity_ND.class.getName(), intent.getComponent().getClassName());
        InAppPurchaseActivity_ND shop = Robolectric.buildActivity(InAppPurchaseActivity_ND.class, intent).setup().get();
        idle(1000);
        return shop;
    }

    /** The shop row showing the given coin text, e.g. "+1,000". */
    private static View row(InAppPurchaseActivity_ND shop, String coins) {
        // Only rows currently attached to the list are searched, so a pack scrolled out of view
        // yields null just like a missing one.
        RecyclerView list = shop.findViewById(R.id.coinPurchaseItems);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.txtItemCoinCount);
            if (coins.contentEquals(count.getText())) return list.getChildAt(i).findViewById(R.id.pnlItemHolder);
        }
        return null;
    }

    /**
     * Draws the whole window into an ARGB bitmap and stores it as a PNG; the decor view must
     * already have a size, since createBitmap rejects a zero width or height.
     */
    private static void savePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Works recursively: an invisible view hides its whole subtree, and a TextView matches only
     * when its full text equals the given one.
     */
    private static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void shopListsTheCoinPacks() throws Exception {
        InAppPurchaseActivity_ND shop = openShop();
        savePng(shop, "shop-packs.png");
        // Each pair is a row's coin text and its price label; every row must be present and priced
        // exactly so.
        String[][] packs = {{"+1,000", "$0.99"}, {"+3,000", "$2.95"}, {"+5,000", "$4.95"}, {"+10,000", "$8.89"},
                {"+15,000", "$13.35"}, {"+30,000", "$25.25"}};
        for (String[] pack : packs) {
            View row = row(shop, pack[0]);
            assertNotNull(pack[0], row);
            assertEquals(pack[1], ((TextView) row.findViewById(R.id.txtItemPriceTag)).getText().toString());
        }
        // The shop must show neither an offer wall row nor a +150 row.
        assertTrue(row(shop, "Offer wall") == null && row(shop, "+150") == null);
    }

    @Test
    public void buyingAPackWithoutTheStoreEndsUnpaid() throws Exception {
        InAppPurchaseActivity_ND shop = openShop();
        int coins = PlayerProfile.getInstance().getCoins();
        assertTrue(row(shop, "+1,000").performClick());
        idle(1000);
        // The screen's own toast tells that the store is not available.
        assertEquals(shop.getString(R.string.iap_not_ready), ((TextView) shop.findViewById(R.id.lblToastMessage)).getText().toString());
        assertEquals(coins, PlayerProfile.getInstance().getCoins());

        // A purchase that reaches the screen while the store never answered is not credited.
        shop.onPurchaseOrderReceived(new Purchase("{\"orderId\":\"GPA.0\",\"productId\":\"1k_coins_v1\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token\"}", "signature"));
        idle(1000);
        assertEquals(coins, PlayerProfile.getInstance().getCoins());
    }

    @Test
    public void watchingTheRewardedVideoAddsItsCoins() throws Exception {
        InAppPurchaseActivity_ND shop = openShop();
        int coins = PlayerProfile.getInstance().getCoins();
        // The row is looked up by its coin text, +30, which is the size of the video reward
        // checked below.
        View video = row(shop, "+30");
        assertNotNull("the video row shows once an ad is ready", video);
        assertTrue(video.performClick());
        idle(1000);
        assertEquals(coins + 30, PlayerProfile.getInstance().getCoins());
        savePng(shop, "shop-reward.png");
    }

    @Test
    public void bannerAndInterstitialShowInAPuzzle() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(context);
        // Both flags are set before the splash runs, so the app starts with them in place.
        prefs.putString("ignoreAdMobWebViewBug", "true");
        prefs.putString("showInterstitialAds", "true");
        // The device has been up for four hours, longer than the three ad-free hours.
        idle(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        Intent next = IntroLoadingActivityTest.runSplash(Robolectric.buildActivity(IntroLoadingActivity.class).setup());
        Robolectric.buildActivity(PuzzleListActivity.class, next).setup();
        idle(500);

        Intent play = new Intent(context, PuzzlePlayActivity.class);
        // A minimal puzzle item holding only a uuid, which matches puzzleUUID, and a name; the
        // image comes from the tutorial assets.
        play.putExtra("puzzleItem", "{\"uuid\":\"ads-test\",\"name\":\"Ads\"}");
        play.putExtra("puzzleUUID", "ads-test");
        play.putExtra("metaDataPath", "assets/metaData/7x5.json");
        play.putExtra("puzzleImagePath", "assets/templatedData/tutorial_1.jpg");
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        ActivityController<PuzzlePlayActivity> controller = Robolectric.buildActivity(PuzzlePlayActivity.class, play).setup();
        PuzzlePlayActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.adViewBannerHolder);
        // The banner holder must be visible and hold a child; that child is cast to AdView below,
        // so any other type fails with an exception.
        await(() -> banner.getVisibility() == View.VISIBLE && banner.getChildCount() > 0);
        AdView adView = (AdView) banner.getChildAt(0);
        assertTrue("the banner placeholder is filled", adView.getChildCount() > 0);
        savePng(activity, "play-banner.png");
        View decor = activity.getWindow().getDecorView();
        // Before auto-play starts, no interstitial text may be on screen.
        assertFalse(showsText(decor, "Interstitial ad\n(tap to close)"));

        // Near the end of the puzzle the interstitial is shown.
        activity.onMenuAction(ExitAction.AUTO_PLAY);
        await(() -> showsText(decor, "Interstitial ad\n(tap to close)"));
        savePng(activity, "play-ads.png");
        controller.pause().stop().destroy();
    }

    @Test
    public void theSaleButtonOpensTheShopWithTheSalePacks() throws Exception {
        Intent next = IntroLoadingActivityTest.runSplash(Robolectric.buildActivity(IntroLoadingActivity.class).setup());
        // Set after the splash and before home is built, so home reads it on creation.
        AppPreferences.getInstance(context).putString("isSaleTime", "true"); // what the splash's promo stores on a holiday
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, next).setup().get();
        idle(500);
        View sale = home.findViewById(R.id.btnCoinSale);
        assertEquals(View.VISIBLE, sale.getVisibility());
        assertTrue(sale.performClick());
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The sale flag travels to the shop as an intent extra, whose default here is false.
        assertTrue(intent.getBooleanExtra("saleIsOn", false));
        InAppPurchaseActivity_ND shop = Robolectric.buildActivity(InAppPurchaseActivity_ND.class, intent).setup().get();
        idle(1000);
        // During a sale, the 1,500-coin row carries the 99-cent price and the 1,000-coin row is
        // gone.
        assertEquals("$0.99", ((TextView) row(shop, "+1,500").findViewById(R.id.txtItemPriceTag)).getText().toString());
        assertNull(row(shop, "+1,000"));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.imgLeftSaleLogo).getVisibility());
    }

    @Test
    public void aLateRewardArrivesThroughThePendingRewardCallback() throws Exception {
        InAppPurchaseActivity_ND shop = openShop();
        int coins = PlayerProfile.getInstance().getCoins();
        assertTrue(row(shop, "+30").performClick());
        // With the listeners cleared, nothing hears the reward, so the balance must not change
        // yet.
        AdManager.getInstance().clearRewardedListeners(); // the video's callback is gone before its reward comes
        idle(1000);
        assertEquals(coins, PlayerProfile.getInstance().getCoins());

        Robolectric.buildActivity(InAppPurchaseActivity_ND.class).setup(); // a screen that registers for pending rewards
        idle(1000);
        // The pending reward is credited once that second shop screen is up.
        assertEquals(coins + 30, PlayerProfile.getInstance().getCoins());
    }

    @Test
    public void theVideoOverlayReportsTheWatchRequestAndTheCollectedCoins() throws Exception {
        InAppPurchaseActivity_ND shop = openShop();
        // The overlay is built by hand with a null second argument and added to the content view,
        // so it is tested without a host layout.
        AdHocRewardedVideoDialog overlay = new AdHocRewardedVideoDialog(shop, null);
        overlay.setVisibility(View.GONE); // as a host's layout holds it until shown
        ((ViewGroup) shop.findViewById(android.R.id.content)).addView(overlay);
        // heard[0] holds the collected quantity and heard[1] the watch request; an array lets the
        // anonymous listener write values that the test reads.
        int[] heard = new int[2];
        overlay.setVideoAvailability(AdHocRewardedVideoDialog.VideoState.LOADED);
        overlay.show(new AdHocRewardedVideoDialog.RewardListener() {
            public void onCoinsCollected(int quantity) { heard[0] = quantity; }
            public void onWatchVideoRequested(int quantity) { heard[1] = quantity; }
            public void showMessage(int messageId) { }
            public void onDismiss() { }
        });
        TextView counter = overlay.findViewById(R.id.lblVideoCounter);
        // The counter starts at 0 of 5 and must step to 1 of 5 after one collect.
        assertEquals("0 of 5", counter.getText().toString());
        idle(500);
        assertTrue(overlay.findViewById(R.id.btnWatchVideo).performClick());
        idle(1000);
        assertEquals(30, heard[1]);
        // After the video is marked watched, the collect tap must report the same 30 coins.
        overlay.setVideoAvailability(AdHocRewardedVideoDialog.VideoState.WATCHED);
        assertTrue(overlay.findViewById(R.id.btnCollectCoins).performClick());
        assertEquals(30, heard[0]);
        assertEquals("1 of 5", counter.getText().toString());
        savePng(shop, "shop-video-overlay.png");
    }
}
