/*
 * Shows a scrolling list of posts fetched from a web service and lets the user upload a new post.
 * The posts come from one of four sources: the area around the device's location filtered by
 * radius and source, a cluster or cached list handed over by the caller, a single post by id, or
 * the followed feed. onCreate picks the source from intent extras and initHeader wires the header
 * buttons, which change distance, filter or listType and then reload. Every request goes through
 * loadData, which lets only one request run at a time, and callWebService, which builds the GET
 * URL. WebServiceCallback then replaces, appends or prepends the parsed posts and moves the
 * firstId and lastId paging cursors. sendPost uploads a file with progress shown in the infobar
 * and refreshes the list when the server accepts the post.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.App;
import com.jalvito.adapter.PostAdapter;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.location.LocationExecutor;
import com.jalvito.location.LocationUtil;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.LogUtil;
import com.jalvito.util.MultipartEntityWithProgress;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WarningDialog;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ListView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostListActivity extends Activity implements ImageReceivedCallback {
	private ProgressBar progressBar, infobarProgress;
	private ImageView infobarImage;
	private TextView infobarText;
	private ImageButton backBtn, refreshBtn, radiusBtn, filterBtn;
	private Button logoBtn;
	private MenuPopupHelper popupMenuFilter;
	public ListView listView;
	public List<Post> list;
	public PostAdapter adapter;
	private Context con;
	private PostListActivity ownActivity;
	/**
	 * cluster_id and selectedItem are -1 when the extra is absent. isCommentAutomatic is 1 when
	 * the comments screen was opened on start, and refresh then does nothing.
	 */
	private int cluster_id, selectedItem, isCommentAutomatic, counter;
	private LinearLayout infobar;
	/**
	 * Set by loadData before each request and cleared again by the response and error paths. While
	 * it is true, further loadData calls are dropped.
	 */
	private boolean loading;
	/**
	 * Paging cursors. firstId is the id of the top row and is sent as newer_than. lastId is the id
	 * of the bottom row and is sent as older_than.
	 */
	private String lastId, firstId;
	/**
	 * Page size, sent as the limit query parameter on every list request.
	 */
	private int limit = 10;
	/**
	 * Radius sent as the distance query parameter. It is one of the DISTANCE_ constants.
	 */
	private int distance = DISTANCE_MEDIUM;
	/**
	 * Source filter sent as the source query parameter. It is one of the FILTER_ constants.
	 */
	private int filter = FILTER_ALL;
	/**
	 * NEW or FOLLOWING. It decides whether refresh and scroll paging pass the location p or fall
	 * back to url.
	 */
	private int listType;
	private String postId;
	/**
	 * Base URL for requests without a location. callWebService appends "&limit=..." to it, so it
	 * must already carry a query part.
	 */
	private String url;
	/**
	 * Location the nearby list was built around, in microdegrees. It is null until a location
	 * reading arrives.
	 */
	private GeoPoint p;
	/**
	 * Becomes true after a non-empty FIRST load or an upload reply. onResume reloads only while it
	 * is true.
	 */
	private boolean isRefreshable = false;
	/**
	 * Adapter position of the last clicked row. It is saved in onPause and restored once in
	 * onResume.
	 */
	private int lastViewedPost = 0;
	/**
	 * Number of consecutive empty UP or DOWN pages.
	 */
	private int retryCounter = 0;
	/**
	 * Label of the current radius. It is both the title of the nearby entry in the logo popup and
	 * the text matched when that entry is chosen.
	 */
	private String newHeader;
	
	private String name;
	/**
	 * Static, so one map is shared by every instance of this activity for the life of the process.
	 */
	public static HashMap<String, Integer> commentsSynchronize = new HashMap<String, Integer>();

	@Override
	protected void onStart() {
		super.onStart();
		// Starts an analytics session on each start. onStop ends it, so the two calls stay paired.
		FlurryAgent.onStartSession(PostListActivity.this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Reloads whatever the list currently shows. The nearby list goes through the
	 * location-checking loadData overload before fetching newer posts, a single post is fetched
	 * again in full, and any other list asks url for newer posts.
	 */
	private void refresh() {
		if (isCommentAutomatic != 1) {
			startProgress();

			// Only the nearby NEW list (listType NEW, p set by a fix) without a postId is location-
			// based. Here a move beyond 500 m rebuilds the list around the new fix. Otherwise only
			// newer posts are fetched.
			if (postId == null && listType == NEW && p != null) {
				if (checkDistance(App.getLocation(), listLocation) > 500) {
					listLocation = App.getLocation();
					initListView();
				}
				else {
					loadData(p, UP, true);
				}
			}
			else if (postId != null) {
				// A postId reply holds one post, so it is fetched again with FIRST instead of
				// being paged.
				loadData(null, FIRST);
			}
			else {
				loadData(null, UP);
			}
		}
	}
	
	private int checkDistance(Location l1, Location l2){
		int distance = 0;
		
		return distance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Redraws the existing rows before any reload begins.
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (isRefreshable) {
			Log.d("resume", "refresh");
			refresh();
		}
		else{
			Log.d("resume", "not refresh");
		}
		
		// Restores the position saved in onPause, only when the list has more than one row. Both
		// the saved value and the adapter's lastPositionClick are cleared, so the restore happens
		// once.
		if(lastViewedPost != 0){
			if(lastViewedPost > 0){
				if(listView.getAdapter().getCount() > 1){
					listView.setSelection(lastViewedPost);
					lastViewedPost = 0;
					adapter.lastPositionClick = 0;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Keeps the adapter's last clicked position for onResume. This is skipped when the list
		// has one row or none.
		if(listView.getAdapter().getCount() > 1){
			int x = listView.getScrollX();
			int y = listView.getScrollY();
			lastViewedPost = adapter.lastPositionClick;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fields point at this activity, so the anonymous listeners below can reach it.
		con = this;
		ownActivity = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_list);

		// Missing extras fall back to -1 for the ids and 0 for COMMENT.
		cluster_id = getIntent().getIntExtra("CLUSTER_ID", -1);
		selectedItem = getIntent().getIntExtra("SELECTED_ID", -1);
		isCommentAutomatic = getIntent().getIntExtra("COMMENT", 0);
		postId = getIntent().getStringExtra("POST_ID");
		url = getIntent().getStringExtra("URL");
		name = getIntent().getStringExtra("NAME");
		
		// With COMMENT set to 1, the comments screen for POST_ID opens on top at once without an
		// animation. This list still builds underneath it.
		if(isCommentAutomatic == 1){
			Intent intent = new Intent(con, CommentsActivity.class);
			intent.putExtra("ID", postId);
			startActivity(intent);
			overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
		}
		// Must run before the branches below, because they use refreshBtn and startProgress, which
		// need the header views. It also reads name, which is set just above.
		initHeader(ownActivity);

		listView = (ListView) findViewById(R.id.listview);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		listType = NEW;

		// The sources are tried in this order: cluster, post id, selected item, nearby. An intent
		// with both CLUSTER_ID and POST_ID therefore shows the cluster.
		if (cluster_id != -1) {
			// A cluster list is shown as it is, with no paging or refresh wiring here.
			ArrayList<Post> list = PostManager.getClusterList().get(cluster_id);
			adapter = new PostAdapter(con, ownActivity, list);
			listView.setAdapter(adapter);
		}
		else if (postId != null) {
			ArrayList<Post> list = new ArrayList<Post>();
			adapter = new PostAdapter(con, ownActivity, list);
			listView.setAdapter(adapter);

			// The URL ends in '?', so callWebService appends to it. With limit 10 and filter 0 the
			// request becomes ".../posts/ID?&limit=10&source=0".
			url = "http://service.example/api/posts/" + postId + "?";

			loadData(null, FIRST);

		}
		else if (selectedItem != -1) {
			// With url present, the cached list keeps paging from its own first and last post ids.
			// This assumes the cached list is not empty.
			if (url != null) {
				ArrayList<Post> list = PostManager.getPostsList();
				adapter = new PostAdapter(con, ownActivity, list);
				listView.setAdapter(adapter);
				listView.setSelection(selectedItem);
				firstId = list.get(0).getId();
				lastId = list.get(list.size() - 1).getId();

				refreshBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startProgress();

						if (postId == null) {
							loadData(null, FIRST);
						}
						else {
							loadData(null, FIRST);
						}
					}
				});

				listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					/**
					 * Number of remaining items at which loading starts
					 */
					private int visibleThreshold = 3;

					@Override
					public void onScrollStateChanged(AbsListView arg0, int arg1) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Loads an older page near the bottom. Example: with 20 items, 5 visible
						// and the first visible item at 12, 20 - 5 = 15 and 3 + 12 = 15, so 15 <=
						// 15 and DOWN is requested.
						if ((totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
							LogUtil.logI(loading + "");
							if (loading) {
								LogUtil.logW("--------------- Still Loading no scrolling ");
							}
							else {
								LogUtil.logW("--------------- Loading and scrolling ");
								loadData(null, DOWN);
							}
						}
					}
				});

			}
			else {
				ArrayList<Post> list = PostManager.getPostsList();
				adapter = new PostAdapter(con, ownActivity, list);
				listView.setAdapter(adapter);
				listView.setSelection(selectedItem);
			}
		}
		else {
			listType = NEW;

			ArrayList<Post> list = new ArrayList<Post>();
			adapter = new PostAdapter(con, ownActivity, list);
			listView.setAdapter(adapter);

			// The nearby list waits for a location reading. locationResult then sets listLocation
			// and calls initListView.
			startProgress();

			LocationUtil.getLocation(locationResult);

		}

		FlurryAgent.onPageView();
		FlurryAgent.logEvent((getClass().getSimpleName()));
	}

	/**
	 * Wires the header of the given activity. The FIRST extra set to 1 marks the top-level screen:
	 * the logo opens a popup to switch between nearby and following, and the radius and filter are
	 * read from preferences. Any other value shows a back button that finishes the activity, hides
	 * the radius button and shows NAME as the title. The radius and filter popups and the infobar
	 * are set up in both cases.
	 */
	public void initHeader(final Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);

		LinearLayout controlLayout = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);

		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
		progressBar = (ProgressBar) activity.findViewById(R.id.header_progressbar);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		filterBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);

		int first = activity.getIntent().getIntExtra("FIRST", -1);

		if (first == 1) {
			backBtn.setVisibility(View.GONE);
			logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			logoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View btn) {

					activity.setTheme(R.style.Theme_Sherlock);

					final MenuBuilder menu = new MenuBuilder(activity);
					menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					// The nearby entry's title is newHeader, the current radius label, and the
					// callback below matches it by that text.
					menu.add(newHeader);
					menu.add(R.string.actionbar_filter_following);

					menu.setCallback(new MenuBuilder.Callback() {

						public boolean onMenuItemSelected(MenuBuilder arg0, MenuItem item) {

							// Entries are matched by title, ignoring case.
							if (item.getTitle().toString().equalsIgnoreCase(newHeader)) {

								startProgress();

								radiusBtn.setVisibility(View.VISIBLE);
								logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
								logoBtn.setText(newHeader);
								listType = NEW;

								// Reloads the nearby list from the top, using the current location
								// p.
								loadData(p, FIRST);
								radiusBtn.setVisibility(View.VISIBLE);
							}
							else if (item.getTitle().toString().equalsIgnoreCase(getString(R.string.actionbar_filter_following))) {

								startProgress();

								radiusBtn.setVisibility(View.GONE);
								logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
								logoBtn.setText(R.string.actionbar_filter_following);
								// This URL already has a query part, so callWebService can append
								// "&limit=...".
								url = "http://service.example/api/posts?sort=following";

								refreshBtn.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										startProgress();

										if (postId == null) {
											loadData(null, FIRST);
										}
										else {
											loadData(null, FIRST);
										}

									}
								});
								// listType is set before the load, so the refresh and scroll
								// listeners installed by the FIRST reply use no location.
								listType = FOLLOWING;
								loadData(null, FIRST);
							}

							return false;
						}

						public void onMenuModeChange(MenuBuilder arg0) {
						}
					});


					MenuPopupHelper popupMenu = new MenuPopupHelper(activity, menu, btn);
					popupMenu.show();
				}
			});


			// A RADIUS value of 0 means small, 1 means medium, and 2 or -1 mean large. Any other
			// value keeps the DISTANCE_MEDIUM default and leaves the logo text as it was.
			int radiusPref = PreferencesUtil.getInt("RADIUS");

			if (radiusPref == -1) {
				radiusBtn.setImageResource(R.drawable.icon_radius_large_shadow);
				distance = DISTANCE_LARGE;
				logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_large));
				newHeader = logoBtn.getText().toString();
			}
			else

			if (radiusPref == 0) {
				radiusBtn.setImageResource(R.drawable.icon_radius_small_shadow);
				distance = DISTANCE_SMALL;
				logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_small));
				newHeader = logoBtn.getText().toString();
			}
			else

			if (radiusPref == 1) {
				radiusBtn.setImageResource(R.drawable.icon_radius_medium_shadow);
				distance = DISTANCE_MEDIUM;
				logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_medium));
				newHeader = logoBtn.getText().toString();
			}
			else if (radiusPref == 2) {
				radiusBtn.setImageResource(R.drawable.icon_radius_large_shadow);
				distance = DISTANCE_LARGE;
				logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_large));
				newHeader = logoBtn.getText().toString();
			}

			// A POST_FILTER value of -1 keeps FILTER_ALL.
			if (PreferencesUtil.getInt("POST_FILTER") != -1)
				filter = PreferencesUtil.getInt("POST_FILTER");

		}
		else {
			backBtn.setVisibility(View.VISIBLE);

			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			radiusBtn.setVisibility(View.GONE);
			logoBtn.setBackgroundDrawable(null);
			logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// Shows an empty title when no NAME extra was passed.
			logoBtn.setText(name != null ? name : "");
		}

		if (selectedItem == -1) {

		}

		// Each time, this builds a popup of the three radii. The chosen radius is saved as RADIUS,
		// shown on the logo and stored in newHeader, and the list then reloads from the top at p.
		radiusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {

				activity.setTheme(R.style.Theme_Sherlock);

				final MenuBuilder menu = new MenuBuilder(activity);

				menu.add(R.string.actionbar_radius_small).setIcon(R.drawable.icon_radius_small_black);
				menu.add(R.string.actionbar_radius_medium).setIcon(R.drawable.icon_radius_medium_black);
				menu.add(R.string.actionbar_radius_large).setIcon(R.drawable.icon_radius_large_black);

				menu.setCallback(new MenuBuilder.Callback() {

					public boolean onMenuItemSelected(MenuBuilder arg0, MenuItem item) {

						// The three checks are separate ifs, not else-ifs. The titles differ, so
						// at most one of them matches.
						if (item.getTitle().toString()
								.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_small))) {
							distance = DISTANCE_SMALL;
							radiusBtn.setImageResource(R.drawable.icon_radius_small_shadow);
							PreferencesUtil.putInt("RADIUS", 0);
							logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_small));
							newHeader = logoBtn.getText().toString();
						}

						if (item.getTitle().toString()
								.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_medium))) {
							radiusBtn.setImageResource(R.drawable.icon_radius_medium_shadow);
							distance = DISTANCE_MEDIUM;
							PreferencesUtil.putInt("RADIUS", 1);
							logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_medium));
							newHeader = logoBtn.getText().toString();
						}

						if (item.getTitle().toString()
								.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_large))) {
							distance = DISTANCE_LARGE;
							radiusBtn.setImageResource(R.drawable.icon_radius_large_shadow);
							PreferencesUtil.putInt("RADIUS", 2);
							logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_large));
							newHeader = logoBtn.getText().toString();
						}

						// Runs after every selection, whether or not a title matched.
						loadData(p, FIRST);
						return false;
					}

					public void onMenuModeChange(MenuBuilder arg0) {

					}
				});

				MenuPopupHelper popupMenu = new MenuPopupHelper(activity, menu, btn);
				popupMenu.setForceShowIcon(true);
				popupMenu.show();
			}
		});

		// Builds the combined radius and source menu once and keeps it in popupMenuFilter. Check
		// marks come from distance and filter only when the menu is built. After that they change
		// only through item.setChecked.
		filterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {

				if (popupMenuFilter != null) {
					popupMenuFilter.show();
				}
				else {
					activity.setTheme(R.style.Theme_Sherlock);

					final MenuBuilder menu = new MenuBuilder(activity);

					// group 0: disabled headers, group 1: radius, group 2: source filter
					menu.add(0, 0, 0, R.string.actionbar_group_radius).setEnabled(false);
					menu.add(1, 1, 1, R.string.actionbar_radius_small)
							.setIcon(R.drawable.icon_radius_small)
							.setChecked(distance == DISTANCE_SMALL ? true : false);
					menu.add(1, 2, 2, R.string.actionbar_radius_medium)
							.setIcon(R.drawable.icon_radius_medium)
							.setChecked(distance == DISTANCE_MEDIUM ? true : false);
					menu.add(1, 3, 3, R.string.actionbar_radius_large).setIcon(R.drawable.icon_radius_large)
							.setChecked(distance == DISTANCE_LARGE ? true : false);
					// Makes group 1 checkable and exclusive, so checking one radius unchecks the
					// other two.
					menu.setGroupCheckable(1, true, true);

					menu.add(0, 4, 4, R.string.actionbar_group_filter).setEnabled(false);
					menu.add(2, 5, 5, R.string.actionbar_filter_all)
							.setIcon(R.drawable.icon_filter_all)
							.setChecked(filter == FILTER_ALL ? true : false);
					menu.add(2, 6, 6, R.string.actionbar_filter_starpin)
							.setIcon(R.drawable.icon_filter_starpin)
							.setChecked(filter == FILTER_STARPIN ? true : false);
					menu.add(2, 7, 7, R.string.actionbar_filter_instagram)
							.setIcon(R.drawable.selector_icon_filter_instagram)
							.setChecked(filter == FILTER_INSTAGRAM ? true : false);
					menu.setGroupCheckable(2, true, true);

					// The disabled header rows in group 0 never show a check mark.
					menu.setGroupCheckable(0, false, false);

					menu.setCallback(new MenuBuilder.Callback() {

						@Override
						public boolean onMenuItemSelected(MenuBuilder arg0, MenuItem item) {

							// Checks the chosen item. The exclusive group clears its siblings.
							item.setChecked(true);

							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_small))) {
								distance = DISTANCE_SMALL;
								radiusBtn.setImageResource(R.drawable.icon_radius_small_shadow);
								PreferencesUtil.putInt("RADIUS", 0);
								logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_small));
								item.setIcon(R.drawable.icon_radius_small);
								newHeader = logoBtn.getText().toString();
							}

							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_medium))) {
								radiusBtn.setImageResource(R.drawable.icon_radius_medium_shadow);
								distance = DISTANCE_MEDIUM;
								PreferencesUtil.putInt("RADIUS", 1);
								logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_medium));
								item.setIcon(R.drawable.icon_radius_medium);
								newHeader = logoBtn.getText().toString();
							}

							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_radius_large))) {
								distance = DISTANCE_LARGE;
								radiusBtn.setImageResource(R.drawable.icon_radius_large_shadow);
								PreferencesUtil.putInt("RADIUS", 2);
								logoBtn.setText(con.getResources().getString(R.string.actionbar_radius_large));
								item.setIcon(R.drawable.icon_radius_large);
								newHeader = logoBtn.getText().toString();
							}
							// Source choices are saved as POST_FILTER and sent on later requests
							// as the source parameter.
							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_filter_all))) {
								filter = FILTER_ALL;
								PreferencesUtil.putInt("POST_FILTER", filter);
							}

							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_filter_starpin))) {
								filter = FILTER_STARPIN;
								PreferencesUtil.putInt("POST_FILTER", filter);
							}

							if (item.getTitle().toString()
									.equalsIgnoreCase(ownActivity.getString(R.string.actionbar_filter_instagram))) {
								filter = FILTER_INSTAGRAM;
								PreferencesUtil.putInt("POST_FILTER", filter);
							}
							// Any change reloads the list from the top with the new distance and
							// filter.
							loadData(p, FIRST);
							return false;
						}

						@Override
						public void onMenuModeChange(MenuBuilder arg0) {

						}
					});

					popupMenuFilter = new MenuPopupHelper(activity, menu, btn);
					popupMenuFilter.setForceShowIcon(true);
					popupMenuFilter.show();
				}
			}
		});

		// The infobar views stay hidden until sendPost shows them.
		infobar = (LinearLayout) activity.findViewById(R.id.infobar_layout);
		infobarText = (TextView) activity.findViewById(R.id.infobar_text);
		infobarProgress = (ProgressBar) activity.findViewById(R.id.infobar_progress);
		infobarImage = (ImageView) activity.findViewById(R.id.infobar_image);
		hideInfobar();
	}

	/**
	 * Locks the logo and radius buttons and swaps the refresh button for the spinner while a
	 * request runs. stopProgress undoes each step.
	 */
	private void startProgress() {
		logoBtn.setEnabled(false);
		radiusBtn.setEnabled(false);
		refreshBtn.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void stopProgress() {
		logoBtn.setEnabled(true);
		radiusBtn.setEnabled(true);
		refreshBtn.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		refreshBtn.setClickable(true);
	}

	/**
	 * Lets one request run at a time. While loading is true the call is dropped without a trace,
	 * so every response and error path must clear loading, or the list stops loading. Example:
	 * onScroll fires many times during one DOWN request, but only the first call sends it.
	 */
	public void loadData(final GeoPoint p, final int direction) {
		if (!loading) {
			loading = true;
			startProgress();

			// Reads limit, distance and filter from the fields at call time, so menu changes apply
			// to the next request.
			callWebService(p, limit, distance, filter, direction);

		}
	}

	/**
	 * This only acts when p is non-null. If no fix arrives (null) or the new fix equals listLocation
	 * exactly, the request goes out as asked. If the fix is more than 500 m from App's location,
	 * the location is replaced and the list reloads FIRST around the new point. Otherwise the
	 * requested direction is kept.
	 */
	public void loadData(final GeoPoint p, final int direction, boolean isOnResume) {
		if (p != null) {
			LocationUtil.getLocation(new LocationExecutor.LocationResult() {

				@Override
				public void gotLocation(final Location location) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Compares the coordinates as exact doubles. Any tiny change takes the
							// distance branch.
							if (location == null || listLocation.getLatitude() == location.getLatitude()
									&& listLocation.getLongitude() == location.getLongitude()) {
								loadData(p, direction);
							}
							else {
								float[] result = new float[1];
								// Measures from App's stored location, not from listLocation.
								// result[0] holds the distance.
								Location.distanceBetween(App.getLocation().getLatitude(), App.getLocation().getLongitude(),
										location.getLatitude(), location.getLongitude(), result);

								// reload from the start when the user moved more than 500 m
								if (result[0] > 500.0F) {
									App.setLocation(location);
									listLocation = location;
									// Converts to microdegrees. For example, latitude 48.2082
									// becomes 48208200.
									GeoPoint p1 = new GeoPoint((int) (App.getLocation().getLatitude() * 1E6),
											(int) (App.getLocation().getLongitude() * 1E6));
									loadData(p1, FIRST);
								}
								else {
									loadData(p, direction);
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Sets up the nearby list once a reading arrives. When a reading is null it asks again, so the
	 * list waits until one comes. The UI work is posted to the UI thread.
	 */
	LocationExecutor.LocationResult locationResult = new LocationExecutor.LocationResult() {

		@Override
		public void gotLocation(final Location location) {
			if (location != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						App.setLocation(location);
						listLocation = location;
						initListView();

					}
				});
			}
			else {
				LocationUtil.getLocation(locationResult);
			}
		}
	};

	/**
	 * Location the nearby list was built around. It is set here and by the three-argument loadData
	 * when the user moves.
	 */
	public Location listLocation;

	/**
	 * Turns listLocation into the microdegree point p and loads the first page around it.
	 * listLocation must already be set.
	 */
	private void initListView() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				p = new GeoPoint((int) (listLocation.getLatitude() * 1E6),
						(int) (listLocation.getLongitude() * 1E6));

				loadData(p, FIRST);
			}
		});
	}

	/**
	 * These are paging directions passed to loadData and callWebService.
	 */
	public static final int FIRST = 0;
	public static final int UP = 1;
	public static final int DOWN = -1;

	/**
	 * Same value as NEW.
	 */
	public static final int DEFAULT = 5;
	/**
	 * Radius values sent as the distance parameter. Small is 1000, medium 15000 and large 50000.
	 */
	public static final int DISTANCE_SMALL = 1000;
	public static final int DISTANCE_MEDIUM = 15000;
	public static final int DISTANCE_LARGE = 50000;

	/**
	 * NEW has the same value as DEFAULT.
	 */
	public static final int NEW = 5;
	/**
	 * List of posts from followed users. url points at the following feed.
	 */
	public static final int FOLLOWING = 6;

	/**
	 * Source filter values, sent as the source parameter and saved as POST_FILTER.
	 */
	public static final int FILTER_ALL = 0;
	public static final int FILTER_STARPIN = 1;
	public static final int FILTER_INSTAGRAM = 2;

	/**
	 * direction is a paging direction (FIRST, UP or DOWN). Any other value leaves url empty. DOWN
	 * pages past lastId and UP past firstId, so both cursors must be set by an earlier FIRST load.
	 */
	private void callWebService(GeoPoint p, int limit, int distance, final int filter, final int direction) {
		// This local url hides the field. The field is read explicitly as this.url in the branch
		// without a location.
		String url = "";

		if (p != null) {
			// Turns microdegrees back into degrees. For example, 48208200 becomes 48.2082.
			double lat = p.getLatitudeE6() / 1E6, lon = p.getLongitudeE6() / 1E6;
			if (direction == FIRST)
				url = "http://service.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance + "&source=" + filter + "&limit=" + limit;
			else if (direction == DOWN)
				url = "http://service.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance + "&source=" + filter + "&limit=" + limit + "&older_than=" + lastId;
			else if (direction == UP)
				url = "http://service.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance + "&source=" + filter + "&limit=" + limit + "&newer_than=" + firstId;
		}
		else {
			if (direction == FIRST)
				url = this.url + "&limit=" + limit + "&source=" + filter;
			else if (direction == DOWN)
				url = this.url + "&limit=" + limit + "&source=" + filter + "&older_than=" + lastId;
			else if (direction == UP)
				url = this.url + "&limit=" + limit + "&source=" + filter + "&newer_than=" + firstId;
		}

		// The callback keeps the exact url and direction, so an error retry can send the same
		// request again.
		WebServiceClient.doGet(url, new WebServiceCallback(url, direction));
	}

	/**
	 * Handles one list request. It keeps its url and direction so it can repeat the request from
	 * the error dialog.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;
		String url;

		public WebServiceCallback(String url, int direction) {
			this.direction = direction;
			this.url = url;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();

			// With a postId the reply is one post, wrapped in a list (empty when the reply holds no
			// post) so the paging code below can treat both cases alike.
			if (ownActivity.postId == null) {
				// The parser's result is cast without a check to a list of Post.
				list = (List<Post>) (List) parser.getInstagramPost(stream);
			}
			else {
				Post post = parser.getPost(stream);
				list = new ArrayList<Post>();
				if (post != null)
					list.add(post);
			}

			if (list != null) {
				if (list.size() == 0) {
					// An empty page is not applied to the list.
					if (direction == DOWN || direction == UP) {
						// Consecutive empty pages are counted for UP and DOWN together. Four empty
						// replies raise the count 0→1→2→3→4, and a fifth that is an older (DOWN)
						// page removes the scroll listener, which ends endless scrolling. Any
						// non-empty page sets the count back to 0.
						if (retryCounter > 3 && direction == DOWN) {
							listView.setOnScrollListener(null);
							stopProgress();
							loading = false;
							return;
						}
						retryCounter++;
						stopProgress();
						loading = false;
						return;
					}
					else {
						// An empty FIRST page clears loading and then falls through, so the
						// adapter below is replaced with an empty one.
						stopProgress();
						loading = false;
					}
				}
				else
					retryCounter = 0;

				// FIRST swaps in a new adapter over the reply list, so the list field and the
				// adapter share one List.
				if (direction == FIRST) {
					adapter = new PostAdapter(con, ownActivity, list);
					listView.setAdapter(adapter);

					if (list.size() == 0)
						return;

					// UP later asks for posts newer than the top row, and DOWN for posts older
					// than the bottom row.
					firstId = list.get(0).getId();
					lastId = list.get(list.size() - 1).getId();
					// From now on onResume refreshes the list.
					isRefreshable = true;

					// Installed again on each FIRST load, so refresh follows the current listType.
					refreshBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ownActivity.listType == NEW) {
								startProgress();

								if (postId == null)
									loadData(p, FIRST);
								else
									loadData(null, FIRST);
							}
							else if (ownActivity.listType == NEW)
								loadData(p, FIRST);
							else if (ownActivity.listType == FOLLOWING)
								loadData(null, FIRST);

						}
					});

					// Endless scrolling is set up only for multi-post lists, not for a single
					// post.
					if (ownActivity.postId == null)
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {

							/**
							 * Number of remaining items at which loading starts
							 */
							private int visibleThreshold = 3;

							@Override
							public void onScrollStateChanged(AbsListView arg0, int arg1) {
							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
								if ((totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
									LogUtil.logI(loading + "");
									if (loading) {
										LogUtil.logW("--------------- Still Loading no scrolling ");
									}
									else {
										LogUtil.logW("--------------- Loading and scrolling ");
										if (ownActivity.listType == NEW) {
											startProgress();
											loadData(p, DOWN);
										}
										else if (ownActivity.listType == NEW)
											loadData(p, DOWN);
										else if (ownActivity.listType == FOLLOWING) {
											loadData(null, DOWN);
										}
									}
								}
							}
						});
				}
				else if (direction == DOWN) {

					// DOWN appends to the adapter's backing list and moves lastId to the new
					// bottom row. The page is never empty here, because empty pages returned
					// above.
					adapter.getListAdapter().addAll(list);
					adapter.notifyDataSetChanged();
					lastId = list.get(list.size() - 1).getId();
				}
				else if (direction == UP) {
					// UP puts the newer posts at the top, scrolls to them and moves firstId to the
					// new top row.
					adapter.getListAdapter().addAll(0, list);
					adapter.notifyDataSetChanged();
					if (list.size() > 0)
						listView.setSelection(0);
					firstId = list.get(0).getId();
				}

				ownActivity.loading = false;
				stopProgress();
			}
		}

		/**
		 * Clears the spinner and loading first, so the user can retry at once. The retry dialog is
		 * shown only when the parent is a TabActivityGroup. Its retry button sends the same url
		 * and direction again, but only while no other request is running. In every case the
		 * refresh button is rewired to reload from the top.
		 */
		@Override
		public void onError(Exception exception) {
			stopProgress();
			ownActivity.loading = false;
			if (exception instanceof Exception) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					final WarningDialog dialog = new WarningDialog((TabActivityGroup) ownActivity.getParent(),
							((Activity) con).getParent().getResources()
									.getString(R.string.connection_error), true, true);

					// The dialog is shown only while the activity is not finishing. Its title and
					// button are still set either way.
					if (!((Activity) con).isFinishing()) {
						dialog.show();
					}
					dialog.setTitle(((Activity) con).getParent().getResources().getString(R.string.error_header));
					dialog.setOkButtonText(((Activity) con).getParent().getResources()
							.getString(R.string.retry));
					dialog.setOkButtonOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (ownActivity.loading == false) {
								ownActivity.loading = true;
								startProgress();
								WebServiceClient.doGet(url, new WebServiceCallback(url, direction));
								dialog.dismiss();
							}
						}
					});
				}
			}
			// Reloads from the top: nearby lists at p, every other list from url.
			refreshBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (ownActivity.listType == NEW)
						loadData(p, FIRST);
					else
						loadData(null, FIRST);
				}
			});

		}
	}

	/**
	 * Posts the image display work to the UI thread.
	 */
	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer);
	}

	/**
	 * The progress bar is reset to 0 and shown only when progress is true. The text, image and bar
	 * are all shown.
	 */
	public void showInfobar(String text, Bitmap image, boolean progress) {
		if (progress) {
			infobarProgress.setProgress(0);
			infobarProgress.setVisibility(View.VISIBLE);
		}
		infobarText.setText(text);
		infobarImage.setImageBitmap(image);
		infobarImage.setVisibility(View.VISIBLE);
		infobar.setVisibility(View.VISIBLE);
	}

	public void hideInfobar() {
		infobarText.setText("");
		infobarImage.setVisibility(View.GONE);
		infobarProgress.setVisibility(View.GONE);
		infobar.setVisibility(View.GONE);
	}

	/**
	 * Decodes a small preview of an image file in two passes. The first reads only the size. The
	 * sample factor is the longer side divided by 240, capped at 4. Example: 3000x2000 gives 12,
	 * capped to 4; 400x300 gives 1; 200x100 gives 0, which BitmapFactory treats as 1.
	 */
	public Bitmap getThumbFromFile(String fileUrl) {
		BitmapFactory.Options scaleOpt = new BitmapFactory.Options();
		scaleOpt.inJustDecodeBounds = true;

		Bitmap scaleB = BitmapFactory.decodeFile(fileUrl, scaleOpt);
		int sample = 0;
		if (scaleOpt.outHeight > scaleOpt.outWidth) {
			sample = scaleOpt.outHeight / 240;
		}
		else {
			sample = scaleOpt.outWidth / 240;
		}

		if (sample > 4) {
			sample = 4;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		opt.inPurgeable = true;
		opt.inScaled = true;

		if (scaleB != null) {
			// A bounds-only decode normally returns null, so this recycle runs only if a bitmap
			// did come back.
			scaleB.recycle();
		}

		return BitmapFactory.decodeFile(fileUrl, opt);

	}

	/**
	 * Uploads a post when the intent carries both file_url and params, and does nothing otherwise.
	 * Refresh is disabled and isRefreshable cleared, so onResume does not reload the list during
	 * the upload. lastViewedPost is reset so the list is not scrolled back to an old row.
	 */
	public void sendPost(Intent intent) {
		if (intent.hasExtra("file_url") && intent.hasExtra("params")) {
			refreshBtn.setEnabled(false);
			isRefreshable = false;
			lastViewedPost = 0;

			final String fileUrl = intent.getStringExtra("file_url");
			final HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("params");

			showInfobar(getResources().getString(R.string.dialog_sending_post), getThumbFromFile(fileUrl), true);

			// Callback that will receive the progress and show it in the loader
			// view
			MultipartEntityWithProgress.ProgressListener progressListener = new MultipartEntityWithProgress.ProgressListener() {

				@Override
				public void progressChanged(int num) {
					Log.d("progress", num + "%");

					infobarProgress.setProgress(num);
				}
			};

			// A non-empty video_url sends the video and the file together, without progress
			// updates.
			if (intent.hasExtra("video_url") && !intent.getStringExtra("video_url").equalsIgnoreCase("")) {
				final String videoUrl = intent.getStringExtra("video_url");

				if (!videoUrl.equalsIgnoreCase("")) {
					WebServiceClient.doPost("https://service.example/api/posts", params, videoUrl, fileUrl, new WebServiceCallbackSendPost(params, fileUrl, videoUrl));
				}
			}
			else {
				WebServiceClient.doPost("https://service.example/api/posts", params, fileUrl, new WebServiceCallbackSendPost(params, fileUrl), progressListener);
			}

		}
	}

	/**
	 * Handles one upload. It keeps the params and file paths so the error dialog can send the same
	 * post again. isVideoUrl chooses which doPost form the retry uses.
	 */
	class WebServiceCallbackSendPost implements WebServiceClient.IWebserviceCallback {
		HashMap<String, String> params;
		String fileUrl, videoUrl;
		boolean isVideoUrl = false;

		public WebServiceCallbackSendPost(HashMap<String, String> params, String fileUrl) {
			this.params = params;
			this.fileUrl = fileUrl;
			isVideoUrl = false;
		}

		public WebServiceCallbackSendPost(HashMap<String, String> params, String fileUrl, String videoUrl) {
			this.params = params;
			this.fileUrl = fileUrl;
			this.videoUrl = videoUrl;
			isVideoUrl = true;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Refresh is re-enabled before the reply is parsed, so it comes back even when parsing
			// fails.
			isRefreshable = true;

			refreshBtn.setEnabled(true);

			try {

				JSonParser parser = new JSonParser();
				// A reply the parser does not accept is handled like a network error.
				if (!parser.getPostResponse(response))
					throw new Exception("The post was not accepted");

				hideInfobar();

				// Fetches the list again so the new post can appear.
				refresh();

			}
			catch (Exception e) {
				onError(e);
			}
		}

		@Override
		public void onError(Exception e) {
			isRefreshable = true;

			refreshBtn.setEnabled(true);

			hideInfobar();

			// The retry dialog is shown only under a TabActivityGroup parent. Otherwise the error
			// only hides the infobar.
			if (((Activity) con).getParent() instanceof TabActivityGroup) {
				final WarningDialog dialogW = new WarningDialog((TabActivityGroup) ownActivity.getParent(),
						((Activity) con).getParent().getResources()
								.getString(R.string.connection_error), true, true);
				dialogW.show();
				dialogW.setTitle(((Activity) con).getParent().getResources().getString(R.string.error_header));
				dialogW.setOkButtonText(((Activity) con).getParent().getResources()
						.getString(R.string.retry));
				dialogW.setOkButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogW.dismiss();

						Toast.makeText(con, R.string.toast_sending_post, Toast.LENGTH_LONG).show();

						// The retry upload passes no progress listener, so the bar shown here
						// stays at 0.
						showInfobar(getResources().getString(R.string.dialog_sending_post), getThumbFromFile(fileUrl), true);

						if (isVideoUrl) {
							if (!videoUrl.equalsIgnoreCase("")) {
								WebServiceClient.doPost("https://service.example/api/posts", params, videoUrl, fileUrl, new WebServiceCallbackSendPost(params, fileUrl, videoUrl));
							}
						}
						else {
							WebServiceClient.doPost("https://service.example/api/posts", params, fileUrl, new WebServiceCallbackSendPost(params, fileUrl));
						}
					}
				});

				dialogW.setCancelButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling drops the upload and refreshes the list.
						dialogW.dismiss();
						refresh();
					}
				});
			}
		}
	}
}
