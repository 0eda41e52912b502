/*
 * Runs the screen that links or unlinks the user's Instagram account on the server, keeping the
 * access token in preferences under INSTAGRAM_TOKEN. A click on the Instagram button either posts
 * a disconnect request or opens InstagramLoginActivity. That login result, request code 66, is
 * stripped of its prefix, stored, and posted to the connect endpoint. On success the screen moves
 * on to MainActivity with LOGIN=1, and a stored token sends the user straight there from onCreate.
 * The same class also handles camera or gallery picks with cropping and uploads the resulting
 * image to the user's endpoint, routing those intents through the parent activity. A single dialog
 * field holds whichever chooser or progress dialog is current, so onActivityResult and the
 * callbacks can dismiss it.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.facebook.FacebookConnector;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.WebServiceClient;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class ConnectToInstagramActivity extends Activity {

	/**
	 * Crop settings shared by the gallery crop intent and the CropImage intent: a 300x300 output
	 * at a 1:1 aspect.
	 */
	protected int outputX = 300;
	protected int outputY = 300;
	protected int aspectX = 1;
	protected int aspectY = 1;
	/**
	 * False so the cropped image is written to the EXTRA_OUTPUT file rather than returned in the
	 * result intent; the upload code reads that file from disk.
	 */
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = false;
	protected boolean circleCrop = false;

	/**
	 * Request codes that onActivityResult switches on; 66 and 6633 are handled as literals in its
	 * default branch.
	 */
	private static final int CROP_IMAGE = 43;
	private Button inviteFriends;
	private Button editProfile;
	private Button setPictureProfile;
	private Button popularUsers;
	private Button instagramBtn;
	private Button aboutBtn;
	private Button logoutBtn;

	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	private static final int REQ_CODE_PICK_IMAGE = 34;
	private static final int PICK_FROM_CAMERA = 12;

	private Button logoBtn;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private ImageButton radiusBtn;
	/**
	 * Holds either the picture chooser or a progress dialog, whichever was created last; every
	 * path that finishes work dismisses it if non-null.
	 */
	private Dialog dialog;
	/**
	 * Set to this in onCreate, so the casts to Activity below always succeed.
	 */
	private Context con;
	private Uri mImageCaptureUri;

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
	 * Returns null when no SD card is mounted. Each call reuses the same file name, so a new
	 * gallery pick overwrites the previous temp image; createNewFile just returns false if the
	 * file already exists.
	 */
	private File getTempFile() {
		File file = null;
		if (SDCardUtil.isSDMounted()) {
			file = new File(SDCardUtil.getContentDir(con), TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG).show();
			}
		}
		return file;
	}

	private Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}

	private File fTakePhoto;

	/**
	 * The photo goes to a fresh file, tmp_contact_<millis>.jpg, and fTakePhoto keeps that file so
	 * the CROP_IMAGE branch can upload it later. The intent is started from the parent activity,
	 * so Android delivers its result to the parent.
	 */
	private void doTakePhotoAction() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fTakePhoto = new File(SDCardUtil.getContentDir(con), "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		mImageCaptureUri = Uri.fromFile(fTakePhoto);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		try {
			// Asks the camera to write to EXTRA_OUTPUT instead of returning a thumbnail in the
			// result.
			intent.putExtra("return-data", false);
			((Activity) con).getParent().startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (final ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the gallery with crop extras, so the picker itself crops to outputX by outputY and
	 * writes a JPEG into the shared temp file.
	 */
	private void doGalleryIntent() {
		final Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", scale);
		intent.putExtra("return-data", return_data);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// Inverted flag: with faceDetection false this sends noFaceDetection=true.
		intent.putExtra("noFaceDetection", !faceDetection);

		((Activity) con).getParent().startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
	}

	private void initChooseDialog() {
		AlertDialog.Builder builder = null;

		// Inside a TabActivityGroup the dialog is built on the parent activity; otherwise it is
		// built on this activity.
		if (((Activity) con).getParent() instanceof TabActivityGroup) {
			builder = new AlertDialog.Builder(((Activity) con).getParent());
		} else {
			builder = new AlertDialog.Builder(con);
		}

		builder.setTitle(con.getString(R.string.dialog_set_a_profile_picture_title));
		final String[] items = new String[] { con.getString(R.string.dialog_take_picture), con.getString(R.string.dialog_choose_from_gallery) };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item indexes follow the items array: 0 is take picture, 1 is choose from
				// gallery.
				if (item == 0) {
					doTakePhotoAction();
				} else if (item == 1) {
					doGalleryIntent();
				}
			}
		});
		// Only creates the dialog; showing it is left to the caller.
		dialog = builder.create();
	}

	private File tempFile;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// A cancelled or failed result returns here before the dialog is dismissed, so the dialog
		// stays as it was.
		if (resultCode != RESULT_OK)
			return;
		if (dialog != null) {
			dialog.dismiss();
		}
		switch (requestCode) {
		// A camera shot is not uploaded directly. It is chained into CropImage using the path from
		// mImageCaptureUri, and the cropped result comes back as CROP_IMAGE.
		case PICK_FROM_CAMERA: {
			Intent cropIntent = new Intent(this, CropImage.class);
			cropIntent.putExtra("image-path", mImageCaptureUri.getPath());
			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", aspectX);
			cropIntent.putExtra("aspectY", aspectY);
			cropIntent.putExtra("outputX", outputX);
			cropIntent.putExtra("outputY", outputY);
			((Activity) con).getParent().startActivityForResult(cropIntent, CROP_IMAGE);

		}
			break;
		case REQ_CODE_PICK_IMAGE: {
			final Bundle extras = imageReturnedIntent.getExtras();
			// Nothing is uploaded when the result carries no extras or no action; otherwise the
			// temp file given as EXTRA_OUTPUT is sent as the new avatar.
			if (extras != null) {

				tempFile = getTempFile();

				try {
					InputStream is = new FileInputStream(tempFile);

					if (imageReturnedIntent.getAction() != null) {

						Bitmap temp = BitmapFactory.decodeStream(is);

						Map<String, String> params = new HashMap<String, String>();
						// Posts the image file path with an empty parameter map; the avatar
						// callback acts only on errors.
						WebServiceClient.doPost("https://starpin.example/api/users/" + App.MyUser.getId(), params, tempFile.getAbsolutePath(),
								new WebServiceAvatarCallback());

					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
			break;
		case CROP_IMAGE: {
			try {
				// Uploads the camera file named by fTakePhoto, the same path handed to CropImage
				// as image-path.
				tempFile = fTakePhoto;
				InputStream is = new FileInputStream(fTakePhoto);

				if (imageReturnedIntent.getAction() != null) {

					Bitmap temp = BitmapFactory.decodeStream(is);

					Map<String, String> params = new HashMap<String, String>();

					WebServiceClient.doPost("https://starpin.example/api/users/" + App.MyUser.getId(), params, tempFile.getAbsolutePath(),
							new WebServiceAvatarCallback());

				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			break;
		default: {
			// Code 6633 reopens the Instagram login for result 66, which then passes through the
			// branch below.
			if (requestCode == 6633) {
				Intent i = new Intent(con, InstagramLoginActivity.class);
				((Activity) con).getParent().startActivityForResult(i, 66);
			}
			if (requestCode == 66) {

				String token = imageReturnedIntent.getStringExtra("token_id");

				// Keeps only the token value, e.g. "access_token=abc123" becomes "abc123".
				token = token.replace("access_token=", "");

				// Stored before the server call; a failed connect request clears it again.
				PreferencesUtil.putString("INSTAGRAM_TOKEN", token);

				Map<String, String> params = new HashMap<String, String>();
				params.put("token", token);

				// An indeterminate progress dialog that WebServiceCallbackInstagram dismisses on
				// either outcome.
				dialog = ProgressDialog.show(con, "", getString(R.string.please_wait_dialog), true);
				WebServiceClient.doPost("https://starpin.example/api/users/connect/instagram", params, new WebServiceCallbackInstagram());
			}
		}
		}
	}

	/**
	 * Adapts the shared header for this screen. The filter and radius buttons are hidden, and the
	 * refresh button is shown with a send icon that skips ahead to MainActivity.
	 */
	public void initHeader(Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);

		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.header_layout_control_btn);

		backBtn = (ImageButton) activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton) activity.findViewById(R.id.header_btn_refresh);

		logoBtn = (Button) activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton) activity.findViewById(R.id.header_btn_radius);
		final ImageButton filterBtn = (ImageButton) activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);

		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

		logoBtn.setText(R.string.btn_instagram_connect);

		refreshBtn.setVisibility(View.VISIBLE);
		radiusBtn.setVisibility(View.GONE);

		// FIRST == 1 hides the back button; any other value, including a missing extra (-1), shows
		// it with a finish listener.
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
		// Hides the back button whichever branch ran above.
		backBtn.setVisibility(View.GONE);

		refreshBtn.setImageDrawable(con.getResources().getDrawable(R.drawable.icon_send));
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Skips connecting: opens MainActivity with LOGIN=1 and closes this screen.
				Intent i = new Intent(con, MainActivity.class);
				i.putExtra("LOGIN", 1);
				startActivity(i);
				finish();

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		con = this;

		// An already stored token forwards to MainActivity. finish() does not end onCreate, so the
		// layout below is still set up.
		if (!PreferencesUtil.getString("INSTAGRAM_TOKEN").equalsIgnoreCase("")) {
			Intent i = new Intent(con, MainActivity.class);
			i.putExtra("LOGIN", 1);
			startActivity(i);
			finish();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.connect_to_instagram);
		initGui();

		initHeader(ConnectToInstagramActivity.this);

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void clearCredentialsFacebook(FacebookConnector facebookConnector) {
		try {
			// clear facebook connector
			facebookConnector.getFacebook().logout(getApplicationContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initGui() {

		instagramBtn = (Button) findViewById(R.id.settings_instagram_connect);
		// The checked icon marks a stored token; without one the layout's own drawable stays.
		if (!PreferencesUtil.getString("INSTAGRAM_TOKEN").equalsIgnoreCase("")) {
			instagramBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
		}
		instagramBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initInstagramConnect();
			}
		});

	}

	/**
	 * Acts as a toggle: a stored token triggers a disconnect request; an empty one starts the
	 * login flow.
	 */
	private void initInstagramConnect() {

		if (!PreferencesUtil.getString("INSTAGRAM_TOKEN").equalsIgnoreCase("")) {
			Map<String, String> params = new HashMap<String, String>();
			dialog = ProgressDialog.show(con, "", getString(R.string.please_wait_dialog), true);

			WebServiceClient.doPost("https://starpin.example/api/users/disconnect/instagram", params, new WebServiceCallbackDisconnect());
		} else {
			loginInstagram();
		}

	}

	private void loginInstagram() {
		// Started from this activity rather than its parent, so result 66 arrives in this class's
		// onActivityResult.
		Intent i = new Intent(con, InstagramLoginActivity.class);
		((Activity) con).startActivityForResult(i, 66);
	}

	/**
	 * Clears the token and sets INSTAGRAM_SHARE to 0 whatever the response body holds, then
	 * unticks the button. An error only dismisses the dialog and shows the message, so the token
	 * stays.
	 */
	class WebServiceCallbackDisconnect implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.isValid(response);
			PreferencesUtil.putInt("INSTAGRAM_SHARE", 0);
			PreferencesUtil.putString("INSTAGRAM_TOKEN", "");
			instagramBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_unchecked, 0);
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void onError(Exception exError) {
			if (dialog != null) {
				dialog.dismiss();
			}
			LogUtil.logToast(exError.getMessage());
		}

	}

	/**
	 * Only a ConnectException produces a visible network dialog, shown on the tab group parent
	 * when there is one; other errors pass silently.
	 */
	class WebServiceAvatarCallback implements WebServiceClient.IWebserviceCallback {

		public WebServiceAvatarCallback() {
		}

		@Override
		public void onResponseReceived(byte[] response) {

		}

		@Override
		public void onError(Exception exError) {
			if (exError instanceof ConnectException) {
				if (((Activity) con).getParent() instanceof TabActivityGroup) {
					DialogUtil.showDialogNetworkDisabled(((Activity) con).getParent(), ((Activity) con).getParent().getResources().getString(R.string.connection_error),
							((Activity) con).getParent().getResources().getString(R.string.error_header));
				} else {
					DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error), con.getResources().getString(R.string.error_header));

				}
			}

		}

	}

	/**
	 * On any response it sets INSTAGRAM_SHARE to 1, ticks the button and leaves for MainActivity
	 * with LOGIN=1. The token stored in onActivityResult stays in place.
	 */
	class WebServiceCallbackInstagram implements WebServiceClient.IWebserviceCallback {
		@Override
		public void onResponseReceived(byte[] response) {
			JSonParser parser = new JSonParser();
			parser.isValid(response);
			PreferencesUtil.putInt("INSTAGRAM_SHARE", 1);
			instagramBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
			if (dialog != null) {
				dialog.dismiss();
			}
			Intent i = new Intent(con, MainActivity.class);
			i.putExtra("LOGIN", 1);
			startActivity(i);
			finish();

		}

		@Override
		public void onError(Exception exError) {
			// not connected: the token stored before the request goes again
			PreferencesUtil.putString("INSTAGRAM_TOKEN", "");
			if (dialog != null) {
				dialog.dismiss();
			}
			LogUtil.logToast(exError.getMessage());
		}

	}

}
