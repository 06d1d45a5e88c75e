/*
 * After the device boots, re-arms the look-up alarm and commits preferences that still have
 * pending changes; any exception is reported instead of escaping the receiver.
 */
package tek.games.net.jigsawpuzzle.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppPreferences;
import app.util.IntentHelper;
import app.util.Utility;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || context == null) {
                return;
            }
            // indexOf matches substrings, so any action containing BOOT_COMPLETED or
            // QUICKBOOT_POWERON qualifies; a null action throws here and is reported by the catch.
            if (intent.getAction().indexOf("BOOT_COMPLETED") > -1 || intent.getAction().indexOf("QUICKBOOT_POWERON") > -1) {
                IntentHelper.scheduleLookUpAlarm(context, 14400000L);
                if (AppPreferences.hasPendingChanges()) {
                    AppPreferences.getInstance(context).commit();
                }
            }
        } catch (Exception e) {
            Utility.reportException(e);
        }

    }
}
