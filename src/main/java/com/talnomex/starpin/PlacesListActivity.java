/*
 * Lists places near the device so the user can pick one for a photo or video being shared.
 * onCreate shows a spinner and asks for a location; each fix is stored in App, turned into a
 * microdegree point, and drives one search request at a time, whose parsed result replaces the
 * adapter. Typing filters the list and adds an entry for creating a place from the typed text.
 * Tapping an item pushes a share screen onto the parent tab group, passing the media URLs and
 * either the place id or the coordinates and name.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalvito.App;
import com.jalvito.adapter.PlaceAdapter;
import com.jalvito.data.Place;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.location.LocationExecutor;
import com.jalvito.location.LocationUtil;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class PlacesListActivity extends RootActivity implements
		ImageReceivedCallback {

	private PlacesListActivity ownActivity;

	private Context con;

	private ListView listview;

	private PlaceAdapter adapter;

	private ImageButton backBtn, refreshBtn, radiusBtn;

	private ProgressBar progressBar;

	private Button logoBtn;

	private EditText edittext;

	/**
	 * Null until the first fix, which keeps the add-new entry out of filtered lists.
	 */
	private GeoPoint p;

	/**
	 * Sent as the search limit and radius; distance only grows, raised to the fix accuracy when
	 * that is larger.
	 */
	private int limit = 10000;
	private int distance = 15000;

	/**
	 * Blocks overlapping searches: set in loadData and cleared by both the success and error
	 * callbacks.
	 */
	private boolean loading;

	private int counter;

	private String photoUrl;
	private String videoUrl;
	private String name;

	/**
	 * list holds the full parsed result; filterList is rebuilt on every text change.
	 */
	private List<Place> list, filterList;

	private String url;

	private int selectedItem;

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
	 * Swaps the refresh button for the spinner while a lookup runs.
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
	 * A null location triggers another request with this same callback, so lookups repeat until a
	 * fix arrives.
	 */
	LocationExecutor.LocationResult locationResult = new LocationExecutor.LocationResult() {

		@Override
		public void gotLocation(Location location) {

			if (location != null) {
				App.setLocation(location);
				PlacesListActivity.this.initListView();
			} else {
				LocationUtil.getLocation(locationResult);
			}

		}
	};

	/**
	 * Hides the filter and radius buttons, uses the logo button as a text title, and lets refresh
	 * start a new location lookup.
	 */
	public void initHeader(final Activity activity) {

		activity.setTheme(R.style.Theme_Sherlock_Light);

		LinearLayout controlPanelLayout = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity
				.findViewById(R.id.header_btn_refresh);
		progressBar = (ProgressBar) activity
				.findViewById(R.id.header_progressbar);
		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);

		ImageButton filtersBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filtersBtn.setVisibility(View.GONE);
		
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// name is set in onCreate before this runs, so the title shows the places_list_header
		// string.
		logoBtn.setText(name != null ? name : "");

		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PlacesListActivity.this.startProgress();

				LocationUtil.getLocation(locationResult);
			}
		});

		radiusBtn.setVisibility(View.GONE);

		// The back button is hidden only when the "FIRST" extra is 1; a missing extra reads as -1
		// and leaves back shown.
		if (activity.getIntent().getIntExtra("FIRST", -1) == 1)
			backBtn.setVisibility(View.GONE);
		else {
			backBtn.setVisibility(View.VISIBLE);
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlacesListActivity.this.finish();
				}
			});
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		con = PlacesListActivity.this;
		ownActivity = this;
		// Both URLs are passed unchanged to the share screen on item click.
		photoUrl = this.getIntent().getStringExtra("URL");
		videoUrl = this.getIntent().getStringExtra("VIDEO_URL");
		name = getString(R.string.places_list_header);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.places);

		initHeader(this);

		listview = (ListView) findViewById(R.id.listview);
		listview.setDivider(null);
		listview.setDividerHeight(0);

		edittext = (EditText) findViewById(R.id.places_edittext);

		// Starts with an adapter built without a list; the search response installs a new one.
		setAdapter(new PlaceAdapter(con, ownActivity));

		startProgress();
		LocationUtil.getLocation(locationResult);

		edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text restores the full list. Any other text shows the filtered list, which
				// ends with the add-new entry once a fix has arrived.
				if (edittext.length() == 0) {
					getAdapter().setListAdapter(list);
					getAdapter().notifyDataSetChanged();

				} else {

					prepareFilterList(edittext.getText().toString());
					getAdapter().setListAdapter(filterList);
					getAdapter().notifyDataSetChanged();
				}

			}
		});

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter and click handler are bound again on every resume.
		listview.setAdapter(getAdapter());
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Place place = getAdapter().getItem(position);

				Intent intent = new Intent(con, SharePostActivity.class);

				// An existing place is identified by id; the add-new entry sends microdegree
				// coordinates and the typed name.
				if (!place.isNew()) {
					intent.putExtra("URL", photoUrl);
					intent.putExtra("VIDEO_URL", videoUrl);
					intent.putExtra("PLACE_ID", place.getId());
				} else {
					intent.putExtra("URL", photoUrl);
					intent.putExtra("VIDEO_URL", videoUrl);
					intent.putExtra("LAT", place.getgPoint().getLatitudeE6());
					intent.putExtra("LON", place.getgPoint().getLongitudeE6());
					intent.putExtra("PLACE_NAME", place.getName());
				}
				
				// Navigation happens only inside a TabActivityGroup; otherwise a tap does nothing.
				if (ownActivity.getParent() instanceof TabActivityGroup) {
					((TabActivityGroup) ownActivity.getParent()).push("Share",
							intent);
				}
			}
		});

	}

	/**
	 * Case-insensitive substring match. The add-new entry is appended even when there are matches
	 * or list is still null, but only once the first fix has set p, which it carries.
	 */
	private void prepareFilterList(String filterText) {

		// Example: with places "Cafe Rio" and "Park", typing "caf" keeps "Cafe Rio" and, once p is
		// set, adds the new-place entry for "caf".
		filterList = new ArrayList<Place>();

		if (list != null) {
			for (Place place : list) {
				if (place.getName().toLowerCase()
						.contains(filterText.toLowerCase())) {
					filterList.add(place);
				}
			}
		}

		// Entry that lets the user add the typed text as a new place
		Place newPlace = new Place("", p, filterText);
		newPlace.setNew(true);

		if (p != null)
			filterList.add(newPlace);
	}

	private void initFooterView() {

	}

	/**
	 * Posts to the UI thread, where p and distance are updated and the search is started.
	 */
	private void initListView() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Degrees become microdegrees, truncated by the cast: 52.2296764 gives 52229676.
				p = new GeoPoint(
						(int) (App.getLocation().getLatitude() * 1E6),
						(int) (App.getLocation().getLongitude() * 1E6));

				// Location accuracy is in meters; an accuracy of 20000 raises distance from 15000
				// to 20000, and it never shrinks back.
				if (App.getLocation().getAccuracy() > distance) {
					distance = (int) App.getLocation().getAccuracy();
				}

				loadData(p);
			}
		});
	}

	/**
	 * A fix that arrives while a search is running is ignored; the pending response still clears
	 * the spinner.
	 */
	public void loadData(GeoPoint p) {

		if (!loading) {

			this.loading = true;
			callWebService(p, this.limit, this.distance);
		}
	}

	/**
	 * Sends nothing when p is null.
	 */
	private void callWebService(GeoPoint p, int limit, int distance) {

		if (p != null) {

			// Converts back to degrees for the query, so 52229676 becomes 52.229676.
			double lat = p.getLatitudeE6() / 1E6;
			double lon = p.getLongitudeE6() / 1E6;

			String url = "http://pinmap.example/api/places/search?lat=" + lat
					+ "&lon=" + lon + "&distance=" + distance + "&limit="
					+ limit;

			WebServiceClient.doGet(url, new WebServiceCallback());
		}
	}

	class WebServiceCallback implements WebServiceClient.IWebserviceCallback {

		public WebServiceCallback() {
		}

		@Override
		public void onResponseReceived(byte[] response) {

			stopProgress();

			JSonParser parser = new JSonParser();
			// A null parse result becomes an empty list, so clearing the filter text still has a
			// list to restore.
			list = parser.getPlaces(response);

			if (list == null) {
				list = new ArrayList<Place>();
			}
			// The new adapter needs its click handler bound again.
			setAdapter(new PlaceAdapter(con, ownActivity, list));
			listview.setAdapter(getAdapter());
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Place place = getAdapter().getItem(position);
					Intent intent = new Intent(con, SharePostActivity.class);

					if (!place.isNew()) {
						intent.putExtra("URL", photoUrl);
						intent.putExtra("VIDEO_URL", videoUrl);
						intent.putExtra("PLACE_ID", place.getId());
					} else {
						intent.putExtra("URL", photoUrl);
						intent.putExtra("VIDEO_URL", videoUrl);
						intent.putExtra("LAT", place.getgPoint()
								.getLatitudeE6());
						intent.putExtra("LON", place.getgPoint()
								.getLongitudeE6());
						intent.putExtra("PLACE_NAME", place.getName());
					}

					if (ownActivity.getParent() instanceof TabActivityGroup) {
						((TabActivityGroup) ownActivity.getParent()).push(
								"Share", intent);
					}
				}
			});

			PlacesListActivity.this.loading = false;
		}

		@Override
		public void onError(Exception exception) {
			PlacesListActivity.this.stopProgress();
			PlacesListActivity.this.loading = false;

			if (exception instanceof ConnectException) {
				
				// Inside a tab group, the dialog is shown on the parent activity; otherwise it is
				// shown on this one.
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error), ((Activity) con)
							.getParent().getResources()
							.getString(R.string.error_header));
				} else {
					
					DialogUtil.showDialogNetworkDisabled(con, con.getResources()
							.getString(R.string.connection_error), con
							.getResources().getString(R.string.error_header));
				}
			}
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// Image loads deliver a runnable displayer, which is run on the UI thread so it can update
		// views.
		runOnUiThread(displayer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard both through the window input mode and the input method manager, so
		// it does not stay up after leaving.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.edittext.getWindowToken(), 0);
	}

	public synchronized PlaceAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(PlaceAdapter adapter) {
		this.adapter = adapter;
	}
}
