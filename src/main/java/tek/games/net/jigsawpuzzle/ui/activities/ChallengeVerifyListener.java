/*
 * Callback passed to PlayerProfile.reload by claimReward; it ignores the result and, 100 ms later,
 * posts a VerifyChallengeTask that reads the activity and challenge held here.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import challenges.Challenge;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import app.util.Utility;

class ChallengeVerifyListener implements ResultCallback {
        final AchievementsAndRewardsActivity_ND activity;
        final Challenge challenge;

        @Override
        public void onResult(Object result) {
            try {
                activity.handler.postDelayed(new VerifyChallengeTask(this), 100);
            }catch (Exception err){
                Utility.reportException(err);
            }
        }

        ChallengeVerifyListener(AchievementsAndRewardsActivity_ND activity, Challenge challenge) {
            this.activity = activity;
            this.challenge = challenge;
        }
    }
