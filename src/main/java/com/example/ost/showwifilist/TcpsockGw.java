/*
 * Runs a TCP client and a TCP server on background threads and reports their events to uni-app
 * JavaScript callbacks as JSON. The client path starts at SetTCPparam, whose thread connects
 * through linktcp_func and then starts a reader that forwards each received chunk. The server path
 * starts at SetTCPparam_server, whose thread binds the port, reports it, and accepts clients in a
 * loop, giving each one its own reader. Sockets and streams are static, so all instances share one
 * client link and one server, while callbacks belong to each instance. Every report passes through
 * sendmsgtouniapp, where tag 0 selects the client callback and tag 1 the server callback.
 */
package com.example.ost.showwifilist;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

//tcp连接
public class TcpsockGw {

    /**
     * Static, so a later SetTCPparam on any instance changes what linktcp_func connects to.
     */
    private static String strip;
    private static int nport;
    private static Socket tcpsockgw = null;
    private static DataOutputStream dout = null;
    private static DataInputStream din = null;
    private byte[] content = null;

    /**
     * Each accept overwrites these, so tcp_send_server always writes to the newest client.
     */
    private static DataOutputStream out;
    private static DataInputStream in;
    private byte[] content_server = null;

    private static Socket client;
    private static ServerSocket mServerSocket;

    private static int nport_server;
    private static String strip_server;

    /**
     * A report sent before the matching callback is set fails with a NullPointerException.
     */
    private UniJSCallback tcpcallback;
    private UniJSCallback tcpservercallback;

    private Handler handler;

    private static int recvlen;

    /**
     * Sent as a decimal string in the JSON status field; the TCP_C_ codes are also used for server
     * reports, for example TCP_C_FAIL with tag 1 when the server stops.
     */
    public static final int TCP_C_SUCCESS = 0;
    public static final int TCP_C_FAIL = 1;
    public static final int TCP_C_RECV = 2;
    public static final int TCP_S_RECV = 3;
    public static final int TCP_S_CONN_OK = 4;
    public static final int TCP_C_RECV_EXC = 10;

    /**
     * Connects off the calling thread; the result comes back only through the callback, as
     * TCP_C_SUCCESS or TCP_C_FAIL.
     */
    public void SetTCPparam(String _ip, int _port, Handler _handler, UniJSCallback _callback) {
        strip = _ip;
        nport = _port;
        handler = _handler;
        tcpcallback = _callback;
        new Thread(new tcpstart_NEWTH()).start();
    }

    public void SetTCPcallback_c(UniJSCallback _tcpcallback) {
        tcpcallback = _tcpcallback;
    }

    public void SetTCPcallback_s(UniJSCallback _tcpcallback) {
        tcpservercallback = _tcpcallback;
    }

    /**
     * Closes any previous link first, so a reconnect replaces the old socket and the old reader
     * exits on its next read. Any connect failure, such as a timeout or an unresolvable host,
     * returns false.
     */
    public boolean linktcp_func() {
        boolean tagout = false;
        endsock();

        try {
            content = new byte[1024];

            System.out.println("===============" + strip + " ========" + nport);
            tcpsockgw = new Socket();
            SocketAddress tcpsockaddr = new InetSocketAddress(strip, nport);
            // Waits up to 10 s to connect. A read that waits 12 s times out and is tried again.
            tcpsockgw.connect(tcpsockaddr, 10000);
            if (tcpsockgw.isConnected() == true) {
                tcpsockgw.setSoTimeout(12000);
                dout = new DataOutputStream(tcpsockgw.getOutputStream());
                din = new DataInputStream(tcpsockgw.getInputStream());
                // The reader starts only after din is set, because it copies din when it is
                // created.
                new Thread(new fac_recv_NEWTH()).start();
                tagout = true;
            }
        } catch (Exception e) {
            tagout = false;
            e.printStackTrace();
        }
        return tagout;
    }

    //发送
    public synchronized void tcp_send(byte[] _data, int _length) {
        // Returns at once; a write failure is reported as TCP_C_FAIL and closes the link.
        new Thread(new tcp_send_NEWTH(_data, _length)).start();
    }

    //关闭
    public void endsock() {
        // Closing the socket also closes its streams and makes a blocked read in the reader throw,
        // which ends that loop.
        try {
            if (tcpsockgw != null) {
                tcpsockgw.close();
            }
            tcpsockgw = null;
            System.out.println("-------------------endsock Tcp");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //检测是否断开连接
    public void checktcplink() {
        // Probes the link with one urgent byte; a failed write, or a null tcpsockgw when no link
        // was made, reports TCP_C_RECV_EXC to the client callback.
        try {
            tcpsockgw.sendUrgentData(0xFF);
        } catch (Exception ex) {
            sendmsgtouniapp(null, 0, TCP_C_RECV_EXC, 0);
            ex.printStackTrace();
        }
    }

    /**
     * With port 0 the system picks a free port; CreateServer reports the port it actually bound.
     */
    public void SetTCPparam_server(int _port, Handler _handler, UniJSCallback _callback) {
        nport_server = _port;
        handler = _handler;
        tcpservercallback = _callback;
        new Thread(new CreateServer()).start();
    }


    /**
     * Before any client is accepted, out is null and the write fails, which reports TCP_C_FAIL and
     * calls CloseConn.
     */
    public void tcp_send_server(byte[] _data, int length) {
        new Thread(new tcp_send_server_NEWTH(_data, length)).start();
    }

    /**
     * Closes in order: server socket, client, output, input. The first exception, such as one from
     * a null field, skips the remaining steps.
     */
    public void CloseConn() {
        try {
            mServerSocket.close();
            mServerSocket = null;
            client.close();
            client = null;
            out.close();
            out = null;
            in.close();
            in = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //发送信息给myuniapp
    public void sendmsgtouniapp(byte[] _data, int len, int status, int tag) {
        // For receive statuses the bytes become lowercase hex with two digits each: bytes 0x0A and
        // 0xFF give hexval "0aff" with len 2. Other statuses carry only the status.
        JSONObject res = new JSONObject();
        String result = "";
        res.put("status", String.valueOf(status));
        if (status == TCP_C_RECV || status == TCP_S_RECV) {
            for (int i = 0; i < len; i++) {
                // Masking turns a byte of -1 into 255, so toHexString gives "ff" instead of a
                // sign-extended int.
                int temp = 0xff & _data[i];
                String stemp = Integer.toHexString(temp);
                if (stemp.length() == 1)
                    stemp = "0" + stemp;
                result = result + stemp;
            }
            res.put("hexval", result);
            res.put("len", len);
        }

        // A tag other than 0 or 1 builds the JSON but sends nothing.
        if (tag == 0) {
            tcpcallback.invokeAndKeepAlive(res);
        } else if (tag == 1) {
            tcpservercallback.invokeAndKeepAlive(res);
        }

    }

    /*=========================================================
    ========================Inner Class==========================
    =========================================================*/
    //开启Tcp
    public class tcpstart_NEWTH implements Runnable {
        @Override
        public void run() {
            if (linktcp_func() == true) {
                sendmsgtouniapp(null, 0, TCP_C_SUCCESS, 0);
            } else {
                sendmsgtouniapp(null, 0, TCP_C_FAIL, 0);
            }

        }
    }


    public class tcp_send_NEWTH implements Runnable {
        byte[] data;
        int length;

        public tcp_send_NEWTH(byte[] _data, int len) {
            data = _data;
            length = len;
        }

        @Override
        public void run() {
            synchronized (this) {
                try {
                    // A failure here also closes the socket, which stops the client reader.
                    dout.write(data, 0, length);
                } catch (Exception e) {
                    sendmsgtouniapp(null, 0, TCP_C_FAIL, 0);
                    endsock();
                    System.out.println("tcp_send Error!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    e.printStackTrace();
                }
            }
        }
    }

    public class fac_recv_NEWTH implements Runnable {
        // The stream of the link that this reader was started for; a later link gets its own.
        private DataInputStream din = TcpsockGw.din;

        @Override
        public void run() {
            while (true) {
                try {
                    // Each read returns up to 1024 bytes into the instance's content array. One
                    // chunk may hold part of a message or several messages, since TCP keeps no
                    // message boundaries.
                    recvlen = din.read(content);
                    if (recvlen < 0) {
                        // The peer ended the link.
                        sendmsgtouniapp(null, 0, TCP_C_RECV_EXC, 0);
                        break;
                    }
                    sendmsgtouniapp(content, recvlen, TCP_C_RECV, 0);
                } catch (SocketTimeoutException e) {
                    // Nothing came for 12 s: read again.
                } catch (Exception e) {
                    System.out.println(" fac_recv_NEWTH error ");
                    e.printStackTrace();
                    // Any other exception, such as the close of the socket, ends the loop.
                    break;
                }
            }
        }

    }


    /*=========================================================
    ========================Inner Class==========================
    =========================================================*/

    public class CreateServer implements Runnable {
        @Override
        public void run() {
            try {
                // A port already in use throws here and is reported as TCP_C_FAIL with tag 1.
                mServerSocket = new ServerSocket(nport_server);
                System.out.println("CreateServer start...");
                client = null;
                int port = mServerSocket.getLocalPort();
                // report the bound port, low byte first
                byte[] tempd = new byte[] {(byte) (port & 0xFF), (byte) (port >> 8 & 0xFF)};
                // Sent with the receive status so the port arrives as hex: port 8080 (0x1F90)
                // gives hexval "901f".
                sendmsgtouniapp(tempd, 2, TCP_C_RECV, 1);
                while (true) {
                    // Blocks until a client connects. Closing mServerSocket makes this throw,
                    // which leads to CloseConn and the TCP_C_FAIL report.
                    client = mServerSocket.accept();
                    out = new DataOutputStream(client.getOutputStream());
                    in = new DataInputStream(client.getInputStream());
                    System.out.println("mServerSocket.accept()...");
                    // Started after in is set, because the reader copies in and client when it is
                    // created.
                    new Thread(new Server_recv()).start();
                    sendmsgtouniapp(null, 0, TCP_S_CONN_OK, 1);
                }
            } catch (Exception e) {
                CloseConn();
                sendmsgtouniapp(null, 0, TCP_C_FAIL, 1);
                System.out.println("CreateServer end...");
                e.printStackTrace();
            }
        }
    }


    public class Server_recv implements Runnable {
        /**
         * Each reader has its own buffer, so readers of different clients don't share data.
         */
        private byte[] content_server=new byte[1024];
        // The client that this reader was accepted for, kept when a newer client replaces it.
        private Socket client = TcpsockGw.client;
        private DataInputStream in = TcpsockGw.in;

        @Override
        public void run() {
            try {
                while (true) {
                    int datLength = in.read(content_server);
                    if (datLength < 0) {
                        // The client ended the link.
                        sendmsgtouniapp(null, 0, TCP_C_RECV_EXC, 1);
                        break;
                    }
                    sendmsgtouniapp(content_server, datLength, TCP_S_RECV, 1);
                }
            } catch (Exception e) {
                System.out.println("Server_recv error...");
                e.printStackTrace();
            }
            try {
                // Only this reader's client is closed, whether the loop ended at end of stream or
                // by an exception.
                client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public class tcp_send_server_NEWTH implements Runnable {
        byte[] data;
        int length;

        public tcp_send_server_NEWTH(byte[] _data, int len) {
            data = _data;
            length = len;
        }

        @Override
        public void run() {
            try {
                // A failed write, including a length larger than the array, also calls CloseConn.
                // That closes the listening socket and so ends the accept loop.
                out.write(data, 0, length);
            } catch (Exception e) {
                sendmsgtouniapp(null, 0, TCP_C_FAIL, 1);
                CloseConn();
                System.out.println("tcp_send Error!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                e.printStackTrace();
            }
        }
    }

}
