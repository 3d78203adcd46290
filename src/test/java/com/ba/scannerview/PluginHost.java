/*
 * Plays uni-app's host for the plugin tests under Robolectric. Before each test it builds a
 * resumed Activity, binds a UniSDKInstance to it whose listener records every fired event into
 * events, and clears the camera property so no picture carries over from an earlier test.
 * Subclasses pass callback() to plugin methods, which records into replies, attach component views
 * with show(), settle permission prompts with answer(), and move time with idle(). picture()
 * writes a PNG of generated codes and camera() points the scanner at it.
 */
package com.ba.scannerview;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.maning.mlkitscanner.scan.camera.CameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Plays uni-app's part for the tests: an Activity, the instance on it, and what comes back. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {
    /**
     * A fresh Activity for every test, set up by openHost.
     */
    protected Activity activity;
    protected UniSDKInstance instance;
    /** Events as "onScan {...}" and "global baScanViewEvent {...}". */
    protected final List<String> events = new ArrayList<>();
    /** Callback payloads as "invoke {...}" and "invokeAndKeepAlive {...}". */
    protected final List<String> replies = new ArrayList<>();

    @Before
    public void openHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Global events get the "global " prefix; the type and the parameters as JSON follow, so
        // event order matches firing order.
        instance = new UniSDKInstance(activity, (global, type, params) ->
                events.add((global ? "global " : "") + type + " " + JSON.toJSONString(params)));
        // System properties live for the whole JVM, so without this a picture set by one test
        // would still be seen by the next.
        System.clearProperty(CameraManager.CAMERA_PICTURE);
    }

    /**
     * Each call returns a new callback, but all of them write to replies, so one list holds every
     * answer in the order it came.
     */
    protected UniJSCallback callback() {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                replies.add("invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                replies.add("invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /** Shows a component's host view in the Activity, as uni-app does. */
    protected void show(View hostView) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(hostView);
        // idle(0) runs what is due now, such as posted layout work, without moving the clock.
        idle(0);
    }

    /** Answers the last permission request, and hands the answer to the component. */
    protected void answer(UniComponent<?> component, boolean granted) {
        // A request must already have been made; its own request code is passed back, so the
        // component can tell which request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            // Granting in the application before the callback runs lets later permission checks
            // pass; denying changes nothing there.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle(0);
    }

    /** Lets that much time pass on the main thread. */
    protected static void idle(long millis) {
        // idleFor moves the looper clock forward and runs every task due up to then; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    /** Points the camera at the picture. */
    protected static void camera(String path) {
        System.setProperty(CameraManager.CAMERA_PICTURE, path);
    }

    /** A PNG of the codes side by side. */
    protected static String picture(BarcodeFormat format, String... texts) throws Exception {
        // Each code gets a 240-pixel slot, 200 high, so two texts make 480×200; Math.max keeps a
        // blank 1×200 image when no text is given, since an image needs a positive width.
        BufferedImage image = new BufferedImage(Math.max(1, 240 * texts.length), 200, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < texts.length; i++) {
            // Each code is asked for at 200×160 and drawn with a 20-pixel white margin at the left
            // of its slot and at the top: the second code starts at x = 260.
            BitMatrix matrix = new MultiFormatWriter().encode(texts[i], format, 200, 160);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(240 * i + 20 + x, 20 + y, matrix.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
        }
        // A new temp file for each call, so pictures from one test never overwrite each other.
        File file = File.createTempFile("camera", ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
