/*
 * STAND-IN for the application server, which can't be had here.
 *
 * A small HTTP server (the JDK's com.sun.net.httpserver, loopback only) that answers
 * what the rich client sends, as the client's code writes and reads it:
 * the execution-properties document, the two handshake steps, the initial request,
 * later requests with the client's commands, CACHE= resources, uploads
 * (TARGETFILE=) and the client log. It runs no application logic: every answer to a
 * command is a file of the application folder, picked by what the client sent.
 *
 *   java stubs/server/Server.java <port> [appdir [workdir]]
 *
 * appdir defaults to stubs/server/app, workdir (uploads, client.log) to
 * <java.io.tmpdir>/richclient-stand-in. See the README's "The server stand-in" for the file naming.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Server {

    static final String MGDATA = "<xml id=\"MGDATA\">";
    static final String EMPTY_MGDATA = MGDATA + "\n</xml>";
    static final Pattern COMMAND = Pattern.compile("<command\\s+type=\"([^\"]*)\"([^>]*)>");
    static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"");

    /** A context opened by handshake step 1. */
    static class Session {
        long ctx;
        String sessionInfo;
        String appName;
        String prgName;
        boolean scramble;
        byte[] key;
        boolean initialDone;
    }

    private final File appDir;
    private final File workDir;
    private final Map<Long, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The AES key of the client's cache, one for all sessions: the cache a session wrote is read at the next start. */
    private final byte[] cacheKey = new byte[16];
    {
        random.nextBytes(cacheKey);
    }
    private long lastCtx;
    private HttpServer http;
    /** What the clients sent: each request's MGDATA blocks, de-scrambled (for the tests that check what the client asked). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Server(File appDir, File workDir) {
        this.appDir = appDir;
        this.workDir = workDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/server/Server.java <port> [appdir [workdir]]");
            System.exit(2);
        }
        File app = new File(args.length > 1 ? args[1] : "stubs/server/app");
        File work = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "richclient-stand-in");
        Server server = new Server(app, work);
        server.start(Integer.parseInt(args[0]));
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort() + "/ app=" + app.getAbsolutePath()
                + " work=" + work.getAbsolutePath());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        String line;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if (!params.containsKey("TARGETFILE") && body.length > 0) {
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            String session = params.get("SESSION");
            if (session != null && !session.isEmpty()) {
                ex.getResponseHeaders().set("MgxpaNextSessionCounter", String.valueOf(Long.parseLong(session) + 1));
            }

            if (!params.containsKey("RICHCLIENT")) {
                line = serveFile(ex);
            } else if ("INITIAL".equals(params.get("RICHCLIENT"))) {
                line = handshake(ex, params);
            } else if (params.containsKey("CTXGROUP")) {
                line = authenticate(ex, params);
            } else if (params.containsKey("TARGETFILE")) {
                line = upload(ex, params, body);
            } else if (params.containsKey("CACHE")) {
                line = cache(ex, params);
            } else if (params.containsKey("DATA") || params.containsKey("CTX")) { // no DATA: a request without changes
                line = request(ex, params);
            } else {
                line = error(ex, 0, "Request not understood: " + ex.getRequestURI());
            }
        } catch (Exception e) {
            byte[] msg = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
            line = "500 " + e;
        }
        ex.close();
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + ex.getRequestMethod() + " " + line);
    }

    /** Execution-properties documents and other plain files of the application folder. */
    private String serveFile(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        File file = appFile(path);
        if (file == null || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return "file " + path + " -> 404";
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".properties")) {
            // the document names this server: ${host} is the address the client used
            String host = ex.getRequestHeaders().getFirst("Host");
            data = new String(data, StandardCharsets.UTF_8).replace("${host}", host).getBytes(StandardCharsets.UTF_8);
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, data);
        }
        return "file " + path + " -> " + data.length + " bytes";
    }

    // --------------------------------------------------------------- handshake

    /** Step 1: opens a context and answers with the session's settings. */
    private String handshake(HttpExchange ex, Map<String, String> params) throws IOException {
        String data = unshuffle(params.get("DATA"));
        int argsAt = data.indexOf("&arguments=");
        String head = argsAt == -1 ? data : data.substring(0, argsAt);
        Session s = new Session();
        for (String pair : head.split("&")) {
            int eq = pair.indexOf('=');
            if (eq == -1) {
                continue;
            }
            String name = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (name.equals("appname")) {
                s.appName = decode(value);
            } else if (name.equals("prgname")) {
                s.prgName = decode(value.split("\\|")[0]);
            }
        }
        Properties settings = settings();
        s.ctx = ++lastCtx;
        s.sessionInfo = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        s.scramble = settings.getProperty("ScrambleMessages", "1").equals("1");
        if (settings.getProperty("EncryptCache", "0").equals("1")) {
            s.key = cacheKey;
        }
        sessions.put(s.ctx, s);
        send(ex, shuffle(sessionConfig(s, settings)).getBytes(StandardCharsets.UTF_8));
        return "handshake#1 app=" + s.appName + " prg=" + s.prgName + " -> ctx=" + s.ctx + " scramble=" + s.scramble;
    }

    /** Step 2 (authentication / context group), also the close of an incompatible context. */
    private String authenticate(HttpExchange ex, Map<String, String> params) throws IOException {
        Session s = sessions.get(parseCtx(params));
        if (s == null) {
            return error(ex, -197, "Context " + params.get("CTX") + " is not available");
        }
        String user = "";
        if (params.containsKey("USERNAME")) {
            // Base64 of the scrambled "user:[password:]ctx"
            String creds = new String(Base64.getMimeDecoder().decode(params.get("USERNAME")), StandardCharsets.UTF_8);
            String[] parts = unshuffle(creds).split(":");
            user = " user=" + parts[0];
            if (!parts[parts.length - 1].equals(String.valueOf(s.ctx))) {
                return error(ex, -157, "Login failed");
            }
        }
        boolean close = !"Y".equals(params.get("RCAUTHENTICATIONREQUEST"));
        if (close) {
            sessions.remove(s.ctx);
        }
        send(ex, shuffle(sessionConfig(s, settings())).getBytes(StandardCharsets.UTF_8));
        return (close ? "close context" : "handshake#2") + " ctx=" + s.ctx + user;
    }

    /** The handshake reply, as response.SessionConfig reads it. */
    private String sessionConfig(Session s, Properties settings) {
        StringBuilder sb = new StringBuilder("<Richclient>");
        element(sb, "ContextID", String.valueOf(s.ctx));
        element(sb, "SessionID", s.sessionInfo);
        element(sb, "HttpTimeout", settings.getProperty("HttpTimeout", "60"));
        File initial = lookup("initial", s.prgName);
        if (initial != null) {
            element(sb, "StartProgramModifiedTime", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(initial.lastModified())));
        }
        element(sb, "InputPassword", settings.getProperty("InputPassword", "0"));
        element(sb, "SystemLogin", settings.getProperty("SystemLogin", "N"));
        element(sb, "ScrambleMessages", s.scramble ? "1" : "0");
        element(sb, "MaxLogLevel", settings.getProperty("MaxLogLevel"));
        element(sb, "EncryptCache", s.key != null ? "1" : "0");
        element(sb, "EncryptionKey", s.key != null ? Base64.getEncoder().encodeToString(s.key) : null);
        return sb.append("</Richclient>").toString();
    }

    private static void element(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
        }
    }

    /** session.properties of the application folder: the settings step 1 hands to the client. */
    private Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(appDir, "session.properties");
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(in);
            }
        }
        return p;
    }

    // ---------------------------------------------------------------- requests

    /** The initial request and every later one: answers each command sent from its file. */
    private String request(HttpExchange ex, Map<String, String> params) throws Exception {
        long ctx = parseCtx(params);
        Session s = sessions.get(ctx);
        if (s == null && "Y".equals(params.get("OFFLINERCINITIALREQUEST"))) {
            // a client that started from its offline cache opens its context here
            s = new Session();
            s.ctx = ctx;
            s.appName = params.get("appname");
            s.scramble = settings().getProperty("ScrambleMessages", "1").equals("1");
            s.initialDone = true;
            sessions.put(ctx, s);
        }
        if (s == null) {
            return error(ex, -197, "Context " + ctx + " is not available");
        }
        List<String> blocks = readBlocks(params.getOrDefault("DATA", ""));
        received.addAll(blocks);
        StringBuilder answer = new StringBuilder();
        StringBuilder what = new StringBuilder();
        int logEntries = 0;
        for (String block : blocks) {
            logEntries += writeLog(s, block);
        }

        if (!s.initialDone) {
            s.initialDone = true;
            File f = lookup("initial", s.prgName);
            what.append(" initial prg=").append(s.prgName);
            params.forEach((k, v) -> { if (k.startsWith("device_")) what.append(' ').append(decode(k)).append('=').append(v); });
            if (f == null) {
                return error(ex, 0, "Program " + s.prgName + " not found in " + appDir);
            }
            what.append(" <- ").append(f.getName());
            answer.append(inner(f));
        }
        for (String block : blocks) {
            Matcher m = COMMAND.matcher(block);
            while (m.find()) {
                List<String> key = new ArrayList<>();
                key.add(m.group(1));
                Matcher a = ATTRIBUTE.matcher(m.group(2));
                while (a.find()) {
                    if (!a.group(1).equals("focuslist") && !a.group(1).equals("currFocusedTask")) {
                        key.add(a.group(2));
                    }
                }
                File f = lookup(key.toArray(new String[0]));
                what.append(" ").append(fileName(key, key.size()));
                if (f != null) {
                    what.append(" <- ").append(f.getName());
                    answer.append(inner(f));
                }
                if (m.group(1).equals("unload")) {
                    sessions.remove(ctx);
                }
            }
        }
        if (logEntries > 0) {
            what.append(" log+").append(logEntries);
        }
        String reply;
        if (answer.length() == 0) {
            reply = EMPTY_MGDATA;
        } else {
            reply = MGDATA + (s.scramble ? shuffle(answer.toString()) : answer) + "</xml>";
        }
        send(ex, reply.getBytes(StandardCharsets.UTF_8));
        return "ctx=" + ctx + what + (answer.length() == 0 ? " -> empty" : " -> " + reply.length() + " chars");
    }

    /** The contents of the DATA parameter's MGDATA blocks, de-scrambled. */
    private static List<String> readBlocks(String data) {
        List<String> blocks = new ArrayList<>();
        int at = data.indexOf(MGDATA);
        while (at != -1) {
            int start = at + MGDATA.length();
            int next = data.indexOf(MGDATA, start);
            int end = data.lastIndexOf("</xml>", next == -1 ? data.length() : next);
            String content = data.substring(start, end < start ? (next == -1 ? data.length() : next) : end).trim();
            // a scrambled block never starts with '<': the client skips that offset
            blocks.add(content.isEmpty() || content.charAt(0) == '<' ? content : unshuffle(content));
            at = next;
        }
        return blocks;
    }

    /** Appends the flow-monitor entries of a block to client.log; returns their count. */
    private int writeLog(Session s, String block) throws IOException {
        int start = block.indexOf("<flwmtr_msg>");
        if (start == -1) {
            return 0;
        }
        int end = block.indexOf("</flwmtr_msg>", start);
        String log = block.substring(start + "<flwmtr_msg>".length(), end == -1 ? block.length() : end).trim();
        workDir.mkdirs();
        Files.write(new File(workDir, "client.log").toPath(), ("ctx=" + s.ctx + "\n" + log + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return log.split("<act").length - 1;
    }

    /** The text between the file's outer MGDATA tag and its last closing tag. */
    private static String inner(File f) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        int start = text.indexOf(MGDATA);
        return start == -1 ? text : text.substring(start + MGDATA.length(), text.lastIndexOf("</xml>"));
    }

    /** The most specific of key[0]_key[1]_..._key[n].xml, key[0]_..._key[n-1].xml, ..., key[0].xml. */
    private File lookup(String... key) {
        List<String> parts = new ArrayList<>();
        for (String k : key) {
            parts.add(k == null ? "" : k);
        }
        for (int n = parts.size(); n > 0; n--) {
            File f = new File(appDir, fileName(parts, n) + ".xml");
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static String fileName(List<String> parts, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "" : "_").append(parts.get(i).replaceAll("[^A-Za-z0-9.-]", "-"));
        }
        return sb.toString();
    }

    // ------------------------------------------------------- uploads and cache

    /** TARGETFILE=: keeps the body in workdir/uploads and answers the one result byte (0 = written). */
    private String upload(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException {
        Session s = sessions.get(parseCtx(params));
        if (s == null) {
            return error(ex, -197, "Context " + params.get("CTX") + " is not available");
        }
        File dir = new File(workDir, "uploads");
        dir.mkdirs();
        String name = new File(params.get("TARGETFILE").replace('\\', '/')).getName();
        Files.write(new File(dir, name).toPath(), body);
        send(ex, new byte[] { 0 });
        return "upload ctx=" + s.ctx + " " + name + " " + body.length + " bytes -> 0";
    }

    /** CACHE=: a resource of the application folder, named by the entry before its first '|'. */
    private String cache(HttpExchange ex, Map<String, String> params) throws Exception {
        String entry = params.get("CACHE");
        Session s = sessions.get(parseCtx(params));
        // with cache encryption the client sends no CTX: the key is the stand-in's
        byte[] key = s != null ? s.key : settings().getProperty("EncryptCache", "0").equals("1") ? cacheKey : null;
        boolean encrypted = key != null;
        if (encrypted) {
            // with cache encryption the client sends Base64(AES(entry)) and decrypts what it gets
            entry = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(entry)), StandardCharsets.UTF_8);
        }
        String name = entry.split("\\|")[0];
        File f = appFile(name);
        if (f == null || !f.isFile()) {
            return error(ex, 0, "File " + name + " not found");
        }
        byte[] data = Files.readAllBytes(f.toPath());
        if (encrypted && !entry.contains("ENCRYPTED=N")) {
            data = aes(Cipher.ENCRYPT_MODE, key, data);
        }
        send(ex, data);
        return "cache " + name + " -> " + data.length + " bytes" + (encrypted ? " (AES)" : "");
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    /** A file under the application folder for a path or cache entry, or null outside it. */
    private File appFile(String path) {
        String p = path.replace('\\', '/');
        int q = p.indexOf('?');
        p = q == -1 ? p : p.substring(0, q);
        if (p.contains("..")) {
            return null;
        }
        File f = new File(appDir, p);
        if (!f.isFile()) {
            f = new File(appDir, new File(p).getName());
        }
        return f.isFile() ? f : null;
    }

    // ------------------------------------------------------------------ replies

    /** An error reply: &lt;RIA_ERROR_RESPONSE&gt; and the scrambled &lt;xmlerr&gt; that response.ServerErrorMessage reads. */
    private String error(HttpExchange ex, int code, String message) throws IOException {
        String escaped = message.replace("\\", "\\\\").replace("<", "\\l").replace(">", "\\g");
        String xml = "<xmlerr>" + (code != 0 ? "<ErrorCode>" + code + "</ErrorCode>" : "") + "<ErrorMessage>" + escaped
                + "</ErrorMessage></xmlerr>";
        send(ex, ("<RIA_ERROR_RESPONSE>" + shuffle(xml)).getBytes(StandardCharsets.UTF_8));
        return "error " + code + " " + message;
    }

    private static void send(HttpExchange ex, byte[] data) throws IOException {
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- encoding

    /**
     * Scrambles as the client's StringShuffler.shuffle does, with offset 0: 'Q', then the
     * characters taken in steps of floor(sqrt(n)), then '_'. Never called with "".
     */
    static String shuffle(String s) {
        int n = s.length();
        int step = (int) Math.sqrt(n);
        StringBuilder sb = new StringBuilder(n + 2).append('Q');
        for (int i = 0; i < step; i++) {
            for (int j = i; j < n; j += step) {
                sb.append(s.charAt(j));
            }
        }
        return sb.append('_').toString();
    }

    /** The inverse, as the client's decodeSegment reads it (any offset: the first character holds it). */
    static String unshuffle(String encoded) {
        String s = encoded.trim();
        int len = s.length() - 2;
        if (len <= 0) {
            return "";
        }
        int step = s.charAt(0) - 'Q' + (int) Math.sqrt(len);
        int count = len / step;
        int longRows = len % step;
        char[] out = new char[len];
        for (int row = 0, at = 1; row < step; row++) {
            int rowLen = count + (row < longRows ? 1 : 0);
            for (int k = 0; k < rowLen; k++) {
                out[row + k * step] = s.charAt(at++);
            }
        }
        return new String(out);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            } else if (!pair.isEmpty()) {
                map.put(pair, "");
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static long parseCtx(Map<String, String> params) {
        String ctx = params.get("CTX");
        return ctx == null || ctx.isEmpty() ? -1 : Long.parseLong(ctx.trim());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
