/*
 * Tracks a star total. update rebuilds the description and sums the stars of every collected
 * record, and progress is that sum capped at the target. The goal is complete once the sum reaches
 * the target.
 */
package challenges;

import android.content.Context;

import java.util.List;

import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;

public class CollectStarsGoal implements ChallengeGoal {
    private Context context;
    private int step = 1;
    private int target = 1;
    private int collectedStars = 0;
    private String description;

    public CollectStarsGoal(Context context, int step, int target) {
        this.context = context;
        this.step = step;
        this.target = target;
    }

    private void updateDescription(long interval, int count) {

        int resId = R.string.generic_collect_star_challenge_hours_desc;
        // Day-long periods of 86,400,000 ms pick the days text; every other interval uses the
        // hours text.
        if (interval == 1000 * 60 * 60 * 24) {
            resId = R.string.generic_collect_star_challenge_days_desc;
        }
        String text = context.getResources().getString(resId);
        this.description = String.valueOf(this.step) + ") " + text;
        // "00" is the target placeholder, "01" the number of periods
        this.description = this.description
                .replace ("00", "<font color=#FAEB78>00</font>");
        this.description = this.description
                .replace("00", String.valueOf(this.target));
        this.description = this.description.replace("01", String.valueOf(count));

        // Each pass halves runs of spaces, so three passes reduce any run of up to eight spaces to
        // one.
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
    }

    @Override
    public void update(long interval, int count, List<PuzzleRecord> collected) {
        updateDescription(interval,count);
        // Reset before summing so that repeated updates do not accumulate.
        collectedStars = 0;
        for (PuzzleRecord record : collected) {
            collectedStars += record.getStars();
        }
    }

    @Override
    public int getTarget() {
        return this.target;
    }

    @Override
    public boolean isCompleted() {
        return getProgress() >= getTarget();
    }

    @Override
    public int getProgress() {
        // E.g. a target of 5 with 7 stars collected reports 5.
        return collectedStars > getTarget() ? getTarget() : collectedStars;
    }

    public int getStep() {
        return step;
    }

    @Override
    public long getItemId() {
        return getStep();
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public boolean getVisibility() {
        return true;
    }

}
