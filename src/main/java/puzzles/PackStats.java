package puzzles;

/**
 * What the player's history holds for one puzzle: the coins and stars it earned over all its
 * completions, how often it was completed and when last.
 */
public class PackStats {
	private static final long DAY_MS = 24L * 60L * 60L * 1000L;

	private int coins;
	private int stars;
	private int completions;
	private long lastTime;

	public void add(int coins, int stars, long time) {
		this.coins += coins;
		this.stars += stars;
		this.completions++;
		this.lastTime = Math.max(this.lastTime, time);
	}

	public int getCoins() { return coins; }

	public int getStars() { return stars; }

	/**
	 * A history flag is an age in days: it is set when the puzzle was last completed within that
	 * many days (limitHistory items ask for 30).
	 */
	public boolean hasFlag(int days) {
		return completions > 0 && (System.currentTimeMillis() - lastTime) <= days * DAY_MS;
	}

	public boolean hasFlagSet(int days) {
		return hasFlag(days);
	}
}
