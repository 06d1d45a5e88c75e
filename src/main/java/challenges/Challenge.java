/*
 * Holds one timed challenge that ChallengeManager builds from recent puzzle records and a list of
 * goals. The constructor works out the total window length, passes the interval, period count and
 * records to each goal's update, and sets completion from the results. The goals must therefore be
 * fully built before construction. The remaining methods turn stored values into display strings,
 * several carrying inline font tags for HTML rendering, and take start and end times from the
 * earliest collected record.
 */
package challenges;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;

public class Challenge {
    private String key = "";
    private int iconRes;
    private String title;
    private String description;
    private List<PuzzleRecord> collected;
    private long startTime = 0;
    private long windowStart = 0;
    private long latestTime = 0;
    private long duration = 0;
    private long interval = 0;
    private int targetCount = 0;
    private int rewardCoins = 0;
    private boolean completed = false;
    private boolean visible = true;

    private List<ChallengeGoal> goals = new ArrayList<>();

    public Challenge(String key, int iconRes, String title, String description, long interval, int targetCount, List<ChallengeGoal> goals, int rewardCoins, List<PuzzleRecord> collected,
                     long startTime, long windowStart, long latestTime) {
        this.key = key;
        this.iconRes = iconRes;
        this.title = title;
        this.description = description;

        this.collected = collected;
        this.startTime = startTime;
        this.windowStart = windowStart;
        this.latestTime = latestTime;
        // interval is long, so the product is computed in long arithmetic; e.g. 24 hourly periods
        // give 24 × 3,600,000 = 86,400,000 ms.
        this.duration = targetCount * interval;
        this.interval = interval;
        this.targetCount = targetCount;
        this.goals = goals;
        this.rewardCoins = rewardCoins;

        // the challenge is completed only when every goal is
        completed = true;
        // Goals are changed in place, so any code holding the same goal objects sees these counts;
        // with an empty goal list the flag stays true.
        for (ChallengeGoal goal : goals) {

            goal.update(interval, targetCount, collected);
            completed &= goal.isCompleted();
        }
    }

    /**
     * Each placeholder is first wrapped in a highlight font tag and then replaced by its number,
     * so the number ends up coloured; e.g. target 24 and reward 75 turn XX into a tagged 24 and YY
     * into a tagged 75.
     */
    public String formatDescription() {
        return description
                .replace("XX", "<font color=#FAEB78>XX</font>").replace("YY", "<font color=#FAEB78>YY</font>")
                .replace("XX",String.valueOf(targetCount)).replace("YY", String.valueOf(rewardCoins));
    }

    /**
     * Appends the localized difficulty, in small grey text, to the title; any type that is not one
     * of the four other names falls back to the beginner label.
     */
    public String getDifficultyLabel(Context context, String type) {

        int resId = R.string.challenge_difficulty_beginner;
        if (!type.equalsIgnoreCase("Beginner")) {
            if (type.equalsIgnoreCase("Intermediate")) {
                resId = R.string.challenge_difficulty_intermediate;
            } else if (type.equalsIgnoreCase("Advance")) {
                resId = R.string.challenge_difficulty_advance;
            } else if (type.equalsIgnoreCase("Professional")) {
                resId = R.string.challenge_difficulty_professional;
            } else if (type.equalsIgnoreCase("Master")) {
                resId = R.string.challenge_difficulty_master;
            }
        }

        String color = "#D7D5D5";
        String text = context.getResources().getString(resId);
        String difficulty = " <font color=" + color + "><small>(" + text + ")</small></font>";
        return title + difficulty;
    }

    public long getEndTime() {

        long endTime = new Date().getTime();
        // With no records the end is now; otherwise it is the earliest record's time plus the full
        // window, e.g. a seven-day challenge ends 604,800,000 ms after its first record.
        if (getCollected().size() >= 1) {
            endTime = getStartTime() + duration;
        }
        return endTime;
    }

    public String getCoinsToCollectText(Context context) {

        String coins = String.valueOf(getRewardCoins());
        // Inserts one separator before the last three digits, e.g. 1500 becomes 1,500; exactly
        // 1000 stays 1000.
        if (getRewardCoins() > 1000) {
            coins = coins.substring(0, coins.length() - 3) + "," + coins.substring(coins.length() - 3);
        }
        return context.getResources().getString(R.string.collect_xx_coins).replace("XX", coins);
    }

    public String getEarnCoinsText(Context context) {

        String coins = String.valueOf(getRewardCoins());
        if (getRewardCoins() > 1000) {
            coins = coins.substring(0, coins.length() - 3) + "," + coins.substring(coins.length() - 3);
        }
        return context.getResources().getString(R.string.earn_xx_coins).replace("XX", coins);
    }

    public long getStartTime() {
        // Reads the first record rather than the stored startTime field; ChallengeManager sorts
        // records by ascending timestamp, so index 0 is the earliest. With no records it returns
        // the current time.
        long startTime = new Date().getTime();
        if (getCollected().size() >= 1) {
            startTime = getCollected().get(0).getTimestamp();
        }
        return startTime;
    }

    public String getStartedFromText(Context context) {

        // Formats the start as day, short month name and time of day, using the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm:ss", Locale.getDefault());
        String startTime = sdf.format(getStartTime());

        String color = "#f9f4c1";
        return context.getResources().getString(R.string.date_started_from) + " <font color=" + color + ">" + startTime + "</font>";
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getKey() {
        return key;
    }

    public List<PuzzleRecord> getCollected() {
        return collected;
    }

    public List<ChallengeGoal> getGoals() {
        return goals;
    }

    public int getRewardCoins() {
        return rewardCoins;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isCompleted() {
        return completed;
    }
}
