/*
 * Builds an h_2 from an attribute set with only onShow set, then checks which flag getters report
 * true. It also places the helper in a ConstraintLayout with a plain sibling and a second h_2.
 * Setting progress should record the value and reach only the plain sibling.
 */
package androidx.constraintlayout.motion.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class h_2Test {

    @Test
    public void readsItsXmlFlagsAndPassesProgressToSiblingsButNotToOtherHelpers() {
        Application app = RuntimeEnvironment.getApplication();
        final List<View> reached = new ArrayList<>();
        // The anonymous subclass records each view handed to setProgress(View, float) instead of
        // acting on it.
        h_2 helper = new h_2(app, Robolectric.buildAttributeSet().addAttribute(R.attr.onShow, "true").build()) {
            @Override
            public void setProgress(View view, float progress) {
                reached.add(view);
            }
        };
        assertTrue(helper.isUsedOnShow());
        assertFalse(helper.isUseOnHide());

        ConstraintLayout parent = new ConstraintLayout(app);
        View sibling = new View(app);
        parent.addView(sibling);
        parent.addView(helper);
        // The second instance is there to show that progress is not passed on to other h_2
        // objects.
        parent.addView(new h_2(app, null));
        helper.setProgress(0.5f);

        assertEquals(0.5f, helper.getProgress(), 0f);
        assertEquals(1, reached.size());
        assertSame(sibling, reached.get(0));
    }
}
