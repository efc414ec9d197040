package com.example.ost.showwifilist;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The example: does the app runtime's part (it can't run here) and calls the plug-in as the app's
// JavaScript would, printing every answer. Run it with: mvn -q test -Dtest=TcpsockGwModuleExample
@RunWith(RobolectricTestRunner.class)
public class TcpsockGwModuleExample {

    /** A JavaScript callback: prints and keeps each answer that reaches it. */
    static class Answers implements UniJSCallback {
        private final String name;
        private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

        Answers(String name) {
            this.name = name;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + " callback: " + data);
            queue.add((JSONObject) data);
        }

        JSONObject next(long millis) throws InterruptedException {
            return queue.poll(millis, MILLISECONDS);
        }

        JSONObject expect(String status) throws InterruptedException {
            JSONObject answer = next(5000);
            assertNotNull(name + " callback waited for status " + status, answer);
            assertEquals(answer.toString(), status, answer.getString("status"));
            return answer;
        }
    }

    /** Creates the module that the plug-in registration names, as the app's runtime does. */
    static UniModule loadModule() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/main/assets/dcloud_uniplugins.json")), UTF_8);
        JSONObject plugin = JSONObject.parseObject(json).getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins").getJSONObject(0);
        return (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
    }

    /** Calls a method that the module opens to JavaScript, by its name, as the app's runtime does. */
    static void call(UniModule module, String name, Object... args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, args);
                return;
            }
        }
        throw new NoSuchMethodException(name + " is not open to JavaScript");
    }

    /** The port that a server's status "2" answer reports, low byte first. */
    static int port(JSONObject answer) {
        String hexval = answer.getString("hexval");
        return Integer.parseInt(hexval.substring(2, 4) + hexval.substring(0, 2), 16);
    }

    @Test
    public void run() throws Exception {
        UniModule module = loadModule();
        Answers client = new Answers("client");
        Answers server = new Answers("server");

        call(module, "SetTCPparam_server", 0, server);
        int port = port(server.expect("2"));
        System.out.println("the server listens on port " + port);

        call(module, "SetTCPparam", "127.0.0.1", port, client);
        client.expect("0");
        server.expect("4");

        call(module, "tcp_send", "48656c6c6f");
        String received = server.expect("3").getString("hexval");
        call(module, "tcp_send_server", received);
        client.expect("2");

        call(module, "checktcplink");
        System.out.println("link check: " + (client.next(500) == null ? "linked" : "no link"));

        call(module, "endsock");
        server.expect("10");
        call(module, "CloseConn");
        server.expect("1");
    }
}
