// Stand-in for the old support-library FragmentManager (com.android.support, not served here),
// named by Glide 3.8.0; keeps fragments added under a tag.
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    final Map<String, Fragment> fragments = new HashMap<>();

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        return fragments.get(tag);
    }
}
