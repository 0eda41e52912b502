/*
 * Drives a five-tab main screen in which each tab hosts its own activity, while the camera tab is
 * intercepted to launch a separate capture activity for a result. On creation it attempts GCM
 * setup on API levels above 7 and registers a receiver that shows an incoming message on the
 * shared notification button for five seconds. The tab host must be fetched before any tab is
 * added, because setupTab and setupTabPhoto read it. A NOTIFICATION extra of 1, read in onCreate
 * or onNewIntent, makes the next onResume jump to the activity tab and hide the button.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.util.PreferencesUtil;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

public class MainActivity extends TabActivity implements OnTabChangeListener {

	private TabHost mTabHost;
	/**
	 * Tag that onTabChanged falls back to when the camera tab is chosen. It is updated for every
	 * other non-empty tag, so it holds the last real tab.
	 */
	private String lastTabId = "Home";

	private static int REQUEST_CAMERA = 901;

	private Context con;
	private boolean isCreated = false;
	int fromNotification = -1;
	/**
	 * Static so the receiver and NotificationHandler can reach it; both assume onCreate has
	 * already assigned it.
	 */
	public static Button notificationBtn;
	public boolean isNotification = false;

	private void setupTabHost() {
		mTabHost = getTabHost();
	}

	AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Throws with a localized message that names the setting, used as a precondition before GCM
	 * setup.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(
					getString(R.string.error_config, name));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Cancels any pending registration task first. The catch absorbs the exception
	 * unregisterReceiver throws when initGCM never registered the receiver, such as on API level 7
	 * or below.
	 */
	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		try {
			unregisterReceiver(mHandleMessageReceiver);
			
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Registers the message receiver guarded by the C2D_MESSAGE permission, so only senders
	 * holding it can deliver the display broadcast.
	 */
	private void initGCM(){
		try {
			checkNotNull("http://server.example/api/users/regdevice", "SERVER_URL");
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.jalvito.tirli.DISPLAY_MESSAGE"),
					Manifest.permission.C2D_MESSAGE, null);
			
			final String regId = "";
			
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				
			} else {
				if(GCMRegistrar.isRegisteredOnServer(this)) {
					// Re-sends the id to the server only after a login (LOGIN extra of 1) or when
					// a non-empty GCM_TOKEN is stored.
					if(getIntent().getIntExtra("LOGIN", 0)==1 || !"".equalsIgnoreCase(PreferencesUtil.getString("GCM_TOKEN"))){
						final Context activity = this;
						mRegisterTask = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								ServerUtilities.register(activity, regId);
								return null;
							}
	
							@Override
							protected void onPostExecute(Void result) {
								// Clearing the field means onDestroy has nothing to cancel once
								// the task is done.
								mRegisterTask = null;
							}
	
						};
						
						mRegisterTask.execute(null, null, null);
					}
					
				} else {
					final Context activity = this;
					mRegisterTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							boolean registered = ServerUtilities.register(activity,
									regId);
							// Rolls back the device-level GCM registration when the server call
							// reports failure.
							if (!registered) {
								GCMRegistrar.unregister(activity);
							}
							return null;
						}
	
						@Override
						protected void onPostExecute(Void result) {
							mRegisterTask = null;
						}
	
					};
					
					mRegisterTask.execute(null, null, null);
				}
			}

		} catch (Exception e) {
		}
	}
	/**
	 * Index 0 is the feed tab, the first one added in onCreate.
	 */
	public void switchToTimeline() {
		if (mTabHost != null) {
			mTabHost.setCurrentTab(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isCreated)
			finish();
		isCreated = true;

		con = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_main);

		App.initSizes(con);

		notificationBtn = (Button)findViewById(R.id.button_notification);
		notificationBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mTabHost.setCurrentTabByTag(getString(R.string.tab_activity));
				// Hides the button once the user has opened the activity tab it points to.
				notificationBtn.setVisibility(View.GONE);
			}
		});
		
		// NOTIFICATIONS START

		try {
			// GCM is skipped on API level 7 and below, and exceptions are swallowed so tab setup
			// still runs.
			if(Build.VERSION.SDK_INT>7){
				initGCM();				
			}
		} catch (Exception e) {
		}

		setupTabHost();

		mTabHost.setOnTabChangedListener(this);
		
		// Both branches yield false, so every tab is built with its divider hidden.
		boolean addseparator = Build.VERSION.SDK_INT < 14 ? false : false;
		
		setupTab(getString(R.string.tab_feed), R.drawable.icon_tabbar_feed,
				TimelineActivityGroup.class, addseparator);
		setupTab(getString(R.string.tab_map), R.drawable.icon_tabbar_map,
				MapActivityGroup.class, addseparator);
		// The camera tab uses the label-less photo layout and has no touch listener. Selecting it
		// is turned back by onTabChanged.
		setupTabPhoto(getString(R.string.tab_camera),
				R.drawable.tabbar_camera_icon, HomeActivity.class,
				addseparator);
		setupTab(getString(R.string.tab_activity),
				R.drawable.icon_tabbar_activity, NotificationsActivityGroup.class,
				addseparator);
		setupTab(getString(R.string.tab_profile),
				R.drawable.icon_tabbar_profile, ProfileActivityGroup.class,
				addseparator);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
		// Saved for onResume, which runs after onCreate and switches to the activity tab when the
		// value is 1.
		fromNotification = getIntent().getIntExtra("NOTIFICATION", -1);
	}
	
	@Override
	public void onNewIntent(Intent intent){
		// The value is only updated when extras exist; an intent without extras leaves the earlier
		// value in place.
		Bundle extras = intent.getExtras();
		if(extras!=null){
			fromNotification = extras.getInt("NOTIFICATION", -1);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// For example, NOTIFICATION=1 switches to the activity tab and resets the flag to -1, so
		// later resumes don't repeat the switch.
		if(fromNotification==1){
			getIntent().removeExtra("NOTIFICATION");
			App.isNotification = false;
			fromNotification = -1;
			notificationBtn.setVisibility(View.GONE);
			mTabHost.setCurrentTabByTag(getString(R.string.tab_activity));
		}
	};

	private <T> void setupTab(final String tag, final int drawableId,
			final Class<T> c, boolean enableDivider) {
		View tabview = createTabView(tag, mTabHost.getContext(), drawableId, enableDivider);
		tabview.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When the finger lifts over the tab that is already selected, it broadcasts
				// clear_stack with an extra keyed by the tag. Returning false lets TabHost still
				// handle the touch.
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(mTabHost.getCurrentTabTag().equalsIgnoreCase(tag)){
						Intent intent = new Intent();
			              intent.setAction("com.talnomex.clear_stack");
			              intent.putExtra(tag, "true");
			              sendBroadcast(intent);
					}
		              
				}
				return false;
			}
		});
		TabSpec tabSpec = mTabHost.newTabSpec(tag)
				.setIndicator(tabview)
				.setContent(new Intent(this, c));
		mTabHost.addTab(tabSpec);
	}

	private <T> void setupTabPhoto(final String tag, final int drawableId,
			final Class<T> c, boolean enableDivider) {
		View tabview = createTabViewPhoto(tag, mTabHost.getContext(), drawableId, enableDivider);
		TabSpec tabSpec = mTabHost.newTabSpec(tag)
				.setIndicator(tabview)
				.setContent(new Intent(this, c));
		mTabHost.addTab(tabSpec);
	}

	private static View createTabView(final String tag, final Context context,
			final int drawableId, boolean enableDivider) {
		// Inflated without a parent, because TabHost attaches it as the tab indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		ImageView img = (ImageView) view.findViewById(R.id.tabsImg);
		TextView text = (TextView) view.findViewById(R.id.tabsText);
		text.setText(tag);
		if(!enableDivider)
			((ImageView) view.findViewById(R.id.tabsImgDivider)).setVisibility(View.GONE);
		else
			((ImageView) view.findViewById(R.id.tabsImgDivider)).setVisibility(View.VISIBLE);
		img.setImageResource(drawableId);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(context, "Click me", Toast.LENGTH_LONG).show();
			}
		});
		return view;
	}

	private static View createTabViewPhoto(final String tag,
			final Context context, final int drawableId, boolean enableDivider) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_bg_photo, null);
		ImageView img = (ImageView) view.findViewById(R.id.tabsImg);
		if(!enableDivider)
			((ImageView) view.findViewById(R.id.tabsImgDivider)).setVisibility(View.GONE);
		else
			((ImageView) view.findViewById(R.id.tabsImgDivider)).setVisibility(View.VISIBLE);
		img.setImageResource(drawableId);
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		// The last real tab is re-selected before the camera starts, so the camera tab never stays
		// current. For example, from Map, tapping the camera tab selects Map again and then
		// launches CameraActivityGroup.
		if (tabId.equalsIgnoreCase(getString(R.string.tab_camera))) {
			mTabHost.setCurrentTabByTag(lastTabId);
			startActivityForResult(new Intent(con, CameraActivityGroup.class),
					REQUEST_CAMERA);
		} else if (!tabId.equalsIgnoreCase("")) {
			lastTabId = tabId;
			mTabHost.setCurrentTabByTag(lastTabId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {

				// Looks up the feed tab's embedded activity by its tag. It only receives the
				// result intent if it already exists and is a TimelineActivityGroup.
				Activity activity = getLocalActivityManager().getActivity(
						getString(R.string.tab_feed));

				if (activity != null && activity instanceof TimelineActivityGroup) {
					((TimelineActivityGroup) activity)
							.showTimelineAndDeliverIntent(data);

				}

				// After a successful capture, the feed tab is shown whether or not the intent was
				// delivered.
				if (mTabHost != null) {
					mTabHost.setCurrentTab(0);
				}

			}
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getStringExtra("message");
			
			// Shown with an animation and the message text, then hidden five seconds later by
			// NotificationHandler.
			notificationBtn.setVisibility(View.VISIBLE);
			notificationBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.notification));
			notificationBtn.setText(newMessage);
			// The handler is created in onReceive on the main thread, so the hide also runs there
			// after 5000 ms. Each broadcast schedules its own hide.
			new NotificationHandler().sendMessageDelayed(new Message(), 5000);
		}
	};
	
	/**
	 * Ignores the message content and hides the shared button whenever any message arrives.
	 */
	public class NotificationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			notificationBtn.setVisibility(View.GONE);
		}
		
	}
}
