/*
 * Builds the challenges screen. onCreate sets the layout and posts initViews on the shared handler
 * after 50 ms. initViews then fills a ViewPager2 with five difficulty groups and links it to a
 * TabLayout. Each tab the user selects is saved as a preference key, and getSavedDifficulty uses
 * it to reopen the same group, or else falls back to a completed challenge's group or a star-based
 * group. Page callbacks open either a history dialog or a reward confirmation; confirming hides
 * the content and reloads PlayerProfile with a ChallengeVerifyListener, whose VerifyChallengeTask
 * finishes the claim through the package-visible handler, contentPanel, logEvent,
 * refreshChallenge, resetProgress and setContentVisible.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.game.GameActivity;
import app.puzzles.PlayerProfile;
import app.util.AppPreferences;
import app.util.LayoutUtils;
import app.util.Utility;

import challenges.Challenge;
import challenges.ChallengeManager;
import challenges.ChallengeTabAdapter;
import challenges.ChallengeTabViewHolder;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dialogs.ChoiceDialog;
import dialogs.CompletionHistoryDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;

/*
* This class manages all UI related to Challenges and Rewards functionality
* */
public class AchievementsAndRewardsActivity_ND extends GameActivity {

    /**
     * Package-visible so ChallengeVerifyListener can post VerifyChallengeTask onto it; onDestroy
     * removes every pending post and message on it.
     */
    final Handler handler = new Handler();
    /**
     * Package-visible because VerifyChallengeTask uses it as the anchor view for the coin and
     * flare animations.
     */
    LinearLayout contentPanel;

    private ViewPager2 challengePager;
    private TabLayout challengeTabs;
    private ChallengeTabAdapter challengeAdapter;

    private LabelView difficultyLabel;

    private CompletionHistoryDialog challengeInfoDialog;

    private ChoiceDialog rewardDialog;

    /**
     * Runs from the delayed post in onCreate, so every view field stays null until then; any
     * exception here is reported and the activity finishes instead of showing a partly built
     * screen.
     */
    private void initViews() {
        try {
            contentPanel = findViewById(R.id.pnlContentHolder);

            challengePager = findViewById(R.id.challengesViewPager);
            challengeTabs = findViewById(R.id.challengesTabLayout);
            difficultyLabel = findViewById(R.id.txtChallengeDifficulty);
            // The label starts hidden and is shown again just below unless the layout type is
            // phone landscape, the same rule onConfigurationChanged applies after a rotation.
            difficultyLabel.setVisibility(View.GONE);

            // The panel stays invisible while the tabs are built and the saved tab is selected,
            // and is only shown once setupChallengeTabs returns without throwing.
            contentPanel.setVisibility(View.INVISIBLE);
            challengeInfoDialog = new CompletionHistoryDialog(this);

            if(LayoutUtils.getLayoutType(this) != LayoutUtils.PHONE_LANDSCAPE) {
                difficultyLabel.setVisibility(View.VISIBLE);
            }
            setupChallengeTabs();

            contentPanel.setVisibility(View.VISIBLE);

            AppPreferences.getInstance(this).putString("readyForChallengeHintCount", "100");
        }
        catch (Exception err){
            Utility.reportException(err);
            finish();
        }
    }

    /** Logs an analytics event with the given action value. */
    final void logEvent(String event, String parameterValue) {

        // pass the name of the event-object to be logged
        Bundle bundle = new Bundle();
        // Every event carries its value under the single key "action"; VerifyChallengeTask passes
        // "10001" or "10002" to tell its two failure points apart.
        bundle.putString("action", parameterValue);
        Utility.logEvent(this.getApplicationContext(), event, bundle);
    }

    /*
    * User click event to collect reward
    * */
    private void claimReward(Challenge challenge){
        try{
            //Verify before claiming reward
            setContentVisible(false);
            // The loading indicator shown just above stays up across the reload;
            // ChallengeVerifyListener receives the result and schedules VerifyChallengeTask, which
            // is the step that calls setContentVisible(true) again.
            PlayerProfile.getInstance(this).reload(new ChallengeVerifyListener(this, challenge));
        }
        catch (Exception err){
            Utility.reportException(err);
        }
    }

    /**
     * Picks the group to open in order: the saved tab key, then the group of a completed
     * challenge, then a group derived from the profile's stars, else "Beginner".
     */
    private String getSavedDifficulty(){
        //load saved difficulty group
        String savedDifficulty = AppPreferences.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
        //if savedDifficulty is not set, use the group with a completed challenge
        if(savedDifficulty.length() == 0){

            if(ChallengeManager.getInstance(this).hasCompletedChallenge(true)){
                savedDifficulty = ChallengeManager.getInstance(this).getCompletedKey();
            }
        }
        //If still no difficulty is set/found
        if(savedDifficulty.length() == 0){
            savedDifficulty = AppPreferences.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
            //make use of player profile level
            if(savedDifficulty.length() == 0){
                // Thresholds are strict, so 600 stars gives "Advance", exactly 500 gives
                // "Intermediate" and 1500 gives "Professional"; an unloaded profile always gets
                // "Beginner".
                if(PlayerProfile.isProfileLoaded()){
                    int level = PlayerProfile.getInstance().getStars();
                    if(level > 1500){
                        savedDifficulty = "Master";
                    }
                    else if(level > 1000){
                        savedDifficulty = "Professional";
                    }
                    else if(level > 500){
                        savedDifficulty = "Advance";
                    }
                    else if(level > 250){
                        savedDifficulty = "Intermediate";
                    }
                    else{
                        savedDifficulty = "Beginner";
                    }
                }
                else
                    savedDifficulty = "Beginner";
            }
        }

        return savedDifficulty;
    }

    /**
     * Rebinds only the page whose tab matches the key passed to indexOfTab; it does nothing when
     * the tabs have not been set up yet.
     */
    final void refreshChallenge(String challengeKey){
        try {
            if(challengeAdapter != null){
                int challengeIndex = challengeAdapter.indexOfTab(challengeKey);
                challengeAdapter.notifyItemChanged(challengeIndex);
            }
        }
        catch (Exception err){
            Utility.reportException(err);
        }
    }

    //Show multiple challenges for user to choose any one in portrait/landscape
    private void setupChallengeTabs(){

        // These strings serve as the adapter's tab keys, the values saved in preferences and the
        // values getSavedDifficulty returns, so they must match exactly; their order fixes the tab
        // positions, with "Beginner" at 0.
        String[] availableChallengeGroups = {"Beginner", "Intermediate", "Advance", "Professional", "Master"};
        List<String> groupsGB = new ArrayList<>(Arrays.asList(availableChallengeGroups));

        // Page actions are routed back here: the info action opens the history dialog, and the
        // collect action opens the reward confirmation.
        challengeAdapter = new ChallengeTabAdapter(
            this,
            groupsGB,
            new ChallengeTabViewHolder.ChallengeActionListener() {
                @Override
                public void onShowInfo(Challenge challenge) {
                    showChallengeInfo(challenge);
                }

                @Override
                public void onCollectReward(Challenge challenge) {
                    showRewardDialog(challenge);
                }
            }
        );
        challengePager.setAdapter(challengeAdapter);

        // Link the TabLayout with the ViewPager2
        new TabLayoutMediator(challengeTabs, challengePager, false, true,(tab, position) -> {
            String challengeDifficulty = challengeAdapter.getTab(position);
            if(challengeDifficulty.equalsIgnoreCase("Beginner")){
                tab.setText(R.string.challenge_difficulty_beginner);
            }
            else if(challengeDifficulty.equalsIgnoreCase("Intermediate")){
                tab.setText(R.string.challenge_difficulty_intermediate);
            }
            else if(challengeDifficulty.equalsIgnoreCase("Advance")){
                tab.setText(R.string.challenge_difficulty_advance);
            }
            else if(challengeDifficulty.equalsIgnoreCase("Professional")){
                tab.setText(R.string.challenge_difficulty_professional);
            }
            else if(challengeDifficulty.equalsIgnoreCase("Master")){
                tab.setText(R.string.challenge_difficulty_master);
            }
        }).attach();

        // Remember the selected difficulty group
        challengeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                String challengeDifficulty = challengeAdapter.getTab(position);
                if(challengeDifficulty != null) {

                    AppPreferences.getInstance(AchievementsAndRewardsActivity_ND.this)
                            .putString("ChallengeDifficultyGroupGroupSelectedItem", challengeDifficulty);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        // Select the saved difficulty tab
        String savedDifficulty = getSavedDifficulty();
        if(savedDifficulty == null || savedDifficulty.length() == 0){
            savedDifficulty = "Beginner";
        }
        // With smoothScroll false the pager jumps straight to the saved group, and the mediator
        // moves the tab selection to match it.
        final int selectedDiffIndex = challengeAdapter.indexOfTab(savedDifficulty);
        challengePager.setCurrentItem(selectedDiffIndex, false);
    }

    /**
     * False shows the loading indicator and true hides it; VerifyChallengeTask calls this with
     * true when a claim ends.
     */
    final void setContentVisible(boolean show){
        if (show) {
            hideLoadingIndicator(View.VISIBLE);
        } else {
            showLoadingIndicator(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // finish must come before overridePendingTransition, because the slide-to-right animation
        // applies to the exit that finish starts.
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    /*
    * This is required when user either changes portrait/landscape mode of device
    * or Update the Label visibility
    * */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration){
        try {

            //This function will be called automatically by Android OS, when user will do manual rotation of device.
            super.onConfigurationChanged(newConfiguration);

            // Views are built 50 ms after onCreate, so a configuration change before then finds no
            // label and is skipped.
            if(difficultyLabel != null){

                if(LayoutUtils.getLayoutType(this) != LayoutUtils.PHONE_LANDSCAPE) {
                    difficultyLabel.setVisibility(View.VISIBLE);
                }
                else {
                    difficultyLabel.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When GameActivity is not ready, neither the layout nor the delayed initViews is set up.
        if(!isReady()){
            return;
        }

        setContentView(R.layout.activity_achievements_and_rewards_nd);
        super.setTitleText(R.string.challenges_and_rewards);
        super.setTitleIcon(R.drawable.ic_achievements_alt_white_48dp);
        super.setBackStackVisibility(View.VISIBLE);

        // initViews runs 50 ms later on the shared handler, and onDestroy cancels the post if the
        // activity closes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        }, 50);
    }

    //Show dialog to ask for collecting the reward
    public void showRewardDialog(Challenge challenge){

        if(challenge != null){
            // One dialog is built lazily and reused; both choosing and dismissing clear the field,
            // so the next collect action builds a fresh dialog for that challenge. Only the
            // "Positive" choice starts a claim; any other choice just closes the dialog.
            if(rewardDialog == null){

                rewardDialog = new ChoiceDialog(this, true, new ChoiceDialog.ChoiceDialogListener() {
                    @Override
                    public void onChoiceSelected(String choice) {

                        if (rewardDialog != null) {

                            if(choice.equalsIgnoreCase("Positive")){
                                claimReward(challenge);
                            }

                            rewardDialog.dismiss();
                            rewardDialog = null;
                        }
                    }
                    @Override
                    public void onDismissed(){
                        rewardDialog = null;
                    }
                });

                rewardDialog.configure(R.string.challenge_completed
                        , R.drawable.ic_achievements_alt_white_48dp
                        , R.string.collect_challenge_reward_message
                        , R.string.collect_reward     //positive_button_text_id,
                        , R.drawable.ic_puzzle_gold_coin_48dp //positive_button_icon_id,
                        , R.string.cancel     //negative_button_text_id,
                        , R.drawable.ic_clear_white_48dp //negative_button_icon_id,
                        , -1 //neutral_button_text_id,
                        , -1); //neutral_button_icon_id
            }

            // The message becomes HTML: each XX is first wrapped in a colored font tag, newlines
            // turn into br tags, and then XX is replaced by the coin count. For example, "Get XX
            // coins\nNow" with 200 coins becomes "Get <font color=#fad100>200</font> coins<br
            // />Now"; wrapping has to come first so that the count lands inside the tag.
            String newLine = "<br />";
            String text = getResources().getString(R.string.collect_challenge_reward_message);
            text = text.replace("XX", "<font color=#fad100>XX</font>");
            text = text.replace("\n", newLine);
            String coins = String.valueOf(challenge.getRewardCoins());
            text = text.replace("XX", coins);

            String footer = getResources().getString(R.string.collect_challenge_reward_footer_message);

            rewardDialog.setMessage(text);
            rewardDialog.setFooter(footer);
            rewardDialog.show();
        }
    }

    //Show dialog to show challenge details
    public void showChallengeInfo(Challenge challenge){
        if(challenge != null){
            // The dialog is created in initViews, so this relies on the views already being built.
            challengeInfoDialog.showHistory(challenge.getCollected(), challenge.getStartTime(), challenge.getEndTime());
            challengeInfoDialog.show();
        }
    }

    /**
     * Called first by VerifyChallengeTask so the progress bar starts at zero before the
     * verification result appears.
     */
    final void resetProgress(){
        setProgressValue(0);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clears both the pending initViews post and any VerifyChallengeTask posts, so none of
        // them runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
