/*
 * Shows posts near a map point on a clustering map view, with paging when the server reports more
 * posts than one page holds. loadData is the entry point: the loading flag admits one request at a
 * time, and the search radius comes from the map. The query URL is stored in url and sent
 * asynchronously. WebServiceCallback parses the posts into list, updates the paging footer and
 * requests each thumbnail that is not already stored. The posts reach the map and loading is
 * cleared only when no image is pending or when onImageReceived has counted the last one. The
 * newer and older buttons resend the stored url with a page parameter.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvito.App;
import com.jalvito.data.Post;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.WebServiceClient;
import com.jalvito.view.ClusterMapView;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class MapActivity extends RootMapActivity implements
		ImageReceivedCallback {

	private ClusterMapView mapView;
	private MapController mc;
	private ProgressBar progress;
	/**
	 * Set true when a request starts and cleared only when results are shown or the request fails;
	 * while it is true, loadData and paged requests do nothing.
	 */
	private boolean loading;
	private MapActivity ownActivity;
	MyLocationOverlay myLocationOverlay;
	private GeoPoint pMyLocation;
	private Context con;
	private DisplayMetrics metrics;
	private LinearLayout llFooterMapView;
	private Button newerBtn;
	private Button olderBtn;
	private TextView pageTextView;
	/**
	 * Posts from the latest response, shared by the callback and onImageReceived, which hands them
	 * to the map.
	 */
	private List<Post> list;
	/**
	 * Images received for the current response, reset to zero on each response and compared with
	 * ImageManager.fileToDownload.
	 */
	private int counter;
	private int globalCount;
	private int pageNumber;
	/**
	 * Page size, sent as the limit parameter and used to work out the page count.
	 */
	private int limit = 40;
	private String firstId;
	private String lastId;
	LinearLayout llSearchLocation;
	Button searchLocation;
	/**
	 * Zero-based page index; a location search resets it to 0 and the paging buttons move it.
	 */
	int page = 0;
	/**
	 * Total post count, read from the first post's place group count.
	 */
	int postCount = 0;
	private Button logoBtn;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private ImageButton radiusBtn;
	/**
	 * Base query of the last location search; paged requests append a page parameter to it.
	 */
	String url;
	private ProgressBar progressBar;

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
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
		ownActivity = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		initHeader(this);
		initMapView();

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the activity is resumed and are turned off in onPause.
		// The last fix, if there is one, is copied into App's shared location, which the
		// my-location actions and the first load read.
		if (myLocationOverlay != null) {
			myLocationOverlay.enableMyLocation();
			if (myLocationOverlay.getLastFix() != null) {
				App.setLocation(myLocationOverlay.getLastFix());
			}

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();

		}
	}

	/**
	 * Replaces the header refresh button with the spinner; stopProgress restores the button and
	 * makes it clickable again.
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

	public void initHeader(Activity activity) {

		activity.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout llBtn = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);
		progressBar = (ProgressBar) activity
				.findViewById(R.id.header_progressbar);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		logoBtn.setText(R.string.map_header);

		refreshBtn.setVisibility(View.VISIBLE);
		radiusBtn.setVisibility(View.VISIBLE);
		radiusBtn.setImageResource(R.drawable.icon_location_shadow);
		// The back button is hidden only when the FIRST extra is 1; a missing extra gives -1,
		// which shows it.
		if ( activity.getIntent().getIntExtra("FIRST", -1) == 1){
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
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The pixel at the centre of the map is converted to a GeoPoint, so a refresh
				// searches around the area on screen.
				int x = mapView.getWidth() / 2;
				int y = mapView.getHeight() / 2;
				GeoPoint center = mapView.getProjection().fromPixels(x, y);
				loadData(center);
			}
		});
		radiusBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// App's location in degrees is scaled to microdegrees, truncating toward zero: for
				// example, 45.5 becomes 45500000.
				GeoPoint p = new GeoPoint(
						(int) (App.getLocation().getLatitude() * 1E6),
						(int) (App.getLocation().getLongitude() * 1E6));
				mc.animateTo(p);
				loadData(p);
			}
		});

	}

	private void initMapView() {

		progress = (ProgressBar) findViewById(R.id.progressbar);
		mapView = (ClusterMapView) findViewById(R.id.mapview);
		llSearchLocation = (LinearLayout) findViewById(R.id.map_search_background);
		// The search bar layout is passed to the map view so the view can reach it.
		mapView.llSearchLocation = llSearchLocation;
		searchLocation = (Button) findViewById(R.id.map_search_image);
		llFooterMapView = (LinearLayout) findViewById(R.id.map_page_background);
		llFooterMapView.setVisibility(View.GONE);
		newerBtn = (Button) findViewById(R.id.map_new_image);
		olderBtn = (Button) findViewById(R.id.map_old_image);
		pageTextView = (TextView) findViewById(R.id.map_page_textView);

		// Newer moves to a lower page and older to a higher one; the response handler decides
		// which of the two stays enabled.
		newerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				page--;
				callWebService(page);
			}
		});

		olderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				page++;
				callWebService(page);
			}
		});

		searchLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int x = mapView.getWidth() / 2;
				int y = mapView.getHeight() / 2;
				GeoPoint center = mapView.getProjection().fromPixels(x, y);
				loadData(center);
			}
		});

		mc = mapView.getController();
		GeoPoint p = new GeoPoint(
				(int) (App.getLocation().getLatitude() * 1E6),
				(int) (App.getLocation().getLongitude() * 1E6));

		myLocationOverlay = new MyLocationOverlay(con, mapView);
		// The overlays are cleared so the location overlay is the only one.
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);
		mc.animateTo(p);
		// The zoom is taken from a static field on ClusterMapView, so it is shared by every
		// instance.
		mc.setZoom(ClusterMapView.oldZoomLevel);
		// The first search starts during onCreate, at the user's stored location.
		loadData(p);
	}

	/**
	 * Does the same as the header refresh listener.
	 */
	public void onClickRefresh(View sender) {
		int x = mapView.getWidth() / 2;
		int y = mapView.getHeight() / 2;
		GeoPoint center = mapView.getProjection().fromPixels(x, y);
		loadData(center);
	}

	/**
	 * Does the same as the header radius listener: it centres on the stored location and searches
	 * there.
	 */
	public void onClickMyLocation(View sender) {
		GeoPoint p = new GeoPoint(
				(int) (App.getLocation().getLatitude() * 1E6),
				(int) (App.getLocation().getLongitude() * 1E6));
		mc.animateTo(p);
		loadData(p);
	}

	public class SplashHandler extends Handler {

	};

	/**
	 * Required by the map activity base class; this screen draws no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void loadData(GeoPoint p) {
		if (!loading) {

			loading = true;
			progress.setVisibility(ProgressBar.VISIBLE);
			// The radius is recomputed from the current map before it is read; a radius of 0 falls
			// back to 1500.
			mapView.changeRadius();
			int radius = (int) mapView.getRadius();
			if (radius == 0) {
				radius = 1500;
			}
			startProgress();
			callWebService(p, limit, radius);

		}
	}

	private void callWebService(GeoPoint p, int limit, int distance) {
		// Microdegrees are scaled back to degrees: for example, 45500000 becomes 45.5.
		double lat = p.getLatitudeE6() / 1E6;
		double lon = p.getLongitudeE6() / 1E6;
		url = "https://service.example/api/posts?lat=" + lat + "&lon=" + lon
				+ "&distance=" + distance + "&limit=" + limit + "&sort="+
				"map";
		WebServiceClient.doGet(url, new WebServiceCallback());
		// A new location search resets the paging state and disables both paging buttons until the
		// response sets them.
		page = 0;
		postCount = 0;
		newerBtn.setEnabled(false);
		olderBtn.setEnabled(false);
	}

	private void callWebService(int page) {
		if (!loading) {
			loading = true;
			progress.setVisibility(ProgressBar.VISIBLE);
			startProgress();
			// For example, page 2 gives the stored url followed by &page=2.
			String urlPage = url + "&page=" + page;
			WebServiceClient.doGet(urlPage, new WebServiceCallback());
			olderBtn.setEnabled(false);
			newerBtn.setEnabled(false);

		}
	}

	private class WebServiceCallback implements
			WebServiceClient.IWebserviceCallback {
		ByteArrayInputStream stream = null;

		public WebServiceCallback() {

		}

		@Override
		public void onResponseReceived(byte[] response) {
			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			// The parser's result is cast through List<?> so it can be stored as List<Post>; this
			// cast is unchecked.
			list = (List<Post>) (List<?>) parser.getMapPost(stream);
			counter = 0;

			// fileToDownload is a static counter on ImageManager; it is reset here and increased
			// once for each image that is not already stored.
			ImageManager.fileToDownload = 0;
			if (list == null) {
				list = new ArrayList<Post>();
			}
			if (list.size() > 0) {
				postCount = list.get(0).getPlace().getGroupCount();
				// This is the ceiling of postCount / limit. For example, 95 posts with a limit of
				// 40 give 2 full pages and a remainder of 15, so 3 pages.
				int pageCounter = (int) Math.floor(postCount / limit);
				int rest = postCount % limit;
				if (rest > 0) {
					pageCounter++;
				}
				pageTextView.setText("1 /" + pageCounter);
				if (postCount > limit) {

					llFooterMapView.setVisibility(View.VISIBLE);
					// On the first page, only older is enabled.
					if (page == 0) {// abbiamo premuto la prima volta
						pageTextView.setText(String.valueOf(page + 1)
								+ "/" + pageCounter);
						newerBtn.setEnabled(false);
						olderBtn.setEnabled(true);
					} else if ((page + 1) * limit >= postCount) {
						pageTextView.setText(String.valueOf(page + 1)
								+ "/" + pageCounter);
						olderBtn.setEnabled(false);
						newerBtn.setEnabled(true);
					} else {
						pageTextView.setText(String.valueOf(page + 1)
								+ "/" + pageCounter);
						newerBtn.setEnabled(true);
						olderBtn.setEnabled(true);
					}

				} else {

					// Every post fits on one page, so the footer is hidden.
					pageTextView.setText("1 - " + postCount + "/" + postCount);
					llFooterMapView.setVisibility(View.GONE);
					newerBtn.setEnabled(false);
					olderBtn.setEnabled(false);
				}
			}

			for (Post post : list) {

				String url = post.getThumbnailUrl();

				// For posts with promotion 2, the author's avatar is used instead of the
				// thumbnail.
				if (post.getPromotion() == 2) {
					url = post.getAuthor().getAvatarUrl();
				}

				// Only images not already stored are fetched, and each fetch reports back through
				// this activity's onImageReceived.
				if (!ImageManager.checkIfExistBitmap(url, con)) {
					ImageManager.fileToDownload++;
					ImageManager.getImage(mapView, 1, con, url,
							ownActivity, false);

				}
			}

			// When nothing has to be downloaded, the results are shown at once; otherwise
			// onImageReceived shows them after the last image arrives.
			if (ImageManager.fileToDownload == 0) {

				progress.setVisibility(ProgressBar.INVISIBLE);
				stopProgress();
				mapView.setAdapter((ArrayList<Post>) list);
				mapView.notifyImageSet();

				loading = false;
			}
		}

		@Override
		public void onError(Exception exception) {

			// A failed request ends loading; only a ConnectException shows a dialog. When the
			// activity sits inside a tab group, the dialog uses the parent activity as its
			// context.
			stopProgress();

			loading = false;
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

		// Once the count matches the number of requested downloads, the map update is posted to
		// the UI thread, because it changes views.
		counter++;

		if (ImageManager.fileToDownload == counter) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					progress.setVisibility(ProgressBar.GONE);
					mapView.setAdapter((ArrayList<Post>) list);
					mapView.notifyImageSet();

					loading = false;
					stopProgress();
				}
			});
		}
	}

}
