// Stand-in for the support library's NotificationManagerCompat: hands notifications on to the
// framework's android.app.NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat {
    private final NotificationManager iManager;

    private NotificationManagerCompat(Context context) {
        iManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, Notification notification) {
        iManager.notify(id, notification);
    }
}
