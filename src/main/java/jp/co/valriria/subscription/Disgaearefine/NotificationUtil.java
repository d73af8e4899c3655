/*
 * Clears the app's posted notifications through the system NotificationManager. The activity is
 * used only to reach that service.
 */
package jp.co.valriria.subscription.Disgaearefine;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtil {
    /**
     * Cancels every notification that the app has posted.
     */
    public static void DeleteAllNotifications(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
