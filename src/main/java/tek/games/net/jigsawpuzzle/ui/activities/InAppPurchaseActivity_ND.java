/*
 * Runs a coin store screen: it builds a fixed catalog of free and paid coin packs (a regular or a
 * sale set, chosen by an intent extra), shows it in a grid, and connects it to in-app billing and
 * rewarded-video ads. Tapping a paid pack starts the billing flow. Purchases that BillingManager
 * reports back are matched to the catalog by product ID, checked on a server through CdnConfig,
 * then credited to the PlayerProfile, consumed and celebrated with a coin animation. The video
 * pack instead shows a rewarded ad and credits coins when the video was watched or a pending
 * reward arrives. The shared products list drives everything, so it must be built before the views
 * and billing are set up.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ads.AdManager;

import app.game.GameActivity;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import app.util.Utility;

import billing.BillingManager;

import app.api.CdnConfig;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CoinPurchaseAdapter;
import tek.games.net.jigsawpuzzle.ui.components.CoinPurchaseItem;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.CoinPurchaseListener;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class InAppPurchaseActivity_ND extends GameActivity implements BillingManager.BillingListener, CoinPurchaseListener, AdManager.PendingRewardCallback {

   /**
    * Filled once by buildProductList. The adapter, the billing ID list, purchase matching and the
    * video-tile toggle all read this same list, so its order is also the grid order.
    */
   private List<CoinPurchaseItem> products = new ArrayList<>();
   private PlayerProfile userProgress;
   private BillingManager billingManager;

   /**
    * Turned on only in onSkuDetailsReceived, once the manager reports ready, and turned off in
    * onDestroy. While it is false, handlePurchase rejects purchases and onPackageSelected refuses
    * to start a paid flow.
    */
   private boolean billingReady = false;
   /**
    * Set when a verified purchase is credited. Together with exitPromptShown it lets onBackPressed
    * offer a login dialog once to a player who is not signed in.
    */
   private boolean hasPurchased = false;
   private boolean exitPromptShown = false;

   private RecyclerView productList;
   private LabelView versionLabel;
   private CoinPurchaseAdapter productAdapter;
   private CompositeButton restoreButton;

   private GridLayoutManager layoutManager;
   private ImageView leftSaleLogo;
   private ImageView rightSaleLogo;

   private AdManager adManager;
   /**
    * Delays UI work after purchases and rewards, and delays setup in onCreate.
    */
   private final Handler handler = new Handler();

   /**
    * Counts rewarded ads that finished loading and were ready. loadRewardedAd only requests while
    * the count is at most 5, so after six successful loads the count reaches 6 and requests stop
    * until onDestroy resets it.
    */
   private int adLoadAttempts = 0;

   /**
    * Passes every catalog product ID, including the free entries, together with the stored user ID
    * to a new BillingManager, with this activity as listener. If products were not built first,
    * the manager receives an empty ID list.
    */
   private void initBilling(){
      String userId = AppPreferences.getInstance(this).getUserId();
      List<String> productIds = new ArrayList<>();

      for(CoinPurchaseItem purchaseItem : products){
         productIds.add(purchaseItem.getProductId());
      }
      billingManager = new BillingManager();
      billingManager.init(this, productIds, userId, this);
   }

   /**
    * Appends to products and does not clear it. The regular store adds three free entries and
    * seven paid packs. A sale adds only the video entry plus seven sale packs with their own
    * product IDs. The price strings are display defaults; onSkuDetailsReceived later passes store
    * prices to updateDetails for the IDs the store returns.
    */
   private void buildProductList(boolean saleIsOn){
      String freeText;
      String value = "+" + String.valueOf(30);
      String price = String.valueOf(500);
      int priceIndex = 0;

      freeText = getResources().getString(R.string.free).toUpperCase();

      if(!saleIsOn) {
         // The video entry's ID is the one setRewardVideoEnabled and onPackageSelected look for,
         // so the string must match there.
         products.add(new CoinPurchaseItem("free_coins_reward_video", value, 30, false, R.drawable.gold_coin_1_3_video, priceIndex, freeText, false));
         products.add(new CoinPurchaseItem("free_coins_app_install", "Offer wall", 30, false, R.drawable.gold_coin_1_3_google_play, priceIndex, freeText, false));
         products.add(new CoinPurchaseItem("free_coins_facebook_share", "+150", 150, false, R.drawable.gold_coin_1_3_facebook, priceIndex, freeText, false));

         products.add(new CoinPurchaseItem("1k_coins_v1", "+1,000", 1000, false, R.drawable.gold_coin_1k, priceIndex, "$0.99", true));
         products.add(new CoinPurchaseItem("3k_coins_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, priceIndex, "$2.95", true));
         products.add(new CoinPurchaseItem("5k_coins_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, priceIndex, "$4.95", true));
         products.add(new CoinPurchaseItem("10k_coins_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, 10, "$8.89", true));
         // The featured flag is true for the 15k, 30k and 50k packs, and onPurchaseGranted credits
         // those through addCoinsAndDisableAds.
         products.add(new CoinPurchaseItem("15k_coins_no_ads_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, 10, "$13.35", true));
         products.add(new CoinPurchaseItem("30k_coins_no_ads_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, 15, "$25.25", true));
         products.add(new CoinPurchaseItem("50k_coins_no_ads_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, 20, "$39.59", true));
      }else{
         // During a sale the video entry advertises 50 coins instead of 30.
         value = "+" + String.valueOf(50);
         price = String.valueOf(750);
         priceIndex = 100;

         products.add(new CoinPurchaseItem("free_coins_reward_video", value, 50, false, R.drawable.gold_coin_1_3_video, priceIndex, freeText, false));

         priceIndex = 40;
         products.add(new CoinPurchaseItem("1.5k_coins_sale_v1", "+1,500", 1500, false, R.drawable.gold_coin_1k, priceIndex, "$0.99", true));
         products.add(new CoinPurchaseItem("3k_coins_sale_v1", "+3,000", 3000, false, R.drawable.gold_coin_3k, priceIndex, "$1.89", true));
         products.add(new CoinPurchaseItem("5k_coins_sale_v1", "+5,000", 5000, false, R.drawable.gold_coin_5k, priceIndex, "$2.99", true));
         products.add(new CoinPurchaseItem("10k_coins_sale_v1", "+10,000", 10000, false, R.drawable.gold_coin_10k, priceIndex, "$4.99", true));
         products.add(new CoinPurchaseItem("15k_coins_no_ads_sale_v1", "+15,000", 15000, true, R.drawable.gold_coin_15k, priceIndex, "$7.99", true));
         products.add(new CoinPurchaseItem("30k_coins_no_ads_sale_v1", "+30,000", 30000, true, R.drawable.gold_coin_30k, priceIndex, "$14.99", true));
         products.add(new CoinPurchaseItem("50k_coins_no_ads_sale_v1", "+50,000", 50000, true, R.drawable.gold_coin_50k, priceIndex, "$22.99", true));
      }

   }

   /**
    * Requests a rewarded video only while an ad manager exists (onDestroy nulls it) and the load
    * limit has not been reached. The listener shows the video tile when an ad has loaded and is
    * ready, and hides it when loading fails or an ad opens, so the tile cannot be tapped again
    * during playback.
    */
   private void loadRewardedAd(){
      try{
         if(adManager != null && products != null && adLoadAttempts <= 5){
            adManager.loadRewardedVideoAd(this, new AdManager.AdStateListener() {
               @Override
               public void onAdLoaded() {
                  if(adManager != null && adManager.isRewardedReady()){
                     setRewardVideoEnabled(true);
                     adLoadAttempts += 1;
                  }
               }

               @Override
               public void onAdFailed() {
                  setRewardVideoEnabled(false);
               }

               @Override
               public void onAdOpened() {
                  setRewardVideoEnabled(false);
               }
            });
         }
      }catch (Exception ex){
         Utility.reportException(ex);
      }
   }

   /**
    * Credits the pack's coins, marks hasPurchased and consumes the purchase immediately for every
    * granted purchase. consumePurchase only decides whether a thank-you toast and the animation
    * run inside the delayed block.
    */
   private void onPurchaseGranted(CoinPurchaseItem product, Purchase purchase, boolean consumePurchase, boolean isPastPurchase, ResultCallback resultCallback){
      int coinCount = product.getCoins();

      if(product.isFeatured()){
         userProgress.addCoinsAndDisableAds(coinCount);
         Utility.setAnalyticsUserProperty(this, "purchased_ads_free", "true");
      }else{
         userProgress.addCoins(coinCount);
      }

      hasPurchased = true;

      //purchase flow completed, consume the purchase
      billingManager.consume(purchase);

      // Feedback runs 100 ms later on the handler. refreshStatus and the result callback run in
      // every case; the toast, click tracking and animation run only when consumePurchase is true.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {

            if(consumePurchase) {

               if(isPastPurchase){
                  showToastByIdFor(R.string.thanks_for_purchase_previous, 3500L);
               }else{
                  showToastByIdFor(R.string.thanks_for_purchase, 3500L);
               }

               trackClick(75L, "coin_purchase");

               // Delay and arc height grow with the pack size. For example, 5,000 coins is above
               // 1,000 but not above 10,000, which gives 850 ms and height 100. 50,000 coins gives
               // 950 ms and 200. 1,000 coins gives 750 ms and 50, because 1,000 is above 100 but
               // not above 1,000.
               long delay = 750;
               //add some visual appeal
               if(coinCount > 10000) {
                  delay += 200;
               }else if(coinCount > 1000){
                  delay += 100;
               }


               int apexHeight = 25;

               if(coinCount > 10000) {
                  apexHeight = 200;
               }else if(coinCount > 1000){
                  apexHeight = 100;
               }else if(coinCount > 100){
                  apexHeight = 50;
               }


               playCoinRewardAnimation(productList, apexHeight, delay, false);
            }

            refreshStatus(true);

            if(resultCallback != null){
               resultCallback.onResult(true);
            }

         }
      }, 100);

      // This line runs right away, before the 100 ms block above.
      Utility.setAnalyticsUserProperty(this, "purchased_paid_item", "true");
   }

   /**
    * Sends the store package name, order ID, device ID, catalog product ID and purchase token to
    * the server check. Only a successful result credits coins, through onPurchaseGranted. Each
    * failure path (a false result, a reported error, or an exception while building the request)
    * gives false to the callback and logs its own event name. The loading indicator and the toasts
    * appear only when consumePurchase is true.
    */
   private void verifyPurchase(final CoinPurchaseItem product, final Purchase purchase, final boolean consumePurchase, final boolean isPastPurchase, final ResultCallback callback) {
      if(consumePurchase) {
         setLoading(true);
      }

      try{
         // Despite the local name, this holds the catalog product ID, which is sent as the fourth
         // argument.
         String packageName = product.getProductId();
         String deviceId = getAndroidDeviceId();
         String orderId = purchase.getOrderId();

         CdnConfig.verifyPurchaseOnServer(purchase.getPackageName(), orderId, deviceId, packageName, purchase.getPurchaseToken(), "", false, new CdnConfig.VerificationCallback() {
            @Override
            public void onVerificationResult(boolean isSuccess) {
               if(consumePurchase) {
                  hideProgress();
               }

               if(isSuccess){
                  onPurchaseGranted(product, purchase, consumePurchase, isPastPurchase, callback);
                  logPurchaseEvent("in_app_billing", "on_product_purchased_success", product);
               }else {
                     if(consumePurchase) {
                        showToastById(R.string.purchase_verification_failed_1);
                     }

                     if(callback != null){
                        callback.onResult(false);
                     }

                     logPurchaseEvent("in_app_billing", "purchase_verification_failed_server", product);
               }
            }

            @Override
            public void onVerificationFailed(Exception exception) {
               if(consumePurchase) {
                  hideProgress();
               }

               if(consumePurchase) {
                  showToastByIdFor(R.string.unable_to_verify_purchase, 6000L);
               }

               if(callback != null){
                  callback.onResult(false);
               }

               logPurchaseEvent("in_app_billing", "purchase_verification_error_server", product);
            }
         });

      }catch(Exception ex){
         Utility.reportException(ex);
         if(consumePurchase) {
            hideProgress();
         }
         if(consumePurchase) {
            showToastByIdFor(R.string.unable_to_verify_purchase, 6000L);
         }
         if(callback != null){
            callback.onResult(false);
         }

         logPurchaseEvent("in_app_billing", "purchase_verification_unexpected_error", product);
      }
   }

   private void handlePurchase(String sku, Purchase purchase, boolean consumePurchase, boolean isPastPurchase, ResultCallback callback) {
      // Rejects the purchase while billing is not ready, so a purchase reported before
      // onSkuDetailsReceived is not credited on this path.
      if (billingReady && sku != null && purchase != null && sku.length() > 0) {
         CoinPurchaseItem product = null;

         //find the package
         for(CoinPurchaseItem prod : products) {
            // Matching ignores case, and the first catalog entry with that ID wins.
            if(sku.equalsIgnoreCase(prod.getProductId())) {
               product = prod;
               break;
            }
         }

         //test purchase on debug devices
         if (Utility.isDebugDevice()) {
            // On debug devices the static test SKU is mapped to a one-coin item, so test purchases
            // go through server verification like real ones.
            if (sku.equalsIgnoreCase("android.test.purchased")) {
               product = new CoinPurchaseItem("android.test.purchased", "1", 1, false, R.drawable.gold_coin_1, 0, "$0.01", true);
            }
         }

         // A SKU that is not in the catalog gets the same rejection as bad input: a toast only
         // when consuming, false to the callback, and a log entry that carries the SKU.
         if(product != null) {
            verifyPurchase(product, purchase, consumePurchase, isPastPurchase, callback);
         }else{
            if(consumePurchase) {
               showToastById(R.string.invalid_product_purchase_1);
            }
            if(callback != null){
               callback.onResult(false);
            }
            logEvent("in_app_billing", "unknown_product_purchased -> " + sku);
         }
      } else {

         if(consumePurchase) {
            showToastById(R.string.invalid_product_purchase_2);
         }
         if(callback != null){
            callback.onResult(false);
         }

         logEvent("in_app_billing", "unexpected_product_purchased");
      }
   }

   /**
    * Tags the ad with "COIN_REWARD", the only currency grantRewardedCoins accepts. Coins are
    * credited only in onClosed when userWatchedVideo is true, using the amount the ad manager
    * returns; onRewarded only logs. Every outcome, including a video that was not ready, requests
    * another ad for next time.
    */
   private void showRewardedVideo(final CoinPurchaseItem product) {
      try{
         if(adManager.isRewardedReady()){
            int coins = product.getCoins();

            adManager.showRewardedVideo(this, "COIN_REWARD", null, coins, new AdManager.RewardedVideoCallback() {
               @Override
               public void onRewarded(String currency, Intent intent, int rewardAmount) {
                  Utility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoWatched");
               }

               @Override
               public void onClosed(String currency, Intent intent, int rewardAmount, boolean userWatchedVideo) {
                  Utility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoClosed");

                  if(userWatchedVideo){
                     grantRewardedCoins(currency, rewardAmount);
                  }

                  loadRewardedAd();
               }

               @Override
               public void onFailedToShow(String currency, Intent intent, int rewardAmount, Exception ex) {
                  Utility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoError");
                  showToastById(R.string.unable_to_load_reward_video);
                  loadRewardedAd();
               }
            });
         }else{
            showToastById(R.string.reward_video_not_available);
            loadRewardedAd();
         }

      }catch(Exception ex){
         Utility.reportException(ex);
      }
   }

   /**
    * Returns true only when the currency tag matches and crediting did not throw; any other tag,
    * or null, credits nothing. The message replaces the XX placeholder with the amount, so 30
    * coins turns "XX" into "30". The animation and status refresh wait until the info dialog
    * reports back.
    */
   private boolean grantRewardedCoins(String currency, final int amount){

      boolean success = false;

      if(currency != null && currency.equalsIgnoreCase("COIN_REWARD")){
         try{
            //add virtual currency
            userProgress.addRewardCoins(amount);
            logEvent("in_app_billing", "on_reward_Video_watched");
            logEvent("rewarded_video_stats", "adhocRVideo_watched");
            success = true;

            //show success message
            handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  String msg = getResources().getString(R.string.reward_video_coin_earned), value = String.valueOf(amount);
                  msg = msg.replace("XX", value);

                  showInfoDialog(msg, new ResultCallback() {
                     @Override
                     public void onResult(Object result) {
                        trackClick(50L, "coin_purchase");
                        playCoinRewardAnimation(productList, amount, 700L, false);
                        refreshStatus(true);
                     }
                  });

               }
            }, 100);

         }catch(Exception ex){
            Utility.reportException(ex);
         }
      }

      return success;
   }

   /**
    * Only a signed-in player can sync. The callback treats Boolean true as success and Boolean
    * false as one access error; any non-Boolean result, including null, is reported as a second
    * kind of error with its own message and event.
    */
   private void restoreProgress(){
      // Per setLoading, false shows the indicator as VISIBLE while the sync runs.
      setLoading(false);

      if(userProgress.isSignedIn()) {
         logEvent("in_app_billing", "restore_progress_request");

         userProgress.syncProgress(new ResultCallback() {
            @Override
            public void onResult(Object result) {

               hideProgress();

               if(result instanceof Boolean){
                  boolean response = ((Boolean) result).booleanValue();

                  if(response){
                     showToastById(R.string.sync_completed);
                     refreshStatus(true);
                     logEvent("in_app_billing", "restore_progress_success");
                  }else{
                     showToastById(R.string.unable_to_access_progress_data_1);
                     logEvent("in_app_billing", "restore_progress_error1");
                  }
               }else{
                  showToastById(R.string.unable_to_access_progress_data_2);
                  logEvent("in_app_billing", "restore_progress_error2");
               }
            }
         });
      }else{

         hideProgress();
         showToastById(R.string.login_first_to_restore_score);

         logEvent("in_app_billing", "restore_progress_request_not_auth");
      }
   }

   /**
    * Synchronized, so refreshes from ad and billing callbacks run one at a time on this activity.
    * Each call hands the same list back to the adapter and redraws the whole grid.
    */
   private synchronized void refreshProducts(){
      try{
         productAdapter.updateItems(products);
         productAdapter.notifyDataSetChanged();
      }catch (Exception ex){
         Utility.reportException(ex);
      }
   }

   /**
    * Changes visibility of only the first video entry it finds. The redraw is posted through
    * runOnUiThread, so the adapter is touched on the main thread whatever thread the ad callback
    * used.
    */
   private void setRewardVideoEnabled(boolean isEnabled){
      try{

         if(products != null && productAdapter != null) {
            for (CoinPurchaseItem product : products) {
               if (product != null && product.getProductId().equalsIgnoreCase("free_coins_reward_video")) {
                  product.setVisible(isEnabled);
                  break;
               }
            }

            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  refreshProducts();
               }
            });
         }
      }catch(Exception ex){
         Utility.reportException(ex);
      }
   }

   /**
    * Finds the views, builds the adapter over the already-built products list, and wires the
    * restore button. The sale logos are shown only when saleIsOn is true.
    */
   private void setupViews(boolean saleIsOn){
      productList = findViewById(R.id.coinPurchaseItems);
      versionLabel = findViewById(R.id.txtAppVersion);
      restoreButton = findViewById(R.id.btnRestoreProgress);
      leftSaleLogo = findViewById(R.id.imgLeftSaleLogo);
      rightSaleLogo = findViewById(R.id.imgRightSaleLogo);

      // Two columns by default and four in landscape or on tablets. Tablets also widen spacing
      // from 7 to 10 dp.
      int columns = 2, spacingDp = 7;
      boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
      boolean isTablet = Utility.isTablet(this);

      if(isLandscape || isTablet){
         columns = 4;
      }

      if(isTablet){
         spacingDp = 10;
      }

      final int spacingPx = Utility.dpToPx(this, spacingDp);

      productList.addItemDecoration(new RecyclerView.ItemDecoration() {
         @Override
         public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each tile gets half the spacing on every side, so neighbours end up a full spacing
            // apart and the outer edges get half. For example, 10 dp gives 5 dp per side and 10 dp
            // between tiles.
            outRect.top = spacingPx / 2;
            outRect.bottom = spacingPx / 2;
            outRect.right = spacingPx / 2;
            outRect.left = spacingPx / 2;
         }
      });

      layoutManager = new GridLayoutManager(this, columns, RecyclerView.VERTICAL, false);

      productList.setLayoutManager(layoutManager);
      productList.setHasFixedSize(true);

      productAdapter = new CoinPurchaseAdapter(products, this, this);
      productList.setAdapter(productAdapter);

      versionLabel.setText(Utility.getVersionName(this));

      restoreButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            trackClick(50L, "button_click");
            restoreProgress();
         }
      });

      if(saleIsOn) {
         leftSaleLogo.setVisibility(View.VISIBLE);
         rightSaleLogo.setVisibility(View.VISIBLE);
      }else{
         leftSaleLogo.setVisibility(View.GONE);
         rightSaleLogo.setVisibility(View.GONE);
      }

   }

   /**
    * Logs nothing for a null item. The localized name is stored under the key purchase_item_price.
    */
   private void logPurchaseEvent(String category, String action, CoinPurchaseItem item){
      if(item != null){
         Bundle logBundle = new Bundle();
         logBundle.putString("purchase_item_price", item.getLocalizedName());
         logBundle.putString("purchase_item_id", item.getProductId());
         logBundle.putString("action", action);
         Utility.logEvent(getApplicationContext(), category, logBundle);
      }
   }

   private void logEvent(String category, String action){
      Bundle logBundle = new Bundle();
      logBundle.putString("action", action);
      Utility.logEvent(getApplicationContext(), category, logBundle);
   }

   /**
    * Reads ANDROID_ID through both the System and Secure settings and joins the non-empty results,
    * so two equal reads of "abc" yield "abcabc". If both reads are empty or reading throws, a
    * fixed fallback constant is used instead.
    */
   private String getAndroidDeviceId(){
      String deviceId = "";
      String id1, id2;

      try{
         id1 = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
         id2 = Settings.Secure.getString(getContentResolver(),
                 Settings.Secure.ANDROID_ID);

         if(id1 != null && id1.length() > 0){
            deviceId = deviceId + id1;
         }
         if(id2 != null && id2.length() > 0){
            deviceId = deviceId + id2;
         }
         if(deviceId.length() == 0){
            deviceId = "356927196";
         }
      }catch(Exception ex){
         Utility.reportException(ex);
         //hard coded default id
         deviceId = "356927196";
      }

      return deviceId;
   }

   private void hideProgress(){
      // Always passes VISIBLE to the base hide method.
      hideLoadingIndicator(View.VISIBLE);
   }

   /**
    * true maps to INVISIBLE and false to VISIBLE in the base show method.
    */
   private void setLoading(boolean isDone){
      if(isDone){
         showLoadingIndicator(View.INVISIBLE);
      }else{
         showLoadingIndicator(View.VISIBLE);
      }
   }

   /**
    * The order matters: the catalog comes first, because both the adapter in setupViews and the
    * billing IDs read it; ads load last. Any exception is reported and closes the screen.
    */
   private void initialize(boolean saleIsOn){
      try{
         buildProductList(saleIsOn);
         setupViews(saleIsOn);
         initBilling();
         loadRewardedAd();

         if(adManager != null){
            adManager.setPendingRewardListener(this);
         }

      }catch(Exception ex){
         String err = ex.getMessage();
         Utility.logDebug("InAppPurchaseActivity_ND", err);
         Utility.reportException(ex);
         finish();
      }
   }

//---SUPER ACTIVITY METHODS

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Stops here if the base activity is not ready, which leaves the layout and fields unset.
      if(!isReady()){
         return;
      }

      setContentView(R.layout.activity_in_app_purchase);
      super.setTitleText(R.string.get_coins);
      super.setTitleIcon(R.drawable.ic_three_coin_stacks_alt_48dp);
      super.setBackStackVisibility(View.VISIBLE);

      userProgress = PlayerProfile.getInstance(this);
      adManager = AdManager.initialize(this);

      // Setup is deferred 50 ms. saleIsOn is read only when the extra is present; any error while
      // reading it falls back to the regular catalog.
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            boolean saleIsOn = false;

            try {
               Bundle bundle = getIntent().getExtras();

               if (bundle != null && bundle.get("saleIsOn") != null) {
                  saleIsOn = bundle.getBoolean("saleIsOn", false);
               }

            } catch (Exception ex) {
               Utility.reportException(ex);
            }

            initialize(saleIsOn);
         }
      }, 50);
   }

   @Override
   protected void onDestroy() {

      // Releases billing and clears the ready flag. Nulling adManager makes any later
      // loadRewardedAd call a no-op, and the load counter is reset.
      if(billingManager != null){
         billingManager.release();
         billingReady = false;
      }

      if(adManager != null){
         adManager = null;
      }

      adLoadAttempts = 0;
      super.onDestroy();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      // Recomputes the column count with the same rule as setupViews and redraws. The item spacing
      // is not recomputed.
      if(layoutManager != null && productAdapter != null){
         int columns = 2;
         boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
         boolean isTablet = Utility.isTablet(this);

         if(isLandscape || isTablet){
            columns = 4;
         }

         layoutManager.setSpanCount(columns);
         productAdapter.notifyDataSetChanged();
      }

   }

   /**
    * finish is called instead of the super method, hence the lint suppression.
    */
   @SuppressLint("MissingSuperCall")
   @Override
   public void onBackPressed() {
      // The login dialog is offered at most once per activity instance: only after a credited
      // purchase, while the player is signed out, and only if the settings fragment exists.
      // Otherwise the screen closes with a slide animation.
      if(userProgress != null && settingsMenuFragment != null && hasPurchased && !userProgress.isSignedIn() && !exitPromptShown) {
         exitPromptShown = true;
         settingsMenuFragment.showLoginDialog();
      }else{
         finish();
         overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
      }
   }

//---BILLING LISTENER

   @Override
   public void onBillingError(final int responseCode, final String message, final String error) {
      // Only logs the error; the details appear as a toast on debug devices.
      try{
         Utility.logInfo("InAppPurchaseActivity_ND", "onBillingError " + message + " -> " + error);
         if(Utility.isDebugDevice()) {
            showToastText(message + " -> " + error);
         }

      } catch (Exception ex) {
         Utility.reportException(ex);
      }
   }

   @Override
   public void onUnconsumedPurchaseFound(Purchase purchase) {
      try {
         Utility.logInfo("InAppPurchaseActivity_ND", "onUnconsumedPurchaseFound");
         // Only the first SKU of the purchase is handled. It is treated as a past purchase with
         // consuming turned on and no callback.
         String sku = (String)purchase.getSkus().get(0);
         //try to handle purchase
         handlePurchase(sku, purchase, true, true, null);
      } catch (Exception ex) {
         Utility.reportException(ex);
      }
   }

   @Override
   public void onPendingPurchaseOrderReceived(Purchase purchase, boolean isPastPurchase) {
      try{

         Utility.logInfo("InAppPurchaseActivity_ND", "onPendingPurchaseOrderReceived");

         if(isPastPurchase){
            showToastById(R.string.your_purchase_is_currently_pending);
         }else{
            showToastById(R.string.you_currently_have_pending_purchase);
         }

      }catch(Exception ex){
         Utility.reportException(ex);
      }
   }

   @Override
   public void onPurchaseOrderReceived(Purchase purchase) {
      try {
         Utility.logInfo("InAppPurchaseActivity_ND", "onPurchaseOrderReceived");
         //get sku
         String sku = (String)purchase.getSkus().get(0);
         //try to handle purchase
         handlePurchase(sku, purchase, true, false, null);
      } catch (Exception ex) {
         Utility.reportException(ex);
      }
   }

   @Override
   public void onPurchaseItemConsumed(Purchase purchase) {
      try{
         // Only logs the first SKU; the debug toast shows it too.
         Utility.logInfo("InAppPurchaseActivity_ND", "onPurchaseItemConsumed-> " + (String)purchase.getSkus().get(0));
         if(Utility.isDebugDevice()) {
            showToastText("onPurchaseItemConsumed -> " + (String)purchase.getSkus().get(0));
         }
      }catch(Exception ex){
         Utility.reportException(ex);
      }
   }

   @Override
   public void onSkuDetailsReceived(List<SkuDetails> skuDetailsList) {
      try{
         // Only this callback sets billingReady. Each returned SKU updates the first catalog entry
         // with the same ID; free entries never get store details. The grid redraws only when both
         // lists are non-empty.
         if(billingManager.isReady()){
            billingReady = true;

            if(skuDetailsList != null && products != null && productAdapter != null && skuDetailsList.size() > 0 && products.size() > 0){
               for(SkuDetails sku : skuDetailsList){
                  for(CoinPurchaseItem product : products){
                     if(sku.getSku().equalsIgnoreCase(product.getProductId())){
                        product.updateDetails(sku.getTitle(), sku.getDescription(), product.isPurchased(), sku.getPrice(), sku);
                        break;
                     }
                  }
               }

               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     refreshProducts();
                  }
               });
            }
         }
      }catch(Exception ex){
         Utility.reportException(ex);
      }
   }

//---COIN PURCHASE LISTENER

   @Override
   public void onPackageSelected(CoinPurchaseItem purchaseItem) {
      // The free entries are handled here: the video entry shows an ad, and the offer-wall and
      // share entries return without doing anything. Paid packs need billing ready on both sides
      // and use the SkuDetails stored by onSkuDetailsReceived; otherwise a long toast explains
      // that purchases are not available.
      if(purchaseItem != null) {
         String packageId = purchaseItem.getProductId();
         SkuDetails skuDetails = purchaseItem.getSkuDetails();

         trackClick(50L, "button_click");

         if (packageId.equalsIgnoreCase("free_coins_reward_video")) {
            showRewardedVideo(purchaseItem);
            return;
         } else if(packageId.equalsIgnoreCase("free_coins_app_install")) {
            return;
         } else if(packageId.equalsIgnoreCase("free_coins_facebook_share")) {
            return;
         }

         if (billingReady && billingManager.isReady()) {
            billingManager.launchPurchaseFlow(this, skuDetails);
            logPurchaseEvent("in_app_billing", "on_purchase_flow_start", purchaseItem);
         } else {
            showToastByIdFor(R.string.iap_not_ready, 8000L);
            logPurchaseEvent("in_app_billing", "unable_to_purchase_iap_not_available", purchaseItem);
         }

      }
   }

//---REWARD LISTENER

   @Override
   public void onPendingReward(String currency, Intent data, int rewardCount) {
      // A reward delivered outside the show flow goes through the same currency check before coins
      // are added, and then another ad is requested.
      Utility.logInfo("InAppPurchaseActivity_ND", "onRewardedVideoPendingReward");
      grantRewardedCoins(currency, rewardCount);
      loadRewardedAd();
   }
}
