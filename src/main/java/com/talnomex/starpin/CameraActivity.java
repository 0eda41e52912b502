/*
 * Runs a camera screen that switches between taking photos and recording video, each shown through
 * a preview view placed at index 0 of mBackground. A photo goes from the capture button to
 * autofocus, then takePicture, mPicture and doAfterPhotoTaken, which decodes, shrinks and rotates
 * the JPEG. From API 14 on, that method writes the photo at once; below it, the photo is shown for
 * filters and the Next button's savePhoto writes the filtered full-size copy. Shared state
 * includes camera, which getCameraInstance releases before it opens another, mCameraFrozen, which
 * blocks capture or marks a running recording, and cameraType, which decides the view
 * onResumeCamera rebuilds. onResumeCamera creates the views and then calls addCallbacks to wire
 * every button, and an orientation listener keeps setType and the button icons in step with the
 * device angle.
 */
package com.talnomex.starpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.jalvito.camera.CameraPreview;
import com.jalvito.camera.CameraUtils;
import com.jalvito.camera.RecordPreview;
import com.jalvito.camera.RecordPreview.OnRecordfinishedListener;
import com.jalvito.image.ImageManager;
import com.jalvito.util.LogUtil;
import com.jalvito.util.SDCardUtil;
import com.jalvito.view.TimerView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Capture screen for photos and video. Finished photos and videos are handed on by pushing an
 * intent into the parent TabActivityGroup; when the activity has no such parent, the result is
 * saved or recorded but no other screen opens.
 */
@SuppressLint("NewApi")
public class CameraActivity extends Activity {

	/**
	 * Last raw angle in degrees from the orientation listener; doAfterPhotoTaken reads it to
	 * choose how to turn the captured photo.
	 */
	int orientation;

	/**
	 * The four icon orientations; setType holds the current one, and each turn is applied as the
	 * difference from it.
	 */
	public enum RotationType {
		PORTRAIT, HORIZONTAL, PORTRAIT_REVERSED, HORIZONTAL_REVERSED
	}

	/**
	 * Request code for the gallery pick; onActivityResult matches on it.
	 */
	public static final int ACTIVITY_SELECT_IMAGE = 1;
	/**
	 * True while a photo is processed or shown, while a recording runs, or when onResumeCamera
	 * could not open a camera; the capture and record clicks branch on it.
	 */
	boolean mCameraFrozen;
	CameraPreview mPreviewView;
	RecordPreview mRecordView;
	ImageButton captureButton;
	ImageButton flashBtn;
	RelativeLayout mBackground;
	ImageButton rotateBtn;
	private LinearLayout cameraChoose;
	ImageView mImage;
	/**
	 * External storage root; photos are written into its starpin folder.
	 */
	String mainPath;
	Intent ItemSelectorIntent;
	TimerView timer;
	int numberOfCameras;
	int defaultCameraId;
	int frontCameraId;
	int currentCameraId;
	View photoClickArea;
	View videoClickArea;
	View cameraLayout;
	View photoLayout;
	LinearLayout effects;
	Button buttonClose;
	private Uri uriVideo;
	/**
	 * Set by ProgressBarAnimation while the mode bar slides, so changeToRecord and changeToPhoto
	 * ignore new switches until the slide ends.
	 */
	boolean progressBarFrozen = false;
	ImageButton buttonGallery;
	View topLayout;
	Button buttonNext;
	/**
	 * This activity, kept so the inner listeners can reach getParent() and the tab group that
	 * hands results on.
	 */
	private Activity ownActivity;
	ImageButton captureMovieButton;
	/**
	 * Path of the last thumbnail written, or null after a failed write; the hand-on steps push a
	 * screen only when it is non-null.
	 */
	String photoUrl;
	String photoUrlGallery;
	/**
	 * Starts at PORTRAIT because the icon resources are drawn upright.
	 */
	RotationType setType = RotationType.PORTRAIT;
	OrientationEventListener orientationListener;
	ProgressDialog progressDialog;
	ImageButton buttonCloseTop;
	SeekBar cameraTypeBar;
	ImageButton cameraImage;
	ImageButton recordImage;

	/**
	 * Preview copy whose shorter side is 640, shown for filtering and kept unfiltered as the
	 * source for every filter button.
	 */
	Bitmap currentPhoto;
	/**
	 * Photo with a longer side of at most 1280 when the capture was larger; savePhoto filters and
	 * writes it. Null when no photo is held, which the close buttons test.
	 */
	Bitmap currentBigPhoto;
	/** Set while doAfterPhotoTaken tries the same photo once more after running out of memory. */
	private boolean retryingPhoto;

	/**
	 * Static so the static vibrate() can reach it.
	 */
	static Vibrator mVibrator;
	static ImageView iv;

	private View separatorRotate;
	private View separatorFlash;

	/**
	 * The one open Camera; releaseCameraAndPreview releases it and detaches it from both preview
	 * views.
	 */
	Camera camera;

	CameraType cameraType;

	private enum CameraType {
		PHOTO, VIDEO
	}

	private enum LightType {
		ON, OFF, AUTO
	}

	private enum FilterType {
		VINTAGE, WORN, BLUE_BOOST, RED_BOOST, LOMO, STARK, SUNNYSIDE, TINT, NORMAL
	}

	/**
	 * Filter last picked on the preview, re-applied to the full-size photo by savePhoto. It is
	 * null until a filter is picked, and savePhoto treats null like NORMAL.
	 */
	FilterType currentFilter;

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session follows the screen's visibility, from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * JPEG callback, passed as the last argument to takePicture, so it receives the compressed
	 * bytes.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			CameraActivity.this.doAfterPhotoTaken(data, camera);
		}
	};

	/**
	 * Decodes the JPEG with subsampling, caps its size, turns it to match the device angle and
	 * builds the 640 preview copy. From API 14 on it then saves and hands on; below, it shows the
	 * preview. One OutOfMemoryError triggers a single retry.
	 */
	private void doAfterPhotoTaken(byte[] data, Camera camera) {
		mCameraFrozen = true; // freeze camera
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// First estimate gives one subsampling step per whole megabyte of JPEG: 2.5 MB gives 2,
		// and anything under 2 MB stays 1.
		int sampleSize = data.length / 1024 / 1024;
		if (sampleSize <= 1) {
			sampleSize = 1;
		}
		opt.inSampleSize = sampleSize;
		opt.inPurgeable = true;
		opt.inScaled = true;
		Bitmap scaleB = null;
		Bitmap toRecycle = null;
		try {
			BitmapFactory.Options scaleOpt = new BitmapFactory.Options();
			// Reads only width and height into scaleOpt; with this flag the decode returns no
			// bitmap, so the recycle below is guarded.
			scaleOpt.inJustDecodeBounds = true;
			scaleB = BitmapFactory.decodeByteArray(data, 0,
					data.length, scaleOpt);

			final int maxSize = 1280;
			// Only a capture with a side above 1280 takes this path, and the byte-size estimate is
			// replaced by the pixel ratio.
			if (scaleOpt.outHeight > maxSize || scaleOpt.outWidth > maxSize) {
				// Integer ratios: a 3264x2448 capture gives w=2 and h=1, so it is sampled by 2 to
				// 1632x1224. A 1300-pixel side gives 1, which the else below keeps as 1.
				int h = scaleOpt.outHeight / maxSize;
				int w = scaleOpt.outWidth / maxSize;
				sampleSize = (h > w) ? h : w;

				if (sampleSize > 1) {
					opt.inSampleSize = sampleSize;
				} else {
					opt.inSampleSize = 1;
				}
				if (scaleB != null) {
					scaleB.recycle();
				}

				Bitmap toScaleBigPhoto = BitmapFactory.decodeByteArray(data, 0,
						data.length, opt);
				int nw, nh;
				nw = toScaleBigPhoto.getWidth();
				nh = toScaleBigPhoto.getHeight();
				// Scales the longer side to exactly 1280 and keeps the aspect ratio: 1632x1224
				// gives nh = 1280 * 0.75 = 960, so 1280x960.
				if (nw > nh) {
					nh = (int) (maxSize * ((float) nh / nw));
					nw = maxSize;
				} else {
					nw = (int) (maxSize * ((float) nw / nh));
					nh = maxSize;
				}
				currentBigPhoto = Bitmap.createScaledBitmap(
						toScaleBigPhoto, nw, nh, true);
				toScaleBigPhoto.recycle();
			} else {
				currentBigPhoto = BitmapFactory.decodeByteArray(data, 0,
						data.length, opt);
			}
			// Angles 76 to 104 turn the photo by 180, angles 246 to 319 leave it as is, and every
			// other value is turned by 90. That includes -1, the listener's unknown angle, and the
			// starting value 0.
			if (orientation > 75 && orientation < 105) {
				mImage.setScaleType(ScaleType.CENTER_INSIDE);
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				// Keeps the unturned source so the OutOfMemoryError handler can also free it if
				// createBitmap fails.
				toRecycle = currentBigPhoto;
				currentBigPhoto = Bitmap.createBitmap(
						currentBigPhoto, 0, 0, currentBigPhoto.getWidth(),
						currentBigPhoto.getHeight(), matrix, true);
				toRecycle.recycle();
			} else if (orientation > 245 && orientation < 320) {
				mImage.setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				mImage.setScaleType(ScaleType.FIT_XY);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				toRecycle = currentBigPhoto;
				currentBigPhoto = Bitmap.createBitmap(
						currentBigPhoto, 0, 0, currentBigPhoto.getWidth(),
						currentBigPhoto.getHeight(), matrix, true);
				toRecycle.recycle();
			}
			mImage.setScaleType(ScaleType.FIT_CENTER);

			// the shorter side of the preview photo becomes 640
			int nw, nh;
			// Multiplying before dividing keeps precision in integer math: a 960x1280 photo gives
			// nw=640 and nh = 640*1280/960 = 853.
			if (currentBigPhoto.getWidth() > currentBigPhoto.getHeight()) {
				nh = 640;
				nw = nh * currentBigPhoto.getWidth()
						/ currentBigPhoto.getHeight();
			} else {
				nw = 640;
				nh = nw * currentBigPhoto.getHeight()
						/ currentBigPhoto.getWidth();
			}
			// The last argument, false, skips filtering, so this downscale is fast but rougher.
			currentPhoto = Bitmap.createScaledBitmap(currentBigPhoto,
					nw, nh, false);

			// From API 14 on, there is no filter step: the 640 preview copy, not the 1280 bitmap,
			// is written at once. Below API 14 the preview is shown and the Next button saves.
			if (android.os.Build.VERSION.SDK_INT >= 14) {

				Bitmap toSave = currentPhoto;

				// createScaledBitmap can return its source when the size already matches, so the
				// guard keeps the bitmap about to be written alive.
				if (currentBigPhoto != currentPhoto)
					currentBigPhoto.recycle();

				if (!new File(mainPath + "/starpin").exists())
					new File(mainPath + "/starpin").mkdir();
				try {

					// The millisecond time names both files, so each capture gets its own pic_ and
					// pic_thumb_ pair.
					Calendar cal = Calendar.getInstance();
					long time = cal.getTimeInMillis();

					FileOutputStream fos = new FileOutputStream(new File(
							mainPath + "/starpin/pic_" + time + ".jpg"));

					// pic_ is written at quality 66 and the thumb at 33; photoUrl points at the
					// thumb.
					toSave.compress(CompressFormat.JPEG, 66, fos);
					fos.close();

					photoUrl = mainPath + "/starpin/pic_thumb_" + time
							+ ".jpg";

					FileOutputStream fos1 = new FileOutputStream(new File(
							mainPath + "/starpin/pic_thumb_" + time + ".jpg"));

					toSave.compress(CompressFormat.JPEG, 33, fos1);
					fos1.close();

				} catch (IOException e) {
					e.printStackTrace();
					// Not written, or not in full: there is no photo to hand on.
					photoUrl = null;
					Toast.makeText(this, R.string.error_save_photo, Toast.LENGTH_LONG).show();
				}

				// Freed whether or not the write worked.
				toSave.recycle();

				// go to share activity
				if (photoUrl != null && ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(this, ImageEffects.class);
					intent.putExtra("URL", photoUrl);
					((TabActivityGroup) ownActivity.getParent()).push(
							"Share", intent);
				}

			} else {
				// View changes are posted to run on the UI thread through mBackground's queue.
				// Removing mPreviewView detaches the live preview until removePreview adds it
				// back.
				mImage.setImageBitmap(currentPhoto);
				mBackground.post(new Runnable() {

					@Override
					public void run() {
						mBackground.removeView(mPreviewView);
						mImage.setVisibility(View.VISIBLE);
						rotateBtn.setVisibility(View.GONE);
						flashBtn.setVisibility(View.GONE);
						buttonNext.setVisibility(View.VISIBLE);
						photoLayout.setVisibility(View.VISIBLE);
						cameraLayout.setVisibility(View.INVISIBLE);
						topLayout.setVisibility(View.GONE);
					}
				});
			}
		} catch (OutOfMemoryError e) {
			// data still holds the original JPEG bytes, so a retry starts again from the full
			// decode.
			e.printStackTrace();
			LogUtil.logE(data.length + "");
			mImage.setImageBitmap(null);
			if (toRecycle != null)
				toRecycle.recycle();
			if (currentBigPhoto != null)
				currentBigPhoto.recycle();
			currentBigPhoto = null;
			// Emptying the image cache frees memory before the single retry.
			ImageManager.getInstance().clearLruCache();
			// Tried once more with the cache cleared; if memory stays short, the photo is dropped.
			if (!retryingPhoto) {
				retryingPhoto = true;
				doAfterPhotoTaken(data, camera);
				retryingPhoto = false;
			} else {
				Toast.makeText(this, R.string.error_save_photo, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Returns from the shown-photo state to live capture and re-enables the capture button.
	 * Callers must hold a photo, because currentBigPhoto and currentPhoto are used without a null
	 * check.
	 */
	private void removePreview() {

		mImage.setVisibility(View.GONE);
		try {
			// addView throws when the view already has a parent; that is swallowed, so a preview
			// that is still attached stays as it is.
			mBackground.addView(mPreviewView, 0);
		} catch (Exception e) {

		}

		rotateBtn.setVisibility(View.VISIBLE);
		flashBtn.setVisibility(View.VISIBLE);

		effects.setVisibility(View.GONE);

		buttonNext.setVisibility(View.GONE);
		photoLayout.setVisibility(View.INVISIBLE);
		cameraLayout.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);

		currentBigPhoto.recycle();
		currentBigPhoto = null;
		captureButton.setClickable(true);
		currentPhoto.recycle();
		currentPhoto = null;
		// The next photo starts without a filter, as its preview shows it.
		currentFilter = FilterType.NORMAL;

		mCameraFrozen = false;

		// Frees the filtered bitmap the image view still shows. If that is currentPhoto, already
		// recycled above, recycling it again does nothing.
		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		if (toRecycle != null) {
			Log.i("", "recycle");
			toRecycle.getBitmap().recycle();
		}

	}

	/**
	 * Ignored while the bar is sliding. Otherwise it swaps the photo preview for the record view
	 * and slides the bar to the video end.
	 */
	private void changeToRecord() {

		if (!progressBarFrozen) {

			cameraType = CameraType.VIDEO;
			captureButton.setVisibility(View.GONE);
			captureMovieButton.setVisibility(View.VISIBLE);

			// Removed before changeRecordView opens the camera again; getCameraInstance releases
			// the old one first.
			mBackground.removeView(mPreviewView);
			changeRecordView();

			new ProgressBarAnimation().execute(ProgressBarAnimation.CHANGE_TO_RECORD);
		}

	}

	/**
	 * Reverse of changeToRecord: it replaces the record view with a new photo preview on the
	 * current camera id and slides the bar to 0.
	 */
	private void changeToPhoto() {
		if (!progressBarFrozen) {

			cameraType = CameraType.PHOTO;
			captureButton.setVisibility(View.VISIBLE);
			captureMovieButton.setVisibility(View.GONE);

			rotateBtn.setVisibility(View.VISIBLE);

			mBackground.removeView(mRecordView);
			camera = getCameraInstance(currentCameraId);
			mPreviewView = new CameraPreview(this, camera);
			mBackground.addView(mPreviewView, 0);
			new ProgressBarAnimation()
					.execute(ProgressBarAnimation.CHANGE_TO_PHOTO);

		}
	}

	/**
	 * Slides cameraTypeBar one step at a time toward the target value. The background loop
	 * publishes a step about every 2 ms, and onProgressUpdate applies it on the UI thread: going
	 * from 30 to 100 takes 70 steps.
	 */
	public class ProgressBarAnimation extends AsyncTask<Integer, Void, Void> {

		public static final int CHANGE_TO_RECORD = 100;
		public static final int CHANGE_TO_PHOTO = 0;

		int addValue;

		@Override
		protected Void doInBackground(Integer... progress) {
			// The target sets the direction: 100 counts up and 0 counts down.
			addValue = (progress[0] == CHANGE_TO_RECORD) ? 1 : -1;

			// Set before the loop and cleared after it, so mode switches are refused for the whole
			// slide.
			progressBarFrozen = true;

			while (cameraTypeBar.getProgress() != progress[0]) {
				publishProgress();
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			progressBarFrozen = false;

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			cameraTypeBar.incrementProgressBy(addValue);

		}
	}

	/**
	 * Wires every button for the current views. onResumeCamera calls it on each resume, so every
	 * listener is created again and its own state, such as the flash mode, starts over.
	 */
	private void addCallbacks() {

		captureButton = (ImageButton) findViewById(R.id.button_freeze);

		// Without a photo preview view the capture button is disabled. In video mode a preview
		// view left from earlier photo use still counts.
		if (mPreviewView == null) {
			captureButton.setEnabled(false);
		} else {
			captureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					vibrate();
					// Autofocus runs first and the picture is taken inside its callback whether
					// focus succeeded or not. The button stays unclickable until removePreview
					// turns it back on.
					if (!mCameraFrozen) {
						captureButton.setClickable(false);
						mPreviewView.mCamera
								.autoFocus(new AutoFocusCallback() {

									@Override
									public void onAutoFocus(boolean success,
											Camera camera) {
										Log.i("focus", "focus");
										// takePicture returns before the JPEG arrives, so this
										// dialog is dismissed almost as soon as it is shown.
										ProgressDialog cameraWaitDialog = ProgressDialog
												.show(CameraActivity.this, "",
														"Saving...", true);

										// get an image from the camera
										mPreviewView.mCamera.takePicture(
												new ShutterCallback() {

													@Override
													public void onShutter() {
														AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
														mgr.playSoundEffect(AudioManager.FLAG_PLAY_SOUND);
													}
												}, null, mPicture);

										cameraWaitDialog.dismiss();
									}
								});

					} else if (currentBigPhoto != null) {
						// A shown photo is dropped. With no camera, mCameraFrozen only blocks
						// capture.
						removePreview();
					}

				}
			});
		}
		captureMovieButton
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
					    // Both API branches run the same steps. The first click hides the top
					    // icons and mode controls, gives the timer the icon orientation and starts
					    // recording; the next click restores the top icons and stops recording.
					    if (Build.VERSION.SDK_INT > 10) {
					        //SDK_INT is 11 (HONEYCOMB) or above.
					        
							if (!mCameraFrozen) {
	
								hideTopIcons();
								recordImage.setVisibility(View.GONE);
								timer.setRotationType(setType);
								cameraImage.setVisibility(View.GONE);
								cameraTypeBar.setVisibility(View.GONE);
								mRecordView.startRecording();
								captureMovieButton.setImageResource(R.drawable.icon_camera_record_on);
								mCameraFrozen = true;
	
							} else {
	
								// stop recording
								showTopIcons();
	
								mRecordView.userStopRecording();
								captureMovieButton.setImageResource(R.drawable.icon_camera_record_off);
							}
							
					    }
					    else {
					        // SDK_INT is lower than 11 (HONEYCOMB).
					    	
							if (!mCameraFrozen) {
	
								hideTopIcons();
								recordImage.setVisibility(View.GONE);
								timer.setRotationType(setType);
								cameraImage.setVisibility(View.GONE);
								cameraTypeBar.setVisibility(View.GONE);
								mRecordView.startRecording();
								captureMovieButton.setImageResource(R.drawable.icon_camera_record_on);
								mCameraFrozen = true;
	
							} else {
	
								// stop recording
								showTopIcons();
	
								mRecordView.userStopRecording();
								captureMovieButton.setImageResource(R.drawable.icon_camera_record_off);
							}
					    }
					}
				});

		cameraTypeBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					int previousProgress;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Releasing the bar past 25 in photo mode switches to video, and releasing
						// below 75 in video mode switches back. A release at 40 in photo mode
						// records and slides to 100; a release at 10 changes nothing.
						int progress = seekBar.getProgress();
						if (progress > 25 && cameraType == CameraType.PHOTO) {
							changeToRecord();

						} else if (progress < 75 && cameraType == CameraType.VIDEO) {
							changeToPhoto();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						previousProgress = seekBar.getProgress();
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

					}
				});
		// Starts at the photo end. In video mode, the value that onResumeCamera posts replaces
		// this one afterwards.
		cameraTypeBar.setProgress(0);

		flashBtn = (ImageButton) findViewById(R.id.button_flash);

		// Flash is wired only when the device reports a flash; otherwise the button is hidden.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			// Flash exists
			flashBtn.setOnClickListener(new OnClickListener() {

				// Starts at OFF each time addCallbacks runs. Clicks cycle OFF to torch, torch to
				// auto, and auto to off.
				LightType type = LightType.OFF;

				@Override
				public void onClick(View v) {
					Parameters params = camera.getParameters();
					int rotate = 0;
					if (type == LightType.OFF) {
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);

						type = LightType.ON;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.icon_10_device_access_flash_on));
					} else if (type == LightType.ON) {

						params.setFlashMode(Parameters.FLASH_MODE_AUTO);
						type = LightType.AUTO;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.icon_10_device_access_flash_automatic));
					} else if (type == LightType.AUTO) {

						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						type = LightType.OFF;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.icon_10_device_access_flash_off));
					}

					// setImageBitmap put back an upright icon, so it is turned to match setType:
					// -90 for HORIZONTAL_REVERSED, 90 for HORIZONTAL, 180 for PORTRAIT_REVERSED
					// and 0 for PORTRAIT.
					if (setType == RotationType.HORIZONTAL_REVERSED) {
						rotate = -90;
					} else if (setType == RotationType.HORIZONTAL) {
						rotate = 90;
					} else if (setType == RotationType.PORTRAIT_REVERSED) {
						rotate = 180;
					}
					rotateButton(flashBtn, rotate);
					camera.setParameters(params);

				}
			});
		} else {

			flashBtn.setVisibility(View.GONE);
		}

		rotateBtn = (ImageButton) findViewById(R.id.button_rotate);

		// onResumeCamera sets numberOfCameras before this runs; below API 9 it stays 0, so the
		// switch button is hidden.
		if (numberOfCameras > 1) {
			rotateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					releaseCameraAndPreview();
					if (cameraType == CameraType.PHOTO) {
						Camera previousCamera = mPreviewView.mCamera;
					} else if (cameraType == CameraType.VIDEO) {
					}
					// Toggles between the back and front ids found by onResumeCamera: with back 0
					// and front 1, the id goes 0 to 1 to 0.
					currentCameraId = (currentCameraId == defaultCameraId) ? frontCameraId
							: defaultCameraId;

					Camera c = getCameraInstance(currentCameraId);
					camera = c;
					if (cameraType == CameraType.PHOTO) {
						if (mPreviewView != null) {
							// The new camera goes to whichever view is live for the current mode.
							mPreviewView.switchCamera(c);
						}
					} else {
						if (mRecordView != null) {
							mRecordView.switchCamera(c);
						}
					}

				}
			});
		} else {
			rotateBtn.setVisibility(View.GONE);
		}

		// Each filter button shows a filtered copy of currentPhoto through changePhoto and records
		// the choice for savePhoto. Because the source stays unfiltered, filters replace one
		// another instead of stacking. Normal shows currentPhoto itself.
		ImageButton normalBtn = (ImageButton) findViewById(R.id.button_normal);
		normalBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(currentPhoto);
				currentFilter = FilterType.NORMAL;

				vibrate();
				Toast.makeText(getApplicationContext(), "normal", 1000).show();
			}
		});

		ImageButton lomoBtn = (ImageButton) findViewById(R.id.lomo_filter);

		lomoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.changeToLomo(currentPhoto,
						CameraActivity.this));
				currentFilter = FilterType.LOMO;

				vibrate();
				Toast.makeText(getApplicationContext(), "lomo", 1000).show();
			}
		});

		ImageButton starkBtn = (ImageButton) findViewById(R.id.stark_filter);
		starkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.stark(currentPhoto,
						CameraActivity.this));
				currentFilter = FilterType.STARK;

				vibrate();
				Toast.makeText(getApplicationContext(), "stark", 1000).show();
			}
		});

		ImageButton vintageBtn = (ImageButton) findViewById(R.id.vintage_filter);
		vintageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.vintage(currentPhoto,
						CameraActivity.this));
				currentFilter = FilterType.VINTAGE;

				vibrate();
				Toast.makeText(getApplicationContext(), "wintycz", 1000).show();
			}
		});

		ImageButton wornBtn = (ImageButton) findViewById(R.id.worn_filter);
		wornBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.worn(currentPhoto, CameraActivity.this));
				currentFilter = FilterType.WORN;

				vibrate();
				Toast.makeText(getApplicationContext(), "worn", 1000).show();
			}
		});

		buttonNext = (Button) findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Writes the full-size photo with the chosen filter, then hands on the thumbnail
				// path once removePreview has brought back the camera.
				savePhoto();
				// savePhoto recycled the shown photo, so the live preview comes back in any case.
				removePreview();

				if (photoUrl != null && ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(CameraActivity.this,
							PlacesListActivity.class);
					intent.putExtra("URL", photoUrl);

					((TabActivityGroup) ownActivity.getParent()).push("Share",
							intent);
				}

			}
		});

		ImageButton tintBtn = (ImageButton) findViewById(R.id.tint_filter);
		tintBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.tintImage(currentPhoto, 40));
				currentFilter = FilterType.TINT;

				vibrate();
				Toast.makeText(getApplicationContext(), "tint", 1000).show();
			}
		});

		ImageButton boostRedBtn = (ImageButton) findViewById(R.id.boost_red_filter);
		boostRedBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.boost(currentPhoto, 1, 0.5f));
				currentFilter = FilterType.RED_BOOST;

				vibrate();
				Toast.makeText(getApplicationContext(), "boost red", 1000)
						.show();
			}
		});

		ImageButton boostBlueBtn = (ImageButton) findViewById(R.id.boost_blue_filter);
		boostBlueBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.boost(currentPhoto, 3, 0.5f));
				currentFilter = FilterType.BLUE_BOOST;

				vibrate();
				Toast.makeText(getApplicationContext(), "blue boost", 1000)
						.show();
			}
		});

		ImageButton sunnysideBtn = (ImageButton) findViewById(R.id.sunnyside_filter);
		sunnysideBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.sunnyside(CameraActivity.this,
						currentPhoto));
				currentFilter = FilterType.SUNNYSIDE;

				vibrate();
				Toast.makeText(getApplicationContext(), "sunnyside", 1000)
						.show();

			}
		});

		// With no photo held, the screen closes. Otherwise the photo is dropped, the camera
		// released, and onResumeCamera reopens the camera and wires every listener again.
		buttonClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentBigPhoto == null) {
					finish();
				} else {
					removePreview();
					camera.release();
					onResumeCamera();

				}
			}
		});

		// Like buttonClose, but it only drops the photo and keeps the open camera.
		buttonCloseTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentBigPhoto == null) {
					finish();
				} else {
					removePreview();
				}
			}
		});

		buttonGallery = (ImageButton) findViewById(R.id.button_gallery);
		buttonGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// without external storage the picker has no file to crop into, and its result
				// reads that file
				Uri output = getTempUri();
				if (output == null) {
					Toast.makeText(CameraActivity.this, R.string.error_open_photo, Toast.LENGTH_LONG).show();
					return;
				}

				// Asks the picker to crop and write a JPEG into output instead of returning data;
				// onActivityResult later reads that same file by path.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				intent.setType("image/*");

				intent.putExtra("crop", "true");
				intent.putExtra("scale", 1);
				intent.putExtra("return-data", false);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", false);

				startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);

			}
		});

		// Tapping a mode label switches modes directly, without dragging the bar.
		photoClickArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cameraType != CameraType.PHOTO) {
					changeToPhoto();
				}

			}
		});

		videoClickArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cameraType != CameraType.VIDEO) {
					changeToRecord();
				}

			}
		});
	}

	/**
	 * Shows bm and frees the bitmap shown before, unless that is currentPhoto, the source every
	 * filter needs. Picking lomo and then stark frees the lomo copy; picking normal then frees the
	 * stark copy.
	 */
	private void changePhoto(Bitmap bm) {
		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		mImage.setImageBitmap(bm);
		if (toRecycle != null && toRecycle.getBitmap() != currentPhoto)
			toRecycle.getBitmap().recycle();
	}

	private void hideTopIcons() {
		flashBtn.setVisibility(View.GONE);
		rotateBtn.setVisibility(View.GONE);
		buttonCloseTop.setVisibility(View.GONE);
	}

	private void showTopIcons() {
		flashBtn.setVisibility(View.VISIBLE);
		rotateBtn.setVisibility(View.VISIBLE);
		buttonCloseTop.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; a window feature requested after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		cameraType = CameraType.PHOTO;

		setContentView(R.layout.camera);

		ownActivity = this;

		iv = (ImageView) findViewById(R.id.modif);
		mBackground = (RelativeLayout) findViewById(R.id.camera_preview);

		// Maps the angle into four bands and turns every icon by the difference from setType. From
		// PORTRAIT, 90 falls in 46 to 134, so the icons turn -90 and setType becomes
		// HORIZONTAL_REVERSED. Values 45, 135, 225 to 235 and 315 match no band; -1 passes the
		// under-45 test and counts as portrait.
		orientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int _orientation) {

				orientation = _orientation;

				// Below API 11 in video mode, icons are not turned, but the angle is still stored.
				if (cameraType == CameraType.VIDEO
						&& android.os.Build.VERSION.SDK_INT < 11)
					return;

				if (orientation > 45 && orientation < 135
						&& setType != RotationType.HORIZONTAL_REVERSED) {
					int rotate = 0;
					if (setType == RotationType.PORTRAIT) {
						rotate = -90;
					} else if (setType == RotationType.HORIZONTAL) {
						rotate = 180;
					} else if (setType == RotationType.PORTRAIT_REVERSED) {
						rotate = 90;
					}
					// rotateAllButtons turns the icons as they are now, so the delta must be
					// measured from setType, not taken as an absolute angle.
					rotateAllButtons(rotate);
					

					setType = RotationType.HORIZONTAL_REVERSED;
				} else if (orientation > 135 && orientation < 225
						&& setType != RotationType.PORTRAIT_REVERSED) {
					int rotate = 0;
					if (setType == RotationType.PORTRAIT) {
						rotate = 180;
					} else if (setType == RotationType.HORIZONTAL) {
						rotate = 90;
					} else if (setType == RotationType.HORIZONTAL_REVERSED) {
						rotate = -90;
					}
					rotateAllButtons(rotate);
				
					setType = RotationType.PORTRAIT_REVERSED;
				} else if (orientation > 235 && orientation < 315
						&& setType != RotationType.HORIZONTAL) {
					int rotate = 0;
					if (setType == RotationType.PORTRAIT) {
						rotate = 90;
					} else if (setType == RotationType.PORTRAIT_REVERSED) {
						rotate = -90;
					} else if (setType == RotationType.HORIZONTAL_REVERSED) {
						rotate = 180;
					}
					rotateAllButtons(rotate);				

					setType = RotationType.HORIZONTAL;
				} else if ((orientation > 315 || orientation < 45)
						&& setType != RotationType.PORTRAIT) {
					int rotate = 0;
					if (setType == RotationType.HORIZONTAL_REVERSED) {
						rotate = 90;
					} else if (setType == RotationType.HORIZONTAL) {
						rotate = -90;
					} else if (setType == RotationType.PORTRAIT_REVERSED) {
						rotate = 180;
					}
					rotateAllButtons(rotate);
					
					setType = RotationType.PORTRAIT;
				}
				if (cameraType == CameraType.VIDEO)
					mRecordView.setRotationType(setType);
			}

		};
		orientationListener.enable();

		captureMovieButton = (ImageButton) findViewById(R.id.button_record_freeze);
		cameraImage = (ImageButton) findViewById(R.id.camera_icon_camera);
		recordImage = (ImageButton) findViewById(R.id.camera_icon_video);
		cameraTypeBar = (SeekBar) findViewById(R.id.button_record);
		cameraChoose = (LinearLayout) findViewById(R.id.camera_ll_camera_choose);
		separatorRotate = findViewById(R.id.camera_separator_top_rotate);
		separatorFlash = findViewById(R.id.camera_separator_top_flash);

		// Camera selection needs API 9 calls, so the chooser is hidden below it.
		if (Build.VERSION.SDK_INT < 9) {
			cameraChoose.setVisibility(View.GONE);
		}
		// The bar's position is not restored from saved state; onResumeCamera sets it from
		// cameraType.
		cameraTypeBar.setSaveEnabled(false);

		timer = (TimerView) findViewById(R.id.record_timer);

		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mImage = (ImageView) findViewById(R.id.image_preview);
		mBackground = (RelativeLayout) findViewById(R.id.camera_preview);
		photoLayout = findViewById(R.id.photo_menu);
		cameraLayout = findViewById(R.id.camera_menu);
		captureButton = (ImageButton) findViewById(R.id.button_freeze);

		buttonCloseTop = (ImageButton) findViewById(R.id.button_close_top);
		effects = (LinearLayout) findViewById(R.id.filter_menu);

		mainPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		buttonClose = (Button) findViewById(R.id.button_reject);

		topLayout = findViewById(R.id.top_menu);

		photoClickArea = findViewById(R.id.camera_photo_clickarea);
		videoClickArea = findViewById(R.id.camera_video_clickarea);

		// Flurry

		FlurryAgent.onPageView();
		FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * Turns the seven control icons by the same delta.
	 */
	private void rotateAllButtons(int rotation) {
		rotateButton(flashBtn,rotation);
		rotateButton(buttonCloseTop,rotation);
		rotateButton(rotateBtn,rotation);
		rotateButton(recordImage,rotation);
		rotateButton(cameraImage,rotation);
		rotateButton(captureButton,rotation);
		rotateButton(captureMovieButton,rotation);
	}

	/**
	 * Replaces the shown bitmap with a turned copy, so repeated calls add up; that is why callers
	 * pass differences. The view's drawable must be a BitmapDrawable, and a 90 turn swaps width
	 * and height.
	 */
	private void rotateButton(ImageView iv, int rotation) {

		BitmapDrawable drawable  = (BitmapDrawable) iv.getDrawable();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap source = drawable.getBitmap();
		Bitmap rotated = Bitmap
				.createBitmap(
						source,
						0, 0,
						source.getWidth(),
						source.getHeight(),
						matrix, true);
		iv.setImageBitmap(rotated);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera and views are rebuilt on every resume, because onPause releases the camera.
		onResumeCamera();
	}

	/**
	 * Detaches the camera from both views before releasing it, so neither view keeps a released
	 * camera, and clears the field.
	 */
	private void releaseCameraAndPreview() {
		if (mPreviewView != null) {
			mPreviewView.setCamera(null);
		}
		if (mRecordView != null) {
			mRecordView.camera = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	@SuppressWarnings("unused")
	private boolean safeCameraOpen(int id) {
		boolean qOpened = false;

		try {
			releaseCameraAndPreview();
			camera = Camera.open(id);
			if (camera != null) {
				qOpened = true;
			} else {
				qOpened = false;
			}
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			e.printStackTrace();
		}

		return qOpened;
	}

	/**
	 * Removes both views and opens camera 0 only to test that a camera exists. If none opens,
	 * mCameraFrozen blocks capture. It then finds the camera ids, rebuilds the view for
	 * cameraType, resets the bar and rewires the listeners.
	 */
	private void onResumeCamera() {
		try {
			if (mPreviewView != null) {
				mBackground.removeView(mPreviewView);
			}
		} catch (Exception e) {
		}

		try {
			if (mRecordView != null) {
				mBackground.removeView(mRecordView);
			}
		} catch (Exception e) {
		}

		// On success this camera is released again by the getCameraInstance inside
		// changeCameraView or changeRecordView.
		Camera c = getCameraInstance(0);

		if (c != null) {
			camera = c;
			mCameraFrozen = false;
		} else {
			Toast.makeText(this, "Camera is not available.", 100).show();
			mCameraFrozen = true;
		}

		if (Build.VERSION.SDK_INT > 8) {
			numberOfCameras = Camera.getNumberOfCameras();
			// From API 9 on, every resume starts again on camera 0.
			currentCameraId = 0;

			// search for the back and front facing cameras
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			// When several cameras face the same way, the last one wins. Without a front camera,
			// frontCameraId stays at its earlier value.
			for (int i = 0; i < numberOfCameras; i++) {
				// When several cameras face the same way, the last one wins. Without a front
				// camera, frontCameraId keeps its earlier value.
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					defaultCameraId = i;
				} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraId = i;
				}

			}
		} else {
			defaultCameraId = 0;
			frontCameraId = 0;
		}

		if (cameraType == CameraType.PHOTO) {
			changeCameraView();
			// Posted, so it runs after addCallbacks, whose setProgress(0) it follows. In video
			// mode that leaves the bar at 100.
			cameraTypeBar.post(new Runnable() {

				@Override
				public void run() {
					cameraTypeBar.setProgress(0);

				}
			});
		} else if (cameraType == CameraType.VIDEO) {
			changeRecordView();
			cameraTypeBar.post(new Runnable() {

				@Override
				public void run() {
					cameraTypeBar.setProgress(100);

				}
			});
		}

		addCallbacks();
	}

	/**
	 * Index 0 places the preview under the overlay controls, which are later children of
	 * mBackground.
	 */
	private void addCameraView() {
		camera = getCameraInstance(currentCameraId);
		mPreviewView = new CameraPreview(this, camera);
		mBackground.addView(mPreviewView, 0);
	}

	/**
	 * Builds the record view on the current camera. When recording finishes with a tab parent, it
	 * pushes VideoPlayerActivity with the last recorded URI and shows the mode controls again.
	 */
	private void addRecordView() {
		camera = getCameraInstance(currentCameraId);

		mRecordView = new RecordPreview(ownActivity, camera);

		mRecordView
				.setOnRecordfinishedListener(new OnRecordfinishedListener() {

					@Override
					public void onRecordFinished() {
						if (ownActivity.getParent() instanceof TabActivityGroup) {
							Intent intent = new Intent(CameraActivity.this,
									VideoPlayerActivity.class);
							intent.putExtra("video_uri",
									mRecordView.getLastUri());
							((TabActivityGroup) ownActivity.getParent()).push(
									"Share", intent);
							
							recordImage.setVisibility(View.VISIBLE);
							cameraImage.setVisibility(View.VISIBLE);
							cameraTypeBar.setVisibility(View.VISIBLE);
							topLayout.setVisibility(View.VISIBLE);

						}

					}
				});
		mBackground.addView(mRecordView, 0);
	}

	/**
	 * Sets photo mode and builds the preview through addCameraView.
	 */
	private void changeCameraView() {
		cameraType = CameraType.PHOTO;
		camera = getCameraInstance(currentCameraId);
		addCameraView();

	}

	/**
	 * Below API 11, on a device whose model name contains the checked string, it turns the icons
	 * as if the angle were 270. Only the 236 to 314 band can then match, so from PORTRAIT the
	 * icons turn 90 and setType becomes HORIZONTAL; if it is already HORIZONTAL, nothing turns.
	 */
	private void changeRecordView() {
		cameraType = CameraType.VIDEO;

			if(Build.VERSION.SDK_INT < 11 && Build.MODEL.contains("I9000")){
			int rotate = 0;
			int _orientation = 270;
			
			if (_orientation > 45 && _orientation < 135
					&& setType != RotationType.HORIZONTAL_REVERSED) {

				if (setType == RotationType.PORTRAIT) {
					rotate = -90;
				} else if (setType == RotationType.HORIZONTAL) {
					rotate = 180;
				} else if (setType == RotationType.PORTRAIT_REVERSED) {
					rotate = 90;
				}
				rotateAllButtons(rotate);

				setType = RotationType.HORIZONTAL_REVERSED;
			} else if (_orientation > 135 && _orientation < 225
					&& setType != RotationType.PORTRAIT_REVERSED) {

				if (setType == RotationType.PORTRAIT) {
					rotate = 180;
				} else if (setType == RotationType.HORIZONTAL) {
					rotate = 90;
				} else if (setType == RotationType.HORIZONTAL_REVERSED) {
					rotate = -90;
				}
				rotateAllButtons(rotate);

				setType = RotationType.PORTRAIT_REVERSED;
			} else if (_orientation > 235 && _orientation < 315
					&& setType != RotationType.HORIZONTAL) {

				if (setType == RotationType.PORTRAIT) {
					rotate = 90;
				} else if (setType == RotationType.PORTRAIT_REVERSED) {
					rotate = -90;
				} else if (setType == RotationType.HORIZONTAL_REVERSED) {
					rotate = 180;
				}
				rotateAllButtons(rotate);

				setType = RotationType.HORIZONTAL;
			} else if ((_orientation > 315 || _orientation < 45)
					&& setType != RotationType.PORTRAIT) {

				if (setType == RotationType.HORIZONTAL_REVERSED) {
					rotate = 90;
				} else if (setType == RotationType.HORIZONTAL) {
					rotate = -90;
				} else if (setType == RotationType.PORTRAIT_REVERSED) {
					rotate = 180;
				}
				
				rotateAllButtons(rotate);

				setType = RotationType.PORTRAIT;
			}

		}

		camera = getCameraInstance(currentCameraId);
		addRecordView(); // go to record screen
		// The timer is set after addRecordView has created mRecordView.
		mRecordView.setTimer(timer);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// mPreviewView must exist here; the camera is detached from it before release so the
		// preview stops using it.
		mPreviewView.setCamera(null);
		if (camera != null)
			camera.release();
	}

	/**
	 * A 25 ms pulse; it does nothing until onCreate has set mVibrator.
	 */
	public static void vibrate() {
		if (mVibrator != null) {
			mVibrator.vibrate(25);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Releases the open camera first, so only one is held. Below API 8 it opens the default camera
	 * with a portrait parameter; API 8 opens the default camera with a 90-degree display; API 9
	 * and up open the given id, so id matters only there. Any exception gives null.
	 */
	public Camera getCameraInstance(int id) {
		Camera c = null;

		releaseCameraAndPreview();
		try {
			if (android.os.Build.VERSION.SDK_INT < 8) {
				c = Camera.open(); // attempt to get a Camera instance

				Parameters parameters = c.getParameters();
				parameters.set("orientation", "portrait");
				c.setParameters(parameters);

			} else {
				if (android.os.Build.VERSION.SDK_INT == 8) {
					c = Camera.open();
					c.setDisplayOrientation(90);

				} else {
					c = Camera.open(id);
					c.setDisplayOrientation(90);
				}
			}

		} catch (Exception e) {
			// Camera is not available (in use or does not exist)

			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Applies the chosen filter to the full-size photo and writes pic_ at quality 100 and
	 * pic_thumb_ at 66. photoUrl points at the thumb, or is null when the files could not be
	 * written. The full-size photo is recycled only when the filter produced a new bitmap.
	 * Without a filter, toSave is the same object and is recycled at the end.
	 */
	private void savePhoto() {
		Bitmap toSave = currentBigPhoto;
		boolean normal = false;
		// The preview copy is freed first to make room for filtering the full-size photo. The
		// guard covers the case where both fields hold the same bitmap.
		if (currentBigPhoto != currentPhoto)
			currentPhoto.recycle();
		if (currentFilter == FilterType.BLUE_BOOST) {
			toSave = CameraUtils.boost(currentBigPhoto, 3, 0.5f);
		} else if (currentFilter == FilterType.RED_BOOST) {
			toSave = CameraUtils.boost(currentBigPhoto, 1, 0.5f);
		} else if (currentFilter == FilterType.LOMO) {
			toSave = CameraUtils.changeToLomo(currentBigPhoto, CameraActivity.this);
		} else if (currentFilter == FilterType.STARK) {
			toSave = CameraUtils.stark(currentBigPhoto, CameraActivity.this);	
		} else if(currentFilter == FilterType.WORN) {
			toSave = CameraUtils.worn(currentBigPhoto, CameraActivity.this);	
		} else if(currentFilter == FilterType.VINTAGE) {
			toSave = CameraUtils.vintage(currentBigPhoto, CameraActivity.this);
		} else if (currentFilter == FilterType.TINT) {
			toSave = CameraUtils.tintImage(currentBigPhoto, 40);
		} else if (currentFilter == FilterType.SUNNYSIDE) {
			toSave = CameraUtils.sunnyside(CameraActivity.this, currentBigPhoto);
		} else {
			normal = true;
		}
		
		if(!normal)
			currentBigPhoto.recycle();

		// mkdir creates only this one folder, directly under the storage root.
		if(!new File(mainPath + "/starpin").exists())
			new File(mainPath + "/starpin").mkdir();
		try
		{

			Calendar cal = Calendar.getInstance();
			long time = cal.getTimeInMillis();

			// Same naming as doAfterPhotoTaken: the millisecond time shared by pic_ and
			// pic_thumb_.
			FileOutputStream fos = new FileOutputStream (new File (mainPath + "/starpin/pic_" + time + ".jpg"));

			toSave.compress(CompressFormat.JPEG, 100, fos);
			fos.close();

			photoUrl = mainPath + "/starpin/pic_thumb_" + time + ".jpg";

			FileOutputStream fos1 = new FileOutputStream (new File (mainPath + "/starpin/pic_thumb_" + time + ".jpg"));

			toSave.compress(CompressFormat.JPEG, 66, fos1);
			fos1.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Not written, or not in full: there is no photo to hand on.
			photoUrl = null;
			Toast.makeText(this, R.string.error_save_photo, Toast.LENGTH_LONG).show();
		}
		toSave.recycle();
	}

	private Uri getTempUri() {
		// null without external storage
		File file = getTempFile();
		// Returns null without external storage.
		return file == null ? null : Uri.fromFile(file);
	}

	private String getTempPath() {
		// Requires storage to be mounted, since getTempFile returns null otherwise. The fixed file
		// name makes this the same file that was handed to the picker.
		return getTempFile().getAbsolutePath();
	}

	/**
	 * Returns the fixed pic_gallery.jpg in the content folder, so each pick overwrites the last,
	 * or null when no card is mounted. A failed createNewFile only shows a toast and the file is
	 * still returned.
	 */
	private File getTempFile() {
		File file = null;

		if (SDCardUtil.isSDMounted()) {
			Calendar cal = Calendar.getInstance();
			long time = cal.getTimeInMillis();
			file = new File(SDCardUtil.getContentDir(this),
					"pic_gallery.jpg");
			try {
				file.createNewFile();
			} catch (IOException e) {
				Toast.makeText(this, "FILE TEMP LOCALIZED", Toast.LENGTH_LONG)
						.show();
			}
		}

		return file;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// A successful gallery pick with a tab parent pushes ImageEffects with the cropped file's
		// path.
		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == Activity.RESULT_OK
					&& ownActivity.getParent() instanceof TabActivityGroup) {
				Intent intent = new Intent(this, ImageEffects.class);
				intent.putExtra("URL", getTempPath());
				((TabActivityGroup) ownActivity.getParent()).push("Share",
						intent);
			}
			break;

		}

		// This block runs for every request after the switch. A successful pick matches neither
		// branch here, while a cancelled pick also shows the cancel toast.
		if (resultCode == Activity.RESULT_OK) {

			// A successful request 888 carries a video URI, whose path goes to VideoPlayerActivity
			// before the mode controls are shown again.
			if (requestCode == 888) {

				// video was saved
				uriVideo = imageReturnedIntent.getData();
				if (ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(this,
							VideoPlayerActivity.class);
					intent.putExtra("video_uri", uriVideo.getPath());
					((TabActivityGroup) ownActivity.getParent()).push("Share",
							intent);
					recordImage.setVisibility(View.VISIBLE);
					cameraImage.setVisibility(View.VISIBLE);
					cameraTypeBar.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);

				}
				Toast.makeText(this, uriVideo.getPath(), Toast.LENGTH_LONG)
						.show();
			}

		} else if (resultCode == Activity.RESULT_CANCELED) {
			uriVideo = null;
			Toast.makeText(this, "Cancelled!", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Stops the orientation listener that onCreate started, and recycles the photos and whatever
	 * the preview image still shows. Recycling a bitmap a second time does nothing, so overlap
	 * with earlier recycles is harmless.
	 */
	@Override
	protected void onDestroy() {
		orientationListener.disable();
		if (currentBigPhoto != null)
			currentBigPhoto.recycle();
		if (currentPhoto != null)
			currentPhoto.recycle();

		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		if (toRecycle != null) {
			Log.i("", "recycle");
			toRecycle.getBitmap().recycle();
		}

		super.onDestroy();
	}

}
