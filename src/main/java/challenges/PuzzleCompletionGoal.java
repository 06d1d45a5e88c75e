/*
 * Counts collected puzzles that meet a piece-count rule and, when required, were played with
 * rotation enabled. update rebuilds the localized description and recounts the matching records.
 * Progress is that count capped at the target, and the goal is complete once the count reaches it.
 * The comparison string chooses the rule: greaterOrEqual, smallerOrEqual or equalOnly.
 */
package challenges;

import android.content.Context;

import java.util.List;

import app.puzzles.PuzzleRecord;

import tek.games.net.jigsawpuzzle.R;

public class PuzzleCompletionGoal implements ChallengeGoal {
    private Context context;
    private int step = 1;
    private int target = 1;
    private int threshold = 1;
    private String comparison = "smallerOrEqual";
    private boolean rotationRequired = false;
    private int progressCount = 0;
    private String description;

    public PuzzleCompletionGoal(Context context, int step, int target, int threshold, String comparison, boolean requiredRotation) {
        this.context = context;
        this.step = step;
        this.target = target;
        this.threshold = threshold;
        this.comparison = comparison;
        this.rotationRequired = requiredRotation;
    }

    private void updateDescription(long interval, int count) {
        String puzzles = context.getResources().getString(R.string.puzzles);
        String puzzle = context.getResources().getString(R.string.puzzle);
        String rotation = context.getResources().getString(R.string.with_rotation);
        String less = context.getResources().getString(R.string.or_less);
        String larger = context.getResources().getString(R.string.or_larger);

        // equalOnly and any unknown comparison leave the operator text empty.
        String operator = "";
        if (this.comparison.equalsIgnoreCase("greaterOrEqual")) {
            operator = larger;
        } else if (this.comparison.equalsIgnoreCase("smallerOrEqual")) {
            operator = less;
        }

        int resId = R.string.generic_puzzle_completion_challenge_hours_desc;
        if (interval == 1000 * 60 * 60 * 24) {
            resId = R.string.generic_puzzle_completion_challenge_days_desc;
        }
        String desc = context.getResources().getString(resId);
        this.description = String.valueOf(this.step) + ") " + desc;
        // Highlighting goes in first, and the next pass replaces the codes, including those inside
        // the tags, with values. The codes are: 00 target, 01 threshold, 02 singular or plural
        // noun, 03 operator, 04 rotation text, 05 period count.
        this.description = this.description
                .replace ("00", "<font color=#FAEB78>00</font>")
                .replace ("01", "<font color=#FAEB78>01</font>")
                .replace ("04", "<font color=#FAEB78>04</font>");
        this.description = this.description
                .replace("00", String.valueOf(this.target))
                .replace("01", String.valueOf(this.threshold))
                .replace ("02", this.target <= 1 ? puzzle : puzzles)
                .replace ("03", operator)
                .replace ("04", !this.rotationRequired ? "" : rotation)
                .replace("05", String.valueOf(count));

        // Empty rotation or operator text leaves doubled spaces; three halving passes reduce runs
        // of up to eight spaces to one.
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
        this.description = this.description.replace("  ", " ");
    }

    @Override
    public void update(long interval, int count, List<PuzzleRecord> collected) {

        updateDescription (interval, count);
        this.progressCount = 0;
        for (PuzzleRecord record : collected) {
            // Without a rotation requirement, every record passes this check.
            boolean meetRotationRestrictions = !this.rotationRequired || record.isRotationEnabled();
            boolean meetMinimumRequirement = false;
            // E.g. with threshold 70 and greaterOrEqual, a 100-piece record counts and a 48-piece
            // record does not; an unrecognised comparison string counts nothing.
            if (this.comparison.equalsIgnoreCase("greaterOrEqual")) {
                meetMinimumRequirement = this.threshold <= record.getPieceCount();
            } else if (this.comparison.equalsIgnoreCase("smallerOrEqual")) {
                meetMinimumRequirement = this.threshold >= record.getPieceCount();
            }

            // Checked separately after the other branches; equalOnly matches neither of them, so
            // this sets the only result for that case.
            if (this.comparison.equalsIgnoreCase("equalOnly")) {
                meetMinimumRequirement = (this.threshold == record.getPieceCount());
            }
            if (meetRotationRestrictions && meetMinimumRequirement) {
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
