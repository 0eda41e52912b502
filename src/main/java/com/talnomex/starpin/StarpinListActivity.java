/*
 * Shows a scrolling list of posts fetched page by page from a web service, with a header whose
 * buttons depend on whether the screen is the root of its tab. onCreate builds the header and an
 * empty adapter, then loadData requests the first page. callWebService builds the request either
 * from a map point or from the stored url, adding a page size and an older_than or newer_than
 * cursor. WebServiceCallback parses the reply and, depending on the direction it was created with,
 * replaces, appends to or prepends to the adapter while updating the firstId and lastId cursors.
 * The loading flag is shared by all these paths so that only one request runs at a time, and every
 * reply path clears it.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.App;
import com.jalvito.adapter.PostAdapter;
import com.jalvito.data.Post;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.location.LocationExecutor;
import com.jalvito.location.LocationUtil;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class StarpinListActivity extends Activity implements ImageReceivedCallback, MenuBuilder.Callback {

	private Context con;
	PostAdapter adapter;

	private ImageButton refreshBtn;
	private ImageButton backBtn;
	private ImageButton radiusBtn;
	private Button logoBtn;

	private int cluster_id;
	private int selectedItem;
	private String postId;
	private String url;
	/**
	 * Ids of the first and last posts currently shown, sent as newer_than and older_than cursors;
	 * they are set only after a non-empty first page arrives.
	 */
	private String firstId;
	private String lastId;
	private List<Post> list;
	private int counter;
	private GeoPoint p;
	/**
	 * Page size appended as limit to every request; distance is the search radius used only in
	 * location-based queries, and onMenuItemSelected changes it.
	 */
	private int limit = 10;
	private int distance = 5000;
	/**
	 * Set by loadData and cleared on every reply or error, so a second load asked for meanwhile is
	 * dropped rather than queued.
	 */
	private boolean loading;

	/**
	 * Direction codes: FIRST replaces the whole list, UP adds newer posts at the top, DOWN adds
	 * older posts at the bottom.
	 */
	public static final int FIRST = 0;
	public static final int UP = 1;
	public static final int DOWN = -1;

	private ListView listView;

	private StarpinListActivity ownActivity;

	// Retries until a location is available, then loads posts around it
	LocationExecutor.LocationResult locationResult = new LocationExecutor.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			if (location != null) {
				App.setLocation(location);
				initListView();
			} else {
				LocationUtil.getLocation(locationResult);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		con = this;
		ownActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_list);

		// Missing extras give -1 or null; postId later decides whether the reply is parsed as a
		// list or as a single post.
		cluster_id = getIntent().getIntExtra("CLUSTER_ID", -1);
		selectedItem = getIntent().getIntExtra("SELECTED_ID", -1);
		postId = getIntent().getStringExtra("POST_ID");
		url = getIntent().getStringExtra("URL");

		initHeader(ownActivity);

		listView = (ListView) findViewById(R.id.listview);

		listView.setDivider(null);
		listView.setDividerHeight(0);

		ArrayList<Post> postList = new ArrayList<Post>();
		adapter = new PostAdapter(con, ownActivity, postList);
		listView.setAdapter(adapter);
		// This replaces the url read from the intent; callWebService adds parameters with "&", so
		// this url must already contain a query part.
		url = "http://posts.example/api/posts?sort=starred";
		// A null point selects the url-based branch of callWebService.
		loadData(null, FIRST);
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	public void initHeader(Activity a) {
		a.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout ll_button = (LinearLayout) a.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) a.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) a.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) a.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) a.findViewById(R.id.header_btn_radius);

		ImageButton filterBtn = (ImageButton) a.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		// FIRST equal to 1 is the extra TabActivityGroup puts on the root activity of a tab, so
		// the root shows no back button, while deeper screens get one that finishes them.
		if (a.getIntent().getIntExtra("FIRST", -1) == 1) {
			backBtn.setVisibility(View.GONE);

			radiusBtn.setVisibility(View.GONE);
			logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			logoBtn.setBackgroundDrawable(null);
			logoBtn.setText("Starred");

		} else {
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
			logoBtn.setText("My starpin");
		}
	}

	private void startProgress() {
		// The refresh button spins and ignores taps while a request is running; stopProgress
		// undoes both.
		refreshBtn.startAnimation(AnimationUtils.loadAnimation(con, R.anim.rotate));
		refreshBtn.setClickable(false);
	}

	private void stopProgress() {
		refreshBtn.clearAnimation();
		refreshBtn.setClickable(true);
	}

	private void initListView() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// GeoPoint stores microdegrees, so a latitude of 48.137 becomes 48137000; the int
				// cast cuts off anything finer.
				p = new GeoPoint((int) (App.getLocation().getLatitude() * 1E6),
						(int) (App.getLocation().getLongitude() * 1E6));
				loadData(p, FIRST);
			}
		});
	}

	public void loadData(GeoPoint p, int direction) {
		// Guarding here keeps one request in flight, so scroll events that fire repeatedly near
		// the end of the list ask for one page only.
		if (!loading) {
			loading = true;
			startProgress();
			callWebService(p, limit, distance, direction);
		}
	}

	private void callWebService(GeoPoint p, int limit, int distance, int direction) {
		String newUrl = "";

		if (p != null) {
			// Converts microdegrees back to degrees, for example 48137000 back to 48.137.
			double lat = (double) p.getLatitudeE6() / 1E6;
			double lon = (double) p.getLongitudeE6() / 1E6;

			// For example, FIRST with distance 5000 and limit 10 gives
			// ...?lat=48.137&lon=11.575&distance=5000&limit=10.
			if (direction == FIRST) {
				newUrl = "http://posts.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance
						+ "&limit=" + limit;
			} else if (direction == DOWN) {
				newUrl = "http://posts.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance
						+ "&limit=" + limit + "&older_than=" + lastId;
			} else if (direction == UP) {
				newUrl = "http://posts.example/api/posts?lat=" + lat + "&lon=" + lon + "&distance=" + distance
						+ "&limit=" + limit + "&newer_than=" + firstId;
			}
		} else {

			if (direction == FIRST) {
				// With the starred url, DOWN and a lastId of 42 gives
				// ...?sort=starred&limit=10&older_than=42.
				newUrl = url + "&limit=" + limit;
			} else if (direction == DOWN) {
				newUrl = url + "&limit=" + limit + "&older_than=" + lastId;
			} else if (direction == UP) {
				newUrl = url + "&limit=" + limit + "&newer_than=" + firstId;
			}

		}

		// The direction travels with the callback so that the reply knows whether to replace,
		// append or prepend.
		WebServiceClient.doGet(newUrl, new WebServiceCallback(direction));
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// The displayer is run on the UI thread because views may only be changed there, and the
		// image may arrive from another thread.
		runOnUiThread(displayer);
	}

	@Override
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// Menu ids 0, 1 and 2 pick radii of 5000, 15000 and 50000; any other id keeps the radius
		// but still reloads. Until a location has set p, the reload takes the url branch and the
		// radius is not sent.
		if (item.getItemId() == 0) {
			distance = 5000;
		}
		if (item.getItemId() == 1) {
			distance = 15000;
		}
		if (item.getItemId() == 2) {
			distance = 50000;
		}
		loadData(p, FIRST);
		return false;
	}

	@Override
	public void onMenuModeChange(MenuBuilder menu) {
	}

	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction = FIRST;

		public WebServiceCallback(int direction) {
			this.direction = direction;
		}

		@Override
		public void onResponseReceived(byte[] response) {
			// Each callback belongs to one request, so its direction and stream are never shared
			// between replies.
			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			// Without a post id the reply is a list of posts; with one, the single parsed post is
			// wrapped in a one-element list so the code below treats both cases alike.
			if (postId == null) {
				list = (List<Post>) (List) parser.getInstagramPost(stream);
			} else {
				Post post = parser.getPost(stream);
				list = new ArrayList<Post>();
				list.add(post);
			}

			// An empty page while paging means there is nothing more to fetch in that direction.
			// Returning here also keeps the id updates below from reading an empty list.
			if (list.size() == 0) {
				if (direction == DOWN || direction == UP) {
					// no older posts to page in, stop listening for scroll events
					if (direction == DOWN)
						listView.setOnScrollListener(null);
					stopProgress();
					loading = false;
					return;
				} else {
					// An empty first page does not return here but falls through, so the adapter
					// is still replaced with the empty list and the refresh button is wired to
					// retry a full load.
					stopProgress();
					loading = false;
				}

			}

			if (direction == FIRST) {
				// A first page discards whatever the adapter held before.
				adapter = new PostAdapter(con, ownActivity, list);
				listView.setAdapter(adapter);
				if (list.size() == 0) {
					refreshBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startProgress();
							loadData(null, FIRST);
						}
					});

				} else {
					// The ends of the first page seed both cursors, which the UP refresh and the
					// DOWN scroll loads then use.
					firstId = list.get(0).getId();
					lastId = list.get(list.size() - 1).getId();
					refreshBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startProgress();
							// Once a page exists, refresh asks only for posts newer than firstId
							// instead of reloading everything.
							loadData(null, UP);
						}
					});
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {
						private int visibleThreshold = 3;

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// load older posts when nearing the end of the list
							if (totalItemCount - visibleItemCount <= (visibleThreshold + firstVisibleItem)) {
								LogUtil.logI(loading + "");

								if (loading) {
									LogUtil.logW("--------------- Still Loading no scrolling ");
								} else {
									LogUtil.logW("--------------- Loading and scrolling ");
									loadData(null, DOWN);
								}
							}
						}
					});
				}
			} else if (direction == DOWN) {
				// Older posts go at the end and lastId moves to the new last one, so the next DOWN
				// request continues from there.
				adapter.getListAdapter().addAll(list);
				adapter.notifyDataSetChanged();
				lastId = list.get(list.size() - 1).getId();
			} else if (direction == UP) {
				// Newer posts are inserted at index 0 in the order received, and firstId moves to
				// the new top post.
				adapter.getListAdapter().addAll(0, list);
				adapter.notifyDataSetChanged();
				firstId = list.get(0).getId();
			}

			// Clearing loading only after the cursors change keeps the next scroll load from
			// reusing the old lastId.
			loading = false;
			stopProgress();
		}

		@Override
		public void onError(Exception exception) {
			// Any error ends the load so later requests can run, but only a ConnectException shows
			// a dialog; other errors pass silently.
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) { // no connection to
															// the server
				if (((Activity) con).getParent() instanceof TabActivityGroup)
					DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent()
							.getResources().getString(R.string.connection_error), ((Activity) con).getParent()
							.getResources().getString(R.string.error_header));
				else
					DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error),
							con.getResources().getString(R.string.error_header));
			}
		}

	}

}
