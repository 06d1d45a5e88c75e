/*
 * Binds one view holder first to a section whose titleImage is empty and then to one that names a
 * drawable. This is what happens when a scrolled row is recycled. The title icon must hide for the
 * first bind and show again for the second, so a recycled row does not keep the previous GONE
 * state.
 */
package app.puzzle.listitem;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.puzzles.PuzzleEntry;
import tek.games.net.jigsawpuzzle.R;

import static org.junit.Assert.assertEquals;

/** A section row reused for another section. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRowViewHolderTest {

    @Test
    public void recycledRowShowsTheTitleIconAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PuzzleEntry noIcon = PuzzleEntry.create(new JSONObject("{\"uuid\":\"A\",\"title\":\"A\",\"titleImage\":\"\",\"items\":[]}"), true);
        PuzzleEntry withIcon = PuzzleEntry.create(new JSONObject("{\"uuid\":\"B\",\"title\":\"B\",\"titleImage\":\"ic_pause_white_48dp\",\"items\":[]}"), true);
        PuzzleListVerticalAdapter adapter = new PuzzleListVerticalAdapter(Arrays.asList(noIcon, withIcon), SortOrder.DEFAULT, 720, 1440, context, null);
        // The parent is a plain FrameLayout because only the inflated row is inspected.
        PuzzleRowViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.imgRowTitle).getVisibility());
        // The same holder is rebound, so its visibility must be set again from the new entry.
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.imgRowTitle).getVisibility());
    }
}
