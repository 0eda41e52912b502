// Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver): forwards GCM broadcasts to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the GCM library, no wake lock is held while the service is started.
		context.startService(service);
	}
}
