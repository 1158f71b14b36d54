/*
 * Builds camera frames that carry an EAN-13 code and drives ScanActivity with them. A scan started
 * from POS must return its code to MainActivity, which searches it and can add the product. A
 * refused permission or a missing back camera must cancel. ShadowCamera is given one back camera
 * before each scanner starts, because open looks only for a back-facing one.
 */
package com.taldeza.pos.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** The POS "📷 Scan" button: ScanActivity on a camera preview frame, its code back in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /** An NV21 frame, light everywhere, whose middle quarter of luminance rows draws the EAN-13 code with 3-pixel modules. */
    static byte[] frame(int width, int height, String code) {
        // NV21 holds a full luminance plane and then half as many chroma bytes. Filling with 200
        // makes every row light, so a null code gives a frame with no bars.
        byte[] frame = new byte[width * height * 3 / 2]; Arrays.fill(frame, (byte) 200);
        if (code == null) return frame;
        StringBuilder bits = new StringBuilder("101");
        // The first digit is not drawn. It picks L or G codes for the next six digits. Then come
        // the middle guard, the six right digits as inverted L codes and the end guard, 95 modules
        // in all.
        String parity = Ean.PARITY_PATTERNS[code.charAt(0) - '0'];
        for (int i = 1; i <= 6; i++) bits.append((parity.charAt(i - 1) == 'L' ? Ean.LEFT_CODES : Ean.G_CODES)[code.charAt(i) - '0']);
        bits.append("01010");
        for (int i = 7; i <= 12; i++) bits.append(Ean.invert(Ean.LEFT_CODES[code.charAt(i) - '0']));
        bits.append("101");
        // Bars take 3 pixels per module from x = 60, so the frame needs at least 345 pixels of
        // width. The band of rows runs from 3/8 of the height to just under 5/8. It holds
        // ScanActivity's rows at 3/8 and 4/8, for example rows 180 and 240 of a 480-row frame.
        for (int y = height * 3 / 8; y < height * 5 / 8; y++) for (int bit = 0; bit < bits.length(); bit++)
            if (bits.charAt(bit) == '1') Arrays.fill(frame, y * width + 60 + bit * 3, y * width + 63 + bit * 3, (byte) 30);
        return frame;
    }
    static ScanActivity scanner(Intent intent) {
        // Clears cameras left by an earlier test and adds a single back camera at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo(); back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        return Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
    }

    @Test public void scannedBarcodeReachesThePosExactSkuPath() throws Exception {
        MainActivity app = Screen.signedIn(Screen.launch(), "owner", "owner-pass");
        app.navigate("POS"); Screen.idle(app);
        // Granting before the scanner starts lets its onResume open the camera without asking.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screen.tap(app, "📷 Scan");
        Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
        ScanActivity scan = scanner(started);
        // The frame uses the camera's own preview size, the same size onPreviewFrame uses to find
        // its rows.
        Camera.Size size = scan.camera.getParameters().getPreviewSize();
        // A frame without a code must leave the scanner running.
        shadowOf(scan.camera).invokePreviewCallback(frame(size.width, size.height, null));
        assertFalse(scan.isFinishing());
        shadowOf(scan.camera).invokePreviewCallback(frame(size.width, size.height, "5901234123457"));
        ShadowActivity result = shadowOf(scan);
        assertTrue(scan.isFinishing()); assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Hands the scanner's result back to MainActivity as the system would.
        shadowOf(app).receiveResult(started, result.getResultCode(), result.getResultIntent()); Screen.idle(app);
        assertEquals("5901234123457", app.search.getText().toString());
        JobsTest.has(app, "Basmati Rice 5kg");
        Screen.tap(app, "Add");
        assertTrue(app.cart.items.containsKey("5901234123457"));
    }

    @Test public void refusedPermissionOrNoBackCameraCancels() {
        // Without a grant onResume opens nothing, so only the denied result ends this scanner.
        ScanActivity refused = scanner(new Intent());
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing()); assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        shadowOf(refused.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        // Permission is now granted but no camera is listed, so open finds none and cancels with
        // no camera set.
        ScanActivity none = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertTrue(none.isFinishing() && none.camera == null); assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }
}
