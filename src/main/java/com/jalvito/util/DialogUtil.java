/*
 * Builds WarningDialog popups for errors, switched-off location and plain information. The context
 * must be able to host a dialog, and showInfoDialog is the only method that moves the work to the
 * UI thread.
 */
package com.jalvito.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.talnomex.starpin.R;

/**
 * The app's message dialogs, built on WarningDialog. Its setters work only after show(), so each
 * dialog is shown first and then filled in. Message comes before title in every method.
 */
public class DialogUtil {

	/** Error with an OK button. Context is the activity (or its group parent) to show on. */
	public static void showDialogNetworkDisabled(Context context, String message, String title) {
		showOkDialog(context, message, title);
	}

	/** Location is off: Settings opens the location source settings, Cancel closes. */
	public static void showDialogLocationProviderDisabled(final Context context, String message, String title) {
		final WarningDialog dialog = new WarningDialog(context, message, false, true, true);
		dialog.show();
		dialog.setTitle(title);
		dialog.setSettingsButtonText(context.getString(R.string.settings));
		dialog.setCancelButtonText(context.getString(android.R.string.cancel));
		dialog.setSettingsButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed before the settings screen opens, so it is already gone
				// when the user comes back.
				dialog.dismiss();
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
	}

	/** May be called from any thread; the dialog is shown on the UI thread. */
	public static void showInfoDialog(final Context context, final String message, final String title) {
		// Posting to the main looper queues the work even when called on the UI thread, so the
		// dialog appears once the current message has finished; the context must still be able to
		// show a dialog by then.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				showOkDialog(context, message, title);
			}
		});
	}

	/**
	 * Shared by the network-error and info variants: a single button labelled with the platform's
	 * OK string.
	 */
	private static void showOkDialog(Context context, String message, String title) {
		WarningDialog dialog = new WarningDialog(context, message, true, false);
		dialog.show();
		dialog.setTitle(title);
		dialog.setOkButtonText(context.getString(android.R.string.ok));
	}
}
