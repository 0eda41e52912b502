/*
 * Shows the current user's notifications in a list. initGui runs on every onResume and whenever
 * refresh is pressed, so the list reloads each time. initGui builds the request URL from the
 * stored USER_ID and the page limit. initGridView sets an empty placeholder adapter, then calls
 * loadData. The callback replaces that adapter with a NotificationAdapter when the response has
 * notifications. The loading flag stops overlapping requests.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.adapter.NotificationAdapter;
import com.jalvito.adapter.PostGridAdapter;
import com.jalvito.data.Notification;
import com.jalvito.data.Post;
import com.jalvito.data.User;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends Activity implements
		ImageReceivedCallback {

	/**
	 * Direction values for loadData; callWebService receives the direction, but the request itself
	 * is built from url alone.
	 */
	public static final int UP = 1;

	public static final int DOWN = -1;
	public static final int FIRST = 0;
	private TextView descTextView;
	private Context con;
	private Activity ownActivity;
	private GridView grid;
	private LayoutInflater mInflater;
	private PostGridAdapter adapter;
	private NotificationAdapter adapterNotif;
	private ListView listView;
	private List<Post> list;
	private ImageButton avatar;
	private TextView username;
	private TextView followers;
	private TextView following;
	private TextView starred;
	private int counter;
	/**
	 * Set true by loadData and cleared by both callback outcomes; while it is true, loadData does
	 * nothing.
	 */
	private boolean loading;
	private String firstId;
	private String lastId;
	private View followedByBtn;
	private View followsBtn;
	private View starpinBtn;
	private boolean isAddedHeader = false;
	private boolean isMineProfile;
	private Dialog dialog;
	private Button followBtn;
	private String nameUser;
	/**
	 * Page size, sent as the limit parameter of the notifications query.
	 */
	private int limit = 30;
	private User user;
	private String url;
	private String urlUser;
	private int first;
	private Button logoBtn;
	private ProgressBar progressBar;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private ImageButton radiusBtn;
	private String userId;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ownActivity = this;
		setContentView(R.layout.notifications);
		initHeader(this);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// initGui runs on every resume, so returning to this screen always reloads the
		// notifications.
		initGui();
	}

	private void startProgress() {
		refreshBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void stopProgress() {
		refreshBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		refreshBtn.setClickable(true);
	}

	public void initHeader(Activity activity) {

		activity.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout llBtn = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton) activity
				.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);
		progressBar = (ProgressBar) activity
				.findViewById(R.id.header_progressbar);
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);
		logoBtn.setText(R.string.notification_list_header);

		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Rebuilds the URL and the adapter and loads again; if a request is still in
				// flight, loadData skips the new one.
				initGui();
			}
		});
		radiusBtn.setVisibility(View.GONE);
		// The back button is hidden only when the FIRST extra is 1; a missing extra gives -1,
		// which shows it.
		if (activity.getIntent().getIntExtra("FIRST", -1) == 1) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					finish();
				}
			});
		}
	}

	private void initGui() {
		startProgress();
		listView = (ListView) findViewById(R.id.listview);

		mInflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		PreferencesUtil.getString("USER_ID");
		isMineProfile = true;

		listView.setDivider(con.getResources().getDrawable(
				R.drawable.separator_tableview_solid));
		listView.setDividerHeight(1);
		// The query always asks for page 0 with the 30-item limit.
		url = "https://service.example/api/users/"
				+ PreferencesUtil.getString("USER_ID") + "/notifications?limit="
				+ limit + "&page=" + 0;
		initGridView();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initGridView() {
		// The empty list gives the view an adapter until the response arrives; the cast holds
		// because this class implements ImageReceivedCallback.
		adapter = new PostGridAdapter(con, (ImageReceivedCallback) ownActivity,
				new ArrayList<Post>(), url, nameUser);
		listView.setAdapter(adapter);
		// initGui is reached from onResume or a click, both on the UI thread, so this Runnable
		// runs at once rather than being queued.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				loadData(FIRST);
			}
		});
	}

	public void loadData(int direction) {
		if (!loading) {

			loading = true;

			startProgress();
			callWebService(limit, direction);
		}
	}

	private void callWebService(int limit, int direction) {

		WebServiceClient.doGet(url, new WebServiceCallbackNotification());

	}

	private class WebServiceCallbackNotification implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		public WebServiceCallbackNotification() {

		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			// Progress is stopped and loading is cleared before the result is checked. A null or
			// empty list keeps the current adapter, either the placeholder or the earlier
			// notifications.
			stopProgress();
			
			List<Notification> list = parser.getNotificationList(response);
			loading = false;
			if (list != null && list.size() != 0) {
				adapterNotif = new NotificationAdapter(con,
						(ImageReceivedCallback) ownActivity, list);
				listView.setAdapter(adapterNotif);
			}
		}

		@Override
		public void onError(Exception exception) {

			stopProgress();

			loading = false;
			// Only a ConnectException shows a dialog; when the activity is inside a tab group, the
			// parent is used as the dialog's context.
			if (exception instanceof ConnectException) {

				if (((Activity) con).getParent() instanceof TabActivityGroup) {

					DialogUtil.showDialogNetworkDisabled(
							((Activity) con).getParent(),
							((Activity) con).getParent().getResources()
									.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error), con
											.getResources().getString(
													R.string.error_header));
				}
			}
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {


		// The displayer is a Runnable that applies the image, so it is run on the UI thread.
		runOnUiThread(displayer);
	}

}
