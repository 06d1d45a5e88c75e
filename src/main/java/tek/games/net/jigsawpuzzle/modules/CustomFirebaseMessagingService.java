/*
 * Receives Firebase Cloud Messaging callbacks. Incoming messages only have their sender, data map
 * and notification body written to the debug log. Each refreshed registration token is logged and
 * then stored in AppPreferences.
 */
package tek.games.net.jigsawpuzzle.modules;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.AppPreferences;
import app.util.Utility;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    private void handleDataPayload() {
    }

    /**
     * Stores the token under the key FCMInstanceID, replacing any earlier value, so the latest
     * token can be read back from preferences.
     */
    private void saveToken(String token) {
        AppPreferences.getInstance(getApplicationContext()).putString("FCMInstanceID", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utility.logDebug(TAG, "From: " + remoteMessage.getFrom());
        // check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Utility.logDebug(TAG, "Message data payload: " + remoteMessage.getData());
            handleDataPayload();
        }
        // check if message contains a notification payload
        if (remoteMessage.getNotification() != null) {
            Utility.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Utility.logDebug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Utility.logInfo(TAG, "Refreshed token: " + token);
        saveToken(token);
    }

    private static final String TAG = "CustomFirebaseMessagingService";
}
