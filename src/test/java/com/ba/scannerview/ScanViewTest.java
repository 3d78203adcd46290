/*
 * Checks the ScanView component in the host Activity. load() builds it, shows its host view and
 * calls onLoad, which is expected to ask for the camera; each test then answers the prompt through
 * answer(), moves time and compares events, whose expected pair reported() builds with only the
 * result text, and toasts.
 */
package com.ba.scannerview;

import android.Manifest;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanViewTest extends PluginHost {
    /**
     * Neither grants nor idles, so the camera prompt raised by onLoad is left for the test to
     * answer.
     */
    private ScanView load(String options) {
        ScanView scanView = new ScanView(instance, null, null);
        show(scanView.initComponentHostView(activity));
        scanView.onLoad(options(options));
        return scanView;
    }

    private static List<String> reported(String result) {
        String event = "{\"detail\":{\"result\":\"" + result + "\"}}";
        return List.of("onScan " + event, "global baScanViewEvent " + event);
    }

    @Test
    public void grantedCameraReportsEachCode() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        ScanView scanView = load("{\"isShowToast\":true}");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(scanView, true);
        assertEquals(reported("hello"), events);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analysisPausesForScanTimeSpace() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "first"));
        answer(load("{\"scanTimeSpace\":1000}"), true);
        camera(picture(BarcodeFormat.QR_CODE, "second"));
        // With scanTimeSpace 1000 the second picture is not reported at 900 ms, but is by 1100 ms,
        // after the pause ends.
        idle(900);
        assertEquals(reported("first"), events);
        idle(200);
        assertEquals(reported("second"), events.subList(2, 4));
    }

    @Test
    public void deniedCameraIsReleased() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        ScanView scanView = load("{}");
        answer(scanView, false);
        assertEquals("初始化相机失败,相机权限被拒绝", ShadowToast.getTextOfLatestToast());
        // A second of scanning after denial is expected to report nothing.
        idle(1000);
        assertTrue(events.isEmpty());
    }

    @Test
    public void destroyReleasesTheCameraAndIsHarmlessBeforeLoad() throws Exception {
        // Destroying before onLoad is expected not to throw.
        new ScanView(instance, null, null).onActivityDestroy();
        camera(picture(BarcodeFormat.QR_CODE, "first"));
        ScanView scanView = load("{\"scanTimeSpace\":100}");
        answer(scanView, true);
        // After destroy, even with a 100 ms pause, the second picture is expected to go unreported
        // for a full second.
        scanView.onActivityDestroy();
        camera(picture(BarcodeFormat.QR_CODE, "second"));
        idle(1000);
        assertEquals(reported("first"), events);
    }
}
