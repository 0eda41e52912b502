/*
 * Handles GCM callbacks on the base service's worker thread. A new registration id goes to the
 * server, unregistration and errors are only logged, and each push message is passed to
 * CommonUtilities.displayMessage and then shown as a status-bar notification.
 */
package com.talnomex.starpin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;
import com.jalvito.gcm.CommonUtilities;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.LogUtil;

/**
 * Receives GCM registration results and push messages (worker thread).
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String CHANNEL_ID = "notifications";
	private static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// register stores GCM_TOKEN when the server accepts the id.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		LogUtil.logI("GCM unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE);
		CommonUtilities.displayMessage(context, message);
		// If the message extra is missing, message is null and the notification has no text.
		generateNotification(context, message);
	}

	@Override
	protected void onError(Context context, String errorId) {
		LogUtil.logE("GCM error: " + errorId);
	}

	/** Status-bar notification; tapping it opens MainActivity on the activity tab. */
	private static void generateNotification(Context context, String message) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification.Builder builder;
		// From API 26 a notification needs a channel. Creating one with an existing id adds
		// nothing new, so this can run for every message.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.tab_activity), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new android.app.Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new android.app.Notification.Builder(context);
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("NOTIFICATION", 1);
		// NEW_TASK is needed because a service, not an activity, starts the screen. CLEAR_TOP with
		// SINGLE_TOP reuses a running MainActivity, passing it the intent and closing the screens
		// above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.icon_tabbar_activity)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(message)
				.setContentIntent(pending)
				.setAutoCancel(true);
		// The fixed id makes each new message replace the previous notification instead of adding
		// another.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
