package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Game award tables: coins and stars per puzzle cut (the metaData key, e.g. "7x5" or
 * "figuralx265"), the awards for rotated pieces, the mystery bonus and the rewarded-video bonus.
 * Awards grow with the piece count (coins about one per seven pieces, a star per fifty pieces),
 * and rotated pieces earn twice as much.
 */
public class AppConfig {

    // key -> {coins, stars, rotatedCoins, rotatedStars}
    private static final Map<String, int[]> PUZZLE_METRICS = new HashMap<>();

    static {
        PUZZLE_METRICS.put("7x5", new int[]{5, 1, 10, 2});
        PUZZLE_METRICS.put("10x7", new int[]{10, 1, 20, 2});
        PUZZLE_METRICS.put("10x9", new int[]{12, 1, 24, 2});
        PUZZLE_METRICS.put("14x10", new int[]{20, 2, 40, 4});
        PUZZLE_METRICS.put("19x14", new int[]{38, 5, 76, 10});
        PUZZLE_METRICS.put("25x18", new int[]{64, 9, 128, 18});
        PUZZLE_METRICS.put("30x22", new int[]{94, 13, 188, 26});
        PUZZLE_METRICS.put("figuralx265", new int[]{37, 5, 74, 10});
        PUZZLE_METRICS.put("figuralx445", new int[]{63, 8, 126, 16});
        PUZZLE_METRICS.put("spiralx258", new int[]{36, 5, 72, 10});
        PUZZLE_METRICS.put("spiralx522", new int[]{74, 10, 148, 20});
    }

    private AppConfig() {
    }

    /** {coins, stars, rotatedCoins, rotatedStars} for a cut; all 0 for an unknown key. */
    public static int[] getPuzzleMetrics(String key) {
        int[] metrics = key == null ? null : PUZZLE_METRICS.get(key);
        return metrics != null ? metrics.clone() : new int[4];
    }

    /** The same table as {@link #getPuzzleMetrics(String)}: [0] coin award, [1] star award. */
    public static int[] getBoardSize(String key) {
        return getPuzzleMetrics(key);
    }

    /** Extra coins for a mystery puzzle: half the base award (10 gives 5). */
    public static int getMysteryBonus(int baseCoins) {
        return Math.max(0, baseCoins) / 2;
    }

    /** Bonus coins for watching a rewarded video after a puzzle: the award again, doubled with extra incentive. */
    public static int getRewardAmount(int coins, boolean extraIncentive) {
        int amount = Math.max(coins, 10);
        return extraIncentive ? amount * 2 : amount;
    }
}
