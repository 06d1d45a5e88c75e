/*
 * Keeps a single process-wide set of challenges and rebuilds it on demand from the loaded player
 * profile. Most public queries rebuild the list when asked to refresh or when it is empty. A
 * rebuild creates fresh goal lists, collects the profile's records inside each challenge's time
 * window and constructs one Challenge per definition. Lookups then match keys against the built
 * list, ignoring case. The Context passed to the first getInstance call is kept and used for all
 * later resource lookups.
 */
package challenges;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.puzzles.PlayerProfile;
import app.puzzles.PuzzleRecord;

import app.util.Utility;

import tek.games.net.jigsawpuzzle.R;

public class ChallengeManager {
    private Context context;

    private static ChallengeManager instance;

    private List<Challenge> challenges = new ArrayList<>();

    private ChallengeManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static ChallengeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeManager(context);
        }
        return instance;
    }

    /**
     * Builds one challenge and appends it only if it is visible, pays a positive reward and has at
     * least one goal; any exception is reported and that challenge is left out of the list.
     */
    private void addChallenge(String key, int resIconId, int nameResId, int descResId, long challengeDuration, int requiredCount, List<ChallengeGoal> goals, int reward, boolean visible) {
        try {
            List<PuzzleRecord> collected = new ArrayList<>();
            long startTime = 0, windowStart = 0;
            long latestTime = 0;

            // Without a loaded profile the challenge is still built, with no records and all times
            // zero, so its goals count zero progress.
            if (PlayerProfile.isProfileLoaded()) {

                PlayerProfile profile = PlayerProfile.getInstance();
                if (profile != null) {
                    long currentTime = new Date().getTime();
                    // The window reaches back the period count times the period length from now,
                    // e.g. 7 × 86,400,000 = 604,800,000 ms for a seven-day challenge; the start is
                    // the later of that point and the profile's history start time.
                    long milliseconds = requiredCount * challengeDuration;
                    windowStart = currentTime - milliseconds;
                    latestTime = profile.getHistoryStartTime();
                    startTime = Math.max(windowStart, latestTime);
                    collected = profile.getRecordsSince(startTime);
                }
            }


            // Ascending timestamp order is required, because Challenge.getStartTime and getEndTime
            // treat index 0 as the earliest record.
            Collections.sort(collected, new Comparator<PuzzleRecord>() {
                @Override
                public int compare(PuzzleRecord lhs, PuzzleRecord rhs) {
                    return lhs.getTimestamp() < rhs.getTimestamp() ? -1 : lhs.getTimestamp() > rhs.getTimestamp() ? 1 : 0;
                }
            });

            if (visible && reward > 0 && goals.size() > 0) {
                String name = context.getResources().getString(nameResId);
                String desc = context.getResources().getString(descResId);
                Challenge challenge = new Challenge(key, resIconId, name, desc, challengeDuration, requiredCount, goals, reward, collected, startTime, windowStart, latestTime);
                if (challenge.isVisible()) {
                    challenges.add(challenge);
                }
            }
        } catch (Exception ex) {
            Utility.reportException(ex);
        }
    }

    /**
     * Each tier gets three goals, with steps 1, 2 and 3 used as their stable list ids: a star
     * total, a count of puzzles at or above a piece threshold, and a count of such puzzles
     * finished within a time limit. The keys match the difficulty names that
     * Challenge.getDifficultyLabel recognises.
     */
    private void createChallenges() {

        List<ChallengeGoal> oneDay = new ArrayList<>();
        List<ChallengeGoal> threeDays = new ArrayList<>();
        List<ChallengeGoal> oneWeek = new ArrayList<>();
        List<ChallengeGoal> twoWeeks = new ArrayList<>();
        List<ChallengeGoal> oneMonth = new ArrayList<>();

        oneDay.add(new CollectStarsGoal(context,1,5));

        oneDay.add(new PuzzleCompletionGoal(context,2,2,70,
                "greaterOrEqual", false));
        // Arguments are goal interval, goal count, target and threshold: here one puzzle of 70 or
        // more pieces finished within 10 × 60,000 ms.
        oneDay.add(new PuzzleDurationGoal(context,3,60 * 1000, 10,1,70,
                "greaterOrEqual", false));

        threeDays.add(new CollectStarsGoal(context,1,25));

        threeDays.add(new PuzzleCompletionGoal(context,2,4, 140,
                "greaterOrEqual", false));
        threeDays.add(new PuzzleDurationGoal(context,3,60 * 1000, 20,1,140,
                "greaterOrEqual", false));

        oneWeek.add(new CollectStarsGoal(context,1,65));

        oneWeek.add(new PuzzleCompletionGoal(context,2,8, 258,
                "greaterOrEqual", false));
        oneWeek.add(new PuzzleDurationGoal(context,3,60 * 1000, 40,1,258,
                "greaterOrEqual", false));

        twoWeeks.add(new CollectStarsGoal(context,1,120));

        twoWeeks.add(new PuzzleCompletionGoal(context,2,8, 445,
                "greaterOrEqual", false));
        twoWeeks.add(new PuzzleDurationGoal(context,3,60 * 1000, 80,1,445,
                "greaterOrEqual", false));

        oneMonth.add(new CollectStarsGoal(context,1,250));

        // Only the top tier requires rotation, for both its completion and its duration goals.
        oneMonth.add(new PuzzleCompletionGoal(context,2,8, 445,
                "greaterOrEqual", true));
        oneMonth.add(new PuzzleDurationGoal(context,3,60 * 1000, 100,1,445,
                "greaterOrEqual", true));

        // Hourly periods: 24 × 3,600,000 ms make one day; the other tiers use day-long periods,
        // which makes their goals pick the days description text.
        addChallenge ("Beginner", R.drawable.one_day_challenge, R.string.one_days_challenge_name,
                R.string.generic_challenge_hours_desc, 60 * 60 * 1000, 24, oneDay,75, true);
        addChallenge ("Intermediate", R.drawable.three_days_challenge, R.string.three_days_challenge_name,
                R.string.generic_challenge_days_desc, 24 * 60 * 60 * 1000, 3, threeDays,150, true);

        addChallenge ("Advance", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name,
                R.string.generic_challenge_days_desc, 24 * 60 * 60 * 1000, 7, oneWeek,350, true);
        // Professional and Master reuse the seven-day icon, name and window of Advance and differ
        // only in goals and reward.
        addChallenge ("Professional", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name,
                R.string.generic_challenge_days_desc, 24 * 60 * 60 * 1000, 7, twoWeeks,600, true);
        addChallenge ("Master", R.drawable.seven_days_challenge, R.string.seven_days_challenge_name,
                R.string.generic_challenge_days_desc, 24 * 60 * 60 * 1000, 7, oneMonth,1000, true);

    }

    /**
     * Returns null when no built challenge has this key, e.g. one that addChallenge left out.
     */
    public Challenge getChallenge(String key, boolean refresh) {

        if (refresh || this.challenges.size() == 0) {
            this.challenges.clear();
            createChallenges();
        }
        for (Challenge challenge : this.challenges) {
            if (challenge.getKey().equalsIgnoreCase(key)) {
                return challenge;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers may change it, though the goal objects inside are the ones
     * the challenge holds; an unknown type gives an empty list.
     */
    public List<ChallengeGoal> getGoals(String challengeType, boolean refresh) {

        if (refresh || this.challenges.size() == 0) {
            this.challenges.clear();
            createChallenges();
        }

        List<ChallengeGoal> items = null;
        if (this.challenges != null && this.challenges.size() > 0) {

            for (Challenge challenge : this.challenges) {
                if (challenge.getKey().equalsIgnoreCase(challengeType)) {
                    items = new ArrayList<>(challenge.getGoals());
                    break;
                }
            }
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Never rebuilds, so it reports on whatever the last query built. The loop keeps overwriting
     * the key, so the last completed challenge in creation order wins, which is the hardest tier.
     * Returns an empty string when none is completed.
     */
    public String getCompletedKey() {
        String key = "";
        if (this.challenges != null && this.challenges.size() > 0) {

            for (Challenge challenge : this.challenges) {
                if (challenge.isCompleted()) {
                    key = challenge.getKey();
                }
            }
        }
        return key;
    }

    public boolean hasCompletedChallenge(boolean refresh) {

        if (refresh || this.challenges.size() == 0) {
            this.challenges.clear();
            createChallenges();
        }

        if (this.challenges != null && this.challenges.size() > 0) {

            for (Challenge challenge : this.challenges) {
                if (challenge.isCompleted()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A challenge must be both completed and match the key, ignoring case; an unknown key yields
     * false.
     */
    public boolean isChallengeCompleted(String key, boolean refresh) {

        if (refresh || this.challenges.size() == 0) {
            this.challenges.clear();
            createChallenges();
        }

        if (this.challenges != null && this.challenges.size() > 0) {
            for (Challenge challenge : this.challenges) {
                if (challenge.isCompleted() && challenge.getKey().equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }

}
