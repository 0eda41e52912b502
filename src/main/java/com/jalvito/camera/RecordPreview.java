/*
 * Shows a camera preview on a surface and records a video clip from it with MediaRecorder,
 * counting down the seconds in a TextView. The constructor attaches the camera and starts its
 * preview. startRecording stops the preview, hands the unlocked camera to a new recorder, picks
 * encoder settings by API level, writes to a timestamped file and starts a countdown thread. The
 * clip ends when the countdown runs out, when the recorder reports its maximum duration, or when
 * userStopRecording is called. Each of these paths goes through stopRecording, which releases both
 * recorder and camera and clears activeCountdown so that a stale countdown thread quits.
 */
package com.jalvito.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnomex.starpin.CameraActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

@SuppressLint("NewApi")
public class RecordPreview extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder mHolder;
    public Camera camera;
    boolean previewRunning;
    Context ctx;
    private MediaRecorder mediaRecorder;
    TextView timer;
    public static final int MOVIE_LENGTH = 15000;
    private OnRecordfinishedListener onRecordfinishedListener;
    /**
     * Read only on API level 8 and below, where it sets the video size directly.
     */
    Camera.Size size;
    /**
     * Path of the last output file; it is set when recording starts and cleared when stopping
     * fails.
     */
    String lastUri;

    /**
     * Registers for surface callbacks, then passes the camera to switchCamera, which binds it to
     * this holder and starts its preview; surfaceCreated binds it again once the surface exists.
     */
    public RecordPreview(Context context, Camera camera) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are needed for camera preview on older platforms; later platforms
        // ignore this setting.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        ctx = context;

        switchCamera(camera);


    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (camera != null) {
            // Reapplies the camera's own current parameters unchanged.
            Camera.Parameters params = camera.getParameters();
            camera.setParameters(params);
        } else {
            Toast.makeText(ctx.getApplicationContext(), "Camera not available!",
                    Toast.LENGTH_LONG).show();
            ((Activity) ctx).finish();
        }

        // A preview still running from an earlier surface is stopped before the camera is bound to
        // the new holder.
        if (previewRunning) {
            camera.stopPreview();
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewRunning = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the preview itself is not stopped here.
        previewRunning = false;
    }

    public void startRecording() {
        try {
            // MediaRecorder needs the camera with its preview stopped and unlocked, and its calls
            // must come in order: camera and sources, then format or profile, then output file,
            // then prepare and start.
            camera.stopPreview();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                        onRecordfinishedListener.onRecordFinished();

                    }
                }
            });
            camera.unlock();

            mediaRecorder.setCamera(camera);
            // Uses the type given to setRotationType; with none set, the hint is 0 degrees.
            setOrientation(type);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Audio is recorded only above API level 8.
            if (Build.VERSION.SDK_INT > 8)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // API 8 and below set the format, 24 fps and size directly. API 9 and 10 force the
            // high-quality profile to 640x480 with AAC and H.264 in MPEG-4. API 11 and up use the
            // 480p profile with the same codecs and 1,000,000 bits per second.
            if (Build.VERSION.SDK_INT <= 8) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setVideoFrameRate(24);
                mediaRecorder.setVideoSize(size.width, size.height);
            } else if (Build.VERSION.SDK_INT < 11) {
                CamcorderProfile prof = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                prof.videoFrameWidth = 640;
                prof.videoFrameHeight = 480;
                prof.audioCodec = MediaRecorder.AudioEncoder.AAC;
                prof.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                prof.videoCodec = MediaRecorder.VideoEncoder.H264;
                mediaRecorder.setProfile(prof);

            } else {
                CamcorderProfile prof = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                prof.audioCodec = MediaRecorder.AudioEncoder.AAC;
                prof.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                prof.videoCodec = MediaRecorder.VideoEncoder.H264;
                prof.videoBitRate = 1000 * 1000;
                mediaRecorder.setProfile(prof);
            }

            mediaRecorder.setPreviewDisplay(mHolder.getSurface());
            // One Calendar instance is used for both strings, so the output file name and lastUri
            // carry the same millisecond timestamp.
            Calendar c = Calendar.getInstance();
            mediaRecorder.setOutputFile("/sdcard/starpin/mov_" + c.getTimeInMillis() + ".mp4");

            // The folder is created before prepare opens the file; mkdir makes only this last
            // folder level.
            if (!new File("/sdcard/starpin").exists())
                new File("/sdcard/starpin").mkdir();

            lastUri = "/sdcard/starpin/mov_" + c.getTimeInMillis() + ".mp4";

            mediaRecorder.prepare();

            mediaRecorder.start();
            startTimer();

            // Continuous video focus is requested only on API levels 12 through 14.
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT <= 14) {

                Camera.Parameters p = camera.getParameters();
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                camera.setParameters(p);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            mediaRecorder.release();
            // A countdown that already started must not stop the released recorder later; the
            // camera is taken back from the recorder and shows its preview again.
            activeCountdown = null;
            camera.lock();
            camera.startPreview();
        }
    }

    /**
     * This releases the camera as well, so a new camera must be supplied before recording again.
     * Clearing activeCountdown makes the countdown loop exit at its next check. A recording stopped
     * before any data came holds no video, so lastUri is cleared and userStopRecording tells no
     * listener.
     */
    private void stopRecording() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            lastUri = null;
        }
        mediaRecorder.release();
        timer.setVisibility(View.GONE);
        activeCountdown = null;
        camera.release();


    }

    /**
     * A stop that failed leaves lastUri null, so no listener is told of a recording without video.
     */
    public void userStopRecording() {
        stopRecording();
        if (lastUri != null)
            onRecordfinishedListener.onRecordFinished();

    }

    public interface OnRecordfinishedListener {
        public void onRecordFinished();
    }

    public void setOnRecordfinishedListener(OnRecordfinishedListener onRecordfinishedListener) {
        this.onRecordfinishedListener = onRecordfinishedListener;
    }

    public String getLastUri() {
        return lastUri;
    }

    // the countdown runnable that is currently active; others stop when replaced
    Runnable activeCountdown;

    /**
     * Does nothing until a TextView is given through setTimer. The countdown runs on its own
     * thread and posts every view change with runOnUiThread, so ctx must be an Activity.
     */
    public void startTimer() {
        if (timer != null) {
            final Runnable countdown = new Runnable() {

                public void run() {

                    ((Activity) ctx).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            timer.setVisibility(View.VISIBLE);

                        }
                    });



                    // There are 15 ticks of one second each. The loop returns as soon as another
                    // runnable, or null, replaces this one as activeCountdown.
                    for (int i = 0; i < 15; i++) {
                        if (activeCountdown != this)
                            return;
                        final int diff = i;
                        ((Activity) ctx).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The label shows the seconds left: i = 0 gives 00:15, i = 6 gives
                                // 00:09 and i = 14 gives 00:01; 00:00 is never shown.
                                int time = 15 - diff;
                                String text = "00:" + (time > 9 ? time : ("0" + time));
                                timer.setText(text);
                            }
                        });
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // After about fifteen seconds, a countdown that is still current stops the
                    // recording on the UI thread.
                    if (activeCountdown == this)
                        ((Activity) ctx).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                userStopRecording();

                            }
                        });

                }
            };

            Thread t = new Thread(countdown);
            // activeCountdown is set before start(), so the first check in run() already sees this
            // runnable as current.
            activeCountdown = countdown;
            t.start();

        }

    }

    public void setTimer(TextView timer) {
        this.timer = timer;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * PORTRAIT maps to 90 degrees, HORIZONTAL_REVERSED to 180, PORTRAIT_REVERSED to 270, and
     * anything else to 0. The hint must be set on the current recorder before prepare, and only
     * above API level 8.
     */
    public void setOrientation(CameraActivity.RotationType type) {
        int degrees = 0;
        if (type == CameraActivity.RotationType.PORTRAIT)
            degrees = 90;
        else if (type == CameraActivity.RotationType.HORIZONTAL_REVERSED)
            degrees = 180;
        else if (type == CameraActivity.RotationType.PORTRAIT_REVERSED)
            degrees = 270;

        if (Build.VERSION.SDK_INT > 8) {
            // On devices whose model name contains this string, no hint is set.
            if (Build.MODEL.contains("I9000"))
                return;
            mediaRecorder.setOrientationHint(degrees);
        }

    }

    CameraActivity.RotationType type;

    public void setRotationType(CameraActivity.RotationType type) {
        this.type = type;
    }

    /**
     * Replaces the camera, binds it to this view's holder and starts its preview; a failed bind is
     * only logged, and startPreview still runs.
     */
    public void switchCamera(Camera camera) {
        this.camera = camera;
        try {
            camera.setPreviewDisplay(mHolder);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        requestLayout();

        camera.startPreview();
    }

}
