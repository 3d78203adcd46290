/*
 * Checks the ScanViewS component in the host Activity. load() builds it, shows its host view and
 * passes the JSON options to onLoad; the tests then move time, answer permission prompts, click
 * views inside mScanSuitView and hand album results back, checking events, callback replies, view
 * visibility, toasts and popups. reported() builds the expected local and global event pair for a
 * scan. Photo tests decode the saved files and compare their sizes with the picture the camera
 * sees.
 */
package com.ba.scannerview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanViewSTest extends PluginHost {
    private ScanViewS scanViewS;

    /**
     * Granting before the component is built means no prompt is expected; when not granted, the
     * test answers the prompt itself.
     */
    private ScanViewS load(String options, boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // Kept in the field so that view() and the tests can reach the latest component.
        scanViewS = new ScanViewS(instance, null, null);
        show(scanViewS.initComponentHostView(activity));
        scanViewS.onLoad(options(options));
        idle(0);
        return scanViewS;
    }

    private static List<String> reported(String... results) {
        // reported("left", "right") gives
        // {"detail":{"result":"left","results":"[\"left\",\"right\"]"}}: the first text, and all
        // the texts as one JSON string rather than an array.
        String event = "{\"detail\":{\"result\":\"" + results[0] + "\",\"results\":\"[\\\"" + String.join("\\\",\\\"", results) + "\\\"]\"}}";
        return List.of("onScan " + event, "global baScanViewEvent " + event);
    }

    private View view(int id) {
        // Looks only inside the suit view, so ids from other windows are not found.
        return scanViewS.mScanSuitView.findViewById(id);
    }

    /** Texts of the popup windows on screen. */
    private static String popups() {
        StringBuilder texts = new StringBuilder();
        for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(root);
            // Only popups still shown count, each giving the text of its first child; with none
            // shown the result is "".
            if (root.startsWith("PopupWindow") && view.isShown()) {
                texts.append(((TextView) ((ViewGroup) view).getChildAt(0)).getText());
            }
        }
        return texts.toString();
    }

    @Test
    public void scanAsksForTheCameraWithAHintThenReportsTheCode() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        load("{\"perTipTitle\":\"Camera\",\"perTipMsg\":\"To scan codes\"}", false);
        // 500 ms are allowed for the hint popup to appear, with title and message joined by a
        // newline.
        idle(500);
        assertEquals("Camera\nTo scan codes", popups());
        answer(scanViewS, true);
        // Granting is expected to take the hint away and let the code be reported.
        assertEquals("", popups());
        assertEquals(reported("hello"), events);
    }

    @Test
    public void severalCodesAreAllReportedOrChosenByTheirPoints() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "left", "right"));
        // With isDirScanMulti both codes are expected as one event pair; destroying that component
        // stops its camera before the second load.
        load("{\"isDirScanMulti\":true}", true).onActivityDestroy();
        assertEquals(reported("left", "right"), events);
        events.clear();
        load("{\"rpCancelBtnText\":\"Cancel\"}", true);
        ViewGroup points = (ViewGroup) view(R.id.result_point_view);
        // Without it, the result points are expected to show instead, the third child being the
        // cancel button with the given text, and nothing is reported until a point is clicked.
        assertEquals(View.VISIBLE, points.getVisibility());
        assertEquals("Cancel", ((TextView) points.getChildAt(2)).getText());
        assertTrue(events.isEmpty());
        points.getChildAt(0).performClick();
        assertEquals(reported("left"), events);
        // 1200 ms pass before cancelling; after cancel, a new picture is expected to be reported
        // within 100 ms.
        idle(1200);
        points.getChildAt(2).performClick();
        assertEquals(View.GONE, points.getVisibility());
        camera(picture(BarcodeFormat.QR_CODE, "one"));
        idle(100);
        // Entries 2 and 3 are the pair after the "left" pair.
        assertEquals(reported("one"), events.subList(2, 4));
    }

    @Test
    public void closeScanDropsResultsUntilOpenScan() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        load("{}", true).closeScan();
        // the pause after the first code ends while closed, and what is found then is dropped
        idle(2000);
        // Both calls share replies, so the first answer is from the closed state and the second
        // from after openScan.
        scanViewS.isScanOpen(callback());
        assertEquals(View.GONE, view(R.id.viewfinderView).getVisibility());
        assertEquals(View.GONE, view(R.id.result_point_view).getVisibility());
        scanViewS.openScan();
        idle(100);
        scanViewS.isScanOpen(callback());
        assertEquals(List.of("invoke {\"isScanOpen\":false}", "invoke {\"isScanOpen\":true}"), replies);
        assertEquals(View.VISIBLE, view(R.id.viewfinderView).getVisibility());
        // Four entries are two reported pairs: one from before closeScan and one after openScan,
        // so nothing found while closed was added.
        assertEquals(4, events.size());
    }

    @Test
    public void deniedCameraOnlyToasts() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        // The prompt raised by load is denied; a second of scanning is expected to bring only the
        // toast and no events.
        answer(load("{}", false), false);
        idle(1000);
        assertEquals("初始化相机失败,相机权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }

    @Test
    public void torchTurnsOnAndOff() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE));
        // isLightOn is expected to answer true after openScanLight and false after closeScanLight.
        load("{}", true).openScanLight();
        scanViewS.isLightOn(callback());
        scanViewS.closeScanLight();
        scanViewS.isLightOn(callback());
        assertEquals(List.of("invoke {\"isLightOn\":true}", "invoke {\"isLightOn\":false}"), replies);
    }

    @Test
    public void closeCameraShowsTheShadeInBgColor() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE));
        View shade = load("{}", true).mCloseShade;
        // Replies in order: this close, then takePhoto and takePicture with the camera closed,
        // expected to fail with an empty path, then openCamera and three more closes, the last one
        // with a colour that cannot be parsed.
        scanViewS.closeCamera(callback(), options("{\"bgColor\":\"#336699\"}"));
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) shade.getBackground()).getColor());
        scanViewS.takePhoto(callback(), null);
        scanViewS.takePicture(callback(), null);
        scanViewS.openCamera(callback());
        assertEquals(View.GONE, shade.getVisibility());
        // After openCamera an empty bgColor is expected to leave the shade hidden, while null
        // options show it in black.
        scanViewS.closeCamera(callback(), options("{\"bgColor\":\"\"}"));
        assertEquals(View.GONE, shade.getVisibility());
        scanViewS.closeCamera(callback(), null);
        assertEquals(View.VISIBLE, shade.getVisibility());
        assertEquals(Color.BLACK, ((ColorDrawable) shade.getBackground()).getColor());
        scanViewS.closeCamera(callback(), options("{\"bgColor\":\"no-colour\"}"));
        assertEquals(List.of("invokeAndKeepAlive {\"msg\":\"success\",\"ok\":true}", "invoke {\"path\":\"\",\"status\":false}",
                "invoke {\"path\":\"\",\"status\":false}",
                "invokeAndKeepAlive {\"msg\":\"success\",\"ok\":true}", "invokeAndKeepAlive {\"msg\":\"success\",\"ok\":true}",
                "invokeAndKeepAlive {\"msg\":\"success\",\"ok\":true}",
                "invokeAndKeepAlive {\"msg\":\"closeCamera error Unknown color\",\"ok\":false}"), replies);
    }

    @Test
    public void photosHoldWhatTheCameraSees() throws Exception {
        // Two codes make a 480×200 picture, and isFull expects photos at that full size, both at
        // the given path and at the default temp.jpg.
        camera(picture(BarcodeFormat.QR_CODE, "left", "right"));
        String full = File.createTempFile("full", ".jpg").getPath();
        load("{}", true).takePicture(callback(), options("{\"isFull\":true,\"path\":\"" + full + "\"}"));
        assertSize(480, 200, full);
        scanViewS.takePhoto(callback(), options("{\"isFull\":true}"));
        String temp = activity.getExternalFilesDir("") + "/temp.jpg";
        assertSize(480, 200, temp);
        assertEquals(List.of("invoke {\"path\":\"" + full + "\",\"status\":true}", "invoke {\"path\":\"" + temp + "\",\"status\":true}"), replies);
    }

    @Test
    public void photosAreCutToThePreviewThenToTheZoom() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "left", "right"));
        View preview = load("{}", true).mPreviewView;
        // The scale that makes the picture cover the preview; dividing the preview size by it
        // gives the part of the picture on screen: a 960×600 preview gives max(2, 3) = 3 and
        // 320×200.
        float scale = Math.max(preview.getWidth() / 480f, preview.getHeight() / 200f);
        float width = preview.getWidth() / scale;
        float height = preview.getHeight() / scale;
        String path = File.createTempFile("photo", ".jpg").getPath();
        String json = "{\"path\":\"" + path + "\"}";
        scanViewS.takePicture(callback(), options(json));
        assertSize(Math.round(width), Math.round(height), path);
        // zoom 2 halves each side, 320×200 becoming 160×100; after zoomTo 2.5 a photo without zoom
        // is expected at 128×80, so the ratio carries over.
        scanViewS.takePhoto(callback(), options("{\"zoom\":2,\"path\":\"" + path + "\"}"));
        assertSize(Math.round(width / 2), Math.round(height / 2), path);
        scanViewS.zoomTo(options("{\"ratio\":2.5}"), callback());
        scanViewS.takePhoto(callback(), options(json));
        assertSize(Math.round(width / 2.5f), Math.round(height / 2.5f), path);
        // The third reply is the one from zoomTo.
        assertEquals("invokeAndKeepAlive {\"msg\":\"success\",\"ok\":true}", replies.get(2));
    }

    private static void assertSize(int width, int height, String path) {
        Bitmap photo = BitmapFactory.decodeFile(path);
        // Width and height are compared as one "WxH" string, so a failure shows both.
        assertEquals(width + "x" + height, photo.getWidth() + "x" + photo.getHeight());
    }

    /** Waits for the album scan's own thread to hand its answer to the main thread. */
    private static void awaitAlbumScan(BooleanSupplier answered) throws InterruptedException {
        // Up to 500 turns of 20 ms, about ten seconds, stopping as soon as the answer is there;
        // each turn runs what the thread has posted.
        for (int i = 0; i < 500 && !answered.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    @Test
    public void albumPictureCodesAreReportedAndAnalysisResumes() throws Exception {
        // A blank picture for the live camera, so only the album picture can produce events.
        camera(picture(BarcodeFormat.QR_CODE));
        load("{}", true).openAlbumPage();
        answer(scanViewS, true);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // 10010 is passed as the request code of the pick.
        scanViewS.onActivityResult(10010, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture(BarcodeFormat.QR_CODE, "left", "right")))));
        awaitAlbumScan(() -> !events.isEmpty());
        assertEquals(reported("left", "right"), events);
        camera(picture(BarcodeFormat.QR_CODE, "camera"));
        idle(100);
        // After the album answer, live scanning is expected to report a new picture within 100 ms.
        assertEquals(reported("camera"), events.subList(2, 4));
    }

    @Test
    public void albumWithoutCodeOrPermissionOnlyToasts() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE));
        load("{}", true).openAlbumPage();
        answer(scanViewS, false);
        assertEquals("打开相册失败,读写权限被拒绝", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scanViewS.onActivityResult(10010, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture(BarcodeFormat.QR_CODE)))));
        // Two toasts means the denial toast plus the one for the picture without a code.
        awaitAlbumScan(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("未找到二维码或者条形码", ShadowToast.getTextOfLatestToast());
        camera(picture(BarcodeFormat.QR_CODE, "camera"));
        idle(100);
        assertEquals(reported("camera"), events);
    }
}
