package startup;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.drarirel.R;

/** Start-up work of the screens that lead to mirroring. */
public final class InitHelper {
    /** The channel of the notification that the screen-recording service shows while it runs. */
    public static final String CHANNEL_ID = "mirroring";

    private InitHelper() {
    }

    public static void init(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
