/* Stand-in for the scanner library's TimerHandler (not served): runs its listener after a delay on the main thread. */
package com.maning.mlkitscanner.scan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler {
    public interface TimerHandlerListener {
        void onTimerRun();
    }

    public boolean isRunning;
    private final int mDelayMillis;
    private final TimerHandlerListener mListener;
    private final boolean mRepeat;

    public TimerHandler(Context context, int delayMillis, TimerHandlerListener listener, boolean repeat) {
        super(context.getMainLooper());
        mDelayMillis = delayMillis;
        mListener = listener;
        mRepeat = repeat;
    }

    public void onStart() {
        isRunning = true;
        removeMessages(0);
        sendEmptyMessageDelayed(0, mDelayMillis);
    }

    public void onStop() {
        isRunning = false;
        removeMessages(0);
    }

    @Override
    public void handleMessage(Message msg) {
        isRunning = mRepeat;
        if (mRepeat) {
            sendEmptyMessageDelayed(0, mDelayMillis);
        }
        mListener.onTimerRun();
    }
}
