package dk.jalvilio.tn5250;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The keep-alive service. MainActivity.do_service_setup sets myconfig.keepaliveintent_flag and
 * starts it as a foreground service, so that Android keeps the process, and with it an open 5250
 * session, alive while the program is in the background. MainActivity.onDestroy clears the flag;
 * the service looks at it every second and then ends itself.
 */
public class myService extends Service {
	private static final String CHANNEL_ID = "keepalive";
	/**
	 * startForeground does not take 0 as an id; any other value works.
	 */
	private static final int NOTIFICATION_ID = 5250;
	// How often the flag is looked at, in ms.
	static final long CHECK_INTERVAL = 1000;

	/**
	 * The flag check runs on the main looper, the same thread that MainActivity.onDestroy runs on.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Stops a second chain of checks when onStartCommand runs again on a service that is already
	 * started.
	 */
	private boolean checking = false;

	private final Runnable check_flag = new Runnable() {
		public void run() {
			if (myconfig.keepaliveintent_flag) {
				handler.postDelayed(this, CHECK_INTERVAL);
			} else {
				checking = false;
				// true also removes the notification before stopSelf ends the service.
				stopForeground(true);
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground at once.
		startForeground(NOTIFICATION_ID, make_notification());
		if (!checking) {
			checking = true;
			handler.postDelayed(check_flag, CHECK_INTERVAL);
		}
		// After the process is killed, Android does not recreate the service by itself.
		return START_NOT_STICKY;
	}

	private Notification make_notification() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists changes nothing, so this is done on every
			// start. IMPORTANCE_LOW shows it without sound.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Keep alive",
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Keeps the 5250 session alive")
				.setOngoing(true)
				.build();
	}

	@Override
	public void onDestroy() {
		// No check runs after the service is gone.
		handler.removeCallbacks(check_flag);
		checking = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
