// Stand-in for the support library's NotificationCompat: its Builder, Action and BigTextStyle hand
// every call on to the framework's android.app.Notification.Builder (given the channel id on API 26+).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Action {
        private final int iIcon;
        private final CharSequence iTitle;
        private final PendingIntent iIntent;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            iIcon = icon;
            iTitle = title;
            iIntent = intent;
        }
    }

    public static class BigTextStyle {
        private CharSequence iBigText;

        public BigTextStyle bigText(CharSequence text) {
            iBigText = text;
            return this;
        }
    }

    @SuppressWarnings("deprecation")
    public static class Builder {
        private final Notification.Builder iBuilder;

        public Builder(Context context, String channelId) {
            iBuilder = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        public Builder setContentText(CharSequence text) {
            iBuilder.setContentText(text);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            iBuilder.setStyle((style == null) ? null : new Notification.BigTextStyle().bigText(style.iBigText));
            return this;
        }

        public Builder setSmallIcon(int icon) {
            iBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setWhen(long when) {
            iBuilder.setWhen(when);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            if (Build.VERSION.SDK_INT >= 17) iBuilder.setShowWhen(show);
            return this;
        }

        public Builder setPriority(int priority) {
            iBuilder.setPriority(priority);
            return this;
        }

        public Builder addAction(Action action) {
            iBuilder.addAction(action.iIcon, action.iTitle, action.iIntent);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            iBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            iBuilder.setDeleteIntent(intent);
            return this;
        }

        public Notification build() {
            return iBuilder.build();
        }
    }
}
