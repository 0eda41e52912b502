/*
 * Shows a user's profile: a header with avatar, name, description, counters and a follow button
 * above a paged list of that user's posts, and on the signed-in user's own profile lets the avatar
 * be replaced from the camera or the gallery. onCreate reads the "ID" and "FIRST" extras and sets
 * up the title bar, and every onResume runs initGui, which builds the header once, chooses the
 * user and post URLs and requests both. The inner IWebserviceCallback classes receive the replies:
 * the user reply fills the header through initUser, and post replies are merged into the adapter
 * using the firstId/lastId cursors and the loading flag that guards loadData. An avatar change
 * goes from the choose dialog to a camera or picker launched through the TabActivityGroup parent,
 * then through onActivityResult, an optional crop and an upload, and ends with a fresh user
 * request.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.adapter.NotificationAdapter;
import com.jalvito.adapter.PostGridAdapter;
import com.jalvito.data.Notification;
import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.data.User;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.Calculation;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.IOUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WebServiceClient;
import com.jalvito.util.WebServiceClient.IWebserviceCallback;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements ImageReceivedCallback so the post and notification adapters can hand finished image
 * displayers back to be run on the UI thread.
 */
public class ProfileActivity extends Activity implements ImageReceivedCallback {

	/*
	 * TAKING PHOTO
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/**
	 * Request codes for camera capture, gallery pick and CropImage; onActivityResult tells the
	 * three results apart by these values.
	 */
	private static final int PICK_FROM_CAMERA = 12;
	private static final int REQ_CODE_PICK_IMAGE = 34;
	/**
	 * File the camera writes into, set by doTakePhotoAction; the CROP_IMAGE branch reads and
	 * uploads this same file, so it must still be set when the crop result arrives.
	 */
	private File fTakePhoto;
	/**
	 * Uri form of fTakePhoto, handed to the camera as EXTRA_OUTPUT and its path passed on to
	 * CropImage.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Avatar source chooser, rebuilt by initChooseDialog on every initGui, shown by the avatar
	 * click and dismissed on any successful activity result.
	 */
	private Dialog dialog;
	/**
	 * Decoded once in onCreate and shown in the avatar until the real image loads.
	 */
	Bitmap placeholder;

	// WebLink
	private String url, urlUser;
	/**
	 * Profile owner from the "ID" extra; null, or equal ignoring case to the stored USER_ID, means
	 * the signed-in user's own profile.
	 */
	private String userId;

	/**
	 * The activity itself, used as a Context and cast back to Activity to reach getParent().
	 */
	private Context con;

	// List view
	private ListView listView;
	private GridView grid;

	// Inflater
	private LayoutInflater mInflater;
	/**
	 * Header view inflated on the first initGui and reused afterwards, so the widget lookups on
	 * later resumes return the same views already added to the list.
	 */
	private View view;

	// Adapters
	private PostGridAdapter adapter;
	private NotificationAdapter adapterNotif;
	/**
	 * The most recent page of posts parsed by WebServiceCallback.
	 */
	private List<Post> list;

	// Header ui
	private ImageButton avatar;
	private TextView username, descTextView;
	private TextView followers, following, starred;
	private Button followBtn;
	private ImageButton backBtn, radiusBtn;
	private ImageButton refreshBtn;
	private ProgressBar progressBar;
	private Button logoBtn;
	private View starpinBtn, followedByBtn, followsBtn;

	// User Obj
	private User user;

	// Meta
	private String nameUser;
	/**
	 * Same object as con, cast to ImageReceivedCallback when the callbacks create adapters.
	 */
	private Activity ownActivity;
	/**
	 * Crop settings passed to both the gallery picker and CropImage: a 1:1 aspect ratio scaled to
	 * a 300 by 300 output; return_data false asks for the result in the output file instead of in
	 * the returned intent.
	 */
	protected int outputX = 300;
	protected int outputY = 300;
	protected int aspectX = 1;
	protected int aspectY = 1;
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = false;
	protected boolean circleCrop = false;
	/**
	 * File that the upload in onActivityResult sends, taken from the picker's temp file or the
	 * camera file.
	 */
	private File tempFile;

	// offset limit
	private int first;
	/**
	 * Ids of the newest and oldest loaded posts, sent as newer_than and older_than cursors when
	 * paging up or down.
	 */
	private String firstId, lastId;
	private int counter;
	/**
	 * True while a post request is in flight; loadData drops calls until a callback resets it.
	 */
	private boolean loading;
	/**
	 * Number of posts requested per page.
	 */
	private int limit = 14;

	/**
	 * The header and the three footer rows must be added to the list only once, although initGui
	 * runs on every resume.
	 */
	private boolean isAddedHeader = false;
	private boolean isMineProfile;

	// Direction
	public final static int UP = 1, DOWN = -1, FIRST = 0;

	boolean isAddedFooter = false;

	private static final int CROP_IMAGE = 43;

	/**
	 * Opens an analytics session for each visible period of the activity; onStop closes it.
	 */
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * userId must be read before initHeader, because initHeader decides from it whether to show
	 * the settings button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		con = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ownActivity = this;

		placeholder = BitmapFactory.decodeResource(getResources(),
				R.drawable.placeholder_user);
		nameUser = "User photos";
		first = getIntent().getIntExtra("FIRST", -1);

		// Inflate layout
		setContentView(R.layout.profile);
		userId = getIntent().getStringExtra("ID");

		// Init header navigation control
		initHeader(this);

		// Tracking
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * Reloads the user and the first page of posts every time the activity comes back, so changes
	 * made elsewhere, such as in settings, are picked up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initGui();
	}

	/**
	 * Swaps the refresh button for the spinner; stopProgress swaps them back and makes refresh
	 * clickable again.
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
	 * Configures the shared title bar: the filter button is always hidden, the logo button becomes
	 * a plain text label later set to the username, refresh reruns initGui, the radius button
	 * becomes a settings button on the own profile, and back finishes the activity unless it is
	 * the tab's root.
	 */
	public void initHeader(final Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);
		LinearLayout controlLayout = (LinearLayout) activity
				.findViewById(R.id.header_layout_control_btn);

		backBtn = ((ImageButton) activity.findViewById(R.id.header_btn_back));
		refreshBtn = ((ImageButton) activity.findViewById(R.id.header_btn_refresh));
		progressBar = ((ProgressBar) activity.findViewById(R.id.header_progressbar));
		logoBtn = ((Button) activity.findViewById(R.id.header_btn_logo));
		radiusBtn = ((ImageButton) activity.findViewById(R.id.header_btn_radius));

		ImageButton filterBtn = (ImageButton) activity
				.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		refreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initGui();
			}
		});

		// Same own-profile test as in initGui, e.g. an "ID" of 42 with a stored USER_ID of 42
		// keeps the settings button visible, while 57 hides it.
		if ((userId != null)
				&& !userId.equalsIgnoreCase(PreferencesUtil
						.getString("USER_ID"))) {
			radiusBtn.setVisibility(View.GONE);
		} else {
			radiusBtn.setVisibility(View.VISIBLE);
			radiusBtn.setImageResource(R.drawable.icon_settings_shadow);

			radiusBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Settings is pushed only when this activity is hosted by a TabActivityGroup;
					// otherwise the click has no effect.
					if (activity.getParent() instanceof TabActivityGroup) {
						TabActivityGroup group = (TabActivityGroup) activity
								.getParent();
						Intent intent = new Intent(activity, SettingsActivity.class);
						group.push(SettingsActivity.class.getSimpleName(),
								intent);
					}
				}
			});
		}

		// A FIRST extra of 1 marks the profile as opened as the tab's root screen, where there is
		// nothing to go back to.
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
		}
	}

	/**
	 * Open the camera application from the app
	 */

	private Uri getTempUri() {
		// null without external storage
		File file = getTempFile();
		// Uri.fromFile gives a file Uri that the picker writes its cropped JPEG into.
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Always resolves the same fixed-name file in the content directory, so the path given to the
	 * picker and the path read back in onActivityResult match; createNewFile leaves an existing
	 * file alone, and on IOException a toast is shown but the file object is still returned.
	 */
	private File getTempFile() {
		File ret = null;
		// Without mounted external storage the result stays null.
		if (SDCardUtil.isSDMounted()) {
			File path = SDCardUtil.getContentDir(con);
			ret = new File(path, TEMP_PHOTO_FILE);
			try {
				ret.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG).show();
			}
		}
		return ret;
	}

	/**
	 * Each capture gets a file name built from the current time in milliseconds, so captures do
	 * not overwrite each other; the result comes back as PICK_FROM_CAMERA, and nothing is launched
	 * unless a TabActivityGroup hosts this activity.
	 */
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fTakePhoto = new File(SDCardUtil.getContentDir(con), "tmp_contact_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg");
		mImageCaptureUri = Uri.fromFile(fTakePhoto);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		if (((Activity) con).getParent() instanceof TabActivityGroup) {
			try {
				intent.putExtra("return-data", false);
				((Activity) con).getParent().startActivityForResult(intent,
						PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The extras ask the picker to crop to the aspect and output size fields and to write a JPEG
	 * into the temp file; noFaceDetection is the inverse of faceDetection, so with faceDetection
	 * false it is sent as true.
	 */
	private void doGalleryIntent() {
		// without external storage the picker has no file to crop into, and its result reads that file
		Uri output = getTempUri();
		if (output == null) {
			Toast.makeText(con, R.string.error_open_photo, Toast.LENGTH_LONG).show();
			return;
		}
		final Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", return_data);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", !faceDetection);
		// The picker is started from the hosting TabActivityGroup, and only when there is one.
		if (((Activity) con).getParent() instanceof TabActivityGroup) {
			((Activity) con).getParent().startActivityForResult(intent,
					REQ_CODE_PICK_IMAGE);
		}
	}

	/**
	 * When hosted by a TabActivityGroup the builder uses the parent as its context, otherwise this
	 * activity; item 0 starts the camera and item 1 the gallery, matching the order of the actions
	 * array.
	 */
	private void initChooseDialog() {		
		AlertDialog.Builder alertDialog;
		if (((Activity) con).getParent() instanceof TabActivityGroup) {
			alertDialog = new AlertDialog.Builder(((Activity) con).getParent());
		} else {
			alertDialog = new AlertDialog.Builder(con);
		}
		alertDialog
				.setTitle(con.getString(R.string.dialog_change_avatar_header));
		String[] actions = new String[] {
				con.getString(R.string.dialog_change_avatar_take_picture),
				con.getString(R.string.dialog_change_avatar_gallery) };
		alertDialog.setItems(actions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0)
					doTakePhotoAction();
				else if (which == 1)
					doGalleryIntent();
			}
		});
		dialog = alertDialog.create();
	}

	/**
	 * Only RESULT_OK results are handled, and the empty params map means each upload sends only
	 * the image file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		int count = 0;
		if (resultCode == Activity.RESULT_OK) {
			Map<String, String> params = new HashMap<String, String>();
			// Dismiss dialog

			if (dialog != null)
				dialog.dismiss();

			switch (requestCode) {
			// The captured photo is not uploaded directly but handed by path to CropImage with the
			// same crop settings; its result returns as CROP_IMAGE.
			case PICK_FROM_CAMERA:
				// Crop image
				Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", mImageCaptureUri.getPath());
				intent.putExtra("scale", true);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", aspectX);
				intent.putExtra("aspectY", aspectY);
				intent.putExtra("outputX", outputX);
				intent.putExtra("outputY", outputY);
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					((Activity) con).getParent().startActivityForResult(intent,
							CROP_IMAGE);
				}
				break;

			// The picker has already written the cropped image into the temp file, so it is found
			// again through getTempFile and posted to the users endpoint for user.getId(), which
			// needs the user reply to have arrived.
			case REQ_CODE_PICK_IMAGE:
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = imageReturnedIntent.getExtras();
					if (extras != null) {
						tempFile = getTempFile();
						try {
							InputStream is = new FileInputStream(tempFile);
							Bitmap mBitmap = BitmapFactory.decodeStream(is);
							// The stream is closed before the upload starts, and the upload reads
							// the file again by its path.
							IOUtil.close(is);
							// Update user image
							WebServiceClient.doPost(
									"http://api.photos.example/api/users/" + user.getId(), params,
									tempFile.getAbsolutePath(),
									new WebServiceAvatarCallback());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			// The file uploaded here is the camera file fTakePhoto, and the upload happens only
			// when the returned intent carries an action.
			case CROP_IMAGE:
				try {
					tempFile = fTakePhoto;
					InputStream is = new FileInputStream(fTakePhoto);
					if (imageReturnedIntent.getAction() != null) {
						Bitmap b = BitmapFactory.decodeStream(is);
						WebServiceClient.doPost(
								"http://api.photos.example/api/users/" + user.getId(),
								params, tempFile.getAbsolutePath(),
								new WebServiceAvatarCallback());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Open the camera application from the app END
	 */

	private void initGui() {
		// Order matters: the spinner starts, the dialog is rebuilt, the header is found or built,
		// the URLs are chosen and the user is requested, and only then does initGridView use url.
		startProgress();
		initChooseDialog();
		listView = (ListView) findViewById(R.id.listview);
		mInflater = ((LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		if (!isAddedHeader) {
			view = mInflater
					.inflate(R.layout.profile_header, null, false);
		}

		avatar = (ImageButton) view.findViewById(R.id.profile_avatar);
		username = ((TextView) view.findViewById(R.id.profile_textView_username));

		if (!isAddedHeader) {
			listView.addHeaderView(view);
			isAddedHeader = true;
		}

		// Below API 14 the header background is tiled here in code by setting REPEAT on both axes.
		if (Build.VERSION.SDK_INT < 14) {
			BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
					R.drawable.bg_profile_reapet);
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			view.setBackgroundDrawable(bg);
		}

		starpinBtn = view.findViewById(R.id.profile_button_starpin);
		followedByBtn = view.findViewById(R.id.profile_button_followers);
		followsBtn = view.findViewById(R.id.profile_button_following);

		followers = ((TextView) view
				.findViewById(R.id.profile_button_followers_count));
		following = ((TextView) view
				.findViewById(R.id.profile_button_following_count));
		starred = ((TextView) view
				.findViewById(R.id.profile_button_starpin_count));

		followBtn = ((Button) view.findViewById(R.id.profile_follow));
		descTextView = ((TextView) view.findViewById(R.id.profile_desc));

		String mineId = PreferencesUtil.getString("USER_ID");
		// For another user the settings and follow features differ, but both branches build the
		// same two URLs, differing only in whose id is appended.
		if ((userId != null)
				&& !userId.equalsIgnoreCase(PreferencesUtil
						.getString("USER_ID"))) {

			listView.setDivider(null);
			listView.setDividerHeight(0);

			isMineProfile = false;
			urlUser = "http://api.photos.example/api/users/" + userId;
			url = "http://api.photos.example/api/posts?user_id=" + userId;
			callWebServiceUser();

		} else {
			isMineProfile = true;
			listView.setDivider(null);
			listView.setDividerHeight(0);
			urlUser = "http://api.photos.example/api/users/"
					+ PreferencesUtil.getString("USER_ID");
			url = "http://api.photos.example/api/posts?user_id="
					+ PreferencesUtil.getString("USER_ID");
			callWebServiceUser();
		}

		// Must follow the URL setup above, since the adapter and loadData both read url.
		initGridView();
	}

	/**
	 * Installs an empty adapter at once so the list is usable before the first page arrives, adds
	 * the three blank footer rows only once, then requests the first page.
	 */
	private void initGridView() {
		adapter = new PostGridAdapter(con, this, new ArrayList<Post>(), url,
				nameUser);

		// Add footer
		if (!isAddedFooter) {
			listView.addFooterView(adapter.setEmptyRow());
			listView.addFooterView(adapter.setEmptyRow());
			listView.addFooterView(adapter.setEmptyRow());
			isAddedFooter = true;
		}

		listView.setAdapter(adapter);

		// initGridView runs on the UI thread, where runOnUiThread executes the action right away,
		// so loadData(FIRST) starts before this method returns.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadData(FIRST);
			}
		});
	}

	/**
	 * The reply is handled by WebServiceCallbackUser, which fills the header.
	 */
	private void callWebServiceUser() {
		WebServiceClient.doGet(urlUser, new WebServiceCallbackUser());
	}

	/**
	 * Called from the user reply. It fills the header, stores the user in App.MyUser on the own
	 * profile and lets the avatar open the choose dialog, and wires the counters to user lists and
	 * the starred grid, each pushed into the TabActivityGroup when there is one and started
	 * normally otherwise.
	 */
	private void initUser(final User user) {

		logoBtn.setText(user.getUsername());
		ImageManager.getInstance().getImage(avatar, user.getAvatarUrl(),
				user.getAvatarTimestamp(), placeholder);
		nameUser = user.getUsername();
		if (isMineProfile) {
			App.MyUser = user;
			avatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.show();
				}
			});
		}

		// A blank description hides the text view so it takes no space in the header.
		if (!user.getDesc().equalsIgnoreCase("")) {
			descTextView.setText(user.getDesc());
			descTextView.setVisibility(View.VISIBLE);
		} else {
			descTextView.setVisibility(View.GONE);
		}
		username.setText(user.getUsername());

		followers.setText(String.valueOf(user.getFollowedByCount()));
		followedByBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity context = (Activity) con;

				if (context.getParent() instanceof TabActivityGroup) {
					TabActivityGroup group = (TabActivityGroup) context
							.getParent();
					Intent intent = new Intent(con, UserListActivity.class);
					intent.putExtra("ID", user.getId());
					intent.putExtra("TYPE", UserListActivity.USER_FOLLOWERS);
					// The push key combines the class name with userId.
					group.push(
							UserListActivity.class.getSimpleName() + userId,
							intent);
				} else {
					Intent intent = new Intent(con, UserListActivity.class);
					intent.putExtra("ID", user.getId());
					intent.putExtra("TYPE", UserListActivity.USER_FOLLOWERS);
					con.startActivity(intent);
				}
			}
		});
		following.setText(String.valueOf(user.getFollowingCount()));
		followsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Activity context = (Activity) con;

				if (context.getParent() instanceof TabActivityGroup) {
					TabActivityGroup group = (TabActivityGroup) context
							.getParent();
					Intent intent = new Intent(con, UserListActivity.class);
					intent.putExtra("ID", user.getId());
					intent.putExtra("TYPE", UserListActivity.USER_FOLLOWING);
					group.push(
							UserListActivity.class.getSimpleName() + userId,
							intent);
				} else {
					Intent intent = new Intent(con, UserListActivity.class);
					intent.putExtra("ID", user.getId());
					intent.putExtra("TYPE", UserListActivity.USER_FOLLOWING);
					con.startActivity(intent);
				}
			}
		});
		starred.setText(String.valueOf(user.getStarpins()));
		starpinBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Activity context = (Activity) con;

				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					TabActivityGroup group = (TabActivityGroup) context
							.getParent();
					Intent intent = new Intent(con, PostGridActivity.class);
					intent.putExtra("USER_ID", user.getId());
					intent.putExtra("STARRED", 1);
					intent.putExtra("NAME",
							getString(R.string.starred_photos));
					group.push(
							UserListActivity.class.getSimpleName() + userId,
							intent);
				} else {
					Intent intent = new Intent(con, PostGridActivity.class);
					intent.putExtra("USER_ID", user.getId());
					intent.putExtra("STARRED", 1);
					intent.putExtra("NAME",
							getString(R.string.starred_photos));
					con.startActivity(intent);
				}
			}
		});

		// The follow button appears only on other users' profiles; its label, background, text
		// colour, shadow and padding all follow user.isFollowing().
		if (!isMineProfile) {

			followBtn.setVisibility(View.VISIBLE);
			followBtn.setText(user.isFollowing() ? R.string.btn_following
					: R.string.btn_follow);

			if (user.isFollowing()) {
				followBtn.setBackgroundDrawable(con.getResources().getDrawable(
						R.drawable.selector_btn_following));
				followBtn.setTextColor(Color.WHITE);
				followBtn.setShadowLayer(1, 0, 1, con.getResources().getColor(
						R.color.shadow_following));
				followBtn.setPadding(
						(int) Calculation.convertDpToPixel(14, con), 0,
						(int) Calculation.convertDpToPixel(14, con), 0);
			} else {
				followBtn.setBackgroundDrawable(con.getResources().getDrawable(
						R.drawable.selector_btn_normal));
				followBtn.setTextColor(con.getResources().getColor(
						R.color.text_follow));
				followBtn.setShadowLayer(1, 0, 1, con.getResources().getColor(
						R.color.shadow_follow));
				followBtn.setPadding(
						(int) Calculation.convertDpToPixel(14, con), 0,
						(int) Calculation.convertDpToPixel(14, con), 0);
			}

			followBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is toggled and the button restyled before the request is sent, so
					// the change shows at once; the reply to the request is not read.
					user.setFollowing(!user.isFollowing());
					followBtn.setText(user.isFollowing() ? R.string.btn_following
							: R.string.btn_follow);

					if (user.isFollowing()) {
						followBtn.setBackgroundDrawable(con
								.getResources()
								.getDrawable(
										R.drawable.selector_btn_following));
						followBtn.setTextColor(Color.WHITE);
						followBtn.setShadowLayer(1, 0, 1, con.getResources()
								.getColor(R.color.shadow_following));
						followBtn.setPadding(
								(int) Calculation.convertDpToPixel(14, con), 0,
								(int) Calculation.convertDpToPixel(14, con), 0);
					} else {
						followBtn.setBackgroundDrawable(con.getResources()
								.getDrawable(R.drawable.selector_btn_normal));
						followBtn.setTextColor(con.getResources().getColor(
								R.color.text_follow));
						followBtn.setShadowLayer(1, 0, 1, con.getResources()
								.getColor(R.color.shadow_follow));
						followBtn.setPadding(
								(int) Calculation.convertDpToPixel(14, con), 0,
								(int) Calculation.convertDpToPixel(14, con), 0);
					}

					// The same follow endpoint is posted with empty params for both follow and
					// unfollow.
					String url = "http://api.photos.example/api/users/" + user.getId()
							+ "/follow";
					Map<String, String> params = new HashMap<String, String>();
					WebServiceClient.doPost(url, params,
							new WebServiceCallbackFollow());
				}
			});
		}
	}

	/**
	 * Entry point for all post paging; while a request is pending further calls are ignored, e.g.
	 * two scroll events close together send only one request.
	 */
	public void loadData(int direction) {
		if (!loading) {
			loading = true;
			startProgress();
			callWebService(limit, direction);
		}
	}

	/**
	 * Builds the page URL from the base url: FIRST appends only the limit, DOWN adds older_than
	 * with lastId and UP adds newer_than with firstId, e.g. DOWN with a limit of 14 and a lastId
	 * of p9 appends &limit=14&older_than=p9.
	 */
	private void callWebService(int limit, int direction) {

		String url = "";

		if (direction == FIRST) {
			url = this.url + "&limit=" + limit;
		} else if (direction == DOWN) {
			url = this.url + "&limit=" + limit + "&older_than=" + lastId;
		} else if (direction == UP) {
			url = this.url + "&limit=" + limit + "&newer_than=" + firstId;
		}

		WebServiceClient.doGet(url, new WebServiceCallback(direction));
	}

	/**
	 * Images are delivered off the UI thread, so the displayer, a Runnable, is run on it.
	 */
	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		runOnUiThread(displayer);
	}

	/**
	 * Remembers the direction of its request so the reply knows whether to replace, append or
	 * prepend.
	 */
	private class WebServiceCallback implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;

		public WebServiceCallback(int direction) {
			this.direction = direction;
		}

		@Override
		public void onResponseReceived(byte[] response) {

			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			stopProgress();
			list = (List<Post>) (List) parser.getInstagramPost(stream);
			// An empty page only clears loading; the adapter and both cursors keep their values.
			if (list.size() == 0) {
				loading = false;
			} else {
				// The first page replaces the adapter, sets both cursors from its first and last
				// post, and installs the scroll listener that pages down.
				if (direction == FIRST) {
					adapter = new PostGridAdapter(con,
							(ImageReceivedCallback) ownActivity, list, url,
							nameUser);
					firstId = list.get(0).getId();
					lastId = list.get(list.size() - 1).getId();
					listView.setAdapter(adapter);

					listView.setOnScrollListener(new OnScrollListener() {

						private int visibleThreshold = 3;

						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}

						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							// Loads more when the rows left below the visible ones are at most the
							// threshold, e.g. 20 total, 8 visible and a first visible row of 9
							// gives 12 <= 12, so DOWN is requested.
							if (totalItemCount
									- visibleItemCount <= (firstVisibleItem
									+ visibleThreshold)) {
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
				} else if (direction == DOWN) {
					// DOWN appends to the end and moves lastId to the oldest new post; UP inserts
					// at position 0 and moves firstId to the newest.
					adapter.getListAdapter().addAll(list);
					adapter.notifyDataSetChanged();
					lastId = list.get(list.size() - 1).getId();
				} else if (direction == UP) {
					adapter.getListAdapter().addAll(0, list);
					adapter.notifyDataSetChanged();
					firstId = list.get(0).getId();
				}
				// Cleared only after the merge, so a scroll during the merge cannot start an
				// overlapping request.
				loading = false;
				// After each non-empty page the adapter's full list of loaded posts is handed to
				// PostManager.
				PostManager.setPostsList((ArrayList<Post>) adapter
						.getListAdapter());
			}
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if ((((Activity) con)).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error),
									con.getResources().getString(
											R.string.error_header));
				}
			}
		}
	}

	/**
	 * Shows a notification list in place of the posts when the reply holds at least one
	 * notification; loading is reset only in that case.
	 */
	private class WebServiceCallbackNotification implements IWebserviceCallback {
		ByteArrayInputStream stream = null;

		@Override
		public void onResponseReceived(byte[] response) {

			JSonParser parser = new JSonParser();
			stopProgress();
			List<Notification> list = parser.getNotificationList(response);

			if (list.size() != 0) {
				adapterNotif = new NotificationAdapter(con,
						(ImageReceivedCallback) ownActivity, list);
				listView.setAdapter(adapterNotif);
				loading = false;
			}
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if ((((Activity) con)).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error),
									con.getResources().getString(
											R.string.error_header));
				}
			}
		}
	}

	/**
	 * Stores the parsed user in the user field, which the avatar upload URLs and the follow and
	 * list clicks read later.
	 */
	private class WebServiceCallbackUser implements IWebserviceCallback {
		ByteArrayInputStream stream = null;
		int direction;

		@Override
		public void onResponseReceived(byte[] response) {
			stopProgress();
			stream = new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			user = parser.getUser(stream);
			initUser(user);
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if ((((Activity) con)).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error),
									con.getResources().getString(
											R.string.error_header));
				}
			}
		}
	}

	/**
	 * On a successful avatar upload the user is fetched again through WebServiceCallbackUser;
	 * errors are handled as in the other callbacks.
	 */
	class WebServiceAvatarCallback implements IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			// The user is reloaded for the new avatar_timestamp, as onResume does.
			callWebServiceUser();
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if ((((Activity) con)).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error),
									con.getResources().getString(
											R.string.error_header));
				}
			}
		}
	}

	/**
	 * Success needs no action because the button was already updated on click; a connection
	 * failure shows the network dialog.
	 */
	private class WebServiceCallbackFollow implements IWebserviceCallback {

		@Override
		public void onResponseReceived(byte[] response) {
		}

		@Override
		public void onError(Exception exception) {
			stopProgress();
			loading = false;
			if (exception instanceof ConnectException) {
				if ((((Activity) con)).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con)
							.getParent(), ((Activity) con).getParent()
							.getResources()
							.getString(R.string.connection_error),
							((Activity) con).getParent().getResources()
									.getString(R.string.error_header));
				} else {
					DialogUtil
							.showDialogNetworkDisabled(
									con,
									con.getResources().getString(
											R.string.connection_error),
									con.getResources().getString(
											R.string.error_header));
				}
			}
		}
	}
}
