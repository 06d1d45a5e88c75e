/*
 * Finishes a reward claim on the activity's handler once the profile reload is done. It resets the
 * progress bar and asks ChallengeManager whether the challenge key is completed; only then does it
 * call PlayerProfile.claimChallengeReward with the coins, the key and the current time. A
 * successful claim plays coin and flare animations sized by the reward and refreshes the status.
 * Either failure logs an invalid_challenge event with its own code and shows a toast.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import challenges.ChallengeManager;

import java.util.Date;

import app.puzzles.PlayerProfile;
import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

class VerifyChallengeTask implements Runnable {

        final ChallengeVerifyListener listener;

        @Override
        public void run() {

            try {

                //reset progress-bar
                listener.activity.resetProgress();

                Utility.logInfo("AchievementsAndRewardsActivity_ND", "need to verify the challenge..");

                boolean verified = ChallengeManager.getInstance(listener.activity).isChallengeCompleted(listener.challenge.getKey(), true);
                // A challenge that fails the check is never claimed; its page is refreshed to show
                // its current state.
                if(!verified) {
                    listener.activity.logEvent("invalid_challenge", "10001");

                    Utility.logInfo("AchievementsAndRewardsActivity_ND", "Challenge is not valid 10001..");
                    listener.activity.showToastByIdFor(R.string.unable_to_verify_achievement_1, 6000);

                    //refresh challenge
                    listener.activity.refreshChallenge(listener.challenge.getKey());
                }
                else {

                    boolean updated = PlayerProfile.getInstance(listener.activity).claimChallengeReward(listener.challenge.getRewardCoins(), listener.challenge.getKey(), new Date().getTime());
                    if (updated) {

                        listener.activity.trackClick(75L, "coin_purchase");

                        int rewardCoins = listener.challenge.getRewardCoins();
                        // Delay, coin count and flare count use different tiers. For example, 600
                        // coins gives an 850 ms delay, 100 coins and 7 flares, while 220 coins
                        // gives a 750 ms delay but only 50 coins and 3 flares, because the last
                        // two tiers start at 250.
                        long delay = 650;
                        if(rewardCoins >= 1000){
                            delay = 950;
                        }
                        else if (rewardCoins >= 500){
                            delay = 850;
                        }
                        else if (rewardCoins >= 200){
                            delay = 750;
                        }
                        int coinCount = 50;
                        if(rewardCoins >= 1000){
                            coinCount = 150;
                        }
                        else if (rewardCoins >= 500){
                            coinCount = 100;
                        }
                        else if (rewardCoins >= 250){
                            coinCount = 75;
                        }
                        listener.activity.playCoinRewardAnimation(listener.activity.contentPanel, coinCount, delay, false);

                        //play flare
                        /******************** Play flare **********************/
                        int flareCount = 3;
                        if(rewardCoins >= 1000){
                            flareCount = 10;
                        }
                        else if (rewardCoins >= 500){
                            flareCount = 7;
                        }
                        else if (rewardCoins >= 250){
                            flareCount = 5;
                        }
                        // The flare starts 100 ms after the coin animation's delay, so the flare
                        // follows the falling coins.
                        listener.activity.playSingleFlare(listener.activity.contentPanel, flareCount, R.drawable.ic_achievements_alt_96dp, delay + 100);

                        listener.activity.refreshStatus(true);
                    }
                    else{
                        listener.activity.logEvent("invalid_challenge", "10002");

                        Utility.logInfo("AchievementsAndRewardsActivity_ND", "Challenge is not valid 10002..");
                        listener.activity.showToastByIdFor(R.string.unable_to_verify_achievement_2, 6000);
                    }

                    //refresh challenge
                    listener.activity.refreshChallenge(listener.challenge.getKey());
                }
            }
            catch (Exception err){
                Utility.reportException(err);
            }
            // Outside the try block, so the loading state set by claimReward is cleared even when
            // an exception was reported.
            listener.activity.setContentVisible(true);
        }

    VerifyChallengeTask(ChallengeVerifyListener listener) {
        this.listener = listener;
    }
    }
