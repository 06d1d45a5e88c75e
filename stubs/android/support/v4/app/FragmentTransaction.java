// Stand-in for the old support-library FragmentTransaction (com.android.support, not served here),
// named by Glide 3.8.0.
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final Map<String, Fragment> pending = new HashMap<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        pending.put(tag, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        manager.fragments.putAll(pending);
        pending.clear();
        return 0;
    }
}
