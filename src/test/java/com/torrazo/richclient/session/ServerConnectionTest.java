package com.torrazo.richclient.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.startact;
import com.torrazo.richclient.ClientBootstrap;
import com.torrazo.richclient.ClientManager;
import com.torrazo.richclient.communication.CacheManager;
import com.torrazo.richclient.connection.ConnectionFactory;
import com.torrazo.richclient.connection.ConnectionModeHandler;
import com.torrazo.richclient.data.ControlBinding;
import com.torrazo.richclient.data.MGData;
import com.torrazo.richclient.data.MGDataRegistry;
import com.torrazo.richclient.data.Task;
import com.torrazo.richclient.expression.ExpressionEvaluator;
import com.torrazo.richclient.files.FlowMonitorQueue;
import com.torrazo.support.FieldTypes.FieldType;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpressionValue;
import com.torrazo.richclient.files.StringShuffler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Server;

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

    private File app;
    private File work;
    private Server server;

    /** A copy of the sample application with these session settings of the stand-in. */
    private void prepare(String settings) throws Exception {
        app = Files.createTempDirectory("app").toFile();
        for (File f : new File("stubs/server/app").listFiles())
            Files.copy(f.toPath(), new File(app, f.getName()).toPath());
        Files.write(new File(app, "session.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
        work = Files.createTempDirectory("work").toFile();
    }

    /** The stand-in started on the application; the client started and connected with these execution properties. */
    private void connect(String... properties) throws Exception {
        server = new Server(app, work);
        server.start(0);
        // a fresh start of the app, then what startact, ClientManager.launchProgram and its worker thread do
        CoreApplication.getInstance().ClearOldData();
        CoreApplication.getInstance().CreateApp();
        CoreApplication.getInstance().SetMainAct(Robolectric.buildActivity(startact.class).get());
        ClientManager client = ClientManager.getInstance();
        List<String> args = new ArrayList<String>(Arrays.asList("protocol=http", "server=127.0.0.1:" + server.getPort(),
                "requester=richclient", "appname=Sample", "prgname=Controls"));
        args.addAll(Arrays.asList(properties));
        client.parseArguments(args.toArray(new String[0]));
        com.torrazo.unipaas.ClientManager.setEnvSettings(client.getStateManager());
        com.torrazo.unipaas.ClientManager.setCommandProcessor(new com.torrazo.richclient.event.CommandProcessor());
        com.torrazo.unipaas.ClientManager.setDataStore(client.getTextBuffer());
        com.torrazo.unipaas.ClientManager.setGuiListener(MGDataRegistry.getInstance());
        Logger.getInstance().init(client.getInternalLogFile(), client.parseLogLevel(client.getInternalLogLevel()), client.getInternalLogSync(), false);
        MGDataRegistry.getInstance().setMGDataAt(new MGData(0, null, false), 0, true);
        client.putService(ConnectionModeHandler.class, ConnectionFactory.create());
        ClientBootstrap.startClient();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
        // the state of a fresh process again, as the app's exit leaves it
        CoreApplication.getInstance().ClearOldData();
    }

    private static ExpressionValue evaluate(byte[] expression, Task task) {
        short[] tree = new short[expression.length];
        for (int i = 0; i < tree.length; i++)
            tree[i] = expression[i];
        return ExpressionEvaluator.evaluate(tree, FieldType.NONE, task);
    }

    // a compiled expression: opcode, 4-byte header, then the operand (little-endian); here a string literal or a one-argument function
    private static byte[] call(int op, byte[] operand) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(op & 0xFF);
        out.write(op >> 8);
        out.write(new byte[4], 0, 4);
        out.write(operand, 0, operand.length);
        return out.toByteArray();
    }

    private static byte[] str(String s) {
        ByteBuffer b = ByteBuffer.allocate(8 + 2 * s.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(s.length()).put(s.getBytes(StandardCharsets.UTF_16LE)).putInt(0);
        return call(3, b.array());
    }

    private static final String LOGO = "/richclient?CTX=&CACHE=logo.png|01/01/2024%2010:00:00";

    @Test
    public void anUploadArrivesOnTheServerWithItsResultCode() throws Exception {
        prepare("ScrambleMessages=1");
        connect();
        byte[] photo = { 1, 2, 3, 4, 5 };
        assertArrayEquals(new byte[] { 0 }, ServerConnection.getInstance().uploadFile("photos\\photo.jpg", photo, "application/octet-stream"));
        assertArrayEquals(photo, Files.readAllBytes(new File(work, "uploads/photo.jpg").toPath()));
    }

    @Test
    public void eachLaunchArgumentIsSentWhole() throws Exception {
        prepare("ScrambleMessages=1");
        connect("arguments=one,two");
        String query = ReflectionHelpers.callInstanceMethod(ServerConnection.getInstance(), "buildRequestQuery",
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true));
        assertTrue(query, query.contains("&arguments=-Aone,-Atwo"));
    }

    @Test
    public void aServerFileIsLookedUpAndDownloadedIntoTheCache() throws Exception {
        prepare("ScrambleMessages=1");
        connect();
        // the server's answer to the client's cachedFile query
        Files.write(new File(app, "query_cachedFile.xml").toPath(), ("<xml id=\"MGDATA\"><cachedFile filepath=\"Images/Logo.png\" cacheUrl=\""
                + LOGO + "\" /></xml>").getBytes(StandardCharsets.UTF_8));
        Task task = MGDataRegistry.getInstance().getMGData(0).getTask(1);
        // the expression function that gives the local copy of a server file
        String path = evaluate(call(621, str("Images/Logo.png")), task).getText();
        assertArrayEquals(Files.readAllBytes(new File(app, "logo.png").toPath()), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cachedServerFilesAreKeptEncryptedAndReadPlain() throws Exception {
        prepare("ScrambleMessages=1\nEncryptCache=1");
        connect();
        byte[] logo = Files.readAllBytes(new File(app, "logo.png").toPath());
        assertArrayEquals(logo, ClientBootstrap.fetchBytes(LOGO, true));
        File cached = new File(CacheManager.getEncryptedCachePath(LOGO));
        assertFalse(Arrays.equals(logo, Files.readAllBytes(cached.toPath())));
        // read again from the cache, with the server gone
        server.stop();
        server = null;
        assertArrayEquals(logo, ClientBootstrap.fetchBytes(LOGO, true));
    }

    @Test
    public void theServerCapsTheLogLevelOfTheExecutionProperties() throws Exception {
        prepare("ScrambleMessages=1\nMaxLogLevel=Server");
        connect("InternalLogLevel=Development");
        assertEquals(Logger.LogLevel.SERVER, Logger.getInstance().getLevel());
        boolean told = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAGIC"))
            told |= item.msg.contains("Internal log level was restricted to 'Server'");
        assertTrue(told);
        Logger.getInstance().logDev("not wanted");
        Logger.getInstance().logServer("wanted");
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MAGIC"))
            log.append(item.msg).append('\n');
        assertTrue(log.toString().contains("wanted"));
        assertFalse(log.toString().contains("not wanted"));
    }

    @Test
    public void theClientsActivityLogIsSentToTheServer() throws Exception {
        String initial = new String(Files.readAllBytes(Paths.get("stubs/server/app/initial.xml")), StandardCharsets.UTF_8);
        prepare("ScrambleMessages=1");
        // the server switches its flow monitor on at the start
        Files.write(new File(app, "initial_Controls.xml").toPath(), initial.replaceFirst("\n", "\n<flwmtr_config enabled=\"1\" task=\"1\" taskflw=\"1\" recomp=\"1\" flwop=\"1\" />\n")
                .getBytes(StandardCharsets.UTF_8));
        connect();
        FlowMonitorQueue.getInstance().addMessage("Order 17 was rejected");
        ServerConnection.getInstance().flushClientLog();
        assertTrue(new String(Files.readAllBytes(new File(work, "client.log").toPath()), StandardCharsets.UTF_8).contains("Order 17 was rejected"));
    }

    @Test
    public void textsAreTranslatedWithTheServersLanguageFile() throws Exception {
        prepare("ScrambleMessages=1\nEncryptCache=1");
        connect();
        Files.write(new File(app, "mls.spa").toPath(), "\uFEFFCustomer\r\nCliente\r\nName\r\nNombre\r\n00000002\r\n".getBytes(StandardCharsets.UTF_16LE));
        ClientManager.getInstance().processResponse("<xml id=\"MGDATA\"><language><MlsFileUrl>/richclient?CTX=&CACHE=mls.spa|01/01/2024%2010:00:00</MlsFileUrl></language></xml>",
                0, new ControlBinding(), null);
        // Translate('Customer')
        assertEquals("Cliente", evaluate(call(202, str("Customer")), new Task()).getText());
        assertEquals("Nombre", ClientManager.getInstance().getDataManager().translate("Name"));
    }
}
