/*
 * Shows the camera preview full screen with a hint and scans every preview frame for a QR code
 * until one decodes. The camera opens once a surface exists and on resume, and closes on pause and
 * when the surface is lost; holder marks whether a surface is ready. Each frame is binarised, the
 * code is located and sampled into a module grid, and that grid is decoded by the Decoder here.
 * The text returns as RESULT_OK with the extra "result".
 */
package com.evvizo.tiku.widget.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.Detector;

import java.io.IOException;

/**
 * QR scanner: each camera preview frame is searched for a code, whose modules the app's QR
 * decoder reads. The text goes back as RESULT_OK with the extra "result".
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; onResume opens the camera only in
     * that window.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        layout.addView(preview);
        TextView hint = new TextView(this);
        hint.setText(R.string.scan_hint);
        hint.setTextColor(0xFFFFFFFF);
        hint.setPadding(0, 0, 0, 80);
        layout.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface may not exist yet; surfaceCreated opens the camera in
        // that case.
        if (holder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
        closeCamera();
    }

    private void openCamera() {
        // Both surfaceCreated and onResume can call this, so the guard keeps the camera to a
        // single open.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            // This rotates only the displayed preview; frame data keep the sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first so no further frame is delivered to this activity.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Reads the luminance of the whole frame: no crop offset, full width and height, not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            BitMatrix image = new BinaryBitmap(new HybridBinarizer(source)).getBlackMatrix();
            // Locates the code in the binarised image and samples it into one bit per module.
            BitMatrix grid = new Detector(image).detect().getBits();
            boolean[][] modules = new boolean[grid.getHeight()][grid.getWidth()];
            for (int y = 0; y < grid.getHeight(); y++) {
                for (int x = 0; x < grid.getWidth(); x++) {
                    // BitMatrix is indexed (x, y), while the array is row-first, as Decoder
                    // expects.
                    modules[y][x] = grid.get(x, y);
                }
            }
            text = new com.google.zxing.f.a.Decoder().decode(modules).getText();
        } catch (ReaderException e) {
            return;
        }
        // The camera closes before finishing so no further frames are decoded.
        closeCamera();
        Intent result = new Intent();
        result.putExtra("result", text);
        setResult(RESULT_OK, result);
        finish();
    }
}
