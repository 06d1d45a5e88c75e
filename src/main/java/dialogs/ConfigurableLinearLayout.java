/*
 * Linear layout that forwards every configuration change to one optional listener after the
 * standard handling, leaving layout itself to LinearLayout.
 */
package dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

public class ConfigurableLinearLayout extends LinearLayout {

    /**
     * Package-private; each setter call replaces it, and null turns forwarding off.
     */
    ConfigurationChangedListener listener;

    public ConfigurableLinearLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(listener!=null) listener.onConfigurationChanged(newConfig);
    }

    public void setOnConfigurationChangedListener(ConfigurationChangedListener listener){
        this.listener=listener;
    }

    public static interface ConfigurationChangedListener{
        void onConfigurationChanged(Configuration newConfig);
    }
}
