/*
 * Contract for one challenge step: update recounts progress from records, then the getters report
 * target, capped progress, completion and text.
 */
package challenges;

import java.util.List;

import app.puzzles.PuzzleRecord;

public interface ChallengeGoal {
	public int getTarget();
	public boolean isCompleted();
	public int getProgress();
	public void update(long interval, int count, List<PuzzleRecord> collected); 
	public long getItemId();
	public String getDescription();
	public boolean getVisibility();
}
