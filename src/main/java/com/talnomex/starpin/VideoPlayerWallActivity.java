/*
 * Plays a video whose URI comes in the VIDEO extra, with a MediaController, while ImageManager
 * loads the THUMB image into a cover view. A progress view stays up until the player is prepared.
 * The play button hides the cover and starts playback, and the completion listener shows the
 * button and cover again.
 */
package com.talnomex.starpin;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageManager;
import com.jalvito.image.ImageReceivedCallback;
import com.flurry.android.FlurryAgent;

public class VideoPlayerWallActivity extends Activity implements ImageReceivedCallback{

	public final static String INTENT_URI = "video_uri";
	String  uri;
	VideoView videoHolder;
	ImageButton playBtn;
	ImageView thumb;
	String thumbUri;
	View progress;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoplayer_layout_wall);
		uri = getIntent().getStringExtra("VIDEO");
		thumbUri = getIntent().getStringExtra("THUMB");
		videoHolder = (VideoView) findViewById(R.id.video_view);
		// The listeners set in videoPlayer read playBtn, thumb and progress only when they fire,
		// after onCreate has assigned them below.
		videoPlayer(false);
		playBtn = (ImageButton) findViewById(R.id.play_btn);
		thumb = (ImageView) findViewById(R.id.video_thumb);
		progress = findViewById(R.id.progressbar);
		// The thumbnail arrives through onImageReceived, which runs it on the UI thread.
		ImageManager.getImage(thumb, 1, this, thumbUri, this,false);
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoHolder.start();
				playBtn.setVisibility(View.GONE);
				thumb.setVisibility(View.GONE);
			}
		});
		FlurryAgent.onPageView();
	    FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	public void videoPlayer(boolean repeat) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		final MediaController mediaController = new MediaController(this);
		mediaController.show();
		videoHolder.setMediaController(mediaController);
		videoHolder.setVideoURI(Uri.parse(uri));
		videoHolder.requestFocus();
		// Once the media is prepared, the spinner goes away and the controller is brought to the
		// front.
		videoHolder.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progress.setVisibility(View.GONE);
				mediaController.bringToFront();
				mediaController.setVisibility(View.VISIBLE);
				videoHolder.setPressed(true);
			}
		});
		videoHolder.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playBtn.setVisibility(View.VISIBLE);
				thumb.setVisibility(View.VISIBLE);
			}
		});
		// With repeat, playback starts and seeks to 2*60*1000 = 120000 ms, two minutes in.
		if (repeat){
			videoHolder.start();
			videoHolder.seekTo(2*60*1000);
		}
	}
	/**
	 * runOnUiThread runs the image runnable at once on the UI thread or posts it there from any
	 * other thread.
	 */
	@Override
	public void onImageReceived(ImageDisplayer runnable) {
		runOnUiThread(runnable);
	}
}
