/*
 * Shows posts in a ListView with a map header, picking the source from intent extras: a cluster
 * list already held by PostManager, the posts of a place, or the posts of a user. For place and
 * user sources, initGridView starts the progress indicator, sets up the map when it is visible,
 * and calls loadData(FIRST). loadData builds a paged URL and hands a WebServiceCallback to
 * WebServiceClient. The callback parses the posts, builds the adapter on the first page, keeps
 * firstId and lastId as paging cursors, and adds later pages at either end. loadData skips a
 * request while the loading flag is set, and a scroll listener asks for older pages near the end.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.adapter.PostGridAdapter;
import com.jalvito.data.Place;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.map.PostOvelay;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class PostGridActivity extends RootMapActivity implements ImageReceivedCallback {

	private ListView listView;
	private PostGridAdapter adapter;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private Button logoBtn;
	private ProgressBar progressBar;
	private ImageButton radiusBtn;
	private List<Post> list;
	/**
	 * Index into PostManager's cluster lists; -1 when the CLUSTER_ID extra is absent, which
	 * selects the place or user source instead.
	 */
	private int cluster_id;
	private String url;
	private Context con;
	private String place_id;
	private String user_id;
	/**
	 * Ids of the first and last shown posts, sent as newer_than and older_than when paging up or
	 * down.
	 */
	private String firstId;
	private String lastId;
	/**
	 * Set while a page request is outstanding; loadData ignores calls until a callback clears it.
	 */
	private boolean loading;
	/**
	 * Page size sent as the limit parameter on every post request.
	 */
	private int limit = 14;

	/**
	 * Coordinates in microdegrees, divided by 1E6 for degrees, as GeoPoint expects.
	 */
	private int lat, lon;
	private TextView placeDistanceMap;
	private Button placeNameMap;
	private MapController mc;
	private GeoPoint p;
	private MapView mapView;
	private FrameLayout mapLayout;
	private Button placePhotosMap;
	private Button placeVideosMap;
	private int photosCount = 0;
	private int videosCount = 0;
	private LayoutInflater mInflater;
	private Button placeNavigationMap;
	MyLocationOverlay myLocationOverlay;

	/**
	 * Load types passed to loadData and kept by each WebServiceCallback to decide how its page is
	 * merged.
	 */
	public final static int FIRST = 0;
	public final static int UP = 1;
	public final static int DOWN = -1;
	private int starred;
	private String name;
	private PostGridActivity ownActivity;

	private int distance = 5000;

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

	@Override
	protected void onResume() {
		super.onResume();
		// The overlay exists only after initGridView has set up a visible map, so it stays null
		// for cluster and user sources.
		if (myLocationOverlay != null) {
			myLocationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the anonymous listeners and inner callbacks can reach the activity.
		con = this;
		ownActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grid);

		// Missing extras default to -1 or null; the branches below check cluster, then place, then
		// user, so the first one present wins.
		cluster_id = getIntent().getIntExtra("CLUSTER_ID", -1);
		place_id = getIntent().getStringExtra("PLACE_ID");
		user_id = getIntent().getStringExtra("USER_ID");
		starred = getIntent().getIntExtra("STARRED", -1);
		lat = getIntent().getIntExtra("LAT", -1);
		lon = getIntent().getIntExtra("LON", -1);
		name = getIntent().getStringExtra("NAME");

		listView = (ListView) findViewById(R.id.listview);

		listView.setDivider(null);
		listView.setDividerHeight(0);

		mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@SuppressWarnings("unused")
		LinearLayout layout = (LinearLayout) findViewById(R.id.header_menu);
		// Inflated without a parent because it is added to the list as a non-selectable header
		// below.
		View view = mInflater.inflate(R.layout.grid_header, null, false);
		mapView = (MapView) view.findViewById(R.id.mapview);
		mapLayout = (FrameLayout) view.findViewById(R.id.mapview_layout);
		placeNameMap = (Button) view.findViewById(R.id.grid_header_place);
		placeDistanceMap = (TextView) view.findViewById(R.id.grid_header_place_distance);
		placePhotosMap = (Button) view.findViewById(R.id.grid_header_photos);
		placeVideosMap = (Button) view.findViewById(R.id.grid_header_videos);
		placeNavigationMap = (Button) view.findViewById(R.id.grid_header_navigation_btn);

		placeNavigationMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				double latD, lonD;

				// Converts microdegrees to degrees, e.g. 52520000 becomes 52.52.
				latD = lat / 1E6;
				lonD = lon / 1E6;

				// Start point is the current location from App, destination is this place's
				// coordinates.
				Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
						+ App.getLocation().getLatitude() + "," + App.getLocation().getLongitude() + "&daddr=" + latD
						+ "," + lonD));
				con.startActivity(navigation);
			}
		});

		// Runs after setContentView because it looks up the header bar views in the activity's own
		// layout.
		initHeader(this);

		// The header is added before any setAdapter call in the branches below; older Android
		// versions reject headers added after the adapter is set.
		listView.addHeaderView(view, null, false);

		if (cluster_id != -1) {
			mapLayout.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
			// Without cluster lists there is nothing to show, so the activity closes at once.
			if (PostManager.getClusterList() == null) {
				finish();
				return;
			}
			// The cluster lists are indexed by cluster_id.
			ArrayList<Post> postList = PostManager.getClusterList().get(cluster_id);
			PostManager.setPostsList(postList);
			adapter = new PostGridAdapter(con, ownActivity, postList, null, name);
			
			if (!isAddedFooter) {
				// Pads short clusters with empty rows of four; e.g. 10 posts gives 24 - 10 = 14,
				// and integer division 14 / 4 gives 3 footer rows.
				int count = 24 - postList.size();
				if (count > 0) {
					int numberOfRows = (int) Math.floor((count / 4));
					for (int i = 0; i < numberOfRows; i++) {
						listView.addFooterView(adapter.setEmptyRow());
					}
					isAddedFooter = true;
				}
			}
			
			listView.setAdapter(adapter);
		} else if (place_id != null) {
			// Place mode keeps the map visible; callWebService appends the paging parameters with
			// "&".
			url = "http://photopins.example/api/posts?place_id=" + place_id;
			initGridView();
		} else if (user_id != null) {
			mapLayout.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
			// A STARRED extra of 1 asks the server for the starred sort order.
			if (starred == 1) {
				url = "http://photopins.example/api/posts?user_id=" + user_id + "&sort=starred";
			} else {
				url = "http://photopins.example/api/posts?user_id=" + user_id; 
				
			}
			initGridView();
		}
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * Wires the activity's header bar: refresh reloads from the first page, and back closes the
	 * activity unless the FIRST extra is 1, in which case it is hidden.
	 */
	public void initHeader(Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);

		@SuppressWarnings("unused")
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);

		progressBar = (ProgressBar) activity.findViewById(R.id.header_progressbar);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		logoBtn.setText(name != null ? name : "");

		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				initGridView();
			}
		});
		
		radiusBtn.setVisibility(View.GONE);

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

	/**
	 * The progress bar takes the refresh button's place while a request runs; stopProgress swaps
	 * them back.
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

	private void initGridView() {
		// Posted to the UI thread because it changes views; when already on that thread the
		// runnable runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startProgress();
				// The map is visible only for the place source, so only that source sets up the
				// map and fetches place details.
				if (mapView.getVisibility() != View.GONE) {
					// Keep the list from intercepting touches while the map is dragged
					mapView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent ev) {
							final int action = ev.getAction();
							switch (action) {
							case MotionEvent.ACTION_DOWN:
								listView.requestDisallowInterceptTouchEvent(true);
								break;
							case MotionEvent.ACTION_UP:
								listView.requestDisallowInterceptTouchEvent(false);
								break;
							case MotionEvent.ACTION_MOVE:
								listView.requestDisallowInterceptTouchEvent(true);
								break;
							default:
								break;
							}
							// The event is forwarded to the map and always consumed, so the list
							// never handles touches that start on the map.
							PostGridActivity.this.mapView.onTouchEvent(ev);
							return true;
						}
					});
					placeNameMap.setText(name);
					mc = mapView.getController();

					// A local point for the place; the field p is not set here.
					GeoPoint p = new GeoPoint(lat, lon);

					mc.setCenter(p);
					mc.setZoom(17);

					Drawable drawable = con.getResources().getDrawable(R.drawable.icon_place_info_pin);
					PostOvelay itemizedoverlay = new PostOvelay(drawable, con);
					OverlayItem overlayitem = new OverlayItem(p, name, name);

					itemizedoverlay.addOverlay(overlayitem);

					// a refresh replaces the overlays of the previous load
					if (myLocationOverlay != null)
						myLocationOverlay.disableMyLocation();
					// Clears the old overlays and disables the old location overlay first, so
					// repeated refreshes do not stack overlays or leave location updates running.
					mapView.getOverlays().clear();
					myLocationOverlay = new MyLocationOverlay(con, mapView);
					myLocationOverlay.enableMyLocation();

					mapView.getOverlays().add(myLocationOverlay);
					mapView.getOverlays().add(itemizedoverlay);

					// Fetches the place details that fill the distance and count views, alongside
					// the posts request.
					callWebServicePlace();
				}

				loadData(FIRST);
			}
		});
	}

	/**
	 * Entry point for every page load, including the scroll listener's DOWN requests.
	 */
	public void loadData(int loadType) {
		if (!loading) {
			startProgress();
			loading = true;
			callWebService(limit, loadType);
		}
	}

	private void callWebServicePlace() {
		String url = "http://photopins.example/api/places/" + place_id;
		WebServiceClient.doGet(url, new WebServiceCallbackPlace());
	}

	private void callWebService(int limit, int loadType) {
		String url = "";

		// With limit 14, a DOWN load asks for this.url + "&limit=14&older_than=" + lastId; UP uses
		// newer_than with firstId.
		if (loadType == FIRST) {
			url = this.url + "&limit=" + limit;

		} else if (loadType == DOWN) {
			url = this.url + "&limit=" + limit + "&older_than=" + lastId;

		} else if (loadType == UP) {
			url = this.url + "&limit=" + limit + "&newer_than=" + firstId;
		}

		WebServiceClient.doGet(url, new WebServiceCallback(loadType));

	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// Image results may arrive off the UI thread, so the displayer runs on it.
		runOnUiThread(displayer);
	}

	private class WebServiceCallbackPlace implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			// Only connection failures show a dialog; other errors just reset the progress and
			// loading state.
			if (exception instanceof ConnectException) {
				// Inside a TabActivityGroup the dialog is shown on the parent activity.
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent()
							.getResources().getString(R.string.connection_error), ((Activity) con).getParent()
							.getResources().getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error),
							con.getResources().getString(R.string.error_header));
				}
			}
		}

		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();

			// When parsing yields no place, the header counts and distance keep their current
			// values.
			Place place = parser.getPlace(response);
			if (place != null) {
				photosCount = place.getPhotosCount();
				videosCount = place.getVideosCount();

				float[] result = new float[1];
				// Straight-line distance in meters from the current location to the place, with
				// the place's microdegrees converted to degrees.
				Location.distanceBetween(App.getLocation().getLatitude(), App.getLocation().getLongitude(), place
						.getgPoint().getLatitudeE6() / 1E6, place.getgPoint().getLongitudeE6() / 1E6, result);

				// Above 1000 m shows kilometers to one decimal, e.g. 2345 gives "2.3"; otherwise
				// rounded meters, e.g. 850.4 gives "850".
				if (result[0] > 1000) {
					double dist = result[0] / 1000;
					String distS = String.format("%.1f", dist);
					placeDistanceMap.setText(distS + " " + con.getString(R.string.kilometers));
				} else {
					placeDistanceMap.setText(String.valueOf(Math.round(result[0])) + " " + con.getString(R.string.meters));
				}

				placePhotosMap.setVisibility(View.VISIBLE);
				placePhotosMap.setText(String.valueOf(photosCount));
				
				placeVideosMap.setVisibility(View.VISIBLE);
				placeVideosMap.setText(String.valueOf(videosCount));
			}
		}
	}

	/**
	 * Shared by the cluster path and the first-page callback so footer rows are added only once,
	 * even after refreshes.
	 */
	boolean isAddedFooter = false;
	
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int loadType;

		public WebServiceCallback(int loadType) {
			this.loadType = loadType;
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent()
							.getResources().getString(R.string.connection_error), ((Activity) con).getParent()
							.getResources().getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error),
							con.getResources().getString(R.string.error_header));
				}
			}
		}

		@Override
		public void onResponseReceived(byte[] response) {
			stopProgress();
			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			// The parser's result is cast through a raw List to a List of Post.
			list = (List<Post>) (List) parser.getInstagramPost(stream);
			// An empty page leaves the adapter and cursors as they are and only allows the next
			// load.
			if (list.size() == 0) {
				loading = false;
			} else {
				if (loadType == FIRST) {
					// A first page, including one from refresh, replaces the adapter and resets
					// both cursors.
					adapter = new PostGridAdapter(con, ownActivity, list, url, name);
					
					firstId = list.get(0).getId();
					lastId = list.get(list.size() - 1).getId();

					if (!isAddedFooter) {
						// Pads a short first page with empty rows of four; e.g. 5 posts gives 12 -
						// 5 = 7, and 7 / 4 gives 1 row.
						int count = 12 - list.size();
						if (count > 0) {
							int numberOfRows = (int) Math.floor((count / 4));
							for (int i = 0; i < numberOfRows; i++) {
								listView.addFooterView(adapter.setEmptyRow());
							}
						}
						// One more empty row after any padding; the footers are added on the first load only.
						listView.addFooterView(adapter.setEmptyRow());
						isAddedFooter = true;
					}
					
					listView.setAdapter(adapter);

					// Load older posts when the end of the list comes near
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {

						// Number of rows left before the end at which an older page is requested.
						private int visibleThreshold = 3;

						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// Counts include the header and footers; e.g. total 20, visible 8,
							// first 10 gives 12 <= 13, so DOWN loads.
							if (totalItemCount - visibleItemCount <= (visibleThreshold + firstVisibleItem)) {
								LogUtil.logI(loading + "");
								if (loading) {
									LogUtil.logW("--------------- Still Loading no scrolling ");
								} else {
									LogUtil.logW("--------------- Loading and scrolling ");
									loadData(DOWN);
								}
							}
						}
					});

				} else if (loadType == DOWN) {
					// Older posts go to the end of the adapter's list, and lastId moves to the new
					// last post.
					adapter.getListAdapter().addAll(list);
					adapter.notifyDataSetChanged();
					lastId = list.get(list.size() - 1).getId();
				} else if (loadType == UP) {
					// Newer posts go to the front, and firstId moves to the new first post.
					adapter.getListAdapter().addAll(0, list);
					adapter.notifyDataSetChanged();
					firstId = list.get(0).getId();
				}
				loading = false;

				// Publishes the adapter's whole list to PostManager after each merged page.
				PostManager.setPostsList((ArrayList<Post>) adapter.getListAdapter());
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// The map never shows a route.
		return false;
	}
}
