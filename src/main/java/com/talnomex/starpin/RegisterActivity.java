/*
 * Lets a new user pick an avatar and then sign up. A chooser dialog starts either the camera or
 * the gallery picker with square-crop extras, and onActivityResult decodes the resulting JPEG into
 * the avatar button and sets isSetAvatar. The register button posts e-mail, nickname and hashed
 * password. On a successful reply a second post goes to the user's endpoint, carrying the image
 * file only when an avatar was picked, and its callback opens the next screen whether that post
 * succeeds or fails. When hosted in a TabActivityGroup, dialogs and child activities are started
 * through the parent instead of this activity.
 */
package com.talnomex.starpin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.DialogUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.util.Util;
import com.jalvito.util.WebServiceClient;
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

public class RegisterActivity extends Activity {
	
	/**
	 * Set to this in onCreate and read by the anonymous listeners and callbacks, so it is null
	 * until onCreate runs.
	 */
	private RegisterActivity context;
	/**
	 * Created in register and dismissed by whichever WebServiceCallback method runs.
	 */
	private ProgressDialog dialog;
	private AutoCompleteTextView nicknameEdit;
	private EditText passwordEdit;
	private AutoCompleteTextView emailEdit;
	
	private Button logoBtn;
	private Button registerBtn;
	private ImageButton radiusBtn;
	private ImageButton refreshBtn;
	private ImageButton backBtn;
	
	private ImageButton avatar;
	/**
	 * Request codes that tell the three kinds of result apart in onActivityResult, so they must
	 * stay distinct.
	 */
	private static final int CROP_IMAGE = 43;
	private static final int PICK_FROM_CAMERA = 12;
	private static final int REQ_CODE_PICK_IMAGE = 34;
	/**
	 * File URI of fTakePhoto given to the camera; its path is later handed to CropImage.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Fixed name in the content dir, so each gallery pick overwrites the previous pick's file.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	/**
	 * A 300x300 output with 1:1 aspect; the same values go to both the gallery crop and CropImage.
	 */
	protected int outputX = 300;
	protected int outputY = 300; // Output Width and Height
	protected int aspectX = 1;
	protected int aspectY = 1;// Aspect ratio
	/**
	 * Sent as return-data, so the picker writes into EXTRA_OUTPUT rather than returning a bitmap
	 * in its extras.
	 */
	protected boolean return_data = false;
	protected boolean scale = true;
	/**
	 * Sent negated as noFaceDetection, so false here turns face detection off.
	 */
	protected boolean faceDetection = false;
	protected boolean circleCrop = false;
	private AlertDialog dialogAvatar;
	/**
	 * Camera output file; it is also the file read after cropping and the one uploaded in that
	 * path.
	 */
	private File fTakePhoto;
	private View setAvatar;
	/**
	 * File posted after registration: the gallery temp file or fTakePhoto, depending on which
	 * result arrived last.
	 */
	private File tempFile;
	/**
	 * Set only after a picked image was decoded into the avatar button; it decides whether the
	 * upload carries a file.
	 */
	private boolean isSetAvatar = false;

	private Uri getTempUri() {
		// null without external storage
		File file = getTempFile();
		return file == null ? null : Uri.fromFile(file);
	}

	/**
	 * Returns null when no SD card is mounted. createNewFile leaves an existing file in place, so
	 * an older picture stays until the picker overwrites it.
	 */
	private File getTempFile() {
		File file = null;
		if (SDCardUtil.isSDMounted()) {
			file = new File(SDCardUtil.getContentDir(context), TEMP_PHOTO_FILE);
			try {
				file.createNewFile();
			} catch (IOException e) {
				// The File is still returned after this failure, so callers cannot tell it apart
				// from success.
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG)
						.show();
			}
		}
		return file;
	}

	/**
	 * The millisecond timestamp in the name gives each capture its own file, unlike the fixed
	 * gallery temp file.
	 */
	private void doTakePhotoAction() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String fileName = "tmp_contact_"
				+ String.valueOf(System.currentTimeMillis()) + ".jpg";

		fTakePhoto = new File(SDCardUtil.getContentDir(context), fileName);

		mImageCaptureUri = Uri.fromFile(fTakePhoto);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// Inside a TabActivityGroup the camera is started from the parent activity, so the result
		// is delivered to the parent's onActivityResult.
		if( context.getParent() instanceof TabActivityGroup)
		{
			try {
				// False asks the camera to write only into EXTRA_OUTPUT instead of returning a
				// thumbnail.
				intent.putExtra("return-data", false);
				context.getParent().startActivityForResult(intent, PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {
				// With no camera app installed the tap does nothing visible beyond the logged
				// stack trace.
				e.printStackTrace();
			}
		}
		else
		{
			try {
				intent.putExtra("return-data", false);
				context.startActivityForResult(intent, PICK_FROM_CAMERA);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void doGalleryIntent() {
		// without external storage the picker has no file to crop into, and its result reads that file
		Uri output = getTempUri();
		if (output == null) {
			Toast.makeText(context, R.string.error_open_photo, Toast.LENGTH_LONG).show();
			return;
		}
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");

		// Asks the picker to crop to the square size above and save a JPEG into the temp file,
		// which REQ_CODE_PICK_IMAGE then reads.
		photoPickerIntent.putExtra("crop", "true");
		photoPickerIntent.putExtra("aspectX", aspectX);
		photoPickerIntent.putExtra("aspectY", aspectY);
		photoPickerIntent.putExtra("outputX", outputX);
		photoPickerIntent.putExtra("outputY", outputY);
		photoPickerIntent.putExtra("scale", scale);
		photoPickerIntent.putExtra("return-data", return_data);
		photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		photoPickerIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		photoPickerIntent.putExtra("noFaceDetection", !faceDetection);
		
		if( context.getParent() instanceof TabActivityGroup)
		{
			context.getParent().startActivityForResult(photoPickerIntent,
					REQ_CODE_PICK_IMAGE);			
		}
		else
		{
			context.startActivityForResult(photoPickerIntent,
					REQ_CODE_PICK_IMAGE);
		}
	}
	
	/**
	 * Builds the avatar chooser once, on the parent when nested so the dialog attaches to the
	 * visible window.
	 */
	private void initChooseDialog()
	{
		AlertDialog.Builder builder;
		if( context.getParent() instanceof TabActivityGroup)
		{
			builder = new AlertDialog.Builder(context.getParent());
		}
		else
		{
			builder = new AlertDialog.Builder(context);
		}
		builder.setTitle(context.getString(R.string.dialog_change_avatar_header));
		String popup[] = { context
				.getString(R.string.dialog_change_avatar_take_picture),
				context.getString(R.string.dialog_change_avatar_gallery) };
		
		builder.setItems(popup, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item order matches the popup array: index 0 is the camera entry, index 1 the
				// gallery entry.
				if (which == 0) {
					doTakePhotoAction();
				} else if (which == 1) {
					doGalleryIntent();
				}
			}
		});
		// Kept so both avatar views can show it and onActivityResult can dismiss it.
		dialogAvatar = builder.create();	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Cancelled or failed results are ignored entirely, leaving the avatar and isSetAvatar
		// unchanged.
		if (resultCode == RESULT_OK) {
			HashMap<String, String> params = new HashMap<String, String>();
			if(dialogAvatar != null)
			{
				dialogAvatar.dismiss();
			}
			switch (requestCode) {
			// The returned intent is not used here; the photo path comes from mImageCaptureUri,
			// which onCreate restores after recreation.
			case PICK_FROM_CAMERA:
				String photoPath = mImageCaptureUri.getPath();
				Intent cropIntent = new Intent(this, CropImage.class);
				cropIntent.putExtra("image-path", photoPath);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", aspectX);
				cropIntent.putExtra("aspectY", aspectY);
				cropIntent.putExtra("outputX", outputX);
				cropIntent.putExtra("outputY", outputY);
				if(context.getParent() instanceof TabActivityGroup)
				{
					context.getParent().startActivityForResult(cropIntent, CROP_IMAGE);
				}
				else
				{
					context.startActivityForResult(cropIntent, CROP_IMAGE);
				}
				break;

			// The image is read from the temp file given as EXTRA_OUTPUT, not from the intent,
			// which only has to carry non-null extras.
			case REQ_CODE_PICK_IMAGE:
				if (resultCode == RESULT_OK) {
					Bundle extras = imageReturnedIntent.getExtras();
					if (extras != null) {
						Bitmap photo = null;
							try {
								// Calls getTempFile again, which yields the same path that was
								// passed to the picker.
								tempFile = getTempFile();
								InputStream inputStream = new FileInputStream(tempFile);										
									photo = BitmapFactory.decodeStream(inputStream);
								avatar.setImageBitmap(photo);
								isSetAvatar=true;
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
					}
				}
				
				break;
			// Reads fTakePhoto and makes it the upload file; the bitmap is shown only when the
			// returned intent has an action.
			case CROP_IMAGE:
				Bitmap croppedImage = null;
				InputStream inputStream;
				try {
					tempFile = fTakePhoto;
					inputStream = new FileInputStream(fTakePhoto);
				    // With a null action the image is not shown and isSetAvatar keeps its previous
				    // value.
				    if (imageReturnedIntent.getAction() != null) {
				    	croppedImage = BitmapFactory.decodeStream(inputStream);
				    	avatar.setImageBitmap(croppedImage);
				    	isSetAvatar = true;
				    }
				} catch (FileNotFoundException e) {
				    e.printStackTrace();
				}	
				break;
		}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the camera app may outlive this instance: its result needs the file it was asked to write
		if (fTakePhoto != null)
			outState.putString("TAKE_PHOTO", fTakePhoto.getPath());
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		// Ends the analytics session opened in onStart, keeping the two calls paired.
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, since initGui and initChooseDialog read context.
		context = this;
		// Restores the camera file so a PICK_FROM_CAMERA result arriving after recreation still
		// finds its path.
		if (savedInstanceState != null && savedInstanceState.getString("TAKE_PHOTO") != null) {
			fTakePhoto = new File(savedInstanceState.getString("TAKE_PHOTO"));
			mImageCaptureUri = Uri.fromFile(fTakePhoto);
		}
		App.startingActivity.add(this);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		// Both init methods look up views, so they run after setContentView.
		initGui();
		initHeader(this);
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	private void initGui()
	{
		// Runs before the click listeners are set, so dialogAvatar always exists when they fire.
		initChooseDialog();
		avatar = (ImageButton)findViewById(R.id.profile_avatar);
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialogAvatar.show();			
			}
		});
		setAvatar = findViewById(R.id.register_add_avatar);
		setAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogAvatar.show();
				
			}
		});
		
		registerBtn = (Button)findViewById(R.id.login_LoginButton);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// register runs only when validateData returns true.
				if(validateData())
					register();
					
			}
		});
		
		nicknameEdit = (AutoCompleteTextView) findViewById(R.id.login_Username);
		passwordEdit = (EditText) findViewById(R.id.login_Password);
		emailEdit = (AutoCompleteTextView)findViewById(R.id.login_email);
		
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccounts();
		
		// Suggest e-mails and nicknames taken from the device accounts
		List<String> emailList = new ArrayList<String>();
		List<String> nickList = new ArrayList<String>();
		for(Account a:accounts){
			String possibleEmail = a.name;
			if(possibleEmail.contains("@"))
			{
				emailList.add(possibleEmail);
				String nick = possibleEmail.substring(0, possibleEmail.indexOf("@"));
				nickList.add(nick);
			}
			else
			{
				nickList.add(possibleEmail);
			}
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, emailList);
		ArrayAdapter<String> adapterNick = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line, nickList);
		emailEdit.setAdapter(adapter);
		nicknameEdit.setAdapter(adapterNick);
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Sets up the shared header for sign-up: filter, refresh and radius buttons hidden, back shown
	 * and wired to finish.
	 */
	public  void initHeader( Activity activity) {
		activity.setTheme(R.style.Theme_Sherlock_Light);

		LinearLayout layout = (LinearLayout)activity.findViewById(R.id.header_layout_control_btn);
		backBtn = (ImageButton)activity.findViewById(R.id.header_btn_back);
		refreshBtn = (ImageButton)activity.findViewById(R.id.header_btn_refresh);
		logoBtn = (Button)activity.findViewById(R.id.header_btn_logo);
		radiusBtn = (ImageButton)activity.findViewById(R.id.header_btn_radius);
		ImageButton filterBtn = (ImageButton)activity.findViewById(R.id.header_btn_filters);
		filterBtn.setVisibility(View.GONE);
		backBtn.setVisibility(View.VISIBLE);
		
		// Removes the logo background and drawables so the header shows only the sign-up text.
		logoBtn.setBackgroundDrawable(null);
		logoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		logoBtn.setText(R.string.sign_up_header);
		
		refreshBtn.setVisibility(View.GONE);	
		radiusBtn.setVisibility(View.GONE);

		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	protected boolean validateData() {
		return true;
	}

	/**
	 * Shows a cancelable progress dialog and posts the form; the password is sent as Util.md5 of
	 * the typed text. WebServiceCallback receives the reply.
	 */
	private void register(){
		dialog = ProgressDialog.show(this, getResources().getString(R.string.dialog_register_title), getResources().getString(R.string.dialog_register_body));
		dialog.setCancelable(true);
		
		Map<String, String> params = new HashMap<String, String>();
    	params.put("email", emailEdit.getText().toString());
    	params.put("nickname", nicknameEdit.getText().toString());
    	params.put("password", Util.md5(passwordEdit.getText().toString()));
		WebServiceClient.doPost("https://api.service.example/api/users/register", params, new WebServiceCallback());
	}
	
	/**
	 * Opens UserListActivity in invite mode with LOGIN set; when nested it is pushed onto the
	 * parent stack under the EditProfileActivity name as key.
	 */
	public void startFacebookFriends()
	{
		Intent loadIntent = new Intent(context, UserListActivity.class);
		loadIntent.putExtra("TYPE", UserListActivity.USER_INVITE);
		loadIntent.putExtra("HEADER", getString(R.string.facebook_friends));
		loadIntent.putExtra("URL", "http://api.service.example/api/users/invite/facebook");
		loadIntent.putExtra("LOGIN", 1);
		Activity ctx = context;
		if (ctx.getParent() instanceof TabActivityGroup) {
			TabActivityGroup parentStack = (TabActivityGroup)ctx.getParent();
			parentStack.push(EditProfileActivity.class.getSimpleName(), loadIntent);
		} else {
			context.startActivity(loadIntent);
		}
	}
	
	/**
	 * Handles the registration reply and chains the avatar post.
	 */
	private class WebServiceCallback implements WebServiceClient.IWebserviceCallback{
		ByteArrayInputStream stream = null;
		@Override
		public void onResponseReceived(byte[] response) {
			if(dialog != null)
				dialog.dismiss();
			
			// Falls back to the gallery temp file; the isSetAvatar check below still decides
			// whether it is sent.
			if(tempFile == null) {
				tempFile = getTempFile();
			}
			
			stream =  new ByteArrayInputStream(response);
			JSonParser parser = new JSonParser();
			// The endpoint URL uses USER_ID from preferences, so that value must already hold the
			// new user's id when this branch runs.
			if(parser.getLoginResponse(stream)){
				Map<String, String> params = new HashMap<String, String>();
				// Upload the avatar image for the new user, only if one was picked (tempPhoto.jpg may hold an old one)
				if(isSetAvatar && tempFile != null && !TextUtils.isEmpty(tempFile.getAbsolutePath())){
					WebServiceClient.doPost("http://api.service.example/api/users/" + PreferencesUtil.getString("USER_ID"), params, tempFile.getAbsolutePath(), new WebServiceAvatarCallback());
				}				
				else{
					// Posts with empty params and no file so that WebServiceAvatarCallback still
					// runs and the flow moves on.
					WebServiceClient.doPost("http://api.service.example/api/users/" + PreferencesUtil.getString("USER_ID"), params, new WebServiceAvatarCallback());
				}
			}else{
				// On a failed reply only a toast appears and no next screen is started.
				LogUtil.logToast(context.getString(R.string.error_login));
			}
		}
		
		/**
		 * Connection failures also get a dialog, built on the parent when nested; every error
		 * dismisses the progress dialog and toasts the message.
		 */
		@Override
		public void onError(Exception exception) {
			Context con = context;
			if(exception instanceof ConnectException){
				if( ((Activity)con).getParent() instanceof TabActivityGroup )
				{
					DialogUtil.showDialogNetworkDisabled(((Activity)con).getParent(), 
							((Activity)con).getParent().getResources().getString(R.string.connection_error), 
							((Activity)con).getParent().getResources().getString(R.string.error_header));
				}
				else
				{
					DialogUtil.showDialogNetworkDisabled(con, 
							con.getResources().getString(R.string.connection_error), 
							con.getResources().getString(R.string.error_header));
				}
			}
			if(dialog != null)
				dialog.dismiss();
			LogUtil.logToast(exception.getMessage());
		}
	}
	
	/**
	 * Both outcomes lead to startHomeActivity, so a failed avatar post never blocks sign-up.
	 */
	class WebServiceAvatarCallback implements WebServiceClient.IWebserviceCallback{
		@Override
		public void onResponseReceived(byte[] response) {
			startHomeActivity();		
		}
		
		@Override
		public void onError(Exception exception) {
			startHomeActivity();
		}
	}
	
	/**
	 * A non-empty FACEBOOK_TOKEN opens the invite list; otherwise FindFriendsActivity opens with
	 * LOGIN 1, pushed onto the parent stack when nested.
	 */
	private void startHomeActivity() {
		if(!PreferencesUtil.getString("FACEBOOK_TOKEN").equalsIgnoreCase("")){
			startFacebookFriends();
		}else{
			Activity ctx = context;
			Intent i = new Intent(context, FindFriendsActivity.class);
			i.putExtra("LOGIN", 1);
			if (ctx.getParent() instanceof TabActivityGroup) {
				TabActivityGroup parentStack = (TabActivityGroup)ctx.getParent();
				parentStack.push(FindFriendsActivity.class.getSimpleName(), i);
			} else {
				context.startActivity(i);
			}
		}
	}
}
