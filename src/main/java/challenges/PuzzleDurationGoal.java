/*
 * Counts collected puzzles finished within a time limit that also meet a piece-count rule and an
 * optional rotation requirement. The limit is this goal's own count times its own interval,
 * converted to seconds once in the constructor. update rebuilds the description and recounts the
 * matching records. Progress is the count capped at the target, and the goal is complete once the
 * count reaches it.
 */
package challenges;

import android.content.Context;

import java.util.List;

import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleDurationGoal implements ChallengeGoal {
    private Context context;
    private int step = 1;
    private int target = 1;
    private int threshold = 1;
    /**
     * Number of the goal's own intervals in the time limit; this is separate from the challenge's
     * period count passed to update.
     */
    private int count = 1;
    private String comparison = "smallerOrEqual";
    private boolean rotationRequired = false;
    private int progressCount = 0;
    private String description;
    private long interval;
    private long totalDuration = 0;

    public PuzzleDurationGoal(Context context, int step, long interval, int count, int target, int threshold, String comparison, boolean requiredRotation) {
        this.context = context;
        this.step = step;
        this.target = target;
        this.threshold = threshold;
        this.comparison = comparison;
        this.rotationRequired = requiredRotation;

        this.interval = interval;
        this.count = count;
        // E.g. 10 × 60,000 ms = 600 s, a ten-minute limit, in seconds like record durations.
        this.totalDuration = count * interval / 1000;
    }

    private void updateDescription(long interval, int count) {
        String puzzles = context.getResources().getString(R.string.puzzles);
        String puzzle = context.getResources().getString(R.string.puzzle);
        String rotation = context.getResources().getString(R.string.with_rotation);
        String less = context.getResources().getString(R.string.or_less);
        String larger = context.getResources().getString(R.string.or_larger);
        String anHour = context.getResources().getString(R.string.an_hour);
        String manyHours = context.getResources().getString(R.string.xx_hours);
        String minutes = context.getResources().getString(R.string.xx_minutes);

        String operator = "";
        if (this.comparison.equalsIgnoreCase("greaterOrEqual")) {
            operator = larger;
        } else if (this.comparison.equalsIgnoreCase("smallerOrEqual")) {
            operator = less;
        }

        // the time limit text depends on this goal's own interval, not the challenge's
        String jobTime = anHour;
        // An hourly interval gives the single-hour text for a count of one and the hours text for
        // more; any other interval, such as the 60,000 ms used by ChallengeManager, uses the
        // minutes text. E.g. count 10 at 60,000 ms gives the minutes text with XX set to 10.
        if (this.interval == 1000 * 60 * 60) {
            if (this.count > 1) {
                jobTime = manyHours;
            }
        } else {
            jobTime = minutes;
        }
        jobTime = jobTime.replace("XX", String.valueOf(this.count));

        int resId = R.string.generic_puzzle_duration_challenge_hours_desc;
        // This check uses the challenge's interval parameter, not the field, so the description
        // follows the challenge's period length.
        if (interval == 1000 * 60 * 60 * 24) {
            resId = R.string.generic_puzzle_duration_challenge_days_desc;
        }
        String desc = context.getResources().getString(resId);
        this.description = String.valueOf(this.step) + ") " + desc;
        // Tags go in before values, so the inserted numbers and time text end up highlighted. Code
        // 05 is the time-limit text and 06 is the challenge's period count, taken from the
        // parameter that shadows the field.
        this.description = this.description
                .replace ("00", "<font color=#FAEB78>00</font>")
                .replace ("01", "<font color=#FAEB78>01</font>")
                .replace ("04", "<font color=#FAEB78>04</font>")
                .replace ("05", "<font color=#FAEB78>05</font>");
        this.description = this.description
                .replace("00", String.valueOf(this.target))
                .replace("01", String.valueOf(this.threshold))
                .replace ("02", this.target <= 1 ? puzzle : puzzles)
                .replace ("03", operator)
                .replace ("04", !this.rotationRequired ? "" : rotation)
                .replace ("05", jobTime)
                .replace ("06", String.valueOf(count));

        // Collapses the doubled spaces left by empty rotation or operator text, for runs of up to
        // eight spaces.
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
    }

    @Override
    public void update(long interval, int count, List<PuzzleRecord> collected) {

        updateDescription (interval, count);
        this.progressCount = 0;
        for (PuzzleRecord record : collected) {
            // A record that takes exactly the limit still counts; e.g. with a 600 s limit, 600
            // passes and 601 does not.
            boolean underTime = this.totalDuration >= record.getDuration();
            boolean meetRotationRestrictions = !this.rotationRequired || record.isRotationEnabled();
            boolean meetMinimumRequirement = false;
            if (this.comparison.equalsIgnoreCase("greaterOrEqual")) {
                meetMinimumRequirement = this.threshold <= record.getPieceCount();
            } else if (this.comparison.equalsIgnoreCase("smallerOrEqual")) {
                meetMinimumRequirement = this.threshold >= record.getPieceCount();
            }

            // equalOnly is settled here, after the other two branches; an unknown comparison
            // leaves the record uncounted.
            if (this.comparison.equalsIgnoreCase("equalOnly")) {
                meetMinimumRequirement = (this.threshold == record.getPieceCount());
            }
            // A record adds one only when all three conditions hold.
            if (meetRotationRestrictions && underTime && meetMinimumRequirement) {
                this.progressCount++;
            }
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
        return progressCount > getTarget() ? getTarget() : progressCount;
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
