// Stand-in for the app runtime's callback type, which the runtime hands to the plug-in and which no
// registry serves: only the member that the plug-in calls.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands an answer to the JavaScript side and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
