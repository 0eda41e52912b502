/*
 * Holds the GCM settings: the device registration and unregistration endpoints, the sender id and
 * the log tag, plus a helper that broadcasts messages for the UI.
 */
package com.jalvito.gcm;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    public static final String SERVER_URL = "http://api.example/api/users/regdevice";
    public static final String SERVER_URL_UNREGISTER = "http://api.example/api/users/unregdevice";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  

    public static final String TAG = "GCM";


    public static final String DISPLAY_MESSAGE_ACTION =
            "com.jalvito.tirli.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";


    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text from the
        // EXTRA_MESSAGE extra.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
