/*
 * Checks Manager.onScan, the module call that starts a scanner screen for a result and answers on
 * the callback it was given. scan() makes a Manager on the host's instance, calls onScan with JSON
 * options, takes the intent it started and runs MNScanManager.ScanActivity with that intent.
 * camera() chooses beforehand what the screen sees, and each case compares the lines gathered in
 * replies.
 */
package com.ba.scannerview;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.maning.mlkitscanner.scan.MNScanManager;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManagerTest extends PluginHost {

    /** Calls onScan as uni-app does and opens the scanner screen it starts. */
    private ActivityController<MNScanManager.ScanActivity> scan(String options) {
        // A fresh Manager per call, so no state carries over from an earlier scan.
        Manager manager = new Manager();
        manager.mUniSDKInstance = instance;
        manager.onScan(options(options), callback());
        // onScan must have started an Activity for a result; otherwise started is null and reading
        // its intent throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<MNScanManager.ScanActivity> screen =
                Robolectric.buildActivity(MNScanManager.ScanActivity.class, started.intent).setup();
        // 300 ms on the main clock lets the screen's posted work run before the caller checks
        // replies or the screen's state.
        idle(300);
        return screen;
    }

    @Test
    public void scanReportsTheCodeAndClosesTheScreen() throws Exception {
        camera(picture(BarcodeFormat.QR_CODE, "hello"));
        ActivityController<MNScanManager.ScanActivity> screen = scan("{}");
        // One keep-alive reply is expected, carrying the code's text with isImg false, and the
        // screen is expected to finish itself.
        assertEquals(List.of("invokeAndKeepAlive {\"result\":\"hello\",\"code\":\"success\",\"isImg\":false}"), replies);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void barcodeFormatsNamesChooseWhatIsScanned() throws Exception {
        // The EAN-13 writer adds the check digit: weights 1,3,1,3,… over 590123412345 sum to 83,
        // and (10 − 3) gives 7, so the expected text is 5901234123457.
        String ean = picture(BarcodeFormat.EAN_13, "590123412345");
        String itf = picture(BarcodeFormat.ITF, "12345678");
        String qr = picture(BarcodeFormat.QR_CODE, "qr");
        // Each row holds a picture, the options, and the expected text, or null when no reply is
        // expected; with "{}" an EAN-13 code gets no reply, while a QR code is expected even when
        // only unknown names are given.
        String[][] cases = {
                {ean, "{}", null},
                {ean, "{\"barcodeFormats\":[\"EAN-13\"]}", "5901234123457"},
                {itf, "{\"barcodeFormats\":[\"unknown\",\"IFF\"]}", "12345678"},
                {itf, "{\"barcodeFormats\":[\"ITF\"]}", "12345678"},
                {ean, "{\"barcodeFormats\":[\"unknown\"]}", null},
                {qr, "{\"barcodeFormats\":[\"unknown\"]}", "qr"},
                {qr, "{\"barcodeFormats\":[\"QR Code\",\"EAN-8\"]}", "qr"},
                {qr, "{\"barcodeFormats\":[\"QR code\"]}", "qr"},
        };
        for (String[] scanCase : cases) {
            replies.clear();
            camera(scanCase[0]);
            // Destroying each screen before the next row stops it from reading the next picture;
            // the options JSON is the assertion message, so a failure names its row.
            scan(scanCase[1]).destroy();
            assertEquals(scanCase[1], scanCase[2] == null ? List.of() : List.of(
                    "invokeAndKeepAlive {\"result\":\"" + scanCase[2] + "\",\"code\":\"success\",\"isImg\":false}"), replies);
        }
    }

    @Test
    public void backingOutCancelsAndNoPictureFails() throws Exception {
        // picture() with no texts gives a blank picture, so backing out happens before any code is
        // found.
        camera(picture(BarcodeFormat.QR_CODE));
        scan("{}").get().onBackPressed();
        // A path with no file behind it is expected to fail with a message that names the property
        // and the path.
        camera("/no/such/picture.png");
        scan("{}");
        assertEquals(List.of("invokeAndKeepAlive {\"msg\":\"取消扫码\",\"code\":\"cancle\"}",
                "invokeAndKeepAlive {\"msg\":\"the camera sees no picture: scanner.camera=/no/such/picture.png\",\"code\":\"failed\"}"), replies);
    }

    @Test
    public void nullOptionOrNoActivityFailsWithoutAScreen() {
        Manager manager = new Manager();
        manager.mUniSDKInstance = instance;
        // A null option value is expected to end in a plain invoke whose msg starts with an
        // exception message, not in a screen.
        manager.onScan(options("{\"isToastImgFail\":null}"), callback());
        // An instance built on the Application rather than an Activity is expected to fail at
        // once, and neither call may start any Activity.
        manager.mUniSDKInstance = new UniSDKInstance(activity.getApplication(), null);
        manager.onScan(options("{}"), callback());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(replies.get(0).startsWith("invoke {\"msg\":\"Cannot invoke"));
        assertEquals("invoke {\"msg\":\"mUniSDKInstance is null or not activity\",\"code\":\"failed\"}", replies.get(1));
    }
}
