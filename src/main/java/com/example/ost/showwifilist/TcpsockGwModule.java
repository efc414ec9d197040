/*
 * Turns JavaScript calls into calls on a single TcpsockGw instance that lives as long as the
 * module, for both a TCP client link and a TCP server. Hex strings from JavaScript become byte
 * arrays before a send. A single main-looper Handler is shared by both setup calls. Callbacks pass
 * straight through to be kept for later answers.
 */
package com.example.ost.showwifilist;

import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

// The module that the app's runtime creates from dcloud_uniplugins.json and calls from JavaScript.
// Each call goes on to one TcpsockGw; data comes in as hex, two digits a byte, as the answers carry it.
public class TcpsockGwModule extends UniModule {

    private final TcpsockGw tcpsockgw = new TcpsockGw();
    /**
     * Bound to the main looper whatever thread creates the module; both setup calls receive this
     * same Handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * uiThread = false asks the runtime not to call this on the UI thread; the same holds for
     * every method below.
     */
    @UniJSMethod(uiThread = false)
    public void SetTCPparam(String ip, int port, UniJSCallback callback) {
        tcpsockgw.SetTCPparam(ip, port, handler, callback);
    }

    @UniJSMethod(uiThread = false)
    public void SetTCPcallback_c(UniJSCallback callback) {
        tcpsockgw.SetTCPcallback_c(callback);
    }

    @UniJSMethod(uiThread = false)
    public void SetTCPcallback_s(UniJSCallback callback) {
        tcpsockgw.SetTCPcallback_s(callback);
    }

    @UniJSMethod(uiThread = false)
    public void tcp_send(String hexval) {
        byte[] data = hexToBytes(hexval);
        // The byte count is the array length, so it follows the hex digit pairs and not the string
        // length.
        tcpsockgw.tcp_send(data, data.length);
    }

    @UniJSMethod(uiThread = false)
    public void checktcplink() {
        tcpsockgw.checktcplink();
    }

    @UniJSMethod(uiThread = false)
    public void endsock() {
        tcpsockgw.endsock();
    }

    @UniJSMethod(uiThread = false)
    public void SetTCPparam_server(int port, UniJSCallback callback) {
        tcpsockgw.SetTCPparam_server(port, handler, callback);
    }

    @UniJSMethod(uiThread = false)
    public void tcp_send_server(String hexval) {
        byte[] data = hexToBytes(hexval);
        tcpsockgw.tcp_send_server(data, data.length);
    }

    @UniJSMethod(uiThread = false)
    public void CloseConn() {
        tcpsockgw.CloseConn();
    }

    /**
     * Reads two hex digits per byte, e.g. "05ff00" gives {5, -1, 0}, as "ff" parses to 255 and the
     * cast keeps its low eight bits. An odd length drops the last digit because length / 2
     * truncates. An empty string gives an empty array. A non-hex digit throws
     * NumberFormatException, and a null string throws NullPointerException.
     */
    private static byte[] hexToBytes(String hexval) {
        byte[] data = new byte[hexval.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hexval.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
