/*
 * Runs the settings screen, where the signed-in user changes their profile picture, connects or
 * disconnects Instagram, logs out, and opens the profile, popular users, friend finding, about and
 * feedback screens. onCreate sets con, then initGui binds the buttons and initHeader adapts the
 * shared header. Picture changes go from the choose dialog either to the camera and then
 * CropImage, or to a cropping gallery picker; onActivityResult then uploads the resulting file to
 * the user's endpoint. Launches that expect a result are started on the parent activity, and
 * Android returns each result to the activity that started it. The Instagram flow runs through
 * request codes 6633 and 66 and keeps its token in preferences. One dialog field is shared by the
 * choose dialog and the progress dialogs, so whichever was shown last is the one dismissed.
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
import com.jalvito.gcm.ServerUtilities;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.IOUtil;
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

public class SettingsActivity extends Activity {
	/**
	 * Set to this in onCreate before any other use; it is cast to Activity throughout so that
	 * getParent can host dialogs and result launches.
	 */
	private Context con;
	private Button logoutBtn;
	private Button editProfile;
	private Button setPictureProfile;
	private Button popularUsers;
	private Button inviteFriends;
	private Button feedbackBtn;
	private Button aboutBtn;
	private Button instagramBtn;
	private ImageButton backBtn;
	private ImageButton refreshBtn;
	private Button logoBtn;
	private ImageButton radiusBtn;
	
	/**
	 * The file uploaded by the last result: the shared temp file for gallery picks, fTakePhoto for
	 * camera captures.
	 */
	private File tempFile;
	/**
	 * Camera output file, created per capture; it must outlive the camera and crop round trip
	 * because the CROP_IMAGE case reads it again.
	 */
	private File fTakePhoto;
	private Dialog dialog;
	
	/**
	 * Request codes must stay distinct from each other and from the literal 6633 and 66 used for
	 * Instagram, since one switch in onActivityResult tells them apart.
	 */
	private static final int PICK_FROM_CAMERA = 12;
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	private static final int REQ_CODE_PICK_IMAGE = 34;

	private static final int CROP_IMAGE = 43;
	 /**
	  * Crop settings sent to both the gallery picker and CropImage: a 300 by 300 output at a 1:1
	  * aspect.
	  */
	 protected int outputX = 300;
	 protected int outputY = 300;
	 protected int aspectX = 1;
	 protected int aspectY = 1;
	 /**
	  * Sent as the return-data extra; the picked image is read back from the EXTRA_OUTPUT file
	  * rather than from the result intent.
	  */
	 protected boolean return_data = false;
	 protected boolean scale = true;
	 /**
	  * Sent inverted as noFaceDetection, so false here asks for no face detection.
	  */
	 protected boolean faceDetection = false;
	 protected boolean circleCrop = false;
	private Uri mImageCaptureUri;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each session opened here is closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private Uri getTempUri() {
		// null without external storage
		File file = getTempFile();
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Always returns the same fixed-name file in the content directory; createNewFile only creates
	 * it when absent, so every gallery pick overwrites one file. Returns null without mounted
	 * storage, and still returns the File after an IOException.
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
	
	/**
	 * Take a new picture action
	 * 
	 * @see onActivityResult
	 */
	private void doTakePhotoAction() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The current time in milliseconds makes each capture name unique, for example
		// tmp_contact_1700000000000.jpg, so earlier captures are not overwritten.
		fTakePhoto = new File(SDCardUtil.getContentDir(con), "tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		mImageCaptureUri = Uri.fromFile(fTakePhoto);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		try {
			intent.putExtra("return-data", false);
			((Activity)con).getParent().startActivityForResult(intent, PICK_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			// With no camera app installed, nothing is shown; only the stack trace is printed.
			e.printStackTrace();
		}
	}
	
	/**
	 * Select image action
	 * 
	 * @see onActivityResult
	 */
	private void doGalleryIntent() {
		// without external storage the picker has no file to crop into, and its result reads that file
		Uri output = getTempUri();
		if (output == null) {
			Toast.makeText(con, R.string.error_open_photo, Toast.LENGTH_LONG).show();
			return;
		}
		// The picker is asked to crop to a square and write a JPEG into the temp file, which the
		// REQ_CODE_PICK_IMAGE case then reads.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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
		((Activity)con).getParent().startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
	}
	
	private void initChooseDialog() {
		AlertDialog.Builder builder = null;

		// When hosted in a TabActivityGroup the dialog is built on the parent, otherwise on this
		// activity; the error dialog in WebServiceAvatarCallback makes the same choice.
		if (((Activity)con).getParent() instanceof TabActivityGroup) {
			builder = new AlertDialog.Builder(((Activity)con).getParent());
		} else {
			builder = new AlertDialog.Builder(con);
		}

		builder.setTitle(con.getString(R.string.dialog_set_a_profile_picture_title));

		String[] items = new String[] { con.getString(R.string.dialog_take_picture),
				con.getString(R.string.dialog_choose_from_gallery) };

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, items);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Indices follow the items array: 0 is the camera entry, 1 the gallery entry.
				if (item == 0) {
					doTakePhotoAction();
				} else if (item == 1) {
					doGalleryIntent();
				}
			}
		});
		// Rebuilt on every picture-button click and stored in the shared field, which the
		// Instagram progress dialogs also overwrite.
		dialog = builder.create();
	}
	
	/*
	 * Handles results of the camera, gallery, crop and Instagram login requests
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		int i = 0;
		
		i++;
		// Cancelled or failed results are ignored entirely, including leaving any open dialog in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			 Map<String, String>  params = new HashMap<String, String>();
			
			if (dialog != null) {
				dialog.dismiss();
			}

			switch (requestCode) {

			// The captured file's path goes to CropImage with the same crop settings; its result
			// comes back here as CROP_IMAGE.
			case PICK_FROM_CAMERA:
				final Intent intent = new Intent(this, CropImage.class);
				intent.putExtra("image-path", mImageCaptureUri.getPath());
				intent.putExtra("scale", true);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", aspectX);
				intent.putExtra("aspectY", aspectY);
				intent.putExtra("outputX", outputX);
				intent.putExtra("outputY", outputY);
				((Activity)con).getParent().startActivityForResult(intent, CROP_IMAGE);		
				break;

			case REQ_CODE_PICK_IMAGE:
				if (resultCode == RESULT_OK) {
					
					Bundle extras;
					extras = imageReturnedIntent.getExtras();
					if (extras != null) {
						// The picker has already written into the shared temp file, so that file
						// is what gets decoded and uploaded.
						tempFile = getTempFile();
						
						try {
							InputStream is = new FileInputStream(tempFile);
							// A result intent without an action ends the case with no upload; the
							// stream is closed first so it is not left open.
							if (imageReturnedIntent.getAction() == null) {
								IOUtil.close(is);
								break;
							} else {
								Bitmap photo = BitmapFactory.decodeStream(is);
								IOUtil.close(is);
							}
							
							// The target address ends with the signed-in user's id from
							// App.MyUser; the file goes with an empty params map, and
							// WebServiceAvatarCallback handles the reply.
							String addr = "http://api.example/api/users/" + App.MyUser.getId();
							
							WebServiceClient.doPost(addr, params, tempFile.getAbsolutePath(), new WebServiceAvatarCallback());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

					}
				}
				break;


			case CROP_IMAGE:
				try {
					// fTakePhoto is the same file passed to CropImage as image-path, so the upload
					// sends that capture.
					tempFile = fTakePhoto;
					InputStream is = new FileInputStream(fTakePhoto);
					if (imageReturnedIntent.getAction() == null) {
						break;
					} else {
						Bitmap photo = BitmapFactory.decodeStream(is);
					}
					
					String addr = "http://api.example/api/users/" + App.MyUser.getId();
					
					WebServiceClient.doPost(addr, params, tempFile.getAbsolutePath(), new WebServiceAvatarCallback());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				break;
				
			// Result of the Instagram screen started by loginInstagram; on success it opens
			// InstagramLoginActivity, whose result returns as request 66.
			case 6633:
				if (resultCode == Activity.RESULT_OK) {
					Intent actIntent = new Intent(con, InstagramLoginActivity.class);
					((Activity)con).getParent().startActivityForResult(actIntent, 66);	
				}
				break;
				
			case 66:
				if (resultCode == Activity.RESULT_OK) {
					
					// The access_token= prefix is stripped, so "access_token=abc" is stored and
					// posted as "abc".
					String token = imageReturnedIntent.getStringExtra("token_id").replace("access_token=", "");

					// Stored before the server confirms; WebServiceCallbackInstagram.onError
					// empties it again if the connect fails.
					PreferencesUtil.putString("INSTAGRAM_TOKEN", token);
					
					Map<String, String> urlParams = new HashMap<String, String>();
					urlParams.put("token", token);
					 
					 // The progress dialog takes the shared field so the connect callbacks can
					 // dismiss it.
					 dialog = ProgressDialog.show(((Activity)con).getParent(), "", getString(R.string.please_wait_dialog), true);
					 WebServiceClient.doPost("https://api.example/api/users/connect/instagram", urlParams, new WebServiceCallbackInstagram());
				}
				
				break;
			}
		}
	}
		/**
		 * Only a ConnectException produces visible feedback, a network dialog; other errors and a
		 * successful upload show nothing.
		 */
		class WebServiceAvatarCallback implements WebServiceClient.IWebserviceCallback {
			
			@Override
			public void onResponseReceived(byte[] response) {
			}
			
			@Override
			public void onError(Exception e) {
				if (e instanceof ConnectException) {
					if (((Activity)con).getParent() instanceof TabActivityGroup) {
						DialogUtil.showDialogNetworkDisabled(((Activity)con).getParent(), ((Activity)con).getParent().getResources().getString(R.string.connection_error), ((Activity)con)
								.getParent().getResources().getString(R.string.error_header));
					} else {
						DialogUtil.showDialogNetworkDisabled(con, con.getResources().getString(R.string.connection_error), con.getResources().getString(R.string.error_header));
					}
					return;
				}
			}
		}
		
		/**
		 * Adapts the shared header layout: filter, refresh and radius buttons are hidden, and the
		 * logo button becomes a plain settings title.
		 */
		public void initHeader(Activity act) {
			act.setTheme(R.style.Theme_Sherlock_Light);
			LinearLayout layoutControl = (LinearLayout) act.findViewById(R.id.header_layout_control_btn);
			backBtn = (ImageButton) act.findViewById(R.id.header_btn_back);
			refreshBtn = (ImageButton) act.findViewById(R.id.header_btn_refresh);
			logoBtn = (Button) act.findViewById(R.id.header_btn_logo);
			radiusBtn = (ImageButton) act.findViewById(R.id.header_btn_radius);
			
			ImageButton filterButton = (ImageButton) act.findViewById(R.id.header_btn_filters);
			filterButton.setVisibility(View.GONE);
			
			logoBtn.setBackgroundDrawable(null);
			logoBtn.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
			logoBtn.setText(R.string.settings);
			
			refreshBtn.setVisibility(View.GONE);
			radiusBtn.setVisibility(View.GONE);
			
			// A FIRST extra of 1 hides the back button; when the extra is absent the default of -1
			// shows it, and tapping it finishes this activity.
			if (act.getIntent().getIntExtra("FIRST",-1) == 1) {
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


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initGui and initHeader both read con, so it must be assigned before they run.
		con = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		
		initGui();
		initHeader(this);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(SettingsActivity.this.getClass().getSimpleName());
	}
	
	private void clearCredentialsFacebook(FacebookConnector fb) {
		try {
			fb.getFacebook().logout(getApplicationContext());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void initGui() {
		
		editProfile = (Button) findViewById(R.id.settings_profile_btn);
		setPictureProfile = (Button) findViewById(R.id.settings_picture_btn);
		popularUsers = (Button) findViewById(R.id.settings_popular_users_btn);
		inviteFriends = (Button) findViewById(R.id.settings_find_friends_btn);
		aboutBtn = (Button) findViewById(R.id.settings_about_btn);
		feedbackBtn = (Button) findViewById(R.id.settings_feedback_btn);
		
		feedbackBtn.setOnClickListener(new View.OnClickListener() { 
		      public void onClick(View v) {  
		              // Opens a plain-text send screen with a preset recipient and subject and an
		              // empty body.
		              Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		              shareIntent.setType("text/plain");

			           shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@api.example" });
			           shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, con.getResources().getString(R.string.feedback_title));

			         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			         con.startActivity(shareIntent);
		           
		      } 
		   }); 
		
		logoutBtn = (Button) findViewById(R.id.settings_log_out_btn);
		
		aboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent aboutIntent = new Intent(con,AboutActivity.class);
				// AboutActivity is shared: TYPE 3 here, and TYPE 2 when loginInstagram starts it
				// for Instagram.
				aboutIntent.putExtra("TYPE",3);
				((Activity)con).getParent().startActivity(aboutIntent);
				
			}
		});
		
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The push token is unregistered before clearPreferences, because the clear erases
				// GCM_TOKEN.
				ServerUtilities.unregister_logout(con, PreferencesUtil.getString("GCM_TOKEN"));
				
				PreferencesUtil.clearPreferences();
				
				// Preferences are cleared in every case, but the group is finished and
				// SignChooseActivity opened only when hosted in a TabActivityGroup.
				if (((Activity)con).getParent() instanceof TabActivityGroup) {
					TabActivityGroup activityGroup = ((TabActivityGroup) ((Activity) con).getParent());
				
					
					activityGroup.finish();
					Intent chooseIntent = new Intent(con,SignChooseActivity.class);
					startActivity(chooseIntent);
				
				}
			}
		});
		
		setPictureProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initChooseDialog();
				dialog.show();			
				
			}
		});
		
		instagramBtn = (Button) findViewById(R.id.settings_instagram_connect);
		
		// A non-empty stored token marks the checkbox; initInstagramConnect uses the same test to
		// choose between disconnecting and logging in.
		if (!PreferencesUtil.getString("INSTAGRAM_TOKEN").equalsIgnoreCase("")) {
			instagramBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_checkbox_checked, 0);
		} 
		
		instagramBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				initInstagramConnect();			
			}
		});

		
		editProfile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Activity act = (Activity)con;
				
				Intent editProfileIntent = new Intent(con, EditProfileActivity.class);
				
				con.startActivity(editProfileIntent);
			}
		});
		
		popularUsers.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Activity act = (Activity)con;
				
				Intent popularUsersIntent = new Intent(con, UserListActivity.class);
				// UserListActivity is configured entirely by extras: list type, header text and
				// the URL to load.
				popularUsersIntent.putExtra("TYPE", UserListActivity.USER_INVITE);
				popularUsersIntent.putExtra("HEADER", getString(R.string.popular_users_header));
				popularUsersIntent.putExtra("URL", "http://api.example/api/users/invite/popular");
				// Inside a tab group the intent is pushed onto the group instead of started,
				// keeping the screen inside the tab.
				if (act.getParent() instanceof TabActivityGroup) {
					
					TabActivityGroup activityGroup = ((TabActivityGroup) act.getParent());
					activityGroup.push(EditProfileActivity.class.getSimpleName(),popularUsersIntent);	
				
				} else {
					con.startActivity(popularUsersIntent);
				}
			}
		});
		
		inviteFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Activity act = (Activity)con;
				
				Intent findFriendsIntent = new Intent(con, FindFriendsActivity.class);
				
				if (act.getParent() instanceof TabActivityGroup) {
					TabActivityGroup activityGroup = ((TabActivityGroup) act.getParent());
					activityGroup.push(FindFriendsActivity.class.getSimpleName(),findFriendsIntent);	
					
				} else {
					con.startActivity(findFriendsIntent);
				}
			}
		});
	}
	
	/**
	 * Acts as a toggle: with a stored token it posts a disconnect with no parameters; without one
	 * it starts the login chain through request codes 6633 and 66.
	 */
	private void initInstagramConnect() {
		if (!PreferencesUtil.getString("INSTAGRAM_TOKEN").equalsIgnoreCase("")) {
			
			Map<String, String> urlParams = new HashMap<String, String>();

			 dialog = ProgressDialog.show(((Activity)con).getParent(), "", getString(R.string.please_wait_dialog), true);
			 WebServiceClient.doPost("http://api.example/api/users/disconnect/instagram", urlParams, new WebServiceCallbackDisconnect());
			
		
		} else {
			loginInstagram();
		}
		
	}
	
	
	private void loginInstagram() {
		Intent intent = new Intent(con, AboutActivity.class);
		intent.putExtra("TYPE", 2);
		((Activity)con).getParent().startActivityForResult(intent, 6633);
	}
	
	/**
	 * On success it sets INSTAGRAM_SHARE to 1 and marks the checkbox; both outcomes dismiss
	 * whatever dialog the shared field holds.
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
		}
		
		@Override
		public void onError(Exception e) {
			// not connected: the token stored before the request goes again
			PreferencesUtil.putString("INSTAGRAM_TOKEN", "");
			if (dialog != null) {
				dialog.dismiss();
			}
			LogUtil.logToast(e.getMessage());
		}
	}
	
	/**
	 * Success clears both the token and the share flag, so the next tap starts a login; on error
	 * the token stays and the checkbox keeps its checked state.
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
		public void onError(Exception e) {
			if (dialog != null) {
				dialog.dismiss();
			}
			LogUtil.logToast(e.getMessage());
		}
	}
}
