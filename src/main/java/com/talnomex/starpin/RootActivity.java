/*
 * Activity subclass that adds no fields or behaviour of its own.
 */
package com.talnomex.starpin;

import android.app.Activity;

public class RootActivity extends Activity {
	
}
