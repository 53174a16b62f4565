package com.torrazo.richclient.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.startact;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.event.CommandProcessor;
import com.torrazo.richclient.files.StringShuffler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.Server;

/** The handshake's log-in step: the credentials of the execution properties, and a server that refuses them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void tearDown() {
        ClientManager.resetInstance();
        ServerConnection.resetInstance();
        CacheManager.resetInstance();
    }

    @Test
    public void refusedLogin() throws Exception {
        final String[] step2 = { null };
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] reply = (!exchange.getRequestURI().getQuery().contains("USERNAME=") ? StringShuffler.shuffle("<Richclient><ContextID>41</ContextID><HttpTimeout>30</HttpTimeout>"
                    + "<ScrambleMessages>1</ScrambleMessages></Richclient>") : step2[0]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        try {
            step2[0] = "<RIA_ERROR_RESPONSE>" + StringShuffler.shuffle("<xmlerr><ErrorCode>-157</ErrorCode><ErrorMessage>Login failed</ErrorMessage></xmlerr>");
            assertEquals(-157, login(http).getErrorCode());
            assertFalse("the refused credentials are not sent again", ClientManager.getInstance().isSkipAuthentication());

            step2[0] = StringShuffler.shuffle("<Richclient><ContextID>9</ContextID></Richclient>");
            assertEquals("Login failed: invalid user name or password.", login(http).getMessage());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void theCredentialsOfThePropertiesOpenTheSession() throws Exception {
        Server server = new Server(new File("stubs/server/app"), Files.createTempDirectory("stand-in").toFile());
        server.start(0);
        try {
            ClientManager client = setUp(server.getPort());
            com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
            com.torrazo.unipaas.ClientManager.setCommandProcessor(new CommandProcessor());
            com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
            com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
            client.getExecutor().initialize();
            MGDataRegistry.getInstance().setMGDataAt(new MGData(0, null, false), 0, true);

            assertTrue(ServerConnection.getInstance().handshake());
            assertEquals(1, client.getProcessId());
            assertEquals("john", client.getUserName());
            assertEquals("Controls", MGDataRegistry.getInstance().getMGData(0).getTask(1).getName());
        } finally {
            server.stop();
        }
    }

    private static ClientManager setUp(int port) {
        ClientManager.resetInstance();
        ServerConnection.resetInstance();
        CacheManager.resetInstance();
        CoreApplication.getInstance().MainAct = Robolectric.buildActivity(startact.class).get();
        ClientManager client = ClientManager.getInstance();
        client.parseArguments(new String[] { "protocol=http", "server=127.0.0.1:" + port, "requester=rc",
                "appname=Sample", "prgname=Controls", "SkipAuthentication=true", "userName=john", "password=s3cret" });
        client.putService(ConnectionModeHandler.class, ConnectionFactory.create());
        return client;
    }

    private static ServerException login(HttpServer http) throws Exception {
        setUp(http.getAddress().getPort());
        try {
            ServerConnection.getInstance().handshake();
            fail("logged in");
            return null;
        } catch (ServerException e) {
            return e;
        }
    }
}
