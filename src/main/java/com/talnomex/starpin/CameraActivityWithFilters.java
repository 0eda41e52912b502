/*
 * Runs a camera screen that shows a live preview, takes a photo or records a video, applies colour
 * filters to a photo and saves it to external storage, then pushes the saved path or video onto a
 * TabActivityGroup parent. onCreate finds the views and starts the orientation listener. Each
 * onResume goes through onResumeCamera, which opens the camera, looks up the camera ids, builds
 * the preview for the current mode and then wires every button in addCallbacks. A photo goes from
 * the capture button through autofocus, takePicture and mPicture to doAfterPhotoTaken, which keeps
 * a full-size bitmap and a half-size copy for display. The filter buttons work on the half-size
 * copy and savePhoto applies the same filter again to the full-size one. State shared across these
 * steps lives in mCameraFrozen, cameraType, setType, currentFilter and the two photo bitmaps, and
 * removePreview is what returns the screen to live preview.
 */
package com.talnomex.starpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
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
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.camera.CameraPreview;
import com.jalvito.camera.CameraUtils;
import com.jalvito.camera.RecordPreview;
import com.jalvito.camera.RecordPreview.OnRecordfinishedListener;
import com.jalvito.image.ImageManager;
import com.jalvito.util.LogUtil;
import com.jalvito.view.TimerView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

@SuppressLint("NewApi")
public class CameraActivityWithFilters extends Activity {

	/**
	 * Always this activity, set in onCreate; used to reach the TabActivityGroup parent that
	 * receives the Share screens.
	 */
	private Activity ownActivity;

	/**
	 * Set from the result of request code 888 in onActivityResult and cleared when any request is
	 * cancelled.
	 */
	private Uri uriVideo;

	/**
	 * True while a ProgressBarAnimation is moving the slider; changeToRecord and changeToPhoto do
	 * nothing while it is set, so a second mode switch cannot start before the slider arrives.
	 */
	boolean progressBarFrozen = false;

	/**
	 * Takes the place of the live preview while a captured or picked photo is shown.
	 */
	ImageView mImage;

	/**
	 * Container for the preview; previews are always added at index 0 so they sit under the other
	 * views.
	 */
	RelativeLayout mBackground;

	CameraPreview mPreviewView;

	/**
	 * Built on the first switch to video and kept for the rest of the activity, so later switches
	 * only add it back.
	 */
	RecordPreview mRecordView;

	/**
	 * Last camera opened by onResumeCamera or the rotate button; released in onPause and when
	 * buttonClose drops a shown photo.
	 */
	Camera camera;

	/**
	 * currentBigPhoto holds the full-size photo (a captured one is at most 1280 pixels on its
	 * longer side) and currentPhoto a smaller copy that is shown and filtered; both are null while
	 * no photo is shown, and the close buttons test currentBigPhoto for that.
	 */
	Bitmap currentPhoto, currentBigPhoto;

	Button buttonClose, buttonNext;

	ImageButton buttonGallery, cameraImage, recordImage, captureButton, captureMovieButton, flashBtn, rotateBtn;

	ImageButton buttonCloseTop;

	ProgressDialog progressDialog;

	static ImageView iv;

	/**
	 * Handed to the record view each time changeRecordView runs.
	 */
	TimerView timer;

	/**
	 * Row of filter buttons, visible only while a photo is shown.
	 */
	LinearLayout effects;

	/**
	 * Root of external storage; savePhoto writes into its starpin folder.
	 */
	String mainPath;

	/**
	 * Static so that the static vibrate() can reach it; it stays null until onCreate sets it.
	 */
	static Vibrator mVibrator;

	private LinearLayout cameraChoose;

	private View separatorRotate;

	private View separatorFlash;

	/**
	 * Request code for selecting an image from the gallery
	 */
	public static final int ACTIVITY_SELECT_IMAGE = 1;

	Intent ItemSelectorIntent;

	/**
	 * True while a photo is shown, while recording, or when no camera could be opened. The capture
	 * button takes a photo only when it is false and otherwise drops the shown photo; the record
	 * button starts recording when it is false and stops when it is true.
	 */
	boolean mCameraFrozen;

	/**
	 * Mode the screen is in; onResumeCamera rebuilds the preview that matches it.
	 */
	CameraType cameraType;

	/**
	 * Camera ids are filled in by onResumeCamera; the rotate button toggles currentCameraId
	 * between defaultCameraId and frontCameraId.
	 */
	int frontCameraId;

	int currentCameraId;

	int defaultCameraId;

	int numberOfCameras;

	/**
	 * Enabled in onCreate and disabled in onDestroy.
	 */
	OrientationEventListener orientationListener;

	View photoLayout, cameraLayout, topLayout, photoClickArea, videoClickArea;

	/**
	 * Mode slider: 0 is photo and 100 is video, matching the ProgressBarAnimation constants.
	 */
	SeekBar cameraTypeBar;

	/**
	 * Path of the second file savePhoto writes; null when the write failed.
	 */
	String photoUrl;

	/**
	 * Rotation the button icons have now. Each turn rotates the icons by the step from this value
	 * to the new one, so it must always match what the icons actually show.
	 */
	RotationType setType = RotationType.PORTRAIT;

	/**
	 * Last degree value from the orientation listener; doAfterPhotoTaken uses it to choose how to
	 * rotate the captured photo.
	 */
	int orientation;
	
	/**
	 * Filter last chosen for the shown photo, which savePhoto applies again to the full-size
	 * bitmap; null before any choice, and then treated like NORMAL.
	 */
	FilterType currentFilter;

	/** Set while doAfterPhotoTaken tries the same photo once more after running out of memory. */
	private boolean retryingPhoto;

	/**
	 * Moves the mode slider one step at a time to 0 or 100. The background loop asks for one step
	 * per pass and sleeps 2 ms, and each step is applied on the UI thread in onProgressUpdate. For
	 * example, going from 30 to CHANGE_TO_RECORD takes 70 steps of +1.
	 */
	public class ProgressBarAnimation extends AsyncTask<Integer, Void, Void> {

		public static final int CHANGE_TO_RECORD = 100;

		public static final int CHANGE_TO_PHOTO = 0;

		int addValue;

		/**
		 * Direction comes from the target: +1 toward 100 and -1 toward 0. From 40 toward
		 * CHANGE_TO_PHOTO the bar drops one step at a time until it reads 0.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			addValue = params[0] == CHANGE_TO_RECORD ? 1 : -1;

			progressBarFrozen = true;
			// The loop ends only when the bar equals the target, so the number of passes depends
			// on how quickly the UI thread handles the queued steps.
			while (cameraTypeBar.getProgress() != params[0]) {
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
		protected void onProgressUpdate(Void... values) {
			cameraTypeBar.incrementProgressBy(addValue);
		}
	}

	/**
	 * Opens the analytics session and records a page view each time the screen becomes visible;
	 * onStop closes the session.
	 */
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
	 * Receives the JPEG bytes from takePicture and passes them on unchanged.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			doAfterPhotoTaken(data, camera);
		}

	};

	/**
	 * Decodes the JPEG, keeps it at most 1280 pixels on its longer side, turns it according to the
	 * last orientation reading and stores it in currentBigPhoto. It then shows a half-size copy in
	 * currentPhoto and swaps the live preview for the photo menu on the UI thread. Sets
	 * mCameraFrozen first, so the capture button will drop this photo instead of taking another.
	 */
	private void doAfterPhotoTaken(byte[] data, Camera camera) {
		mCameraFrozen = true;

		Bitmap scaleB = null, currentBigPhotoTemp = null;
		Options opt = new BitmapFactory.Options();
		// First guess at the sample size, in whole MiB of JPEG data: 3.5 MB gives 3 and anything
		// under 2 MiB gives 1. It is used only when the image is not larger than maxSize, because
		// the larger case overwrites inSampleSize.
		int sampleSize = data.length / 1024 / 1024;
		if (sampleSize <= 1)
			sampleSize = 1;
		opt.inSampleSize = sampleSize;
		opt.inPurgeable = true;
		opt.inScaled = true;

		try {
			BitmapFactory.Options scaleOpt = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			scaleOpt.inJustDecodeBounds = true;
			scaleB = BitmapFactory.decodeByteArray(data, 0, data.length, scaleOpt);

			int maxSize = 1280;
			
			// Example: a 3264x2448 photo gives 2448/1280 = 1 and 3264/1280 = 2, so it is decoded
			// with sample size 2 to about 1632x1224 and then scaled to 1280x960. A 2000x1500 photo
			// gives 1 and 1, so it is decoded at full size and then scaled.
			if (scaleOpt.outHeight > maxSize || scaleOpt.outWidth > maxSize) {
				int scaleHeight = (scaleOpt.outHeight / maxSize);
				int scaleWidth = (scaleOpt.outWidth / maxSize);
				int scaleFactor = 1;
				
				if (scaleHeight > scaleWidth) {
					scaleFactor = scaleHeight;
				} else {
					scaleFactor = scaleWidth;
				}
				
				if (scaleFactor > 1) {
					opt.inSampleSize = scaleFactor;
				} else {
					opt.inSampleSize = 1;
				}

				if (scaleB != null) {
					scaleB.recycle();
				}

				Bitmap toScaleBigPhoto = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				int dstWidth = toScaleBigPhoto.getWidth();
				int dstHeight = toScaleBigPhoto.getHeight();
				
				// scale the longer side down to maxSize, keeping the aspect ratio
				if (dstWidth > dstHeight) {
					dstHeight = (int) (maxSize * ((float) dstHeight / (float) dstWidth));
					dstWidth = maxSize;
				} else {
					dstWidth = (int) (maxSize * ((float) dstWidth / (float) dstHeight));
					dstHeight = maxSize;
				}
				
				
				currentBigPhoto = Bitmap.createScaledBitmap(toScaleBigPhoto, dstWidth, dstHeight, true);
				toScaleBigPhoto.recycle();
			} else {
				currentBigPhoto = BitmapFactory.decodeByteArray(data, 0, data.length,
						opt);
			}
			
			// Orientation 76–104 turns the photo by 180 degrees and 246–319 leaves it as it is.
			// Every other value, including portrait near 0 and -1 for an unknown reading, turns it
			// by 90 degrees.
			if (orientation > 75 && orientation < 105) {
				mImage.setScaleType(ScaleType.CENTER_INSIDE);
				Matrix matrix = new Matrix();
				matrix.postRotate(180);
				// The old bitmap is kept aside so it can be freed once createBitmap has returned
				// the rotated copy.
				currentBigPhotoTemp = currentBigPhoto;
				currentBigPhoto = Bitmap.createBitmap(currentBigPhoto, 0, 0,
						currentBigPhoto.getWidth(), currentBigPhoto.getHeight(),
						matrix, true);
				currentBigPhotoTemp.recycle();
			} else if (orientation > 245 && orientation < 320) {
				mImage.setScaleType(ScaleType.CENTER_INSIDE);
			} else {
				mImage.setScaleType(ScaleType.FIT_XY);
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				currentBigPhotoTemp = currentBigPhoto;
				currentBigPhoto = Bitmap.createBitmap(currentBigPhoto, 0, 0,
						currentBigPhoto.getWidth(), currentBigPhoto.getHeight(),
						matrix, true);
				currentBigPhotoTemp.recycle();
			}

			mImage.setScaleType(ScaleType.FIT_CENTER);
			// The shown copy is called with half the height and width, e.g. 640x480 from 1280x960,
			// so the filters run on a quarter of the pixels.
			currentPhoto = CameraUtils.getResizedBitmap(
					currentBigPhoto,
					currentBigPhoto.getHeight() / 2,
					currentBigPhoto.getWidth() / 2);

			mImage.setImageBitmap(currentPhoto);

			// Posted to mBackground so the view changes run on the UI thread after this callback
			// returns: the preview is removed and the photo, the filter row and Next are shown.
			mBackground.post(new Runnable() {
				@Override
				public void run() {
					mBackground.removeView(mPreviewView);
					mImage.setVisibility(View.VISIBLE);
					rotateBtn.setVisibility(View.GONE);
					flashBtn.setVisibility(View.GONE);
					buttonNext.setVisibility(View.VISIBLE);
					photoLayout.setVisibility(View.VISIBLE);
					effects.setVisibility(View.VISIBLE);
					cameraLayout.setVisibility(View.INVISIBLE);
					topLayout.setVisibility(View.GONE);
				}
			});
		} catch (OutOfMemoryError e) {
			// Out of memory: partial bitmaps are freed and the image cache is cleared before the
			// one retry.
			e.printStackTrace();
			
			LogUtil.logE(data.length + "");

			mImage.setImageBitmap(null);
			if (currentBigPhotoTemp != null) {
				currentBigPhotoTemp.recycle();
			}
			if (currentBigPhoto != null) {
				currentBigPhoto.recycle();
			}
			currentBigPhoto = null;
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
	 * Undoes the photo display: puts the preview back at index 0, restores the camera menu and
	 * frees both photo bitmaps. Both must be non-null, which holds on every path that calls it
	 * while currentBigPhoto is set.
	 */
	private void removePreview() {
		mImage.setVisibility(View.GONE);
		mBackground.addView(mPreviewView, 0);
		rotateBtn.setVisibility(View.VISIBLE);
		flashBtn.setVisibility(View.VISIBLE);
		effects.setVisibility(View.GONE);
		buttonNext.setVisibility(View.GONE);
		photoLayout.setVisibility(View.INVISIBLE);
		cameraLayout.setVisibility(View.VISIBLE);
		topLayout.setVisibility(View.VISIBLE);

		currentBigPhoto.recycle();
		currentBigPhoto = null;
		// Re-enables the capture button that was made unclickable when the photo was taken.
		captureButton.setClickable(true);
		currentPhoto.recycle();
		currentPhoto = null;
		// The next photo starts without a filter, as its preview shows it.
		currentFilter = FilterType.NORMAL;
		mCameraFrozen = false;

		// Any bitmap still attached to mImage, such as a filtered copy made by changePhoto, is
		// freed as well.
		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		if (toRecycle != null) {
			Log.i("", "recycle");
			toRecycle.getBitmap().recycle();
		}
	}

	/**
	 * Shows bm and frees the bitmap it replaces unless that is currentPhoto, so the unfiltered
	 * copy survives to be filtered again. Example: normal, then lomo, then stark frees the lomo
	 * copy when stark is shown.
	 */
	private void changePhoto(Bitmap bm) {
		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		mImage.setImageBitmap(bm);
		if (toRecycle != null && toRecycle.getBitmap() != currentPhoto) {
			toRecycle.getBitmap().recycle();
		}
	}

	/**
	 * Switches to video: hides the photo capture button, takes the photo preview out, adds the
	 * record view and moves the slider to 100. It is ignored while the slider is still moving.
	 */
	private void changeToRecord() {
		if (!progressBarFrozen) {
			cameraType = CameraType.VIDEO;
			captureButton.setVisibility(View.GONE);
			captureMovieButton.setVisibility(View.VISIBLE);
			mBackground.removeView(mPreviewView);
			// On the first switch changeRecordView builds the record view and adds it itself.
			if (mRecordView == null) {
				changeRecordView();
			} else {
				// Below API 11, on models whose name contains this text, the icons are set for a
				// fixed 270 degrees. Only the 235–315 branch can match that value, so the icons
				// end at HORIZONTAL, e.g. by turning 90 degrees from PORTRAIT.
				if ((Build.VERSION.SDK_INT < 11) && Build.MODEL.contains("I9000")) {
					int orientation = 270;
					if (orientation > 45 && orientation < 135 && setType != RotationType.HORIZONTAL_REVERSED) {
						int rotate = 0;
						if (setType == RotationType.PORTRAIT) {
							rotate = -90;
						} else if (setType == RotationType.HORIZONTAL) {
							rotate = 180;
						} else if (setType == RotationType.PORTRAIT_REVERSED) {
							rotate = 90;
						}
						rotateAllButtons(rotate);
						setType = RotationType.HORIZONTAL_REVERSED;
					} else if (orientation > 135 && orientation < 225 && setType != RotationType.PORTRAIT_REVERSED) {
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
					} else if (orientation > 235 && orientation < 315 && setType != RotationType.HORIZONTAL) {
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
					} else if ((orientation > 315 || orientation < 45) && setType != RotationType.PORTRAIT) {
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
				}
				
				mBackground.addView(mRecordView, 0);
			}

			new ProgressBarAnimation().execute(ProgressBarAnimation.CHANGE_TO_RECORD);
		}
	}

	/**
	 * Switches back to photo: stops the record view's preview, builds a new CameraPreview on the
	 * current camera and moves the slider to 0. mRecordView must exist, which holds whenever
	 * cameraType is VIDEO.
	 */
	private void changeToPhoto() {
		if (!progressBarFrozen) {
			cameraType = CameraType.PHOTO;
			captureButton.setVisibility(View.VISIBLE);
			captureMovieButton.setVisibility(View.GONE);
			rotateBtn.setVisibility(View.VISIBLE);

			mRecordView.getCamera().stopPreview();
			mBackground.removeView(mRecordView);
			mPreviewView = new CameraPreview(this, camera);
			mBackground.addView(mPreviewView, 0);

			new ProgressBarAnimation().execute(ProgressBarAnimation.CHANGE_TO_PHOTO);
		}
	}

	/**
	 * Wires every button; onResumeCamera calls it on each resume, so each listener is set again
	 * and replaces the earlier one. Without a photo preview the capture button is disabled.
	 */
	private void addCallbacks() {
		captureButton = (ImageButton) findViewById(R.id.button_freeze);
		if (mPreviewView == null) {
			captureButton.setEnabled(false);
		} else {
			captureButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					vibrate();
					if (!mCameraFrozen) {
						captureButton.setClickable(false);
						// The picture is taken only after focusing ends, whether it succeeded or
						// not; the JPEG arrives later in mPicture.
						mPreviewView.mCamera.autoFocus(new AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								Log.i("focus", "focus");
								ProgressDialog dialog = ProgressDialog.show(CameraActivityWithFilters.this,
										"", "Saving...", true);
								mPreviewView.mCamera.takePicture(new ShutterCallback() {
									@Override
									public void onShutter() {
										((AudioManager) getSystemService(AUDIO_SERVICE)).playSoundEffect(4);
									}
								}, null, mPicture);

								dialog.dismiss();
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
		
		// Record button click
		recordImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraType == CameraType.PHOTO) {
					changeToRecord();
				}
			}
		});

		cameraImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cameraType == CameraType.VIDEO) {
					changeToPhoto();
				}
			}
		});
		
		// Toggles recording through mCameraFrozen. Starting hides the top icons and the mode
		// controls; stopping shows the top icons again, and the record-finished listener brings
		// back the mode controls.
		captureMovieButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT > 10) {
					if (!mCameraFrozen) {
						hideTopIcons();
						recordImage.setVisibility(View.GONE);
						cameraImage.setVisibility(View.GONE);
						cameraTypeBar.setVisibility(View.GONE);
						mRecordView.startRecording();
						captureMovieButton.setImageResource(R.drawable.icon_camera_record_on);

						mCameraFrozen = true;
					} else {
						showTopIcons();
						mRecordView.userStopRecording();
						captureMovieButton.setImageResource(R.drawable.icon_camera_record_off);
					}
				} else {
					if (!mCameraFrozen) {
						hideTopIcons();
						recordImage.setVisibility(View.GONE);
						cameraImage.setVisibility(View.GONE);
						cameraTypeBar.setVisibility(View.GONE);
						mRecordView.startRecording();
						captureMovieButton.setImageResource(R.drawable.icon_camera_record_on);
						mCameraFrozen = true;
					} else {
						showTopIcons();
						mRecordView.userStopRecording();
						captureMovieButton.setImageResource(R.drawable.icon_camera_record_off);
					}
				}
			}
		});

		// The mode changes when the slider is let go: above 25 in photo mode switches to video and
		// below 75 in video mode switches to photo. For example, releasing at 30 in photo mode
		// starts the change to record, which moves the bar to 100.
		cameraTypeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			int previousProgress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				previousProgress = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				if (progress > 25 && cameraType == CameraType.PHOTO) {
					changeToRecord();
				} else if (progress < 75 && cameraType == CameraType.VIDEO) {
					changeToPhoto();
				}
			}
		});

		// Each wiring pass puts the slider back at the photo end.
		cameraTypeBar.setProgress(0);

		// Cycles OFF, then torch, then AUTO, then OFF; the state lives in the listener, so a new
		// listener from the next resume starts at OFF.
		flashBtn = (ImageButton) findViewById(R.id.button_flash);
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashBtn.setOnClickListener(new View.OnClickListener() {
				LightType type = LightType.OFF;

				@Override
				public void onClick(View v) {
					Parameters params = mPreviewView.mCamera.getParameters();
					if (type == LightType.OFF) {
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);
						type = LightType.ON;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_10_device_access_flash_on));
					} else if (type == LightType.ON) {
						params.setFlashMode(Parameters.FLASH_MODE_AUTO);
						type = LightType.AUTO;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_10_device_access_flash_automatic));
					} else if (type == LightType.AUTO) {
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						type = LightType.OFF;
						flashBtn.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_10_device_access_flash_off));
					}

					// The new icon is loaded unrotated, so it is turned to match setType:
					// HORIZONTAL gives 90, HORIZONTAL_REVERSED gives -90 and PORTRAIT_REVERSED
					// gives 180.
					int rotate = 0;
					if (setType == RotationType.HORIZONTAL_REVERSED) {
						rotate = -90;
					} else if (setType == RotationType.HORIZONTAL) {
						rotate = 90;
					} else if (setType == RotationType.PORTRAIT_REVERSED) {
						rotate = 180;
					}
					
					rotateButton(flashBtn, rotate);
					mPreviewView.mCamera.setParameters(params);
				}
			});
		} else {
			flashBtn.setVisibility(View.GONE);
		}

		// Releases the camera of the current mode, opens the other id (front when the back camera
		// is current, else back) and hands it to both previews.
		rotateBtn = (ImageButton) findViewById(R.id.button_rotate);
		if (numberOfCameras > 1) {
			rotateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// switch between back and front camera
					if (cameraType == CameraType.PHOTO) {
						if (mPreviewView.mCamera != null) {
							mPreviewView.mCamera.stopPreview();
							mPreviewView.mCamera.release();
						}
					} else if (cameraType == CameraType.VIDEO) {
						if (mRecordView != null) {
							mRecordView.getCamera().stopPreview();
							mRecordView.getCamera().release();
						}
					}

					int cameraId;
					if (currentCameraId == defaultCameraId) {
						cameraId = frontCameraId;
					} else {
						cameraId = defaultCameraId;
					}
					currentCameraId = cameraId;

					Camera c = getCameraInstance(cameraId);
					camera = c;
					if (mPreviewView != null) {
						mPreviewView.switchCamera(c);
					}
					if (mRecordView != null) {
						mRecordView.switchCamera(c);
					}
				}
			});
		} else {
			rotateBtn.setVisibility(View.GONE);
		}

		// Each filter button shows a filtered copy of currentPhoto through changePhoto and records
		// its type for savePhoto; Normal shows currentPhoto itself.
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
						CameraActivityWithFilters.this));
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
						CameraActivityWithFilters.this));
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
						CameraActivityWithFilters.this));
				currentFilter = FilterType.VINTAGE;
				vibrate();
				Toast.makeText(getApplicationContext(), "wintycz", 1000)
						.show();
			}
		});

		ImageButton wornBtn = (ImageButton) findViewById(R.id.worn_filter);
		wornBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.worn(currentPhoto,
						CameraActivityWithFilters.this));
				currentFilter = FilterType.WORN;
				vibrate();
				Toast.makeText(getApplicationContext(), "worn", 1000).show();
			}
		});
		
		buttonNext = (Button) findViewById(R.id.button_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// savePhoto must run first: it sets photoUrl, which goes into the intent. It
				// recycles the shown photo, so the live preview comes back in any case.
				savePhoto();
				removePreview();
				// The Share screen is pushed only when the files were written and the parent is a
				// TabActivityGroup.
				if (photoUrl != null && ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(CameraActivityWithFilters.this, PlacesListActivity.class);
					intent.putExtra("URL", photoUrl);
					((TabActivityGroup) ownActivity.getParent()).push("Share", intent);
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
				Toast.makeText(getApplicationContext(), "boost red", 1000).show();		}
		});
		
		ImageButton boostBlueBtn = (ImageButton) findViewById(R.id.boost_blue_filter);
		boostBlueBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.boost(currentPhoto, 3, 0.5f));
				currentFilter = FilterType.BLUE_BOOST;
				vibrate();
				Toast.makeText(getApplicationContext(), "blue boost", 1000).show();		}
		});
		
		ImageButton sunnysideBtn = (ImageButton) findViewById(R.id.sunnyside_filter);
		sunnysideBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePhoto(CameraUtils.sunnyside(CameraActivityWithFilters.this, currentPhoto));
				currentFilter = FilterType.SUNNYSIDE;
				vibrate();
				Toast.makeText(getApplicationContext(), "sunnyside", 1000).show();		}
		});
		
		// With no photo the screen closes. With a photo, the photo is dropped and the camera is
		// released and opened again through onResumeCamera, which also wires the buttons again.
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

		// Drops the shown photo without reopening the camera, or closes the screen when none is
		// shown.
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

		// The chosen image comes back in onActivityResult under ACTIVITY_SELECT_IMAGE.
		buttonGallery = (ImageButton) findViewById(R.id.button_gallery);
		buttonGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
			}
		});

		// The slider's two end areas switch to their mode when tapped, and only if it is not
		// already active.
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
	 * The top icons are hidden while recording and shown again when it stops.
	 */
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

	/**
	 * Only finds views, sets photo mode and starts the orientation listener; the camera is opened
	 * later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		cameraType = CameraType.PHOTO;
		setContentView(R.layout.camera);
		ownActivity = this;

		iv = (ImageView) findViewById(R.id.modif);
		mBackground = (RelativeLayout) findViewById(R.id.camera_preview);

		// Stores each reading and turns the icons in 90-degree steps: 46–134 gives
		// HORIZONTAL_REVERSED, 136–224 PORTRAIT_REVERSED, 236–314 HORIZONTAL, and above 315 or
		// below 45 gives PORTRAIT, which also catches -1 for an unknown reading. Values on the
		// bounds and from 225 to 235 keep the current state. The setType check makes each change
		// turn the icons once, by the step from the old state, e.g. -90 from PORTRAIT to
		// HORIZONTAL_REVERSED.
		orientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				CameraActivityWithFilters.this.orientation = orientation;
				
				// buttons are not rotated while recording video on API levels below 11
				if (!(cameraType == CameraType.VIDEO) || (Build.VERSION.SDK_INT >= 11)) {
					if (orientation > 45 && orientation < 135 && setType != RotationType.HORIZONTAL_REVERSED) {
						int rotate = 0;
						if (setType == RotationType.PORTRAIT) {
							rotate = -90;
						} else if (setType == RotationType.HORIZONTAL) {
							rotate = 180;
						} else if (setType == RotationType.PORTRAIT_REVERSED) {
							rotate = 90;
						}

						rotateAllButtons(rotate);
						setType = RotationType.HORIZONTAL_REVERSED;
					} else if (orientation > 135 && orientation < 225 && setType != RotationType.PORTRAIT_REVERSED) {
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
					} else if (orientation > 235 && orientation < 315 && setType != RotationType.HORIZONTAL) {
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
					} else if ((orientation > 315 || orientation < 45) && setType != RotationType.PORTRAIT) {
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
				}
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

		// Choosing between cameras relies on numbered camera ids, which the code uses only from
		// API 9 on.
		if (Build.VERSION.SDK_INT < 9) {
			cameraChoose.setVisibility(View.GONE);
		}

		// The system does not restore the slider's position; onResumeCamera sets it from
		// cameraType instead.
		cameraTypeBar.setSaveEnabled(false);
		timer = (TimerView) findViewById(R.id.record_timer);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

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
	}
	
	/**
	 * Turns every top and capture icon by the same relative angle. Since each call rotates the
	 * current bitmap, the angles add up, and setType must record the total.
	 */
	private void rotateAllButtons(int rotation) {
		rotateButton(flashBtn, rotation);
		rotateButton(buttonCloseTop, rotation);
		rotateButton(rotateBtn, rotation);
		rotateButton(recordImage, rotation);
		rotateButton(cameraImage, rotation);
		rotateButton(captureButton, rotation);
		rotateButton(captureMovieButton, rotation);
	}
	
	/**
	 * Requires a BitmapDrawable; the icon is replaced by a filtered rotated copy, so a 90-degree
	 * turn swaps its width and height.
	 */
	private void rotateButton(ImageView iv, int rotation) {
		BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		Bitmap source = drawable.getBitmap();
		Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		iv.setImageBitmap(rotated);
	}

	@Override
	protected void onResume() {
		super.onResume();
		onResumeCamera();
	}

	/**
	 * Always opens camera id 0 and resets currentCameraId to 0. If opening fails, a toast appears
	 * and mCameraFrozen stays true, which blocks capture. It then finds the camera ids, builds the
	 * preview for the current mode, sets the slider after layout through post and finally wires
	 * the buttons.
	 */
	private void onResumeCamera() {
		Camera c = getCameraInstance(0);
		if (c != null) {
			camera = c;
			mCameraFrozen = false;
		} else {
			Toast.makeText(this, "Camera is not available.", 100).show();
			mCameraFrozen = true;
		}

		// Counting cameras needs API 9 or later; older levels treat both ids as 0.
		if (Build.VERSION.SDK_INT > 8) {
			numberOfCameras = Camera.getNumberOfCameras();
			currentCameraId = 0;
			CameraInfo cameraInfo = new CameraInfo();
			// If several cameras share a facing, the last one listed wins. Without a front camera,
			// frontCameraId keeps its earlier value, 0 at first.
			for (int i = 0; i < numberOfCameras; i++) {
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

		if (mRecordView != null) {
			mRecordView.switchCamera(camera);
		}

		addCallbacks();
	}

	private void addCameraView() {
		mPreviewView = new CameraPreview(this, camera);
		mBackground.addView(mPreviewView, 0);
	}

	/**
	 * When recording finishes, a TabActivityGroup parent gets a video player screen with the last
	 * recorded uri, and the mode controls are shown again.
	 */
	private void addRecordView() {
		mRecordView = new RecordPreview(ownActivity, camera);
		mRecordView.setOnRecordfinishedListener(new OnRecordfinishedListener() {
			@Override
			public void onRecordFinished() {
				if (ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(CameraActivityWithFilters.this, VideoPlayerActivity.class);
					intent.putExtra("video_uri", mRecordView.getLastUri());
					
					((TabActivityGroup) ownActivity.getParent()).push("Share", intent);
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
	 * Reuses the existing photo preview with the current camera, or builds one the first time.
	 */
	private void changeCameraView() {
		cameraType = CameraType.PHOTO;
		if (mPreviewView == null) {
			addCameraView();
		} else {
			mPreviewView.switchCamera(camera);
		}
	}

	/**
	 * Sets video mode, applies the same fixed-orientation icon turn as changeToRecord, then
	 * creates the record view or passes it the current camera.
	 */
	private void changeRecordView() {
		cameraType = CameraType.VIDEO;
		
		if ((Build.VERSION.SDK_INT < 11) && Build.MODEL.contains("I9000")) {
			int orientation = 270;
			if (orientation > 45 && orientation < 135 && setType != RotationType.HORIZONTAL_REVERSED) {
				int rotate = 0;
				if (setType == RotationType.PORTRAIT) {
					rotate = -90;
				} else if (setType == RotationType.HORIZONTAL) {
					rotate = 180;
				} else if (setType == RotationType.PORTRAIT_REVERSED) {
					rotate = 90;
				}
				rotateAllButtons(rotate);
				setType = RotationType.HORIZONTAL_REVERSED;
			} else if (orientation > 135 && orientation < 225 && setType != RotationType.PORTRAIT_REVERSED) {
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
			} else if (orientation > 235 && orientation < 315 && setType != RotationType.HORIZONTAL) {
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
			} else if ((orientation > 315 || orientation < 45) && setType != RotationType.PORTRAIT) {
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
		}
		
		if (mRecordView == null) {
			addRecordView();
		} else {
			mRecordView.switchCamera(camera);
		}
		mRecordView.setTimer(timer);
	}

	/**
	 * Detaches the camera from the photo preview before releasing it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPreviewView.setCamera(null);
		if (camera != null) {
			camera.release();
		}
	}

	/**
	 * A 25 ms pulse; does nothing until onCreate has found the vibrator.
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
	 * Opens a camera in a way that depends on the API level. Below 8 it opens the default camera
	 * and sets a portrait parameter, at 8 it opens the default camera and turns the display 90
	 * degrees, and from 9 it opens the given id. The id is ignored below 9, and any exception
	 * gives null.
	 */
	public Camera getCameraInstance(int id) {
		Camera c = null;
		try {
			if (Build.VERSION.SDK_INT < 8) {
				c = Camera.open();
				Parameters parameters = c.getParameters();
				parameters.set("orientation", "portrait");
				c.setParameters(parameters);
			} else if (Build.VERSION.SDK_INT == 8) {
				c = Camera.open();
				c.setDisplayOrientation(90);
			} else {
				c = Camera.open(id);
				c.setDisplayOrientation(90);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return c;
	}

	/**
	 * Applies the chosen filter again to the full-size photo and writes it twice under one
	 * timestamp, e.g. pic_<millis>.jpg and pic_thumb_<millis>.jpg in the starpin folder; photoUrl
	 * is null when they could not be written. toSave is freed at the end, and when no filter
	 * applies that is currentBigPhoto itself.
	 */
	private void savePhoto() {
		Bitmap toSave = currentBigPhoto;
		boolean normal = false;
		
		// The shown copy is freed before the full-size filter runs, so memory holds only the
		// full-size photo and one filtered copy.
		if (currentBigPhoto != currentPhoto) currentPhoto.recycle();
		if (currentFilter != null) {
			if (currentFilter == FilterType.BLUE_BOOST) {
				toSave = CameraUtils.boost(currentBigPhoto, 3, 0.5f);
			} else if (currentFilter == FilterType.RED_BOOST) {
				toSave = CameraUtils.boost(currentBigPhoto, 1, 0.5f);
			} else if (currentFilter == FilterType.LOMO) {
				toSave = CameraUtils.changeToLomo(currentBigPhoto, this);
			} else if (currentFilter == FilterType.STARK) {
				toSave = CameraUtils.stark(currentBigPhoto, this);
			} else if (currentFilter == FilterType.WORN) {
				toSave = CameraUtils.worn(currentBigPhoto, this);
			} else if (currentFilter == FilterType.VINTAGE) {
				toSave = CameraUtils.vintage(currentBigPhoto, this);
			} else if (currentFilter == FilterType.TINT) {
				toSave = CameraUtils.tintImage(currentBigPhoto, 40);
			} else if (currentFilter == FilterType.SUNNYSIDE) {
				toSave = CameraUtils.sunnyside(this, currentBigPhoto);
			} else {
				normal = true;
			}
		} else {
			normal = true;
		}
		// Once a filtered copy exists the original is freed; without a filter, toSave is the
		// original and is freed at the end.
		if (!normal) currentBigPhoto.recycle();
		
		if (!new File(mainPath + "/starpin").exists()) {
			new File(mainPath + "/starpin").mkdir();
		}

		FileOutputStream fos = null;
		try {
			// Both files share one millisecond timestamp so their names pair up. Both come from
			// the same bitmap at the same size; the first is written at JPEG quality 100 and the
			// second at 66.
			Calendar cal = Calendar.getInstance();
			long time = cal.getTimeInMillis();
			fos = new FileOutputStream(new File(
					mainPath + "/starpin/pic_" + time +".jpg"));
			toSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			
			// photoUrl is set before the second write; the catch below sets it back to null if
			// writing fails.
			photoUrl = mainPath + "/starpin/pic_thumb_" + time + ".jpg";
			fos = new FileOutputStream(new File(photoUrl));
			toSave.compress(Bitmap.CompressFormat.JPEG, 66, fos);
			fos.close();
		}

		catch (IOException e) {
			e.printStackTrace();
			// Not written, or not in full: there is no photo to hand on.
			photoUrl = null;
			Toast.makeText(this, R.string.error_save_photo, Toast.LENGTH_LONG).show();
		}
		toSave.recycle();
	}

	/**
	 * A gallery pick reads the file path from the DATA column, decodes the whole file and makes a
	 * display copy shrunk by an integer factor of its height over App.getMaxHeight(). Example:
	 * 3000 high with a maximum of 1280 gives factor 2, so the copy is 1500 high; anything lower
	 * than the maximum gives factor 0 and a same-size copy. The photo is then shown the same way
	 * as a captured one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		switch (requestCode) {
		case ACTIVITY_SELECT_IMAGE:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				currentBigPhoto = BitmapFactory.decodeFile(filePath);
				// An item with no local file, or one that is no picture, cannot be shown.
				if (currentBigPhoto == null) {
					Toast.makeText(this, R.string.error_open_photo, Toast.LENGTH_LONG).show();
					break;
				}

				int factor = currentBigPhoto.getHeight() / App.getMaxHeight();

				if (factor > 0) {
					currentPhoto = CameraUtils.getResizedBitmap(
							currentBigPhoto,
							currentBigPhoto.getHeight() / factor,
							currentBigPhoto.getWidth() / factor);
				} else {
					currentPhoto = CameraUtils.getResizedBitmap(
							currentBigPhoto,
							currentBigPhoto.getHeight(),
							currentBigPhoto.getWidth());
				}

				mImage.setImageBitmap(currentPhoto);
				mImage.setScaleType(ScaleType.FIT_CENTER);
				mCameraFrozen = true;
				mBackground.post(new Runnable() {

					@Override
					public void run() {
						mBackground.removeView(mPreviewView);
						mImage.setVisibility(View.VISIBLE);
						rotateBtn.setVisibility(View.GONE);
						separatorRotate.setVisibility(View.GONE);
						separatorFlash.setVisibility(View.GONE);
						flashBtn.setVisibility(View.GONE);
					}
				});
			}
			break;
		}
		// Runs after the switch for every request code, so cancelling any request, the gallery
		// pick included, clears uriVideo and shows the toast.
		if (resultCode == RESULT_OK) {
			// For request code 888 the returned video's path goes to the video player screen and
			// the mode controls are shown again.
			if (requestCode == 888) {
				uriVideo = imageReturnedIntent.getData();

				if (ownActivity.getParent() instanceof TabActivityGroup) {
					Intent intent = new Intent(this, VideoPlayerActivity.class);
					intent.putExtra("video_uri", uriVideo.getPath());
					((TabActivityGroup) ownActivity.getParent()).push("Share", intent);
					recordImage.setVisibility(View.VISIBLE);
					cameraImage.setVisibility(View.VISIBLE);
					cameraTypeBar.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
				}

				Toast.makeText(this, uriVideo.getPath(), Toast.LENGTH_LONG)
						.show();
			}
		} else if (resultCode == RESULT_CANCELED) {
			uriVideo = null;
			Toast.makeText(this, "Cancelled!", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		// The listener is stopped first so no icon turn runs while the bitmaps are being freed.
		orientationListener.disable();
		if (currentBigPhoto != null) {
			currentBigPhoto.recycle();
		}
		if (currentPhoto != null) {
			currentPhoto.recycle();
		}
		BitmapDrawable toRecycle = (BitmapDrawable) mImage.getDrawable();
		if (toRecycle != null) {
			Log.i("", "recycle");
			toRecycle.getBitmap().recycle();
		}
		super.onDestroy();
	}

	/**
	 * Flash states the flash button cycles through.
	 */
	private enum LightType {
		ON,
		OFF,
		AUTO
	}

	/**
	 * Filter recorded on the shown photo; savePhoto maps each one to the same CameraUtils call and
	 * arguments the button used.
	 */
	private enum FilterType {
		VINTAGE,
		WORN,
		BLUE_BOOST,
		RED_BOOST,
		LOMO,
		STARK,
		SUNNYSIDE,
		TINT,
		NORMAL
	}

	private enum CameraType {
		PHOTO,
		VIDEO
	}

	/**
	 * Rotation of the button icons; PORTRAIT is the unrotated starting state.
	 */
	public static enum RotationType {
		PORTRAIT, HORIZONTAL, PORTRAIT_REVERSED, HORIZONTAL_REVERSED
	}
}
