// Replaces the Support Library's NotificationCompat with android.app.Notification's builder and style.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    /**
     * Subclasses the platform Notification.Builder, whereas the Support Library's
     * NotificationCompat.Builder is a separate class.
     */
    public static class Builder extends Notification.Builder {
        public Builder(Context context) { super(context); }
        public Builder setSmallIcon(int icon) { super.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence title) { super.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { super.setContentText(text); return this; }
        public Builder setAutoCancel(boolean autoCancel) { super.setAutoCancel(autoCancel); return this; }
        public Builder setContentIntent(PendingIntent intent) { super.setContentIntent(intent); return this; }
    }

    public static class BigPictureStyle extends Notification.BigPictureStyle {}
}
