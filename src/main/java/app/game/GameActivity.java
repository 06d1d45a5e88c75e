/*
 * Base screen that wraps every subclass screen in one shared frame. The frame holds a title bar
 * with menu and back buttons, coin and star counters, optional booster, reward and sale buttons, a
 * custom toast, loading and please-wait overlays, and speech-bubble hints. onCreate inflates the
 * frame layout and binds its views, and the overridden setContentView then places subclass layouts
 * inside bodyContainer. Public show, hide and update methods run directly on the main looper and
 * otherwise post the same work through runOnUiThread. onStart, onRestart and onResume refresh the
 * counters from PlayerProfile, while onPause stops and clears the seasonal particle systems
 * collected in the particles list.
 */
package app.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.menu.home.AppCommonSettingsMenuFragment;
import app.util.AppPreferences;
import app.util.LayoutUtils;
import app.util.Utility;

import dialogs.ChoiceDialog;

import com.wang.avi.AVLoadingIndicatorView;

import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Date;

import app.puzzles.PlayerProfile;

import analytics.Analytics;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.InAppPurchaseActivity_ND;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.SpeechBubbleView;

/**
 * Depends on isReady() and isLeftHandedLayout() from BaseActivity; when isReady() is false
 * onCreate binds nothing, so the public methods that touch views without null checks must not be
 * called on such an instance.
 */
public class GameActivity extends BaseActivity {

    // **************** fields ****************
    ChoiceDialog infoDialog;
    // Views & layout
    private FrameLayout mainContainer;
    /**
     * Top bar; while it is not VISIBLE the hint methods refuse to show a bubble and
     * playCoinRewardAnimation skips its second burst on the coins holder.
     */
    private RelativeLayout titleContainer;
    /**
     * Parent for every subclass layout inflated by the overridden setContentView; the
     * loading-indicator methods also set its visibility.
     */
    private RelativeLayout bodyContainer;
    private CompositeButton appMenuButton;
    private CompositeButton backStackButton;
    private CompositeButton scoreBoosterButton;
    private CompositeButton returningRewardButton;
    private CompositeButton coinSaleButton;
    /**
     * Wrapper of the custom toast; showToastNow fades it in, fades it out and then sets it GONE.
     */
    private FrameLayout toastHolder;
    private LabelView toastMessage;
    /**
     * Holds the title icon and text; updateTitleLayout sets its gravity, padding and visibility
     * from the measured widths of the buttons beside it.
     */
    private LinearLayout titleTextHolder;
    /**
     * The three top holders serve only as emitter anchors for the seasonal particle sets: right,
     * left and middle.
     */
    private LinearLayout topRightHolder;
    private LinearLayout topLeftHolder;
    private LinearLayout topMiddleHolder;
    private LinearLayout backButtonHolder;
    private LinearLayout infoButtonHolder;
    private ImageView titleIcon;
    private LabelView titleText;
    /**
     * Shown and hidden by showLoadingIndicator and hideLoadingIndicator; setProgressValue writes
     * to it directly without switching threads.
     */
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * A single bubble is shared by all three hint methods, and each one checks isShowing so a
     * second hint never replaces the first.
     */
    private SpeechBubbleView speechBubble;
    /**
     * Overlay for the please-wait state; showPleaseWait and hidePleaseWait toggle it together with
     * its indicator and shimmering text.
     */
    private FrameLayout pleaseWaitHolder;
    private LabelView pleaseWaitText;
    private AVLoadingIndicatorView pleaseWaitIndicator;
    // score
    private LinearLayout scoreCoinsHolder;
    /**
     * Tapping the stars holder opens the achievements screen, and the coins holder beside it opens
     * the purchase screen.
     */
    private LinearLayout scoreStarsHolder;
    private LabelView coinsLabel;
    private LabelView starsLabel;
    // states and layout ids
    private boolean titleShown = false;
    // Menu
    public AppCommonSettingsMenuFragment settingsMenuFragment;

    // layout res id
    int layoutResId = R.layout.custom_app_themed_layout;

    // particles effect
    private ArrayList<ParticleSystem> particles = new ArrayList<>();

    // title text holder is waiting for a layout pass
    private boolean titleHidden = false;

    // views binding
    private void bindViews() {
        // assign views
        mainContainer = findViewById(R.id.pnlMainContainer);
        // findViewById searches the frame inflated by super.setContentView in onCreate, so this
        // method must run after that call; a custom layout from setLayoutResource that lacks one
        // of these ids leaves that field null.
        titleContainer = findViewById(R.id.titleContainer);
        bodyContainer = findViewById(R.id.bodyContainer);
        appMenuButton = findViewById(R.id.btnAppMenu);
        backStackButton = findViewById(R.id.btnBackStack);
        scoreBoosterButton = findViewById(R.id.btnScoreBooster);
        returningRewardButton = findViewById(R.id.btnReturningReward);
        coinSaleButton = findViewById(R.id.btnCoinSale);
        toastHolder = findViewById(R.id.pnlCustomToastHolder);
        toastMessage = findViewById(R.id.lblToastMessage);
        titleTextHolder = findViewById(R.id.pnlTitleTextHolder);
        topRightHolder = findViewById(R.id.pnlTopRightHolder);
        topLeftHolder = findViewById(R.id.pnlTopLeftHolder);
        topMiddleHolder = findViewById(R.id.pnlTopMiddleHolder);
        scoreCoinsHolder = findViewById(R.id.pnlScoreCoinsHolder);
        scoreStarsHolder = findViewById(R.id.pnlScoreStarsHolder);
        coinsLabel = findViewById(R.id.lblGameCoins);
        starsLabel = findViewById(R.id.lblGameStars);
        backButtonHolder = findViewById(R.id.pnlBtnBackHolder);
        infoButtonHolder = findViewById(R.id.pnlBtnInfoHolder);
        titleIcon = findViewById(R.id.imgTitleIcon);
        titleText = findViewById(R.id.txtTitleText);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        speechBubble = findViewById(R.id.speechBubbleView);
        pleaseWaitHolder = findViewById(R.id.pnlParentPleaseWaitHolder);
        pleaseWaitText = findViewById(R.id.txtPleaseWaitParent);
        pleaseWaitIndicator = findViewById(R.id.pleaseWaitIndicatorParent);

        // settings menu fragment
        settingsMenuFragment = AppCommonSettingsMenuFragment.newInstance(super.isLeftHandedLayout());
        // commit() only schedules the transaction, so the fragment is attached to
        // settingsMenuFragmentHolder later and not when this call returns.
        getSupportFragmentManager().beginTransaction().add(R.id.settingsMenuFragmentHolder, settingsMenuFragment).commit();

        // main button click listeners
        appMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to openSettingsMenu, which resets the button icon before the fragment
                // opens its menu anchored to this button.
                openSettingsMenu();
            }
        });

        backStackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the tap, restores the default arrow icon, then goes through the guarded
                // onBackPressed override below.
                trackClick(50, "button_click");
                backStackButton.setImageDrawableResource(R.drawable.ic_keyboard_arrow_left_white_48dp);
                onBackPressed();
            }
        });

        // Each of these tap handlers logs the click, plays the same 300 ms fade from 0.2 to full
        // opacity as feedback, and then runs its action.
        scoreCoinsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackClick(50, "button_click");
                // animation
                AlphaAnimation buttonClick = new AlphaAnimation(0.2F, 1.0F);
                // The animation does not keep its end state, so the view is left at full opacity
                // once the 300 ms feedback finishes.
                buttonClick.setDuration(300);
                scoreCoinsHolder.startAnimation(buttonClick);

                // false keeps the saleIsOn extra off the intent; only the sale button passes true.
                openInAppPurchase(false);
            }
        });

        scoreStarsHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackClick(50, "button_click");

                // animation
                AlphaAnimation buttonClick = new AlphaAnimation(0.2F, 1.0F);
                buttonClick.setDuration(300);
                scoreStarsHolder.startAnimation(buttonClick);

                // openAchievements does nothing when the current screen is already the
                // achievements activity.
                openAchievements();
            }
        });

        scoreBoosterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackClick(50, "button_click");

                // animation
                AlphaAnimation buttonClick = new AlphaAnimation(0.2F, 1.0F);
                buttonClick.setDuration(300);
                scoreBoosterButton.startAnimation(buttonClick);

                // The booster button only explains itself with a toast of the default 4500 ms
                // fade-out.
                showToastById(R.string.booster_notification_toast);
            }
        });

        coinSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackClick(50, "button_click");

                // animation
                AlphaAnimation buttonClick = new AlphaAnimation(0.2F, 1.0F);
                buttonClick.setDuration(300);
                coinSaleButton.startAnimation(buttonClick);

                // Same purchase screen as the coins holder, but with the saleIsOn extra set.
                openInAppPurchase(true);
            }
        });

        // initial state
        scoreBoosterButton.setVisibility(View.GONE);
        // The optional buttons start hidden; updateScoreBooster, updateReturningReward and
        // updateSaleButton decide later whether each one appears.
        returningRewardButton.setVisibility(View.GONE);
        coinSaleButton.setVisibility(View.GONE);

        // Title pieces stay GONE until setTitleText or setTitleIcon makes them visible and asks
        // for a layout check.
        titleTextHolder.setVisibility(View.GONE);
        titleIcon.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        // Marks the bar as shown, so the first showTitle call does nothing and the first hideTitle
        // call takes effect.
        titleShown = true;

        // Applies the stored booster flag without a fade; the call has an effect only when this
        // instance is a PuzzleListActivity.
        updateScoreBooster(false);

        // post it
        titleTextHolder.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the check until after the pending layout pass, when the button
                // widths may be known; the check only acts if setTitleText or setTitleIcon has
                // made the holder visible by then, because titleHidden is still false here.
                updateTitleLayout();
            }
        });
    }

    /**
     * Each seasonal factory builds three ParticleSystem instances that emit continuously from the
     * centre of view for time ms, with particles living time ms, fading out over time ms and
     * moving within the angle range x to y. It returns them so onPause can stop them later. Here
     * the witch and pumpkin have fixed caps of 2 and 6 at one particle per second, and only the
     * leaves use size and twice small.
     */
    private ArrayList<ParticleSystem> makeHalloweenParticles(View view, int size, int time, int x, int y, int small) {
        // witch
        ParticleSystem particle1 = new ParticleSystem(this, 2, R.drawable.ic_witch_2_48dp, time);
        particle1.setScaleRange(1.25F, 1.6F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.06F, x, y);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        // Worked example from the middle-holder call (size 20, time 5000, small 2): witches are
        // capped at 2 and pumpkins at 6, both at 1 per second, and leaves are capped at 20 at 4
        // per second, all for 5000 ms.
        particle1.emit(view, 1, time);

        // pumpkin
        ParticleSystem particle2 = new ParticleSystem(this, 6, R.drawable.ic_pumpkin_1_48dp, time);
        particle2.setScaleRange(0.5F, 0.65F);
        particle2.setSpeedModuleAndAngleRange(0.03F, 0.06F, x, y);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, 1, time);

        // leaf 6
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_leaf_6_48dp, time);
        particle3.setScaleRange(0.5F, 0.65F);
        particle3.setSpeedModuleAndAngleRange(0.03F, 0.07F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        // Only this system scales with the caller's rate, so the wider middle holder gets denser
        // leaves but the same number of witches and pumpkins.
        particle3.emit(view, small * 2, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * All three leaf kinds share size as their cap and small as their per-second rate, so the
     * middle call (20, 6000, small 2) emits up to 20 of each kind at 2 per second for 6000 ms.
     */
    private ArrayList<ParticleSystem> makeLeafFallParticles(View view, int size, int time, int x, int y, int small) {
        // leaf 7
        ParticleSystem particle1 = new ParticleSystem(this, size, R.drawable.ic_leaf_7_48dp, time);
        particle1.setScaleRange(0.55F, 0.65F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.07F, x, y);
        particle1.setInitialRotationRange(30, 85);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, small, time);

        // leaf 6
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_leaf_6_48dp, time);
        particle2.setScaleRange(0.55F, 0.65F);
        particle2.setSpeedModuleAndAngleRange(0.03F, 0.07F, x, y);
        particle2.setInitialRotationRange(30, 85);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small, time);

        // leaf 4
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_leaf_4_48dp, time);
        particle3.setScaleRange(0.55F, 0.65F);
        particle3.setSpeedModuleAndAngleRange(0.03F, 0.07F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, small, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * The balloon is capped at 4 and emitted at 1 per second, while the gold and white flares use
     * size and twice small. For example, the middle call (30, 5000, small 2) gives up to 30 of
     * each flare at 4 per second.
     */
    private ArrayList<ParticleSystem> makeNewYearParticles(View view, int size, int time, int x, int y, int small) {
        // balloon
        ParticleSystem particle1 = new ParticleSystem(this, 4, R.drawable.ic_balloon_1_48dp, time);
        particle1.setScaleRange(1.2F, 1.6F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.055F, x, y);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, 1, time);

        // Gold and white flares share the same faster speed range of 0.05 to 0.085, so they move
        // together ahead of the slower balloon.
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_one_flare_gold_48dp, time);
        particle2.setScaleRange(0.5F, 0.85F);
        particle2.setSpeedModuleAndAngleRange(0.05F, 0.085F, x, y);
        particle2.setInitialRotationRange(40, 80);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small * 2, time);

        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_one_flare_white_48dp, time);
        particle3.setScaleRange(0.5F, 0.85F);
        particle3.setSpeedModuleAndAngleRange(0.05F, 0.085F, x, y);
        particle3.setInitialRotationRange(40, 80);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, small * 2, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * Resets the icon before showMenu so the button looks normal even if another drawable was set
     * on it earlier.
     */
    private void openSettingsMenu() {
        appMenuButton.setImageDrawableResource(R.drawable.ic_settings_white_48dp);
        settingsMenuFragment.showMenu(appMenuButton);
    }

    /**
     * The three flake kinds all take size as their cap and small as their rate at a small scale of
     * 0.2 to 0.3. The snowFall middle call (30, 8000, small 3) emits up to 30 of each kind at 3
     * per second for 8000 ms.
     */
    private ArrayList<ParticleSystem> makeSnowFallParticles(View view, int size, int time, int x, int y, int small) {
        // snow flake 3
        ParticleSystem particle1 = new ParticleSystem(this, size, R.drawable.ic_snow_flake_3_48dp, time);
        particle1.setScaleRange(0.2F, 0.3F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.05F, x, y);
        particle1.setInitialRotationRange(30, 85);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, small, time);

        // snow flake 4
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_snow_flake_4_48dp, time);
        particle2.setScaleRange(0.2F, 0.3F);
        particle2.setSpeedModuleAndAngleRange(0.03F, 0.06F, x, y);
        particle2.setInitialRotationRange(30, 85);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small, time);

        // snow flake 1
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_snow_flake_1_48dp, time);
        particle3.setScaleRange(0.2F, 0.3F);
        particle3.setSpeedModuleAndAngleRange(0.03F, 0.05F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, small, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * The first flower emits at twice small, the second at small and the third at a fixed 1 per
     * second, and all three share size as their cap.
     */
    private ArrayList<ParticleSystem> makeSpringParticles(View view, int size, int time, int x, int y, int small) {
        // flower 4
        ParticleSystem particle1 = new ParticleSystem(this, size, R.drawable.ic_flower_4_48dp, time);
        particle1.setScaleRange(1.0F, 1.3F);
        particle1.setSpeedModuleAndAngleRange(0.04F, 0.06F, x, y);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, small * 2, time);

        // flower 2
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_flower_2_48dp, time);
        particle2.setScaleRange(0.6F, 0.8F);
        particle2.setSpeedModuleAndAngleRange(0.05F, 0.085F, x, y);
        particle2.setInitialRotationRange(30, 85);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small, time);

        // flower 1
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_flower_1_48dp, time);
        particle3.setScaleRange(0.5F, 0.7F);
        particle3.setSpeedModuleAndAngleRange(0.045F, 0.075F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, 1, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * Caps of 4, 6 and 3 and a rate of 1 per second are fixed in all three systems, so only view,
     * time and the angle range change between the right, left and middle calls.
     */
    private ArrayList<ParticleSystem> makeSummerParticles(View view, int size, int time, int x, int y, int small) {
        // summer 1
        ParticleSystem particle1 = new ParticleSystem(this, 4, R.drawable.ic_summer_1_48dp, time);
        particle1.setScaleRange(0.8F, 0.9F);
        particle1.setSpeedModuleAndAngleRange(0.035F, 0.06F, x, y);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, 1, time);

        // summer 9
        ParticleSystem particle2 = new ParticleSystem(this, 6, R.drawable.ic_summer_9_48dp, time);
        particle2.setScaleRange(1.0F, 1.4F);
        particle2.setSpeedModuleAndAngleRange(0.025F, 0.05F, x, y);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, 1, time);

        // summer 6
        ParticleSystem particle3 = new ParticleSystem(this, 3, R.drawable.ic_summer_6_48dp, time);
        particle3.setScaleRange(0.75F, 0.85F);
        particle3.setSpeedModuleAndAngleRange(0.035F, 0.06F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, 1, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * Leaves emit at twice small under the size cap, the turkey is capped at 2, and the pumpkin
     * takes size as its cap at 1 per second.
     */
    private ArrayList<ParticleSystem> makeThanksgivingParticles(View view, int size, int time, int x, int y, int small) {
        // leaf 6
        ParticleSystem particle1 = new ParticleSystem(this, size, R.drawable.ic_leaf_6_48dp, time);
        particle1.setScaleRange(0.65F, 0.7F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.07F, x, y);
        particle1.setInitialRotationRange(30, 85);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, small * 2, time);

        // turkey
        ParticleSystem particle2 = new ParticleSystem(this, 2, R.drawable.ic_turkey_3_48dp, time);
        particle2.setScaleRange(1.05F, 1.45F);
        particle2.setSpeedModuleAndAngleRange(0.04F, 0.075F, x, y);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, 1, time);

        // pumpkin
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_pumpkin_3_48dp, time);
        particle3.setScaleRange(0.5F, 0.6F);
        particle3.setSpeedModuleAndAngleRange(0.04F, 0.07F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, 1, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * One heart system is capped at 4 at 1 per second, and both rose systems use size and small,
     * so the middle call (30, 5000, small 2) gives up to 30 of each rose at 2 per second.
     */
    private ArrayList<ParticleSystem> makeValentineParticles(View view, int size, int time, int x, int y, int small) {
        // love 2
        ParticleSystem particle1 = new ParticleSystem(this, 4, R.drawable.ic_love_2_48dp, time);
        particle1.setScaleRange(0.9F, 1.2F);
        particle1.setSpeedModuleAndAngleRange(0.035F, 0.055F, x, y);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, 1, time);

        // rose 2
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_rose_2_48dp, time);
        particle2.setScaleRange(0.7F, 0.9F);
        particle2.setSpeedModuleAndAngleRange(0.045F, 0.085F, x, y);
        particle2.setInitialRotationRange(30, 85);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small, time);

        // rose 1
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_rose_1_48dp, time);
        particle3.setScaleRange(0.5F, 0.7F);
        particle3.setSpeedModuleAndAngleRange(0.045F, 0.075F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, small, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    /**
     * Both flake kinds emit at twice small, while the decoration system emits at 1 per second; the
     * middle call (35, 8000, small 2) gives up to 35 of each at 4, 4 and 1 per second.
     */
    private ArrayList<ParticleSystem> makeXmasParticles(View view, int size, int time, int x, int y, int small) {
        // snow flake 3
        ParticleSystem particle1 = new ParticleSystem(this, size, R.drawable.ic_snow_flake_3_48dp, time);
        particle1.setScaleRange(0.2F, 0.4F);
        particle1.setSpeedModuleAndAngleRange(0.03F, 0.05F, x, y);
        particle1.setInitialRotationRange(30, 85);
        particle1.setAcceleration(0.000001F, 10);
        particle1.setFadeOut(time, new AccelerateInterpolator());
        particle1.emit(view, small * 2, time);

        // snow flake 4
        ParticleSystem particle2 = new ParticleSystem(this, size, R.drawable.ic_snow_flake_4_48dp, time);
        particle2.setScaleRange(0.2F, 0.4F);
        particle2.setSpeedModuleAndAngleRange(0.03F, 0.06F, x, y);
        particle2.setInitialRotationRange(30, 85);
        particle2.setAcceleration(0.000001F, 10);
        particle2.setFadeOut(time, new AccelerateInterpolator());
        particle2.emit(view, small * 2, time);

        // xmas 7
        ParticleSystem particle3 = new ParticleSystem(this, size, R.drawable.ic_xmas_7_48dp, time);
        particle3.setScaleRange(0.75F, 0.85F);
        particle3.setSpeedModuleAndAngleRange(0.03F, 0.06F, x, y);
        particle3.setInitialRotationRange(30, 85);
        particle3.setAcceleration(0.000001F, 10);
        particle3.setFadeOut(time, new AccelerateInterpolator());
        particle3.emit(view, 1, time);

        ArrayList<ParticleSystem> particles = new ArrayList<ParticleSystem>();
        particles.add(particle1);
        particles.add(particle2);
        particles.add(particle3);

        return particles;
    }

    // animate label
    private void animateLabelText(LabelView label, String text) {
        // A null label, for example when views were never bound, is ignored.
        if (label != null) {
            // Cross-fade in two steps: fade to 0.1 over 300 ms, swap the text once that ends, then
            // fade back in and shimmer.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
            alphaAnimation.setDuration(300);
            label.startAnimation(alphaAnimation);
            // The listener is attached after startAnimation, which still works because the
            // animation only advances on later frames drawn on this same thread.
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The text changes only at the faded-out point, so the old and new values are
                    // never both fully visible.
                    label.setText(text);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
                    alphaAnimation.setDuration(300);
                    label.startAnimation(alphaAnimation);
                    // One shimmer pass in the themed shimmer colour marks the changed value.
                    label.startShimmer(1, 750, 50, ContextCompat.getColor(GameActivity.this, R.color.colorShimmer));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    private void refreshCoinsAndStars(boolean animated) {
        // The coinsLabel null check covers screens where isReady() was false and nothing was
        // bound; the profile check avoids reading counts before PlayerProfile has loaded.
        if (coinsLabel != null && PlayerProfile.isProfileLoaded()) {
            String newCoinsText = String.valueOf(PlayerProfile.getInstance().getCoins());
            String newStarsText = String.valueOf(PlayerProfile.getInstance().getStars());
            // The current label texts act as the last shown values, so nothing happens when both
            // counts already match the display.
            String oldCoinsText = coinsLabel.getText().toString();
            String oldStarsText = starsLabel.getText().toString();
            // Worked example: with the coins label at "120", the stars label at "8" and a profile
            // holding 150 and 8, only the coins label fades and shimmers in the animated path.
            if (!oldCoinsText.equalsIgnoreCase(newCoinsText) || !oldStarsText.equalsIgnoreCase(newStarsText)) {
                if (animated) {
                    if(!oldCoinsText.equalsIgnoreCase(newCoinsText)) {
                        animateLabelText(coinsLabel, newCoinsText);
                    }
                    if(!oldStarsText.equalsIgnoreCase(newStarsText)) {
                        animateLabelText(starsLabel, newStarsText);
                    }
                } else {
                    // The non-animated path writes both labels even when only one differs, which
                    // is harmless because the same text is set again.
                    coinsLabel.setText(newCoinsText);
                    starsLabel.setText(newStarsText);
                }
            }
        }
    }

    private void updateScoreBoosterButton(boolean animated) {
        // The button is managed only on the puzzle list screen; on any other subclass the call
        // does nothing and the button stays GONE from bindViews.
        if (scoreBoosterButton != null && this instanceof PuzzleListActivity) {
            // check if booster is active
            boolean hasActiveRewardBooster = AppPreferences.getInstance(GameActivity.this).getBoolean("hasActiveRewardBooster", false);
            // The flag is read from AppPreferences on every call, so whatever code stores
            // hasActiveRewardBooster controls what the next update shows.
            if (hasActiveRewardBooster) {
                // The fade-in plays only when the button is not already visible, so repeated
                // animated calls do not flash it.
                if (animated && scoreBoosterButton.getVisibility() != View.VISIBLE) {
                    AlphaAnimation viewAppearAnimation = new AlphaAnimation(0.0F, 1.0F);
                    viewAppearAnimation.setDuration(300);
                    scoreBoosterButton.startAnimation(viewAppearAnimation);
                    scoreBoosterButton.setVisibility(View.VISIBLE);

                    // Both show paths start the button's frame animation, and both hide paths stop
                    // it when the view becomes GONE.
                    scoreBoosterButton.startFrameAnimation();
                } else {
                    scoreBoosterButton.setVisibility(View.VISIBLE);
                    scoreBoosterButton.startFrameAnimation();
                }

            } else {
                // The fade-out runs only if the button is not already GONE; visibility and the
                // frame animation change in onAnimationEnd, so the button stays tappable for the
                // 300 ms fade.
                if (animated && scoreBoosterButton.getVisibility() != View.GONE) {
                    AlphaAnimation animation = new AlphaAnimation(1.0F, 0.1F);
                    animation.setDuration(300);
                    scoreBoosterButton.startAnimation(animation);
                    // Setting the listener after startAnimation is enough because the end callback
                    // fires on a later frame.
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hidden and frame animation stopped together, so a GONE button does
                            // not keep animating.
                            scoreBoosterButton.setVisibility(View.GONE);
                            scoreBoosterButton.stopFrameAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    scoreBoosterButton.setVisibility(View.GONE);
                    scoreBoosterButton.stopFrameAnimation();
                }
            }
        }
    }

    private void updateReturningRewardButton(int rewardCenterType, View.OnClickListener listener, boolean animated, boolean customClick) {
        // Like the booster, this button is driven only on the puzzle list screen.
        if (returningRewardButton != null && this instanceof PuzzleListActivity) {

            // A rewardCenterType of 0 shows the button and wires its click; any other value hides
            // it and removes the click listener.
            if (rewardCenterType == 0) {
                // A new wrapper is installed on every show call, so the listener passed most
                // recently is the one that runs; a null listener still gives the tap feedback and
                // the analytics event.
                returningRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackClick(50, "button_click");
                        // animation
                        AlphaAnimation buttonClick = new AlphaAnimation(0.2F, 1.0F);
                        buttonClick.setDuration(300);
                        returningRewardButton.startAnimation(buttonClick);

                        // The caller's listener receives the tapped view, after the click event
                        // and the feedback fade have started.
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });


                // The fade-in plays only when the button was not visible before; once it finishes
                // the listener logs the offer and plays the reward burst.
                if (animated && returningRewardButton.getVisibility() != View.VISIBLE) {
                    AlphaAnimation viewAppearAnimation = new AlphaAnimation(0.0F, 1.0F);
                    viewAppearAnimation.setDuration(300);
                    viewAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Re-checking visibility means no offer event or burst happens if the
                            // button was set to another visibility while the 300 ms fade ran.
                            if (returningRewardButton.getVisibility() == View.VISIBLE) {
                                trackClick(50, "daily_reward_offered");
                                playDailyRewardAnimation(returningRewardButton, 4, 950);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    returningRewardButton.startAnimation(viewAppearAnimation);
                    returningRewardButton.setVisibility(View.VISIBLE);
                    // The frame animation starts right away, in parallel with the fade; the
                    // non-animated branch skips the fade and the offer event.
                    returningRewardButton.startFrameAnimation();
                } else {
                    returningRewardButton.setVisibility(View.VISIBLE);
                    returningRewardButton.startFrameAnimation();
                }

            } else {
                // The listener is cleared before hiding, so taps during the fade-out do nothing.
                returningRewardButton.setOnClickListener(null);

                // The hide path mirrors the booster: fade to 0.1 over 300 ms, then GONE and the
                // frame animation stopped; if the button is already GONE it is hidden again
                // directly.
                if (animated && returningRewardButton.getVisibility() != View.GONE) {
                    AlphaAnimation animation = new AlphaAnimation(1.0F, 0.1F);
                    animation.setDuration(300);
                    returningRewardButton.startAnimation(animation);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            returningRewardButton.setVisibility(View.GONE);
                            returningRewardButton.stopFrameAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    returningRewardButton.setVisibility(View.GONE);
                    returningRewardButton.stopFrameAnimation();
                }
            }
        }
    }

    // show info dialog
    private void showInfoDialogNow(String message, ResultCallback callback) {
        // The one-element array lets the listener, which is created inside the constructor call,
        // reach the dialog once the assignment below has run.
        final ChoiceDialog[] dialogRef = new ChoiceDialog[1];
        // The new dialog overwrites infoDialog, so the field always refers to the most recent
        // dialog.
        this.infoDialog = new ChoiceDialog(this, true, new ChoiceDialog.ChoiceDialogListener() {
            @Override
            public void onChoiceSelected(String text) {
                // Once the reference is set, choosing the button only dismisses the dialog, and
                // the callback is left to onDismissed; the direct callback branch is reached only
                // while the reference is still null.
                if (dialogRef[0] != null) {
                    dialogRef[0].dismiss();
                } else if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onDismissed() {
                // The callback always receives true, whether the dialog closes through the button
                // or by another dismissal.
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });

        // Assigned before show(), so any selection the user can make already finds the reference.
        dialogRef[0] = this.infoDialog;

        // config layout
        this.infoDialog.configure(-1, -1, -1,
                R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);

        // Configuration, message and button arrangement are applied before show() so the dialog
        // appears in its final form.
        this.infoDialog.setMessage(message);
        this.infoDialog.showNeutralButton();
        this.infoDialog.arrangeWithNeutral();
        this.infoDialog.show();
    }

    // show toast
    private void showToastNow(String message, long time) {
        // Text is set first, and the holder is made visible at the same time as its 500 ms fade-in
        // starts.
        this.toastMessage.setText(message);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
        alphaAnimation.setDuration(500);
        // The holder stays VISIBLE through both animations and is only set GONE when the fade-out
        // finishes.
        toastHolder.startAnimation(alphaAnimation);
        toastHolder.setVisibility(View.VISIBLE);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out lasts the caller's time, so showToastText with 4500 gives a 500 ms
                // fade-in followed by a 4500 ms fade-out, about five seconds in total.
                AlphaAnimation disappear = new AlphaAnimation(2.5F, 0.0F);
                disappear.setDuration(time);
                toastHolder.startAnimation(disappear);
                disappear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Setting GONE here frees the toast area for touches and layout once the
                        // message has faded.
                        toastHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // **************** public methods ****************

    /**
     * Sets the title text
     *
     * @param titleTextResource The title text resource id, pass -1 to hide the title text view
     */
    public void setTitleText(int titleTextResource) {
        // A value of -1 hides only the text view; the holder's visibility and the icon are left as
        // they are.
        if (titleTextResource != -1) {
            this.titleText.setText(titleTextResource);
            this.titleText.setVisibility(View.VISIBLE);
            this.titleTextHolder.setVisibility(View.VISIBLE);
            // Called at once, so before the first layout pass the widths are 0 and the device-type
            // heuristic in updateTitleLayout decides.
            updateTitleLayout();
        } else {
            // The holder is not re-laid out here, so an icon that is still shown keeps its current
            // position.
            this.titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Three one-shot bursts from the centre of view, each with coinPouches particles; delay is the
     * particle lifetime. Example: coinPouches 10 and delay 1000 give 10 gold flares and 10 white
     * flares living 950 ms around 10 booster icons living 1000 ms.
     */
    public void playBoosterRewardAnimation(View view, int coinPouches, long delay) {
        // flare 4
        ParticleSystem flare1 = new ParticleSystem(this, coinPouches, R.drawable.ic_four_flare_gold_48dp, delay - 50);
        flare1.setScaleRange(0.6F, 1.2F);
        flare1.setSpeedRange(0.1F, 0.25F);
        flare1.setInitialRotationRange(90, 180);
        flare1.setFadeOut(175, new AccelerateInterpolator());
        // oneShot emits the whole count at once, so the burst size equals coinPouches and no
        // emitter is left running to be stopped.
        flare1.oneShot(view, coinPouches);

        // booster
        ParticleSystem flare2 = new ParticleSystem(this, coinPouches, R.drawable.ic_reward_booster_alt_on_96dp, delay);
        flare2.setScaleRange(0.2F, 0.5F);
        flare2.setSpeedRange(0.1F, 0.25F);
        flare2.setInitialRotationRange(45, 135);
        flare2.setFadeOut(200, new AccelerateInterpolator());
        flare2.oneShot(view, coinPouches);

        // flare 1
        ParticleSystem flare3 = new ParticleSystem(this, coinPouches, R.drawable.ic_one_flare_white_48dp, delay - 50);
        flare3.setScaleRange(0.5F, 1.0F);
        flare3.setSpeedRange(0.1F, 0.25F);
        flare3.setInitialRotationRange(90, 180);
        flare3.setFadeOut(175, new AccelerateInterpolator());
        flare3.oneShot(view, coinPouches);
    }

    public void playCoinRewardAnimation(View view, int coinPouches, long delay, boolean onScore) {
        // Integer division sets the coin and white-flare counts. For example, coinPouches 12 gives
        // 12 gold flares, 4 coins and 3 white flares; any value below 3 makes both smaller counts
        // 0.
        int pouches = coinPouches / 3;
        // The coin icons live 100 ms less than delay and the white flares 50 ms less, so the gold
        // flares are the last to fade.
        int coins = (coinPouches) / 4;

        // flare 4
        ParticleSystem flare1 = new ParticleSystem(this, coinPouches, R.drawable.ic_four_flare_gold_48dp, delay);
        flare1.setScaleRange(0.6F, 1.2F);
        flare1.setSpeedRange(0.1F, 0.25F);
        flare1.setInitialRotationRange(90, 180);
        flare1.setFadeOut(175, new AccelerateInterpolator());
        flare1.oneShot(view, coinPouches);

        // gold coin
        ParticleSystem flare2 = new ParticleSystem(this, pouches, R.drawable.ic_puzzle_gold_coin_alt_48dp, delay - 100);
        flare2.setScaleRange(0.2F, 0.5F);
        flare2.setSpeedRange(0.1F, 0.25F);
        flare2.setInitialRotationRange(45, 135);
        flare2.setFadeOut(200, new AccelerateInterpolator());
        flare2.oneShot(view, pouches);

        // flare 1
        ParticleSystem flare3 = new ParticleSystem(this, coins, R.drawable.ic_one_flare_white_48dp, delay - 50);
        flare3.setScaleRange(0.5F, 1.0F);
        flare3.setSpeedRange(0.1F, 0.25F);
        flare3.setInitialRotationRange(90, 180);
        flare3.setFadeOut(175, new AccelerateInterpolator());
        flare3.oneShot(view, coins);

        // animate on the score coins holder
        if (onScore && scoreCoinsHolder.getVisibility() == View.VISIBLE && titleContainer.getVisibility() == View.VISIBLE) {
            // flare 4
            ParticleSystem flare4 = new ParticleSystem(this, coinPouches, R.drawable.ic_four_flare_gold_48dp, delay);
            // The same three bursts are repeated over the coins counter only when onScore is true
            // and both the counter and the title bar are visible, so a hidden bar gets no effect.
            flare4.setScaleRange(0.6F, 1.2F);
            flare4.setSpeedRange(0.1F, 0.25F);
            flare4.setInitialRotationRange(90, 180);
            flare4.setFadeOut(175, new AccelerateInterpolator());
            flare4.oneShot(scoreCoinsHolder, coinPouches);

            // gold coin
            ParticleSystem flare5 = new ParticleSystem(this, pouches, R.drawable.ic_puzzle_gold_coin_alt_48dp, delay - 100);
            flare5.setScaleRange(0.2F, 0.5F);
            flare5.setSpeedRange(0.1F, 0.25F);
            flare5.setInitialRotationRange(45, 135);
            flare5.setFadeOut(200, new AccelerateInterpolator());
            flare5.oneShot(scoreCoinsHolder, pouches);

            // flare 1
            ParticleSystem flare6 = new ParticleSystem(this, coins, R.drawable.ic_one_flare_white_48dp, delay - 50);
            flare6.setScaleRange(0.5F, 1.0F);
            flare6.setSpeedRange(0.1F, 0.25F);
            flare6.setInitialRotationRange(90, 180);
            flare6.setFadeOut(175, new AccelerateInterpolator());
            flare6.oneShot(scoreCoinsHolder, coins);
        }
    }

    /**
     * Flares are tripled around the reward icons. With the values used by
     * updateReturningRewardButton (4, 950), this gives 12 gold flares and 12 white flares living
     * 900 ms and 4 reward icons living 950 ms.
     */
    public void playDailyRewardAnimation(View view, int coinPouches, long delay) {
        // flare 4
        ParticleSystem flare1 = new ParticleSystem(this, coinPouches * 3, R.drawable.ic_four_flare_gold_48dp, delay - 50);
        flare1.setScaleRange(0.6F, 1.2F);
        flare1.setSpeedRange(0.1F, 0.25F);
        flare1.setInitialRotationRange(90, 180);
        flare1.setFadeOut(175, new AccelerateInterpolator());
        // oneShot uses the same tripled count as the cap, so every allowed particle appears in one
        // burst.
        flare1.oneShot(view, coinPouches * 3);

        // daily reward 1
        ParticleSystem flare2 = new ParticleSystem(this, coinPouches, R.drawable.ic_daily_reward_1_48dp, delay);
        flare2.setScaleRange(0.2F, 0.9F);
        flare2.setSpeedRange(0.1F, 0.25F);
        flare2.setInitialRotationRange(45, 135);
        flare2.setFadeOut(200, new AccelerateInterpolator());
        flare2.oneShot(view, coinPouches);

        // flare 1
        ParticleSystem flare3 = new ParticleSystem(this, coinPouches * 3, R.drawable.ic_one_flare_white_48dp, delay - 50);
        flare3.setScaleRange(0.5F, 1.0F);
        flare3.setSpeedRange(0.1F, 0.25F);
        flare3.setInitialRotationRange(90, 180);
        flare3.setFadeOut(175, new AccelerateInterpolator());
        flare3.oneShot(view, coinPouches * 3);
    }


    /**
     * One burst of coinPouches particles using the drawable chosen by the caller, with delay as
     * their lifetime.
     */
    public void playSingleFlare(View view, int coinPouches, int resourceId, long delay) {
        ParticleSystem flare1 = new ParticleSystem(this, coinPouches, resourceId, delay);
        flare1.setScaleRange(0.3F, 0.7F);
        flare1.setSpeedRange(0.1F, 0.25F);
        flare1.setInitialRotationRange(45, 135);
        flare1.setFadeOut(200, new AccelerateInterpolator());
        flare1.oneShot(view, coinPouches);
    }

    /**
     * bodyVisibility is applied as a View visibility constant to bodyContainer.
     */
    public void showLoadingIndicator(int bodyVisibility) {
        // Same work on either thread; off the main looper it is posted, so the change happens
        // later and not before this call returns.
        if (isOnMainThread()) {
            bodyContainer.setVisibility(bodyVisibility);
            loadingIndicator.smoothToShow();
        } else {
            // The lambda-free Runnable reads the final bodyVisibility parameter captured at call
            // time.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyContainer.setVisibility(bodyVisibility);
                    loadingIndicator.smoothToShow();
                }
            });
        }
    }

    /**
     * Returns true only when the bubble was actually shown; false means a bubble was already up,
     * the bar was hidden, views were unbound, or an exception was reported.
     */
    public boolean showLoginHint(long offset, long vExpand) {
        boolean show = false;
        try {
            // show speech
            if (speechBubble != null && !speechBubble.isShowing() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                // show speech
                speechBubble.showAnchoredTo(R.string.login_to_protect_coins, 130, 90, appMenuButton, 5, -4, offset, vExpand, true, true, R.drawable.speech_bubble_up_right);
                // show is set after showAnchoredTo returns, so an exception thrown while showing
                // leaves the result false.
                show = true;
            }
        } catch (Exception ex) {
            // Exceptions are reported instead of rethrown, so callers only ever see the boolean.
            Utility.reportException(ex);
        }
        return show;
    }

    /**
     * The overlay, indicator and shimmer are started together; hidePleaseWait reverses all three.
     */
    public void showPleaseWait() {
        if (isOnMainThread()) {
            pleaseWaitHolder.setVisibility(View.VISIBLE);
            pleaseWaitIndicator.smoothToShow();
            // A continuous shimmer in the themed colour runs on the wait text until hidePleaseWait
            // stops it.
            pleaseWaitText.startShimmer(50, 1500, 0, ContextCompat.getColor(GameActivity.this, R.color.colorShimmer));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitHolder.setVisibility(View.VISIBLE);
                    pleaseWaitIndicator.smoothToShow();
                    pleaseWaitText.startShimmer(50, 1500, 0, ContextCompat.getColor(GameActivity.this, R.color.colorShimmer));
                }
            });
        }
    }

    /**
     * Dialogs must be created on the UI thread, so a call from another thread is posted and
     * returns before the dialog appears.
     */
    public void showInfoDialog(String message, ResultCallback callback) {
        // run on ui thread if needed
        if (isOnMainThread()) {
            showInfoDialogNow(message, callback);
        } else {
            // on other thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInfoDialogNow(message, callback);
                }
            });
        }
    }

    /**
     * Same gating and result rules as showLoginHint, but the bubble is anchored to the stars
     * label.
     */
    public boolean showChallengeHint(long offset, long vExpand) {
        boolean show = false;
        try {
            // show speech
            if (speechBubble != null && !speechBubble.isShowing() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                // show speech
                speechBubble.showAnchoredTo(R.string.ready_for_challenge, 130, 90, starsLabel, 5, 4, offset, vExpand, true, true, R.drawable.speech_bubble_up_right);
                show = true;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return show;
    }

    /**
     * The method can show the sale button but never hides it; once shown it stays until the
     * activity is recreated.
     */
    public void updateSaleButton() {
        try {
            // The preference key is isSaleTime, while the extra later given to the purchase screen
            // is named saleIsOn.
            boolean isTimeSale = AppPreferences.getInstance(GameActivity.this).getBoolean("isSaleTime", false);

            if (isTimeSale) {
                int usageCount = AppPreferences.getInstance(GameActivity.this).getInt("appUsageCounter", 0);

                int currentCoins = PlayerProfile.getInstance(GameActivity.this).getCoins();
                // Worked example: with the sale flag on, 3000 coins and a usage count of 5, the
                // button appears; with 5000 coins it appears only on a debug device.
                if ((currentCoins < 4500 && usageCount > 3) || Utility.isDebugDevice()) {
                    coinSaleButton.setVisibility(View.VISIBLE);
                    coinSaleButton.startFrameAnimation();
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Plays at most one scheduled seasonal effect, chosen by the currentSeasonalAnimation
     * preference, and records that it ran.
     */
    public void playSeasonalAnimation() {
        try {
            // Both gates are read from preferences on every call, so calling this method often is
            // cheap when nothing is due.
            int usageCount = AppPreferences.getInstance(GameActivity.this).getInt("appUsageCounter", 0);
            long animationStartTime = AppPreferences.getInstance(GameActivity.this).getLong("lastSeasonalAnimationViewTime", 0);

            // Requires more than two app uses and more than 2 × 60 × 60 × 1000 = 7,200,000 ms
            // since the stored time; a last view three hours ago (10,800,000 ms) passes.
            if (usageCount > 2 && (new Date().getTime() - animationStartTime) > (2 * 60 * 60 * 1000)) {
                // An empty or unknown name matches no branch, so nothing is written back and the
                // same check repeats on the next call.
                String seasonalAnimationName = AppPreferences.getInstance(GameActivity.this).getString("currentSeasonalAnimation", "");

                // snowflakes
                if (seasonalAnimationName.equalsIgnoreCase("snowFall")) {
                    // Each branch stores the current time and clears the name before emitting, so
                    // the effect plays once until something schedules a name again.
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    // Three emitter sets are built for the right, left and middle holders, each
                    // with its own angle range, and all are added to particles so onPause can stop
                    // them.
                    particles.addAll(makeSnowFallParticles(topRightHolder, 15, 8000, 90, 175, 2));
                    particles.addAll(makeSnowFallParticles(topLeftHolder, 15, 8000, 5, 90, 2));
                    // The middle holder gets a higher cap and rate (30 and 3 here) than the two
                    // side holders (15 and 2).
                    particles.addAll(makeSnowFallParticles(topMiddleHolder, 30, 8000, -170, 10, 3));
                }
                // leaf fall
                else if (seasonalAnimationName.equalsIgnoreCase("leafFall")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeLeafFallParticles(topRightHolder, 15, 6000, 90, 175, 1));
                    particles.addAll(makeLeafFallParticles(topLeftHolder, 15, 6000, 5, 90, 1));
                    particles.addAll(makeLeafFallParticles(topMiddleHolder, 20, 6000, -170, 10, 2));

                    // This branch clears the name a second time after emitting, which only repeats
                    // the earlier write.
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");
                }
                // thanks Giving
                else if (seasonalAnimationName.equalsIgnoreCase("thanksGiving")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeThanksgivingParticles(topRightHolder, 15, 5000, 90, 175, 1));
                    particles.addAll(makeThanksgivingParticles(topLeftHolder, 15, 5000, 5, 90, 1));
                    particles.addAll(makeThanksgivingParticles(topMiddleHolder, 25, 5000, -170, 10, 2));
                }
                // Xmas
                else if (seasonalAnimationName.equalsIgnoreCase("xmass")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeXmasParticles(topRightHolder, 20, 8000, 90, 175, 1));
                    particles.addAll(makeXmasParticles(topLeftHolder, 20, 8000, 5, 90, 1));
                    particles.addAll(makeXmasParticles(topMiddleHolder, 35, 8000, -170, 10, 2));
                }
                // halloween
                else if (seasonalAnimationName.equalsIgnoreCase("halloween")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    // Halloween also swaps the title icon to a ghost, but the icon view stays GONE
                    // unless setTitleIcon has made it visible.
                    titleIcon.setImageResource(R.drawable.ic_ghost_1_48dp);

                    // Side holders use cap 10 and the middle uses 20, each for 5000 ms.
                    particles.addAll(makeHalloweenParticles(topRightHolder, 10, 5000, 90, 175, 1));
                    particles.addAll(makeHalloweenParticles(topLeftHolder, 10, 5000, 5, 90, 1));
                    particles.addAll(makeHalloweenParticles(topMiddleHolder, 20, 5000, -170, 10, 2));
                }
                // new year
                else if (seasonalAnimationName.equalsIgnoreCase("newYear")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeNewYearParticles(topRightHolder, 15, 5000, 90, 175, 1));
                    particles.addAll(makeNewYearParticles(topLeftHolder, 15, 5000, 5, 90, 1));
                    particles.addAll(makeNewYearParticles(topMiddleHolder, 30, 5000, -170, 10, 2));
                }
                // valentine
                else if (seasonalAnimationName.equalsIgnoreCase("valentine")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeValentineParticles(topRightHolder, 15, 5000, 90, 175, 1));
                    particles.addAll(makeValentineParticles(topLeftHolder, 15, 5000, 5, 90, 1));
                    particles.addAll(makeValentineParticles(topMiddleHolder, 30, 5000, -170, 10, 2));
                }
                // spring time
                else if (seasonalAnimationName.equalsIgnoreCase("springTime")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    particles.addAll(makeSpringParticles(topRightHolder, 15, 5000, 90, 175, 1));
                    particles.addAll(makeSpringParticles(topLeftHolder, 15, 5000, 5, 90, 1));
                    particles.addAll(makeSpringParticles(topMiddleHolder, 25, 5000, -170, 10, 2));
                }
                // summer time
                else if (seasonalAnimationName.equalsIgnoreCase("summerTime")) {
                    AppPreferences.getInstance(GameActivity.this).putString("lastSeasonalAnimationViewTime", String.valueOf(new Date().getTime()));
                    AppPreferences.getInstance(GameActivity.this).putString("currentSeasonalAnimation", "");

                    // The summer factory fixes its own caps and rates, so the size values passed
                    // here do not change its output.
                    particles.addAll(makeSummerParticles(topRightHolder, 10, 5000, 90, 175, 1));
                    particles.addAll(makeSummerParticles(topLeftHolder, 10, 5000, 5, 90, 1));
                    particles.addAll(makeSummerParticles(topMiddleHolder, 15, 5000, -170, 10, 2));
                }
            }
        } catch (Exception ex) {
            // Any failure while reading preferences or building particles is reported and does not
            // reach the caller.
            Utility.reportException(ex);
        }
    }

    /**
     * Same gating and result rules as the other hints, but anchored to the caller's view with a
     * right-pointing bubble.
     */
    public boolean showWelcomeHint(View view, long offset, long vExpand) {
        boolean show = false;
        try {
            // show speech
            if (speechBubble != null && !speechBubble.isShowing() && titleContainer != null && titleContainer.getVisibility() == View.VISIBLE) {
                // show speech
                speechBubble.showAnchoredTo(R.string.start_playing_welcome_hint, 148, 95, view, 8, 4, offset, vExpand, true, true, R.drawable.speech_bubble_right);
                show = true;
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
        return show;
    }

    /**
     * Shows the title bar if it's currently hidden
     */
    public void showTitle() {
        // The flag makes repeated calls no-ops, so showTitle and hideTitle can be called freely in
        // any order.
        if (!titleShown) {
            titleShown = true;
            titleContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The public entry for toasts with a custom duration; off the main looper the work is posted
     * and runs later.
     */
    public void showToast(String message, long time) {
        if (isOnMainThread()) {
            showToastNow(message, time);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToastNow(message, time);
                }
            });
        }
    }

    /**
     * Opens the achievements screen with a left slide transition.
     */
    public void openAchievements()
    {
        // Skipped when this screen is already the achievements activity, so tapping the stars
        // there does not stack another copy.
        if(!(this instanceof AchievementsAndRewardsActivity_ND)) {
            Intent intent = new Intent(GameActivity.this, AchievementsAndRewardsActivity_ND.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /**
     * Opens the purchase screen unless this screen already is one.
     */
    public void openInAppPurchase(boolean isSaleTime)
    {
        if(!(this instanceof InAppPurchaseActivity_ND)) {
            Intent intent = new Intent(GameActivity.this, InAppPurchaseActivity_ND.class);

            // The extra is added only for true, so the receiving screen sees no extra at all
            // rather than false.
            if (isSaleTime) {
                intent.putExtra("saleIsOn", isSaleTime);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
        }
    }

    /**
     * Starts the looping heartbeat on the reward button only while it is visible; on a hidden
     * button the call does nothing.
     */
    public void startHeartbeatAnimation() {
        try {
            if (returningRewardButton.getVisibility() == View.VISIBLE) {
                // startAnimation replaces whatever animation the button was running, such as its
                // fade-in.
                Animation heartbeat = AnimationUtils.loadAnimation(this, R.anim.infinite_heart_beat_anim);
                returningRewardButton.startAnimation(heartbeat);
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * bodyVisibility is applied as a View visibility constant to bodyContainer.
     */
    public void hideLoadingIndicator(int bodyVisibility) {
        // Mirror of showLoadingIndicator; the body is commonly made VISIBLE again here, but any
        // visibility constant is applied as given.
        if (isOnMainThread()) {
            bodyContainer.setVisibility(bodyVisibility);
            loadingIndicator.smoothToHide();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bodyContainer.setVisibility(bodyVisibility);
                    loadingIndicator.smoothToHide();
                }
            });
        }
    }

    /** Sets the loading indicator's progress (it is a ProgressBar); 0 resets it. */
    public void setProgressValue(int value) {
        loadingIndicator.setProgress(value);
    }

    /**
     * Hides the overlay and stops the indicator and shimmer, posting to the UI thread when needed.
     */
    public void hidePleaseWait() {
        if (isOnMainThread()) {
            pleaseWaitHolder.setVisibility(View.GONE);
            pleaseWaitIndicator.smoothToHide();
            // Stopping the shimmer keeps the hidden text from animating.
            pleaseWaitText.stopShimmer();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWaitHolder.setVisibility(View.GONE);
                    pleaseWaitIndicator.smoothToHide();
                    pleaseWaitText.stopShimmer();
                }
            });
        }
    }

    /**
     * Back navigation is guarded so that presses during finishing and exceptions from the base
     * implementation do not crash the screen.
     */
    @Override
    public void onBackPressed() {
        // call base impl
        try {
            // Ignored while finishing, so a double tap during an exit transition does not run the
            // back logic twice.
            if (!super.isFinishing()) {
                super.onBackPressed();
            }

        } catch (Exception ex) {
            // The exception is reported and swallowed, so the press simply has no effect.
            Utility.reportException(ex);
        }
    }

    /**
     * Handled in place rather than by recreation, so the title layout must be re-measured by hand.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // call base impl
        super.onConfigurationChanged(newConfig);

        // check visibility
        if (titleTextHolder != null && (titleTextHolder.getVisibility() == View.VISIBLE || titleHidden)) {
            // Setting titleHidden lets the delayed updateTitleLayout run even though the holder is
            // GONE, and the check also catches a title that was already hidden for lack of space.
            titleHidden = true;
            // Hidden during the change so the title is not drawn with padding that was computed
            // for the old width.
            titleTextHolder.setVisibility(View.GONE);
            // The 300 ms delay gives the new configuration time for a layout pass, so the widths
            // read afterwards match the new size.
            titleTextHolder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTitleLayout();
                }
            }, 300);
        }
    }

    /**
     * Builds the frame in onCreate; subclasses that need a custom frame must call
     * setLayoutResource before calling super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call base impl
        super.onCreate(savedInstanceState);

        // When isReady() is false, nothing is inflated or bound, so every view field stays null for the
        // life of the activity.
        if (!isReady()) {
            return;
        }

        // set the layout content
        super.setContentView(layoutResId);
        // super.setContentView is used above because this class's override inflates into
        // bodyContainer, which is still null until bindViews runs.
        bindViews();
    }

    /**
     * Drops the main container's background drawable once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // release the container background
        super.onDestroy();
        // Null when isReady() was false and no views were bound.
        if (mainContainer != null) {
            mainContainer.setBackground(null);
        }
    }

    /**
     * Stops every seasonal emitter when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        // call base impl
        super.onPause();

        // Failures while stopping emitters are reported, so onPause always completes.
        try {
            // stop particles
            if (particles != null) {
                for (ParticleSystem particle : particles) {
                    // stopEmitting ends new emissions; particles already on screen finish their
                    // own lifetime.
                    particle.stopEmitting();
                }

                // Clearing keeps the list from growing across seasonal runs; playSeasonalAnimation
                // fills it again only when a new effect is due.
                particles.clear();
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * A restart is followed by onStart and onResume, so the counters are refreshed three times,
     * which costs little because labels are only written when their text differs.
     */
    @Override
    protected void onRestart()
    {
        // call base impl
        super.onRestart();

        // refresh status
        refreshStatus(false);
    }

    /**
     * Refreshing on resume picks up coins or stars that changed while another screen was on top.
     */
    @Override
    protected void onResume() {
        // call base impl
        super.onResume();

        // refresh status
        refreshStatus(false);
    }

    /**
     * Non-animated refresh, so counters show the current values without a fade as the screen
     * appears.
     */
    @Override
    protected void onStart() {
        // call base impl
        super.onStart();

        // refresh status
        refreshStatus(false);
    }

    /**
     * Hides the title bar if it's not hidden
     */
    public void hideTitle() {
        // Hiding the bar also hides any speech bubble, because every hint is anchored to a view
        // that is now hidden or sits in the hidden bar.
        if (titleShown) {
            titleShown = false;
            titleContainer.setVisibility(View.GONE);

            // A null check is kept because the bubble may be missing from a custom frame layout.
            if (speechBubble != null) {
                speechBubble.hideBubble(false, false);
            }
        }
    }

    /**
     * Updates the title layout so that no views overlap
     */
    public void updateTitleLayout() {
        // Lays out the title in three ways: centred with padding that balances the side buttons,
        // left-aligned when one button is wide, or hidden when space is short.
        try {
            // Runs when the holder is visible or a previous call hid it for lack of space;
            // otherwise the title is meant to stay hidden and nothing is done.
            if (titleTextHolder.getVisibility() == View.VISIBLE || titleHidden) {
                int backButtonWidth = backButtonHolder.getWidth();
                int infoButtonWidth = infoButtonHolder.getWidth();
                int titleWidth = titleContainer.getWidth();
                // Margin of 3 dp and a minimum free width of 200 dp, both converted to pixels for
                // this screen.
                int spaceMargin = Utility.dpToPx(this, 3);
                int minSpaceNeeded = Utility.dpToPx(this, 200);

                // if views widths has been computed trust computed width
                if (backButtonWidth > 0 && titleWidth > 0 && infoButtonWidth > 0) {
                    // check for space availability
                    if (titleWidth > (backButtonWidth + infoButtonWidth + minSpaceNeeded)) {
                        // Worked example with a 1080 px bar, 150 px buttons on each side and 600
                        // px for 200 dp: 1080 > 900 passes, and 40% gives 432 px, which neither
                        // button plus margin exceeds.
                        double largeWidthPercent = 0.4;
                        // Truncated to int, so a 1081 px bar gives 432 px.
                        int largeWidth = (int) (titleWidth * largeWidthPercent);
                        // check for left and right view margins
                        if ((backButtonWidth + spaceMargin) > largeWidth || (infoButtonWidth + spaceMargin) > largeWidth) {
                            // A side button wider than 40% of the bar would push centred text
                            // under it, so the text is left-aligned with only the margin.
                            titleTextHolder.setGravity(Gravity.LEFT);
                            titleTextHolder.setPadding(spaceMargin, 0, spaceMargin, 0);
                            titleTextHolder.setVisibility(View.VISIBLE);
                            titleHidden = false;
                        }
                        // there is enough space at both the left and right of title
                        else {
                            // With a back button of 300 px and an info button of 150 px, the 150
                            // px difference is added to the right padding, which keeps the text
                            // centred on the bar itself.
                            titleTextHolder.setGravity(Gravity.CENTER);
                            if (backButtonWidth >= infoButtonWidth) {
                                // Equal widths give a difference of 0, so both sides get only the
                                // margin.
                                int spaceDiff = backButtonWidth - infoButtonWidth;
                                titleTextHolder.setPadding(spaceMargin, 0, spaceMargin + spaceDiff, 0);
                            } else {
                                int spaceDiff = infoButtonWidth - backButtonWidth;
                                titleTextHolder.setPadding(spaceMargin + spaceDiff, 0, spaceMargin, 0);
                            }
                            titleTextHolder.setVisibility(View.VISIBLE);
                            titleHidden = false;
                        }
                    }
                    // there is no room for the title text
                    else {
                        // Marking titleHidden lets a later call, for example after rotation, show
                        // the text again if enough width appears.
                        titleTextHolder.setVisibility(View.GONE);
                        titleHidden = true;
                    }
                }
                // views widths has not been computed heuristically try to display the title if possible
                else {
                    // check any layout which is not phone portrait
                    LayoutUtils layoutType = LayoutUtils.getLayoutType(this);
                    // Before the first measure any width is 0, so the device type decides: layouts
                    // other than phone portrait have room for a centred title with double left
                    // padding.
                    if (layoutType != LayoutUtils.PHONE_PORTRAIT && layoutType != LayoutUtils.UNKNOWN) {
                        titleTextHolder.setGravity(Gravity.CENTER);
                        titleTextHolder.setPadding(spaceMargin * 2, 0, spaceMargin, 0);
                        titleTextHolder.setVisibility(View.VISIBLE);
                        titleHidden = false;
                    } else {
                        // On phone portrait or an unknown type the title stays hidden, with
                        // titleHidden set so a later call retries with real widths.
                        titleTextHolder.setVisibility(View.GONE);
                        titleHidden = true;
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are reported, leaving the title in whatever state it had.
            Utility.reportException(ex);
        }
    }

    /**
     * Overridden to inflate the given layout into the body container
     */
    @Override
    public void setContentView(int layoutResId) {
        // Replaces the normal content with inflation into bodyContainer, so subclasses call
        // setContentView as usual and their layout sits inside the shared frame.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null parent, inflate attaches the views to bodyContainer, so each call adds
        // to what is already there instead of replacing it.
        inflater.inflate(layoutResId, bodyContainer);
    }

    /**
     * Updates the coin and star labels from PlayerProfile on the UI thread; animated true fades
     * only the labels whose value changed.
     */
    public void refreshStatus(boolean animated) {
        if (isOnMainThread()) {
            refreshCoinsAndStars(animated);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshCoinsAndStars(animated);
                }
            });
        }
    }

    /**
     * Thread-safe entry for the booster button, which re-reads the stored flag each time.
     */
    public void updateScoreBooster(boolean animated) {
        if (isOnMainThread()) {
            updateScoreBoosterButton(animated);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateScoreBoosterButton(animated);
                }
            });
        }
    }

    /**
     * Thread-safe entry for the returning-reward button; rewardCenterType 0 shows it with the
     * given click listener, and any other value hides it.
     */
    public void updateReturningReward(int rewardCenterType, View.OnClickListener listener, boolean animated, boolean customClick) {
        if (isOnMainThread()) {
            updateReturningRewardButton(rewardCenterType, listener, animated, customClick);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateReturningRewardButton(rewardCenterType, listener, animated, customClick);
                }
            });
        }
    }

    /**
     * Sets the title background, passing -1 will set the default title background
     *
     * @param titleBackgroundResource background drawable resource id or -1
     */
    public void setTitleBackground(int titleBackgroundResource) {
        // A custom resource changes only the bar background, while -1 also resets the counters and
        // buttons to their default look.
        if (titleBackgroundResource != -1) {
            this.titleContainer.setBackgroundResource(titleBackgroundResource);
        } else {
            // Resource 0 removes the counters' backgrounds and clears the buttons' frame
            // drawables.
            this.titleContainer.setBackgroundResource(R.drawable.text_background_top_gradient);

            // reset custom backgrounds
            // score coins and stars
            scoreCoinsHolder.setBackgroundResource(0);
            scoreStarsHolder.setBackgroundResource(0);

            // set buttons base on screen background
            backStackButton.setFrameDrawable(0);
            // Both the back and menu buttons are reset, so a custom themed frame from an earlier
            // call does not remain.
            appMenuButton.setFrameDrawable(0);
        }
    }

    /**
     * Sets the title icon, passing -1 will remove the icon from the title bar
     *
     * @param iconResourceId icon drawable resource id or -1
     */
    public void setTitleIcon(int iconResourceId) {
        // -1 hides only the icon; showing an icon also forces the holder visible and re-checks the
        // layout.
        if (iconResourceId != -1) {
            this.titleIcon.setImageResource(iconResourceId);
            this.titleIcon.setVisibility(View.VISIBLE);

            this.titleTextHolder.setVisibility(View.VISIBLE);
            updateTitleLayout();
        } else {
            // The holder is left as it is, so a title text that is still shown keeps its place.
            this.titleIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if we are on the main thread
     */
    private boolean isOnMainThread() {
        // A background thread without a Looper gets null from myLooper, so the check returns false
        // and work is posted.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Shows a custom toast
     *
     * @param messageId resource identifier of the message
     */
    public void showToastById(int messageId) {
        // The message is resolved from resources and shown with the default 4500 ms fade-out.
        String message = getResources().getString(messageId);
        showToastText(message);
    }
    /**
     * Shows a custom toast for a custom duration
     *
     * @param messageId resource identifier of the message
     */
    public void showToastByIdFor(int messageId, long duration) {
        // Same as showToastById but with the caller's fade-out length in ms.
        String message = getResources().getString(messageId);
        showToast(message, duration);
    }

    /**
     * Shows a custom toast
     *
     * @param message message to be displayed
     */
    public void showToastText(String message) {
        // 4500 ms is the default fade-out used by every toast shown without an explicit duration.
        showToast(message, 4500);
    }

    /**
     * Only read in onCreate, so a change takes effect only if it is made before super.onCreate
     * runs.
     */
    protected void setLayoutResource(int customLayoutId) {
        this.layoutResId = customLayoutId;
    }

    /**
     * Sends the event name and the delay value to Analytics on the calling thread, without
     * switching threads.
     */
    public void trackClick(long delay, String eventName) {
        // Every caller here uses 50.
        Analytics.getInstance(this).logEvent(eventName, delay);
    }

    /**
     * Takes a View visibility constant; no null check, so it requires bound views.
     */
    public void setAppMenuVisibility(int visibility) {
        this.appMenuButton.setVisibility(visibility);
    }

    /**
     * Takes a View visibility constant; hiding the back button does not change the title layout
     * until updateTitleLayout runs again.
     */
    public void setBackStackVisibility(int visibility) {
        this.backStackButton.setVisibility(visibility);
    }
}
