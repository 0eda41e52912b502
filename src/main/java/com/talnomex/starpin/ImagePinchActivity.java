/*
 * Shows one image full screen in a zoomable view. The image comes from the URL in the "URL" intent
 * extra. ImageManager loads the image, and a placeholder photo is shown until it arrives. Each
 * start and stop opens and closes a Flurry analytics session, with page views and an event named
 * after the class logged along the way.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.view.TouchImageView;
import com.flurry.android.FlurryAgent;

public class ImagePinchActivity extends Activity implements
		ImageReceivedCallback {

	private Context con;

	private String imageUrl;

	protected void onStart() {
		super.onStart();

		// Paired with onEndSession in onStop, so each visible period counts as one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		con = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_pinch);

		imageUrl = getIntent().getStringExtra("URL");

		initImage();
		
		FlurryAgent.onPageView();
		FlurryAgent.logEvent(getClass().getSimpleName());
	}

	private void initImage() {
		TouchImageView imgView = (TouchImageView) findViewById(R.id.image);

		Bitmap photoPlaceHolder = BitmapFactory.decodeResource(
				con.getResources(), R.drawable.placeholder_photo_timeline);

		// Loading is asynchronous, and the placeholder fills the view until the image arrives.
		ImageManager.getInstance().getImage(imgView, imageUrl,
				1, photoPlaceHolder);
	}

	public class ImageHandlerHandler extends Handler {
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
		// The displayer updates views, so it is posted to the UI thread whichever thread delivers
		// it.
		runOnUiThread(displayer);
	}
}
