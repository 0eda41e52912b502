/*
 * Previews a recorded video given by its file path in the video_uri extra. It writes a JPEG
 * thumbnail to disk, shows that thumbnail over the paused video, and toggles playback from the
 * play button or a tap on the overlay. Reject closes the screen. Accept pushes PlacesListActivity
 * into the hosting TabActivityGroup, passing the thumbnail path as URL and the video path as
 * VIDEO_URL.
 */
package com.talnomex.starpin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayerActivity extends Activity {

	/**
	 * Intent extra key that holds the local video path.
	 */
	public final static String INTENT_URI = "video_uri";
	String  uri;
	VideoView videoHolder;
	ImageButton playBtn;
	Button accept, reject;
	ImageView thumb;
	String thumbUri;
	View videoOverlay;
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

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer_layout);
		uri = getIntent().getStringExtra(INTENT_URI);
		videoHolder = (VideoView) findViewById(R.id.video_view);
		videoOverlay = findViewById(R.id.video_layout);
		// videoPlayer needs videoHolder and uri, both assigned above.
		videoPlayer(false);
		reject = (Button) findViewById(R.id.button_reject);
		accept = (Button) findViewById(R.id.button_next);
		playBtn = (ImageButton) findViewById(R.id.play_btn);
		thumb = (ImageView) findViewById(R.id.video_thumb);
		Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
		// The thumbnail path comes from cutting the video path at its last slash: "/a/b/clip.mp4"
		// gives "/a/b" plus "_thumb.jpg", so "/a/b_thumb.jpg", next to the folder rather than
		// inside it.
		String dir = uri.substring(0,uri.lastIndexOf("/"));
		thumbUri = dir+"_thumb.jpg";
		FileOutputStream out;
		try {
			out = new FileOutputStream(new File(thumbUri));
			// Writes the thumbnail as JPEG at quality 66, and this file is what accept passes on
			// as URL.
			thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 66, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		thumb.setImageBitmap(thumbBitmap);
		
		playBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				videoHolder.start();
				playBtn.setVisibility(View.GONE);
				thumb.setVisibility(View.GONE);
			}
		});
		reject.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		accept.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accept does nothing unless the activity is hosted in a TabActivityGroup.
				if (getParent() instanceof TabActivityGroup)
					((TabActivityGroup) getParent()).push("Share",
							new Intent(VideoPlayerActivity.this,
									PlacesListActivity.class).putExtra("URL",
									thumbUri).putExtra("VIDEO_URL", uri));
			}
		});
		
		// Tapping the video pauses it and shows the play button, or resumes it and hides the
		// button.
		videoOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(videoHolder.isPlaying()){
					videoHolder.pause();
					playBtn.setVisibility(View.VISIBLE);
				}else{
					videoHolder.start();
					playBtn.setVisibility(View.GONE);
				}
			}
		});
		
		videoHolder.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playBtn.setVisibility(View.VISIBLE);
			}
		});
		
		FlurryAgent.onPageView();
	    FlurryAgent.logEvent(this.getClass().getSimpleName());
	}

	/**
	 * Calling start and then pause at once leaves the view loaded but paused. With repeat=true,
	 * playback starts straight away.
	 */
	public void videoPlayer(boolean repeat) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		videoHolder.setVideoURI(Uri.parse(uri));
		videoHolder.requestFocus();
		videoHolder.start(); 
		videoHolder.pause();
		
		if (repeat)
			videoHolder.start();
	}
}
