/*
 * The plug-in's start: plays uni-app's part under Robolectric. It opens an Activity with a
 * UniSDKInstance on it, creates Manager, ScanView and ScanViewS when a step first names them, and
 * runs the steps of -Dsteps, separated by ";", printing what the plug-in gives back. See README.
 */
package com.ba.scannerview.example;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.maning.mlkitscanner.scan.camera.CameraManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so Android classes work on the JVM, and its one test method plays every
 * step in order against a single host Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Base Activity, already resumed by setup(); top() falls back to it when no started screen is
     * open.
     */
    private ActivityController<Activity> host;
    /**
     * Bound to the host, and handed to every plugin that plugin() creates; its event listener
     * prints each fired event with its parameters as JSON.
     */
    private UniSDKInstance instance;
    /**
     * Keyed by the class name from the step, so "ScanView.load" and "ScanView.openScan" reach one
     * object; insertion order decides which component hears destroy and activity results first.
     */
    private final Map<String, Object> plugins = new LinkedHashMap<>();
    /** Screens started over the host, the top one first. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Request code each pushed screen was started with, read back when that screen finishes so the
     * components get the code they asked with.
     */
    private final Map<ActivityController<?>, Integer> requestCodes = new HashMap<>();
    /**
     * Popup roots already printed; add() returns false for a known view, so one popup is printed
     * once however many steps it stays up.
     */
    private final Set<View> popups = new HashSet<>();
    /**
     * Plugin of the latest NAME.member step; settle() credits any new permission request or pick
     * intent to it.
     */
    private Object lastCalled;
    /**
     * Component that gets the grant or deny answer; grant and deny need a request already seen by
     * settle(), since they read permissionsRequest.
     */
    private Object asking;
    /**
     * Last request already reported, compared by identity so the same request is not reported
     * twice.
     */
    private ShadowActivity.PermissionsRequest permissionsRequest;
    /**
     * Component that raised the last intent without a target component, and its request code, both
     * answered by the pick step.
     */
    private Object picking;
    private int pickRequestCode;
    /**
     * Toasts already reported; a higher shown count means a new toast since the last settle().
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through create, start and resume, so views can be attached at
        // once.
        host = Robolectric.buildActivity(Activity.class).setup();
        instance = new UniSDKInstance(host.get(), (global, type, params) ->
                print((global ? "fireGlobalEventCallback " : "fireEvent ") + type + " " + JSON.toJSONString(params)));
        // Without -Dsteps the default "" splits into one blank entry, which is skipped, so nothing
        // runs.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            print("> " + step.trim());
            // Limit 2 keeps spaces inside the argument: "Manager.onScan {\"a\": 1}" gives name
            // "Manager.onScan" and argument "{\"a\": 1}".
            String[] words = step.trim().split(" ", 2);
            String argument = words.length > 1 ? words[1].trim() : null;
            try {
                step(words[0], argument);
            } catch (InvocationTargetException e) {
                print("error " + e.getCause());
            }
            // Runs after failed steps too, so work a failing call already posted is still played
            // out and reported.
            settle();
        }
    }

    /**
     * Names handled here act on the Android side; every other name goes to call() as NAME.member.
     */
    private void step(String name, String argument) throws Exception {
        Looper main = Looper.getMainLooper();
        switch (name) {
            case "grant":
            case "deny":
                boolean granted = name.equals("grant");
                String[] permissions = permissionsRequest.requestedPermissions;
                if (granted) {
                    // Granting in the shadow application first means later permission checks see
                    // the grant; deny leaves the state as it was.
                    shadowOf(host.get().getApplication()).grantPermissions(permissions);
                }
                // One result per requested permission, all the same: granting two permissions
                // gives {PERMISSION_GRANTED, PERMISSION_GRANTED}.
                int[] results = new int[permissions.length];
                java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                ((UniComponent<?>) asking).onRequestPermissionsResult(permissionsRequest.requestCode, permissions, results);
                return;
            case "pick":
                // No argument answers RESULT_CANCELED with a null intent; a path answers RESULT_OK
                // with a file Uri for it.
                Intent picked = argument == null ? null : new Intent().setData(Uri.fromFile(new File(argument)));
                ((UniComponent<?>) picking).onActivityResult(pickRequestCode, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
                // the album picture is scanned on a thread of its own, which posts its answer
                for (int i = 0; i < 50; i++) {
                    // Fifty turns of 20 ms allow about one second of real time, each turn running
                    // whatever that thread has posted so far.
                    Thread.sleep(20);
                    shadowOf(main).idle();
                }
                return;
            case "back":
                // Goes to the newest started screen, or to the host when none is open.
                top().get().onBackPressed();
                return;
            case "tap":
                // Every window root is searched, popups included, and only the first matching view
                // is clicked.
                for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    View view = find(WindowManagerGlobal.getInstance().getRootView(root), argument);
                    if (view != null) {
                        view.performClick();
                        return;
                    }
                }
                print("nothing shows " + argument);
                return;
            case "camera":
                // Sets the same system property as PluginHost.camera, with the argument as the
                // picture path.
                System.setProperty(CameraManager.CAMERA_PICTURE, argument);
                return;
            case "wait":
                // Moves the main looper clock forward by the argument in milliseconds, running
                // what falls due; a non-numeric argument throws NumberFormatException, which ends
                // the run.
                shadowOf(main).idleFor(Duration.ofMillis(Long.parseLong(argument)));
                return;
            case "destroy":
                // Components hear onActivityDestroy before the host is destroyed; modules are
                // skipped.
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onActivityDestroy();
                    }
                }
                host.destroy();
                return;
            default:
                call(name, argument);
        }
    }

    /** NAME.load sets the prop named load; NAME.method calls that @UniJSMethod method. */
    private void call(String step, String argument) throws Exception {
        // The dot is a regex metacharacter, hence the escape; "ScanView.load" gives "ScanView" and
        // "load", and a step with no dot throws once names[1] is read, ending the run.
        String[] names = step.split("\\.");
        Object plugin = plugin(names[0]);
        // Set before the invoke so that settle() credits requests raised by this very call to this
        // plugin.
        lastCalled = plugin;
        // getMethods() covers public and inherited methods; the first match wins and the loop
        // stops there.
        for (Method method : plugin.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            // A prop method matches only by its prop name, never by its Java name; any other
            // method needs @UniJSMethod and the same Java name.
            if (prop != null ? prop.name().equals(names[1])
                    : method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(names[1])) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Every JSONObject parameter gets the parsed argument and every other
                    // parameter a new printing callback, so parameter order does not matter.
                    arguments[i] = types[i] == JSONObject.class ? JSON.parseObject(argument) : callback();
                }
                method.invoke(plugin, arguments);
                return;
            }
        }
        // An unknown member is printed, not thrown, so the following steps still run.
        print("no " + step);
    }

    /**
     * Creates the class com.ba.scannerview.NAME the first time a step names it and reuses it after
     * that.
     */
    private Object plugin(String name) throws Exception {
        Object plugin = plugins.get(name);
        if (plugin == null) {
            Class<?> type = Class.forName("com.ba.scannerview." + name);
            if (UniModule.class.isAssignableFrom(type)) {
                plugin = type.getConstructor().newInstance();
                ((UniModule) plugin).mUniSDKInstance = instance;
            } else {
                // Components get the instance and two nulls through their first public
                // constructor, then their host view is built on the host and added to its content
                // view.
                plugin = type.getConstructors()[0].newInstance(instance, null, null);
                // getDeclaredMethod looks only at that class, so it must declare
                // initComponentHostView itself; setAccessible allows calling it when it is not
                // public.
                Method hostView = type.getDeclaredMethod("initComponentHostView", android.content.Context.class);
                hostView.setAccessible(true);
                View view = (View) hostView.invoke(plugin, host.get());
                ((ViewGroup) host.get().findViewById(android.R.id.content)).addView(view);
            }
            // Stored only after creation and attachment succeed; if either throws, the next step
            // naming the class tries again.
            plugins.put(name, plugin);
        }
        return plugin;
    }

    /**
     * A new callback for each parameter; it prints every payload, whether invoke or
     * invokeAndKeepAlive delivers it.
     */
    private UniJSCallback callback() {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print("invoke " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print("invokeAndKeepAlive " + JSON.toJSONString(data));
            }
        };
    }

    /**
     * Depth-first, parent before children: a view matches only while shown, and only if it is a
     * TextView with exactly that text or its content description equals it; a missing description
     * is compared as the string "null".
     */
    private static View find(View view, String text) {
        if (view.isShown() && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs what is due on the main thread, then prints and plays the Android side of what followed. */
    private void settle() {
        // Runs what is already due, without moving the clock, before the requests and intents it
        // produced are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(host.get()).getLastRequestedPermission();
        // Identity check: the shadow keeps returning its last request, and that request is
        // reported only once.
        if (request != null && request != permissionsRequest) {
            permissionsRequest = request;
            asking = lastCalled;
            print("permission asked " + String.join(",", request.requestedPermissions));
        }
        ShadowActivity.IntentForResult started;
        // top() is read again on each pass, so once a screen is pushed, its own started intents
        // are read next while the older screen's remaining intents wait until it is on top again.
        while ((started = shadowOf(top().get()).getNextStartedActivityForResult()) != null) {
            // Permission prompts also come through as started intents; those are handled through
            // the last requested permission above, so they are skipped here.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                continue;
            }
            print("activity started " + started.intent);
            // An intent with no target component is not launched; it is kept for a later pick step
            // together with its request code.
            if (started.intent.getComponent() == null) {
                picking = lastCalled;
                pickRequestCode = started.requestCode;
            } else {
                // The named Activity class is built with the very intent it was started with and
                // set up, so it can read its extras; the idle lets its first posted work run.
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(classOf(started.intent.getComponent().getClassName()), started.intent);
                requestCodes.put(screen, started.requestCode);
                screens.push(screen.setup());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Pops every finished screen from the top down, so a stack that finishes several in one
        // step is emptied in a single settle().
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> screen = screens.pop();
            int resultCode = shadowOf(screen.get()).getResultCode();
            print("activity finished " + screen.get().getClass().getSimpleName() + " resultCode " + resultCode);
            // The shadow still holds the result code and intent after destroy, and both are read
            // from it below.
            screen.destroy();
            // Results go to the components only when the finished screen was started over the
            // host, and each component gets them with that screen's request code.
            if (screens.isEmpty()) {
                // uni-app hands the host Activity's results to its components
                for (Object plugin : plugins.values()) {
                    if (plugin instanceof UniComponent) {
                        ((UniComponent<?>) plugin).onActivityResult(requestCodes.get(screen), resultCode, shadowOf(screen.get()).getResultIntent());
                    }
                }
            }
        }
        // Only the latest text is printed, so two toasts in one step show up as one line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        for (String root : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View view = WindowManagerGlobal.getInstance().getRootView(root);
            // Popup roots are known by their name prefix; each new one is printed with its texts
            // flattened, newlines shown as " / ".
            if (root.startsWith("PopupWindow") && popups.add(view)) {
                print("popup " + texts(view).trim().replace("\n", " / "));
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return screens.isEmpty() ? host : screens.peek();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first, each TextView's text followed by a space: a group holding "Camera" and "Scan"
     * gives "Camera Scan ".
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " " : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
