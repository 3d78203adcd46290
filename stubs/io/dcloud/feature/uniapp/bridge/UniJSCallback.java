/* Stand-in for uni-app's UniJSCallback (host program, not served): a page script callback. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the script function once and lets it go. */
    void invoke(Object data);

    /** Calls the script function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}
