/*
 * Abstract MapActivity subclass with no members; concrete subclasses supply everything MapActivity
 * requires.
 */
package com.talnomex.starpin;

public abstract class RootMapActivity extends com.google.android.maps.MapActivity {
	
}
