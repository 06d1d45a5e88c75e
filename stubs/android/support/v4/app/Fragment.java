// Stand-in for the old support-library Fragment (com.android.support, not served here), which the
// Glide 3.8.0 jar names in its with(...) overloads and its SupportRequestManagerFragment. The app
// uses AndroidX, so nothing creates one of these: only the members Glide calls are declared.
package android.support.v4.app;

import android.app.Activity;

public class Fragment {
    private FragmentActivity activity;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    public final Fragment getParentFragment() {
        return null;
    }

    public final FragmentManager getChildFragmentManager() {
        return null;
    }

    public void onAttach(Activity activity) {
        this.activity = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
    }

    public void onDetach() {
        activity = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
