/*
 * Intercepts incoming push notifications whose additional data holds a "live_notification" object
 * with key "pet_battery". For those, default display is suppressed, and a "start" event passes its
 * end time and description to PetLiveActivityNotification.start. Every other push is left to
 * default handling.
 */
package caravan.renroria.net.caravanandroidtools.notifications;

import android.content.Context;

import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import org.json.JSONObject;

public class NotificationServiceExtension implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        JSONObject additionalData = event.getNotification().getAdditionalData();
        if (additionalData == null) {
            return;
        }

        JSONObject liveNotification = additionalData.optJSONObject("live_notification");
        if (liveNotification == null) {
            return;
        }

        String key = liveNotification.optString("key", "");
        if (!"pet_battery".equals(key)) {
            return;
        }

        // From here on the push is never shown normally, even when the event is not "start" or its
        // attributes are missing.
        event.preventDefault();

        String liveEvent = liveNotification.optString("event", "");
        if ("start".equals(liveEvent)) {
            handleStart(event.getContext(), liveNotification);
        }
    }

    private void handleStart(Context context, JSONObject liveNotification) {
        JSONObject eventAttributes = liveNotification.optJSONObject("event_attributes");
        if (eventAttributes == null) {
            return;
        }

        // The end time is in seconds since the epoch; a missing or non-positive value stops here.
        double endTimestamp = eventAttributes.optDouble("endTimestamp", 0);
        if (endTimestamp <= 0) {
            return;
        }

        String description = eventAttributes.optString("descriptionText", "");

        PetLiveActivityNotification.start(context, endTimestamp, description);
    }
}
