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
public class CameraPreviewOld extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private SurfaceHolder mHolder;
    public Camera mCamera = null;

    public CameraPreviewOld(Context context, Camera camera) {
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

            // There is no null check here, unlike surfaceDestroyed, so a camera must be set before
            // the surface is created.
            Camera.Parameters p = mCamera.getParameters();
            int screenWidth = ((View) getParent()).getWidth();
            int screenHeight = ((View) getParent()).getHeight();

            // This is width over height, the inverse of CameraPreview: the sizes below come in
            // landscape and are taken height over width. A 1080x1920 portrait parent gives 0.5625.
            float screenRatio = (float)screenWidth / (float)screenHeight;

            // preview size
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            for (int i = 0; i < sizes.size(); i++) {
                int w = sizes.get(i).width;
                int h = sizes.get(i).height;
                // Height over width, so a 1920x1080 size gives 0.5625, as a 1080x1920 parent
                // does. A size matches only on exact float equality with the screen ratio.
                float ratio = (float) h / ((float) w);
                if (screenRatio == ratio) {
                    // The first exact match wins, set as listed: the camera takes only its
                    // supported sizes.
                    p.setPreviewSize(w, h);
                    break;
                }
            }

            // picture size
            sizes = p.getSupportedPictureSizes();
            for (int i = 0; i < sizes.size(); i++) {
                int w = sizes.get(i).width;
                int h = sizes.get(i).height;
                // This is the same matching rule as for the preview. If nothing matches, the
                // current size stays.
                float ratio = (float) h / ((float) w);
                if (screenRatio == ratio) {
                    p.setPictureSize(w, h);
                    break;
                }
            }

            mCamera.setParameters(p);

            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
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

        // Important: Call requestLayout() to get onMeasure() to trigger
        // after the camera is activated!
        if (mCamera != null) {
            requestLayout();
        }
    }

    /**
     * Activate a new camera for the preview.
     *
     * @param camera
     */
    public void switchCamera(Camera camera) {
        setCamera(camera);
        try {
            // A setPreviewDisplay failure is logged, and startPreview is still called.
            camera.setPreviewDisplay(mHolder);
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
        requestLayout();

        camera.startPreview();
    }
}
