/*
 * Stand-in for uni-app's UniSDKInstance (host program, not served): the page instance that holds
 * the Activity and carries the events that modules and components fire to what the host registered.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    /** What the host registers for events: global ones, or a component's own by fireEvent. */
    public interface EventListener {
        void onEvent(boolean global, String type, Map<String, Object> params);
    }

    private final Context mContext;
    public final EventListener mEventListener;

    public UniSDKInstance(Context context, EventListener eventListener) {
        mContext = context;
        mEventListener = eventListener;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        mEventListener.onEvent(true, eventName, params);
    }
}
