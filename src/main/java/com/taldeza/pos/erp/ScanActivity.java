/*
 * Reads an EAN-13 or EAN-8 barcode with the back camera for the POS and Stock search. Each NV21
 * preview frame starts with its luminance plane, so a few of its rows go straight to Ean.row; the
 * first decoded code ends the activity with RESULT_OK and the string extra "code". A refused
 * camera permission, a device with no back camera, or back ends it with RESULT_CANCELED. The
 * manifest keeps it in landscape, the camera's own orientation, so the preview stands upright and
 * a frame's rows run across it, along a code held level in view.
 */
package com.taldeza.pos.erp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

/** Camera preview that returns the first barcode it decodes. */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    /** The open camera's preview size, read once when it opens rather than on every frame. */
    Camera.Size size;
    SurfaceView preview;
    boolean surface = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preview = new SurfaceView(this); preview.getHolder().addCallback(this); setContentView(preview);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else cancel("Camera permission refused. Type the SKU instead.");
    }
    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
    }
    @Override protected void onPause() {
        super.onPause();
        if (camera != null) { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; }
    }
    void cancel(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); setResult(RESULT_CANCELED); finish();
    }
    /** Opens the first back-facing camera; without one the scan is cancelled. */
    void open() {
        if (camera != null || isFinishing()) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) continue;
            try { camera = Camera.open(id); } catch (RuntimeException busy) { break; }
            size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this); if (surface) start(); return;
        }
        cancel("No camera available.");
    }
    void start() {
        try { camera.setPreviewDisplay(preview.getHolder()); camera.startPreview(); }
        catch (Exception e) { cancel("Camera unavailable."); }
    }
    @Override public void surfaceCreated(SurfaceHolder holder) { surface = true; if (camera != null) start(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surface = false; }
    /** Tries seven evenly spaced luminance rows of the frame, top to bottom. */
    @Override public void onPreviewFrame(byte[] data, Camera source) {
        if (data == null || isFinishing()) return;
        int width = size.width, height = size.height;
        for (int step = 1; step < 8; step++) {
            String code = Ean.row(data, height * step / 8 * width, width);
            if (code != null) { setResult(RESULT_OK, new Intent().putExtra("code", code)); finish(); return; }
        }
    }
}
