/*
 * Shows a list of users fetched from a web service in pages of up to 500 rows. onCreate reads the
 * intent extras and builds the base URL from the list type, then initHeader sets up the title bar
 * and initGui attaches the adapter and starts the first load. loadData sends one request at a time
 * and callWebService adds the limit and an older_than or newer_than cursor taken from lastId or
 * firstId. The response callbacks parse the JSON into the shared list field, merge it into the
 * adapter by direction and move the cursors. For an invite list, the first load fetches popular
 * users first, and that callback then requests the regular list.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalvito.App;
import com.jalvito.adapter.UsersListAdapter;
import com.jalvito.data.User;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.List;

public class UserListActivity extends Activity implements
		ImageReceivedCallback {

	/**
	 * This activity as a Context; callbacks use it for resources and cast it back to Activity to
	 * reach the parent.
	 */
	private Context con;
	/**
	 * List types, read from the TYPE extra; they pick the URL, the title and the query separator.
	 */
	public static final int USER_FOLLOWERS = 1;
	public static final int USER_FOLLOWING = 2;
	public static final int USER_INVITE = 3;
	public static final int USER_TEXT_SEARCH = 4;
	/**
	 * Directions for loadData: FIRST replaces the rows, DOWN asks for rows older than lastId, UP
	 * asks for rows newer than firstId.
	 */
	public static final int FIRST = 0;
	public static final int DOWN = -1;
	public static final int UP = 1;
	/**
	 * Paging cursors holding the ids of the last and first rows, set by the response callbacks.
	 */
	private String lastId;
	private String firstId;
	private ProgressBar progressBar;
	private List<User> list;
	private ListView listView;
	private UsersListAdapter adapter;
	private String url;
	private int listType;
	private String id;
	private int limit = 500;
	private UserListActivity ownActivity;
	/**
	 * True while a request is running; loadData ignores calls until a callback clears it.
	 */
	private boolean loading;
	private ImageButton refreshBtn;
	private ImageButton backBtn;
	private Button logoBtn;
	private ImageButton radiusBtn;
	private String header;
	/**
	 * Set when the LOGIN extra is present with a value other than -1; the refresh button then
	 * becomes a send button.
	 */
	boolean isNextToLogin = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed by onEndSession in onStop.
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);
		ownActivity = this;
		id = getIntent().getStringExtra("ID");
		listType = getIntent().getIntExtra("TYPE", FIRST);
		String urlTmp = getIntent().getStringExtra("URL");
		header = getIntent().getStringExtra("HEADER");
		// LOGIN=1 gives true; a missing extra falls back to -1 and gives false.
		isNextToLogin = getIntent().getIntExtra("LOGIN",-1) != -1; 
		if(isNextToLogin) App.clearLoginStack();
		// Followers and following build the URL from the ID extra, while invite and search take
		// the URL extra as given; any other TYPE leaves url null.
		if (listType == USER_FOLLOWERS) {
			url = "http://api.service.example/api/users/" + id + "/followers";
		} else if (listType == USER_FOLLOWING) {
			url = "http://api.service.example/api/users/" + id + "/following";
		} else if (listType == USER_INVITE) {
			url = urlTmp;
		} else if (listType == USER_TEXT_SEARCH) {
			url = urlTmp;
		}
		// initHeader must run before initGui, because initGui's first load calls startProgress,
		// which uses the refresh button and progress bar found here.
		initHeader(this);
		initGui();
		FlurryAgent.onPageView();
	    FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * While a load runs, the spinner replaces the refresh button.
	 */
	private void startProgress() {
		refreshBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void stopProgress() {
		refreshBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		refreshBtn.setClickable(true);
	}

	/**
	 * Binds the header views to fields, hides the filter and radius buttons, and sets the title: a
	 * string resource for followers or following, otherwise the HEADER extra.
	 */
	public void initHeader(Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout layoutControlBtn = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);
		progressBar = ((ProgressBar) activity
				.findViewById(R.id.header_progressbar));
		backBtn = ((ImageButton) activity.findViewById(R.id.header_btn_back));
		refreshBtn = ((ImageButton) activity
				.findViewById(R.id.header_btn_refresh));
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = ((ImageButton) activity
				.findViewById(R.id.header_btn_radius));
		ImageButton filterBtn = ((ImageButton) activity
				.findViewById(R.id.header_btn_filters));
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		if (listType == USER_FOLLOWERS) {
			logoBtn
					.setText(listType == USER_FOLLOWERS ? R.string.user_list_header_followers
							: R.string.user_list_header_following);
		} else if (listType == USER_FOLLOWING) {
			logoBtn
					.setText(listType == USER_FOLLOWERS ? R.string.user_list_header_followers
							: R.string.user_list_header_following);
		} else {
			logoBtn.setText(header);
		}
		radiusBtn.setVisibility(View.GONE);
		// With FIRST=1 the back button is hidden, and this branch is the only place refresh gets
		// its reload listener.
		if (activity.getIntent().getIntExtra("FIRST", -1) == 1) {
			backBtn.setVisibility(View.GONE);
		} else {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			refreshBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					loadData(FIRST);
				}
			});
		}
		// After login, this listener replaces the reload one: it opens ConnectToInstagramActivity
		// with LOGIN=1 and closes this screen.
		if (isNextToLogin) {
			backBtn.setVisibility(View.GONE);
			refreshBtn.setImageDrawable(con.getResources().getDrawable(R.drawable.icon_send));
			refreshBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(con, ConnectToInstagramActivity.class);
					intent.putExtra("LOGIN", 1);
					startActivity(intent);
					finish();
				}
			});
		}
	}

	private void initGui() {
		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(con.getResources().getDrawable(
				R.drawable.separator_tableview_solid));
		// The adapter exists before the first load, so the FIRST callback can clear it and refill
		// it.
		adapter = new UsersListAdapter(con, this, listType);
		listView.setAdapter(adapter);
		loadData(FIRST);
	}

	/**
	 * A second call while a request is running is dropped, not queued.
	 */
	public void loadData(int direction) {
		if (loading != true) {
			loading = true;
			startProgress();
			callWebService(limit, direction);
		}
	}

	/**
	 * Builds the request URL. Search URLs already have a query, so "&limit=" is used there instead
	 * of "?limit=". For example, followers of id 42 loading DOWN with lastId "x9" gives
	 * ".../users/42/followers?limit=500&older_than=x9".
	 */
	private void callWebService(int limit, int direction) {

		String urlWithLimit = "";

		if (listType != USER_TEXT_SEARCH) {
			if (direction == FIRST) {
				urlWithLimit = url + "?limit=" + limit;
			} else if (direction == DOWN) {
				urlWithLimit = url + "?limit=" + limit + "&older_than="
						+ lastId;
			} else if (direction == UP) {
				urlWithLimit = url + "?limit=" + limit + "&newer_than="
						+ firstId;
			}
		} else {
			// search URLs already carry a query string
			if (direction == FIRST) {
				urlWithLimit = url + "&limit=" + limit;
			} else if (direction == DOWN) {
				urlWithLimit = url + "&limit=" + limit + "&older_than="
						+ lastId;
			} else if (direction == UP) {
				urlWithLimit = url + "&limit=" + limit + "&newer_than="
						+ firstId;
			}
		}

		// On a first invite load, the popular endpoint is fetched first unless the URL already
		// points there; its callback then requests the regular list itself.
		if (direction == FIRST) {
			if (listType == USER_INVITE) {
				if (!urlWithLimit
						.contains("/api/users/invite/popular")) {
					String urlPopular = "http://api.service.example/api/users/invite/popular?limit="
							+ limit;
					WebServiceClient.doGet(urlPopular,
							new WebServiceCallbackPopular(direction));
				} else {
					WebServiceClient.doGet(urlWithLimit,
							new WebServiceCallback(direction));
				}
			} else {
				WebServiceClient.doGet(urlWithLimit, new WebServiceCallback(
						direction));
			}
		} else {
			WebServiceClient.doGet(urlWithLimit, new WebServiceCallback(
					direction));
		}
	}

	/**
	 * Handles one page of users; direction decides whether the rows replace, follow or go before
	 * the current rows.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;

		public WebServiceCallback(int direction) {
			this.direction = direction;
		}

		@Override
		public void onResponseReceived(byte[] responseBody) {
			JSonParser parser = new JSonParser();
			// Each response overwrites the shared list field.
			list = parser.getUserList(responseBody);
			stopProgress();
			loading = false;
			// A null parse result changes nothing beyond stopping the spinner.
			if (list != null) {
				if (list.size() == 0) {
					// An empty older page removes any scroll listener from the list view.
					if (direction == DOWN) {
						listView.setOnScrollListener(null);
					}
					loading = false;
					// The "no friends" dialog is shown only when the activity is hosted in a
					// TabActivityGroup, and it uses the parent's resources.
					if (((Activity) con).getParent() instanceof TabActivityGroup) {
						final WarningDialog dialog = new WarningDialog(
								(TabActivityGroup) getParent(), ((Activity) con)
										.getParent().getResources()
										.getString(R.string.no_friends_body),
								true, false);
						dialog.show();

						dialog.setTitle(((Activity) con).getParent()
								.getResources()
								.getString(R.string.no_friends));
						dialog.setOkButtonText(((Activity) con).getParent()
								.getResources().getString(R.string.about_ok));

						dialog.setOkButtonOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
					// an empty older or newer page adds no rows
					if (direction != FIRST)
						return;
				}
				// A FIRST load replaces the rows on screen (for invites it goes in front of the
				// popular rows just loaded into a new adapter, not shown yet).
				if (direction == FIRST) {
					// The adapter is cleared only when it is the one attached; a popular-preloaded
					// adapter is not attached, so its rows stay.
					if (adapter == listView.getAdapter())
						adapter.getListAdapter().clear();
					if (list.size() > 0) {
						// Invite lists get a section header row with id "1" and the HEADER text;
						// the cursors are read after this row is inserted.
						if (listType == USER_INVITE) {
							list.add(0, new User("1", header, "",
									User.SECTION_HEADER));
						}
						if (adapter != null) {
							adapter.getListAdapter().addAll(0, list);
						} else {
							adapter = new UsersListAdapter(con, ownActivity,
									list);
						}
						firstId = list.get(0).getId();
						lastId = list.get(list.size() - 1).getId();
					}
					// setAdapter runs even when the page was empty, so a cleared list is redrawn.
					listView.setAdapter(adapter);
				} else if (direction == DOWN) {
					// For example, rows [a,b,c] plus a DOWN page [d,e] become [a..e] with lastId
					// e; an UP page [y,z] is placed in front and firstId becomes y.
					adapter.getListAdapter().addAll(list);
					adapter.notifyDataSetChanged();
					lastId = list.get(list.size() - 1).getId();
				} else if (direction == UP) {
					adapter.getListAdapter().addAll(0, list);
					adapter.notifyDataSetChanged();
					firstId = list.get(0).getId();
				}
				loading = false;
			}
		}

		@Override
		public void onError(Exception e) {
			stopProgress();
			loading = false;
			if (e instanceof ConnectException) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(
							((Activity) con).getParent(), ((Activity) con)
									.getParent().getResources()
									.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con
							.getResources().getString(R.string.connection_error),
							con.getResources().getString(
									R.string.error_header));
				}
			}
			return;

		}
	}

	/**
	 * First step of an invite load: it puts popular users into a new adapter, then requests the
	 * regular invite URL.
	 */
	private class WebServiceCallbackPopular implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;

		public WebServiceCallbackPopular(int direction) {
			this.direction = direction;
		}

		@Override
		public void onResponseReceived(byte[] responseBody) {
			JSonParser parser = new JSonParser();
			list = parser.getUserList(responseBody);
			stopProgress();
			loading = false;
			if (list != null) {
				// When the popular list is empty, the regular invite list follows alone.
				if (list.size() == 0) {
					if (direction == DOWN) {
						listView.setOnScrollListener(null);
					}
					loading = false;
				} else {
					// The popular rows get their own header row; the new adapter is attached
					// later, by WebServiceCallback.
					if (direction == FIRST) {
						User item = new User(
								"1",
								con.getResources()
										.getString(
												R.string.popular_users_header),
								"", User.SECTION_HEADER);
						list.add(0, item);
						adapter = new UsersListAdapter(con, ownActivity, list);
					} else if (direction == DOWN) {
						adapter.getListAdapter().addAll(list);
						adapter.notifyDataSetChanged();
						lastId = list.get(list.size() - 1).getId();
					} else if (direction == UP) {
						adapter.getListAdapter().addAll(0, list);
						adapter.notifyDataSetChanged();
						firstId = list.get(0).getId();
					}
					loading = false;
				}
				// popular users are followed by the regular invite list
				WebServiceClient.doGet(url, new WebServiceCallback(
						direction));
				// The spinner comes back for the chained request, which goes to the bare url
				// without a limit or cursor; loading stays false during it. A null parse result
				// skips this request entirely.
				startProgress();
			}
		}

		@Override
		public void onError(Exception e) {
			stopProgress();
			loading = false;
			if (e instanceof ConnectException) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(
							((Activity) con).getParent(), ((Activity) con)
									.getParent().getResources()
									.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con
							.getResources().getString(R.string.connection_error),
							con.getResources().getString(
									R.string.error_header));
				}
			}
			return;
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer runnable) {
		// Image loads hand back a runnable, which runOnUiThread runs at once on the UI thread or
		// posts to it from any other thread.
		runOnUiThread(runnable);

	}

}
