package com.jalvito.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.List;

/**
 * Adjust picture size caused by ratio of screen size.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    public Camera mCamera = null;

    /**
     * The camera is kept as given. The surface callbacks use it only after the holder reports a
     * surface.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mCamera = camera;
    }

    // ================================================================
    //  Inherited methods of SurfaceHolder.Callback
    // ================================================================

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera != null) {

                Camera.Size bestSize = null;
                Camera.Parameters p = mCamera.getParameters();
                // The parent must be a View. Its laid-out size, not the display size, sets the
                // target ratio.
                int screenWidth = ((View) getParent()).getWidth();
                int screenHeight = ((View) getParent()).getHeight();
                // Camera sizes come in landscape and the preview is portrait, so this is height
                // over width: a 1080x1920 portrait parent gives 1.777…, as a 1920x1080 size
                // does. A zero width gives Infinity, and every size then compares as equally far
                // off.
                float screenRatio = (float) screenHeight / screenWidth;


                List<Camera.Size> sizes = p.getSupportedPictureSizes();
                if (sizes != null) {
                    // pick the picture size with a short side between 600 and 1000
                    // whose aspect ratio is closest to the screen's
                    for (int i = 0; i < sizes.size(); i++) {
                        int w = sizes.get(i).width;
                        int h = sizes.get(i).height;
                        float ratio = (float) w / h;
                        int length = Math.min(w, h);
                        // Both bounds are exclusive, so a short side of exactly 600 or 1000 is
                        // rejected. A 1280x720 size (short side 720) qualifies.
                        if (length > 600 && length < 1000) {
                            if (bestSize == null) {
                                bestSize = sizes.get(i);
                            } else {
                                // The comparison is strict, so on equal distance the earlier
                                // listed size is kept.
                                if (Math.abs(bestSize.width / (float) bestSize.height - screenRatio) > Math.abs(ratio - screenRatio)) {
                                    bestSize = sizes.get(i);
                                }
                            }
                        }
                    }
                }
                // If no size has a short side in range, the camera's current picture size is left
                // as is.
                if (bestSize != null) {
                    p.setPictureSize(bestSize.width, bestSize.height);
                }


                mCamera.setParameters(p);

                // The parameters are applied before the display is attached and the preview
                // starts. Only IOException is caught here; runtime failures propagate to the
                // caller.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (holder.getSurface() == null) {
        }
    }

    // ================================================================
    // Inherited methods of SurfaceHolder.Callback  END
    // ================================================================

    /**
     * Sets the camera instance for the preview
     *
     * @param camera
     */
    public void setCamera(Camera camera) {
        this.mCamera = camera;
    }

    /**
     * Activate a new camera for the preview.
     *
     * @param camera
     */
    public void switchCamera(Camera camera) {
        // The new camera is stored first, so surfaceDestroyed stops this one. A failed
        // setPreviewDisplay is only logged, and startPreview still runs.
        setCamera(camera);
        try {
            camera.setPreviewDisplay(mHolder);
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
        requestLayout();

        camera.startPreview();
    }


    public Camera getCamera() {
        return mCamera;
    }
}
