// Stand-in for the old support-library FragmentActivity (com.android.support, not served here),
// which Glide 3.8.0 tests for in RequestManagerRetriever.get(Context). The app's activities are
// AndroidX ones, so that test is always false; only the members Glide calls are declared.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager fragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }
}
