/*
 * Drives the module only through its JavaScript-facing method names, with plain java.net sockets
 * playing the other end. Each test waits for status answers on the Answers queues. Each test
 * registers what it opens so that teardown can end the module's links and free the ports for the
 * next test.
 */
package com.example.ost.showwifilist;

import static com.example.ost.showwifilist.TcpsockGwModuleExample.call;
import static com.example.ost.showwifilist.TcpsockGwModuleExample.loadModule;
import static com.example.ost.showwifilist.TcpsockGwModuleExample.port;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.example.ost.showwifilist.TcpsockGwModuleExample.Answers;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// One test a job of jobs.md, through the module as the app's runtime loads and calls it, against
// plain sockets on 127.0.0.1. The plug-in's sockets are static, so each test closes what it opened.
@RunWith(RobolectricTestRunner.class)
public class TcpsockGwModuleTest {

    /**
     * Loaded again before each test, but the module's links outlive it, so teardown must end them.
     */
    private UniModule module;
    private final Answers client = new Answers("client");
    private final Answers server = new Answers("server");
    /**
     * Every socket a test opens, closed in teardown after the module has ended its side.
     */
    private final List<AutoCloseable> peers = new ArrayList<>();
    /**
     * True between starting the module's server and closing it, so teardown only waits for the
     * accept loop's end when one runs.
     */
    private boolean serverRuns;

    @Before
    public void load() throws Exception {
        module = loadModule();
    }

    @After
    public void closeAll() throws Exception {
        // Runs even when no client link was made, so it must cope with having no link.
        call(module, "endsock");
        if (serverRuns) {
            closeServer();
        }
        for (AutoCloseable peer : peers) {
            peer.close();
        }
    }

    /**
     * Returns its argument so a constructor call can be registered inline.
     */
    private <T extends AutoCloseable> T peer(T socket) {
        peers.add(socket);
        return socket;
    }

    /**
     * The module's status "0" comes before accept, which works because the link already waits in
     * the listener's backlog of one. The peer's end of that link is returned.
     */
    private Socket connectClient() throws Exception {
        ServerSocket listener = peer(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        call(module, "SetTCPparam", "127.0.0.1", listener.getLocalPort(), client);
        client.expect("0");
        return peer(listener.accept());
    }

    /**
     * Port 0 lets the system pick a port; the real one comes back in the status "2" answer.
     */
    private int startServer() throws Exception {
        call(module, "SetTCPparam_server", 0, server);
        serverRuns = true;
        return port(server.expect("2"));
    }

    /**
     * Answers such as "10" for departing clients can come first, so they are skipped. If no answer
     * arrives within 5 s, answer stays null and the assertion fails.
     */
    private void closeServer() throws Exception {
        call(module, "CloseConn");
        serverRuns = false;
        JSONObject answer;
        do {
            answer = server.next(5000);
        } while (answer != null && !"1".equals(answer.getString("status")));
        assertEquals("the accept loop ends with status 1", "1", answer == null ? null : answer.getString("status"));
    }

    /**
     * The probe socket is closed before returning, so the port is only likely to be free when the
     * caller uses it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Blocks until exactly length bytes arrive, or throws EOFException if the stream ends first.
     */
    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    @Test
    public void clientConnects() throws Exception {
        // answers "0" once the peer has the link
        connectClient();
    }

    @Test
    public void clientSendsHexAsBytes() throws Exception {
        Socket peer = connectClient();
        call(module, "tcp_send", "05ff00");
        assertArrayEquals(new byte[] {5, -1, 0}, read(peer, 3));
    }

    @Test
    public void clientReceivesBytesAsHex() throws Exception {
        Socket peer = connectClient();
        peer.getOutputStream().write(new byte[] {10, -16});
        JSONObject answer = client.expect("2");
        // Bytes 10 and -16 (0xf0) come back as the lowercase pairs "0a" and "f0".
        assertEquals("0af0", answer.getString("hexval"));
        assertEquals(2, answer.getIntValue("len"));
        // the peer ends the link
        peer.close();
        client.expect("10");
    }

    @Test
    public void checkWhileLinkedAnswersNothing() throws Exception {
        connectClient();
        call(module, "checktcplink");
        // Silence for 500 ms is read as "still linked".
        assertNull(client.next(500));
    }

    @Test
    public void endsockEndsTheLink() throws Exception {
        Socket peer = connectClient();
        call(module, "endsock");
        // -1 means the peer saw the end of the stream, so the module really closed its socket.
        assertEquals(-1, peer.getInputStream().read());
        call(module, "checktcplink");
        client.expect("10");
    }

    @Test
    public void answersGoToTheNewCallbacks() throws Exception {
        Answers newClient = new Answers("new client");
        Answers newServer = new Answers("new server");
        call(module, "SetTCPcallback_c", newClient);
        call(module, "checktcplink");
        newClient.expect("10");
        int port = startServer();
        call(module, "SetTCPcallback_s", newServer);
        peer(new Socket("127.0.0.1", port));
        newServer.expect("4");
        // The old server callback must hear nothing once replaced.
        assertNull(server.next(200));
        // Restores the original callback, because teardown waits for status "1" on server's queue.
        call(module, "SetTCPcallback_s", server);
    }

    @Test
    public void serverReportsItsPortLowByteFirst() throws Exception {
        int port = freePort();
        call(module, "SetTCPparam_server", port, server);
        serverRuns = true;
        // For example, port 50000 (0xc350) must be reported as "50c3".
        assertEquals(String.format("%02x%02x", port & 0xff, port >> 8), server.expect("2").getString("hexval"));
    }

    @Test
    public void serverAcceptsAndReceives() throws Exception {
        int port = startServer();
        Socket peer = peer(new Socket("127.0.0.1", port));
        server.expect("4");
        // a second client takes nothing from the first
        peer(new Socket("127.0.0.1", port));
        server.expect("4");
        peer.getOutputStream().write(new byte[] {1, 2, -1});
        JSONObject answer = server.expect("3");
        assertEquals("0102ff", answer.getString("hexval"));
        assertEquals(3, answer.getIntValue("len"));
        // the first client goes
        peer.close();
        server.expect("10");
    }

    @Test
    public void serverSendsToTheNewestClient() throws Exception {
        int port = startServer();
        peer(new Socket("127.0.0.1", port));
        server.expect("4");
        Socket newest = peer(new Socket("127.0.0.1", port));
        server.expect("4");
        call(module, "tcp_send_server", "c0ffee");
        // Only the newest peer is read; the bytes 0xc0 0xff 0xee must arrive there.
        assertArrayEquals(new byte[] {(byte) 0xc0, (byte) 0xff, (byte) 0xee}, read(newest, 3));
    }

    @Test
    public void closeConnFreesThePort() throws Exception {
        int port = startServer();
        closeServer();
        // Binding the same port again throws BindException unless the module released it.
        new ServerSocket(port).close();
    }

    /**
     * Covers four failure cases, and each must answer status "1" on the matching callback.
     */
    @Test
    public void failuresAnswerStatusOne() throws Exception {
        // nothing listens
        call(module, "SetTCPparam", "127.0.0.1", freePort(), client);
        client.expect("1");
        // the client sends with no link
        call(module, "tcp_send", "01");
        client.expect("1");
        // another socket holds the port
        ServerSocket holder = peer(new ServerSocket(0));
        call(module, "SetTCPparam_server", holder.getLocalPort(), server);
        server.expect("1");
        // the server sends with no client
        call(module, "tcp_send_server", "01");
        server.expect("1");
    }
}
