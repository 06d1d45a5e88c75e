/*
 * Tallies the first histogram in an array of sparse key-to-count maps into three totals: all
 * counts, counts for keys above 16 and counts for keys above 700. HistogramCounts holds these
 * totals and can subtract an earlier snapshot to give the change between two readings.
 */
package histogram;

import android.util.SparseIntArray;

public class HistogramStats {

    public static class HistogramCounts {

        int total;
        int above700;
        int above16;

        public HistogramCounts( int t, int a16, int a700 ) {
            total = t;
            above16 = a16;
            above700 = a700;
        }

        /**
         * Field-wise difference; a field goes negative if lastCounts holds the larger value.
         */
        public HistogramCounts subtract(HistogramCounts lastCounts) {
            int newTotal = total - lastCounts.getTotal();
            int newA16 = above16 - lastCounts.getAbove16();
            int newA700 = above700 - lastCounts.getAbove700();
            return new HistogramCounts(newTotal, newA16, newA700 );
        }

        public int getAbove700() {
            return above700;

        }

        public int getAbove16() {
            return above16;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * Both thresholds are strict, so keys 16 and 700 are not counted; for example {5:10, 20:3,
     * 800:2} gives total 15, above16 5, above700 2. A null array or null first map yields all
     * zeros, and later elements are ignored.
     */
    public static HistogramCounts computeCounts(SparseIntArray[] frequencyDistributions) {
        int total = 0;
        int above16 = 0;
        int above700 = 0;

        if ( frequencyDistributions != null && frequencyDistributions[0] != null ) {
            for ( int i = 0; i < frequencyDistributions[0].size(); i++) {
                int idx = frequencyDistributions[0].keyAt(i);
                int cnt = frequencyDistributions[0].valueAt(i);
                total += cnt;

                if ( idx > 700 ) {
                    above700 += cnt;
                }

                if ( idx > 16 ) {
                    above16 += cnt;
                }
            }
        }

        return new HistogramCounts(total, above16, above700 );
    }
}
