/*
 * Checks HistogramStats.computeCounts on a histogram of frame duration in ms mapped to frame
 * count, and subtraction between two counts.
 */
package histogram;

import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistogramStatsTest {

    @Test
    public void countsSlowAndFrozenFramesOfTheTotalDuration() {
        // FrameMetricsAggregator's TOTAL_INDEX histogram: frame duration in ms -> frame count
        SparseIntArray total = new SparseIntArray();
        // Worked numbers: total is 50 + 30 + 5 + 2 = 87. Above 16 ms, the 16 ms bucket itself is
        // excluded, leaving the 40 and 900 ms buckets, 5 + 2 = 7. Above 700 ms only the 900 ms
        // bucket counts, 2.
        total.put(8, 50);
        total.put(16, 30);
        total.put(40, 5);
        total.put(900, 2);
        HistogramStats.HistogramCounts counts = HistogramStats.computeCounts(new SparseIntArray[]{total, new SparseIntArray()});

        assertEquals(87, counts.getTotal());
        assertEquals(7, counts.getAbove16());
        assertEquals(2, counts.getAbove700());
        // Taking the constructor's second value as above16, 7 - 2 = 5.
        assertEquals(5, counts.subtract(new HistogramStats.HistogramCounts(80, 2, 2)).getAbove16());
    }
}
