package com.torrazo.richclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.richclient.files.StringShuffler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Requests to the server, over HTTP on the loopback address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.torrazo.core.CoreApplication.class)
public class ServerConnectionTest {

    @Test
    public void anErrorReplyBecomesAServerExceptionWithTheServersCode() throws Exception {
        final byte[] reply = ("<RIA_ERROR_RESPONSE>" + StringShuffler.shuffle(
                "<xmlerr><ErrorCode>-197</ErrorCode><ErrorMessage>Context 5 is \\lgone\\g</ErrorMessage></xmlerr>"))
                .getBytes(StandardCharsets.UTF_8);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/richclient?RICHCLIENT=Y&CTX=5&SESSION=1";
            ServerConnection.getInstance().fetchBytes(url, false);
            fail("the error reply was taken for data");
        } catch (ServerException e) {
            assertEquals(-197, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("Context 5 is <gone>"));
        } finally {
            http.stop(0);
        }
    }
}
