// Stand-in for the app's back-end server, which can't be had: a small server on 127.0.0.1 that
// keeps its state in memory, seeded from seed.json beside this file, and answers the app's REST
// calls, the WebSocket /websocket and /setup/hostandport on port P and the long-poll
// /messaging/chat on port P+2, every answer computed from that state.
package backend;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
    private static final String HOST = "127.0.0.1";
    private static final String SEED = "stubs/server/backend/seed.json";
    /** A long-poll is held this long, then answered with an empty row (ChatService polls again at once). */
    private static final int HOLD_MS = 25000;

    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<Integer, BlockingQueue<String>> queues = new HashMap<>();
    private final Map<Integer, List<NanoWSD.WebSocket>> sockets = new HashMap<>();
    private final Map<String, String> tempIds = new HashMap<>();
    private final Map<Integer, String> tans = new HashMap<>();
    private final Map<Integer, List<Integer>> alarmed = new HashMap<>();
    private final Random random = new Random();
    private final File store;
    private List<String> orderCols;
    private Api api;
    private Poll poll;
    private int port;
    private volatile boolean running = true;

    private Backend() throws IOException {
        store = Files.createTempDirectory("backend-store").toFile();
    }

    // ---------------------------------------------------------------- start / stop

    public static Backend start(int port) throws IOException {
        Backend b = new Backend();
        b.load();
        b.port = port != 0 ? port : freePort();
        b.api = b.new Api(b.port);
        b.api.start(0, true);
        b.poll = b.new Poll(b.port + 2);
        b.poll.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return b;
    }

    public int port() {
        return port;
    }

    public void stop() {
        running = false;
        api.stop();
        poll.stop();
        delete(store);
    }

    /** Stops answering, as a server that is down, and keeps its state; up() answers again on the same ports. */
    public void down() {
        api.stop();
        poll.stop();
    }

    public void up() throws IOException {
        api = new Api(port);
        api.start(0, true);
        poll = new Poll(port + 2);
        poll.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + HOST + ":" + b.port() + " (long-poll on " + (b.port() + 2) + ")");
        Thread.sleep(Long.MAX_VALUE);
    }

    private static int freePort() throws IOException {
        InetAddress lo = InetAddress.getByName(HOST);
        for (int i = 0; i < 100; i++) {
            try (ServerSocket a = new ServerSocket(0, 50, lo)) {
                int p = a.getLocalPort();
                try (ServerSocket c = new ServerSocket(p + 2, 50, lo)) {
                    return p;
                } catch (IOException e) {
                    // P+2 taken: try another P
                }
            }
        }
        throw new IOException("no free port pair");
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    private void load() throws IOException {
        File f = new File(SEED);
        try {
            File dir = new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            while (!f.exists() && dir != null) {
                f = new File(dir, SEED);
                dir = dir.getParentFile();
            }
        } catch (Exception e) {
            // only the working directory is tried
        }
        try {
            readSeed(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException(f + ": " + e.getMessage());
        }
        for (Map<String, String> d : table("dokument")) {
            writeFile(d.get("DOC_ORDNER"), d.get("DOC_FILENAME"), pdf(Arrays.asList(d.get("DOC_TEXT").split("\\|"))));
        }
    }

    private void readSeed(JSONObject seed) throws JSONException {
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject t = seed.optJSONObject(name);
            if (t == null) {
                continue;
            }
            JSONArray cols = t.getJSONArray("cols");
            JSONArray rows = t.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                Map<String, String> m = new LinkedHashMap<>();
                for (int c = 0; c < cols.length(); c++) {
                    m.put(cols.getString(c), today(rows.getJSONArray(i).getString(c)));
                }
                table(name).add(m);
            }
            if ("auftrag".equals(name)) {
                orderCols = new ArrayList<>();
                for (int c = 0; c < cols.length(); c++) {
                    orderCols.add(cols.getString(c));
                }
            }
        }
    }

    private static String today(String v) {
        Matcher m = Pattern.compile("TODAY([+-]\\d+)? (.*)").matcher(v);
        if (!m.matches()) {
            return v;
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + m.group(2);
    }

    // ---------------------------------------------------------------- Java API for tests and runs

    /** Assigns an order to a driver (status Zugewiesen) and pushes it to that driver. */
    public synchronized void assignOrder(int aufId, int fhrId) {
        Map<String, String> o = orderOrFail(aufId);
        rowOrFail("fahrer", "FHR_ID", fhrId);
        if (num(o.get("AUF_FHR_ID")) != fhrId || num(o.get("AUF_STA_ID")) != 3) {
            o.put("AZU_ID", String.valueOf(num(o.get("AZU_ID")) + 1));
        }
        o.put("AUF_FHR_ID", String.valueOf(fhrId));
        o.put("AUF_STA_ID", "3");
        push(fhrId, pushedOrder(o));
    }

    /** Marks an order as ADAC alarm and pushes the alarm to a driver. */
    public synchronized void raiseAdacAlarm(int aufId, String text, int fhrId) {
        Map<String, String> o = orderOrFail(aufId);
        o.put("AUF_STA_ID", "101");
        alarmed.computeIfAbsent(aufId, k -> new ArrayList<>()).add(fhrId);
        push(fhrId, map("ADAC_ALARM", "ADAC Alarm", "AUF_ID", String.valueOf(aufId), "BESCHREIBUNG", text));
    }

    /** Pushes a text message to a driver. */
    public synchronized void pushMessage(int fhrId, String text) {
        push(fhrId, map("MESSAGE", enc(text)));
    }

    /** Pushes a tour (TOU_ID, AUF_IDS) to the tour's driver. */
    public synchronized void pushTour(int touId) {
        Map<String, String> t = rowOrFail("tour", "TOU_ID", touId);
        push(num(t.get("TOU_FHR_ID")), map("TOU_ID", String.valueOf(touId), "AUF_IDS", t.get("TOU_AUF_IDS")));
    }

    /** Puts a fax into the inbox (dokument/eingang). */
    public synchronized void addFax(String fileName, String text) {
        writeFile("eingang", fileName, pdf(Arrays.asList(text.split("\\|"))));
        table("dokument").add(map("DOC_ORDNER", "eingang", "DOC_FILENAME", fileName, "DOC_TEXT", text));
    }

    public synchronized void setParameter(String key, String val) {
        Map<String, String> r = find("parameter", "PAR_KEY", key);
        if (r == null) {
            table("parameter").add(map("PAR_KEY", key, "PAR_VAL", val));
        } else {
            r.put("PAR_VAL", val);
        }
    }

    public synchronized void setMaxVersion(String version) {
        find("server", "KEY", "VER_MAX_MOBILE_VERSION").put("VAL", version);
    }

    /** The TAN last made for a branch by etadac/askfortan, or null. */
    public synchronized String tan(int filId) {
        return tans.get(filId);
    }

    /** An order with all its stored fields and the computed ones. */
    public synchronized JSONObject order(int aufId) {
        Map<String, String> o = find("auftrag", "AUF_ID", String.valueOf(aufId));
        if (o == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>(o);
        m.putAll(orderOut(o));
        return new JSONObject(m);
    }

    /** The rows of a table: seeded ones and stored posts (fahrerstatus, gps, tanken, information, auslagen, erledigt, ...). */
    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> l = new ArrayList<>();
        for (Map<String, String> r : table(table)) {
            l.add(new JSONObject(r));
        }
        return l;
    }

    /** The fahrzeug/getfhzstatus row of a vehicle. */
    public synchronized JSONObject vehicleStatus(int fhzId) {
        for (Map<String, String> r : fleet()) {
            if (num(r.get("FHZ_ID")) == fhzId) {
                return new JSONObject(r);
            }
        }
        return null;
    }

    /** A file of the document store, e.g. "mobile/auftrag_1001_x.jpg", "eingang/fax_0815.pdf", "auftrag/1001/...". */
    public File file(String path) {
        return new File(store, path);
    }

    // ---------------------------------------------------------------- servers

    private class Api extends NanoWSD {
        Api(int port) {
            super(HOST, port);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Sock(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession s) {
            return answer(s);
        }
    }

    private class Poll extends NanoHTTPD {
        Poll(int port) {
            super(HOST, port);
        }

        @Override
        public Response serve(IHTTPSession s) {
            if (!"/messaging/chat".equals(s.getUri())) {
                return json(error("Unbekannter Pfad: " + s.getUri()));
            }
            BlockingQueue<String> q;
            synchronized (Backend.this) {
                Map<String, String> u = sessions.get(params(s).get("session"));
                if (u == null) {
                    return json(error("NO_SESSION Die Session ist ungültig"));
                }
                q = queue(num(u.get("FHR_ID")));
            }
            try {
                for (long end = System.currentTimeMillis() + HOLD_MS; running && System.currentTimeMillis() < end; ) {
                    String msg = q.poll(1, TimeUnit.SECONDS);
                    if (msg != null) {
                        return json(msg);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return json(row(new LinkedHashMap<>()));
        }
    }

    private class Sock extends NanoWSD.WebSocket {
        private int fhr;

        Sock(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            List<String> pending = new ArrayList<>();
            synchronized (Backend.this) {
                Map<String, String> u = sessions.get(params(getHandshakeRequest()).get("session"));
                if (u != null) {
                    fhr = num(u.get("FHR_ID"));
                    sockets.computeIfAbsent(fhr, k -> new ArrayList<>()).add(this);
                    queue(fhr).drainTo(pending);
                }
            }
            try {
                if (fhr == 0) {
                    send(error("NO_SESSION Die Session ist ungültig"));
                    close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "NO_SESSION", false);
                }
                for (String m : pending) {
                    send(m);
                }
            } catch (IOException e) {
                // the client reconnects
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean remote) {
            synchronized (Backend.this) {
                List<NanoWSD.WebSocket> l = sockets.get(fhr);
                if (l != null) {
                    l.remove(this);
                }
            }
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame frame) {
        }

        @Override
        protected void onException(IOException e) {
        }
    }

    private BlockingQueue<String> queue(int fhr) {
        return queues.computeIfAbsent(fhr, k -> new LinkedBlockingQueue<>());
    }

    /** To the driver's open WebSockets, else into the driver's long-poll queue. */
    private void push(int fhr, Map<String, String> row) {
        String msg = row(row);
        boolean sent = false;
        for (NanoWSD.WebSocket ws : new ArrayList<>(sockets.getOrDefault(fhr, new ArrayList<>()))) {
            try {
                if (ws.isOpen()) {
                    ws.send(msg);
                    sent = true;
                }
            } catch (IOException e) {
                // try the others
            }
        }
        if (!sent) {
            queue(fhr).offer(msg);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession s) {
        String path = s.getUri().startsWith("/") ? s.getUri().substring(1) : s.getUri();
        Map<String, String> p = params(s);
        try {
            boolean post = s.getMethod() == NanoHTTPD.Method.POST || s.getMethod() == NanoHTTPD.Method.PUT;
            byte[] body = post ? readBody(s) : new byte[0];
            synchronized (this) {
                if ("setup/hostandport".equals(path)) {
                    return json(row(map("PORT", String.valueOf(port))));
                } else if ("html/kunde.html".equals(path)) {
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=UTF-8", kunde(num(p.get("id1")), num(p.get("id2"))));
                } else if (path.startsWith("uploads/")) {
                    return update(path.substring(8));
                } else if ("login".equals(path)) {
                    return json(login(p));
                } else if ("logout".equals(path)) {
                    sessions.remove(p.get("session"));
                    return json(row(map("SESSION_ID", "")));
                }
                Map<String, String> u = sessions.get(p.get("session"));
                if (u == null) {
                    if (path.startsWith("dokument/show/") || path.startsWith("dokument/report/") || path.startsWith("backoffice/")) {
                        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", "NO_SESSION");
                    }
                    return json(error("NO_SESSION Die Session ist ungültig"));
                }
                Object r = route(path, p, post, body, u);
                return r instanceof NanoHTTPD.Response ? (NanoHTTPD.Response) r : json((String) r);
            }
        } catch (Exception e) {
            return json(error(e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    private static NanoHTTPD.Response json(String s) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=UTF-8", s);
    }

    private static NanoHTTPD.Response raw(String mime, byte[] b) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new java.io.ByteArrayInputStream(b), b.length);
    }

    /** Reads a POST body: Content-Length or chunked (dokument/stream sends chunks). */
    private static byte[] readBody(NanoHTTPD.IHTTPSession s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(s.getHeaders().get("transfer-encoding"))) {
            while (true) {
                String line = readLine(in).trim();
                int n = Integer.parseInt(line.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                    break;
                }
                copy(in, out, n);
                readLine(in);
            }
        } else {
            copy(in, out, num(s.getHeaders().get("content-length")));
        }
        return out.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                throw new IOException("body too short");
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    private static List<Map<String, String>> parse(byte[] body) throws JSONException {
        List<Map<String, String>> l = new ArrayList<>();
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.isEmpty()) {
            return l;
        }
        JSONObject j = new JSONObject(s);
        if (j.optJSONArray("row") != null) {
            l.add(kv(j.getJSONArray("row")));
        }
        JSONArray rows = j.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            l.add(kv(rows.getJSONArray(i)));
        }
        return l;
    }

    private static Map<String, String> kv(JSONArray a) throws JSONException {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < a.length(); i++) {
            m.put(a.getJSONObject(i).getString("key"), a.getJSONObject(i).optString("val", ""));
        }
        return m;
    }

    private static JSONArray kvArray(Map<String, String> m) throws JSONException {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : m.entrySet()) {
            a.put(new JSONObject().put("key", e.getKey()).put("val", e.getValue() == null ? "" : e.getValue()));
        }
        return a;
    }

    private static String row(Map<String, String> m) {
        try {
            return new JSONObject().put("exceptionMsg", "null").put("row", kvArray(m)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rows(List<Map<String, String>> l) {
        try {
            JSONArray a = new JSONArray();
            for (Map<String, String> m : l) {
                a.put(kvArray(m));
            }
            return new JSONObject().put("exceptionMsg", "null").put("rows", a).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String msg) {
        try {
            return new JSONObject().put("exceptionMsg", msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(NanoHTTPD.IHTTPSession s) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
            m.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        return m;
    }

    // ---------------------------------------------------------------- routing

    private Object route(String path, Map<String, String> p, boolean post, byte[] body, Map<String, String> u) throws Exception {
        String[] s = path.split("/");
        List<Map<String, String>> in = post && !path.startsWith("dokument/stream/") ? parse(body) : new ArrayList<>();
        Map<String, String> r0 = in.isEmpty() ? new LinkedHashMap<>() : in.get(0);
        int fhr = num(u.get("FHR_ID"));
        String a = s[0];
        String b = s.length > 1 ? s[1] : "";
        String c = s.length > 2 ? s[2] : "";
        if ("mobil".equals(a)) {
            return mobil(s, in, r0, u, fhr);
        } else if ("auftrag".equals(a)) {
            if (post) {
                return saveOrder(r0);
            } else if ("fahrer".equals(b)) {
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> o : table("auftrag")) {
                    int sta = num(o.get("AUF_STA_ID"));
                    if (num(o.get("AUF_FHR_ID")) == fhr && ("old".equals(c) ? sta >= 5 : sta == 3 || sta == 4)) {
                        l.add(orderOut(o));
                    }
                }
                return rows(l);
            } else if ("search".equals(b)) {
                right(u, 101);
                return rows(search(p));
            }
            return row(orderOut(orderOrFail(num(b))));
        } else if ("auftragsart/erledigung".equals(path)) {
            return rows(table("erledigung"));
        } else if ("tour/planning/time".equals(path)) {
            Map<String, String> t = find("tourplan", "TPL_ID", r0.get("TPL_ID"));
            if (t == null) {
                table("tourplan").add(t = map("TPL_ID", r0.get("TPL_ID")));
            }
            t.putAll(r0);
            return row(t);
        } else if ("dokument".equals(a)) {
            return dokument(s, r0, body, u);
        } else if ("zeit".equals(a)) {
            return zeit(s, fhr);
        } else if ("fahrzeug".equals(a)) {
            if ("tanken".equals(b)) {
                rowOrFail("fahrzeug", "FHZ_ID", num(r0.get("TNK_FHZ_ID")));
                return row(addUnique("tanken", with(r0, "TNK_FHR_ID", String.valueOf(fhr)), "TNK_ID"));
            } else if ("getfhzstatus".equals(b)) {
                return rows(fleet());
            } else if ("obd2log".equals(b)) {
                return row(addUnique("obd2log", with(r0, "OLO_FHR_ID", String.valueOf(fhr)), "OLO_ID"));
            }
            return rows(table("obd2"));
        } else if ("stellplatz".equals(a)) {
            if ("auftrag".equals(b)) {
                Map<String, String> o = orderOrFail(num(r0.get("AUF_ID")));
                o.putAll(r0);
                return row(map("AUF_ID", o.get("AUF_ID")));
            }
            return rows(table("stellplatz".equals(b) ? "stellplatz" : "stellort"));
        } else if ("valuehelp".equals(a)) {
            if ("tables".equals(b)) {
                return rows(table("valuehelp"));
            }
            return rows(valueHelp(rowOrFail("valuehelp", "VHT_ID", num(c)).get("VHT_NAME")));
        } else if ("settings/parametermobile".equals(path)) {
            return rows(table("parameter"));
        } else if ("layout/mobile/auftrag".equals(path)) {
            return rows(table("layout"));
        } else if ("process/details".equals(path)) {
            return rows(table("prozess"));
        } else if ("taetigkeit".equals(path)) {
            return rows(table("taetigkeit"));
        } else if ("taetigkeit/fragenkatalog".equals(path)) {
            return rows(table("fragenkatalog"));
        } else if ("taetigkeit/fragenkatalog/all".equals(path)) {
            return rows(table("fragenkatalogdetails"));
        } else if ("taetigkeit/fragenkatalogresponse".equals(path)) {
            return fragenkatalogResponse(in, u);
        } else if ("auftraggeber".equals(a)) {
            return adressen(s, post, r0);
        } else if ("auslagen".equals(a)) {
            if ("delete".equals(c)) {
                table("auslagen").removeIf(r -> s[3].equals(r.get("AUS_AUF_ID")) && s[4].equals(r.get("AUS_TEMP_ID")));
                return row(map("AUS_AUF_ID", s[3]));
            }
            Map<String, String> r = null;
            for (Map<String, String> x : table("auslagen")) {
                if (Objects.equals(x.get("AUS_AUF_ID"), r0.get("AUS_AUF_ID")) && Objects.equals(x.get("AUS_TEMP_ID"), r0.get("AUS_TEMP_ID"))) {
                    r = x;
                }
            }
            if (r == null) {
                table("auslagen").add(r = map("AUS_ID", nextId("auslagen", "AUS_ID")));
            }
            r.putAll(r0);
            return row(map("AUS_ID", r.get("AUS_ID")));
        } else if ("information".equals(a)) {
            if (post) {
                return row(information(r0, u));
            }
            return rows(infoList(num(c)));
        } else if ("etadac".equals(a) || "portal".equals(a)) {
            return adac(s, u, fhr);
        } else if ("backoffice".equals(a) && s.length > 4) {
            return raw("application/pdf", pdf(angebot(orderOrFail(num(s[3])), s[4])));
        }
        throw new IllegalStateException("Unbekannter Pfad: " + path);
    }

    // ---------------------------------------------------------------- login, rights

    private String login(Map<String, String> p) {
        Map<String, String> u = find("users", "USR_LOGIN", p.get("user"));
        if (u == null || !u.get("USR_PASSWORT").equals(p.get("password"))) {
            return error("SERVER_ERROR Benutzername oder Passwort ist falsch");
        }
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        sessions.put(sid, u);
        Map<String, String> r = map("SESSION_ID", sid, "USR_ID", u.get("USR_ID"), "USR_VORNAME", u.get("USR_VORNAME"),
                "USR_NACHNAME", u.get("USR_NACHNAME"), "MODULES", u.get("MODULES"));
        if (!u.get("FHZ_ID").isEmpty()) {
            useVehicle(num(u.get("FHR_ID")), num(u.get("FHZ_ID")));
            r.put("FHZ_ID", u.get("FHZ_ID"));
        }
        String max = setting("VER_MAX_MOBILE_VERSION");
        if (p.get("version") != null && newer(max, p.get("version"))) {
            r.put("MESSAGE", "NEW_VERSION Version " + max + " ist verfügbar. Jetzt aktualisieren?");
        }
        return row(r);
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static void right(Map<String, String> u, int module) {
        if (!("," + u.get("MODULES") + ",").contains("," + module + ",")) {
            throw new IllegalStateException("NO_RIGHT Modul " + module + " fehlt");
        }
    }

    // ---------------------------------------------------------------- mobil/...

    private Object mobil(String[] s, List<Map<String, String>> in, Map<String, String> r0, Map<String, String> u, int fhr) {
        String b = s.length > 1 ? s[1] : "";
        String c = s.length > 2 ? s[2] : "";
        if ("maxversion".equals(b)) {
            return row(map("VER_MAX_MOBILE_VERSION", setting("VER_MAX_MOBILE_VERSION")));
        } else if ("gcm".equals(b)) {
            Map<String, String> r = find("gcmregid", "MRG_USR_ID", u.get("USR_ID"));
            if (r == null) {
                table("gcmregid").add(r = map("MRG_USR_ID", u.get("USR_ID")));
            }
            r.putAll(r0);
            return row(r);
        } else if ("fahrerstatus".equals(b)) {
            return row(status(fhr, num(c), r0));
        } else if ("fahrzeug".equals(b)) {
            return row(useVehicle(fhr, num(c)));
        } else if ("forward".equals(b)) {
            rowOrFail("fahrer", "FHR_ID", num(r0.get("TARGET")));
            assignOrder(num(r0.get("AUF_ID")), num(r0.get("TARGET")));
            return row(map("AUF_ID", r0.get("AUF_ID"), "FHR_ID", r0.get("TARGET")));
        } else if ("ziel".equals(b)) {
            return row(ziel(r0, "check".equals(c), fhr));
        } else if ("actioncode".equals(b)) {
            Map<String, String> o = orderOrFail(num(r0.get("AUF_ID")));
            o.put("AUF_TAETIGKEITEN", r0.getOrDefault("AUF_TAETIGKEITEN", ""));
            return row(map("AUF_ID", o.get("AUF_ID"), "AUF_TAETIGKEITEN", o.get("AUF_TAETIGKEITEN")));
        } else if ("instructiondelivery".equals(b)) {
            return row(addUnique("instructiondelivery", with(r0, "IND_USR_ID", u.get("USR_ID")), null));
        } else if ("gps".equals(b)) {
            Map<String, String> last = null;
            for (Map<String, String> g : in) {
                addUnique("gps", with(g, "GPS_FHR_ID", String.valueOf(fhr)), null);
                last = g;
            }
            if (last != null) {
                Map<String, String> d = rowOrFail("fahrer", "FHR_ID", fhr);
                Map<String, String> v = find("fahrzeug", "FHZ_ID", num(last.get("GPS_FHZ_ID")) > 0 ? last.get("GPS_FHZ_ID") : d.get("FHZ_ID"));
                position(d, v, last.get("GPS_LAT"), last.get("GPS_LNG"), last.get("GPS_SPEED"));
            }
            return row(map("NUM", String.valueOf(in.size())));
        } else if ("opentask".equals(b)) {
            for (Map<String, String> o : table("auftrag")) {
                if (num(o.get("AUF_FHR_ID")) == fhr && num(o.get("AUF_STA_ID")) == 3) {
                    return row(pushedOrder(o));
                }
            }
            return row(new LinkedHashMap<>());
        } else if ("tour".equals(b)) {
            return rows(tour(num(c), fhr));
        } else if ("fax".equals(b)) {
            u.put("AKT_FAXEMPFANG", "ON".equals(c) ? "ON" : "OFF");
            return row(map("AKT_FAXEMPFANG", u.get("AKT_FAXEMPFANG")));
        } else if ("auftrag".equals(b) && s.length > 3) {
            Map<String, String> o = orderOrFail(num(c));
            String what = s[3];
            if ("yes".equals(what)) {
                o.put("AUF_FHR_ID", String.valueOf(fhr));
                o.put("AUF_STA_ID", "4");
            } else if ("no".equals(what) || "returned".equals(what)) {
                if (num(o.get("AUF_FHR_ID")) == fhr) {
                    o.put("AUF_FHR_ID", "");
                    o.put("AUF_STA_ID", "2");
                }
            } else if ("erledigt".equals(what) || "showform".equals(what)) {
                String t = "erledigt".equals(what) ? "erledigt" : "showform";
                table(t).removeIf(r -> r.get("AUE_AUF_ID").equals(o.get("AUF_ID")));
                for (Map<String, String> r : in) {
                    r.put("AUE_TEXT", dec(r.get("AUE_TEXT")));
                    r.put("AUE_RESULT", dec(r.get("AUE_RESULT")));
                    table(t).add(with(r, "AUE_AUF_ID", o.get("AUF_ID")));
                }
                if ("erledigt".equals(what)) {
                    o.put("AUF_STA_ID", "5");
                    for (Map<String, String> v : table("fahrzeug")) {
                        if (v.get("AUF_ID").equals(o.get("AUF_ID"))) {
                            v.put("AUF_ID", "0");
                        }
                    }
                }
            } else {
                throw new IllegalStateException("Unbekannte Aktion: " + what);
            }
            return row(map("AUF_ID", o.get("AUF_ID"), "AUF_STA_ID", o.get("AUF_STA_ID"), "STA_NAME", staName(o)));
        }
        throw new IllegalStateException("Unbekannter Pfad: mobil/" + b);
    }

    private Map<String, String> status(int fhr, int fst, Map<String, String> r0) {
        Map<String, String> r = new LinkedHashMap<>(r0);
        r.put("AFS_FST_ID", String.valueOf(fst));
        r.put("AFS_FHR_ID", String.valueOf(fhr));
        r.putIfAbsent("AFS_TIME", now());
        r = addUnique("fahrerstatus", r, "AFS_ID");
        Map<String, String> d = rowOrFail("fahrer", "FHR_ID", fhr);
        int aufId = num(r0.get("AFS_AUF_ID"));
        d.put("FST_ID", String.valueOf(fst));
        d.put("AUF_ID", String.valueOf(aufId));
        Map<String, String> o = find("auftrag", "AUF_ID", String.valueOf(aufId));
        if (o != null) {
            o.put("AUF_FST_ID", String.valueOf(fst));
        }
        if (num(r0.get("AFS_FHZ_ID")) > 0 && num(r0.get("AFS_FHZ_ID")) != num(d.get("FHZ_ID"))) {
            useVehicle(fhr, num(r0.get("AFS_FHZ_ID")));
        }
        Map<String, String> v = find("fahrzeug", "FHZ_ID", d.get("FHZ_ID"));
        if (v != null) {
            v.put("FST_ID", String.valueOf(fst));
            v.put("AUF_ID", String.valueOf(aufId));
        }
        if (r0.containsKey("AFS_LAT") && r0.containsKey("AFS_LNG")) {
            position(d, v, r0.get("AFS_LAT"), r0.get("AFS_LNG"), null);
        }
        return r;
    }

    private Map<String, String> useVehicle(int fhr, int fhz) {
        Map<String, String> d = rowOrFail("fahrer", "FHR_ID", fhr);
        Map<String, String> v = fhz == 0 ? null : rowOrFail("fahrzeug", "FHZ_ID", fhz);
        Map<String, String> old = find("fahrzeug", "FHZ_ID", d.get("FHZ_ID"));
        if (old != null) {
            old.put("FHR_ID", "0");
        }
        d.put("FHZ_ID", fhz == 0 ? "" : String.valueOf(fhz));
        if (v == null) {
            return map("FHZ_ID", "0");
        }
        Map<String, String> other = find("fahrer", "FHR_ID", v.get("FHR_ID"));
        if (other != null && other != d) {
            other.put("FHZ_ID", "");
        }
        v.put("FHR_ID", String.valueOf(fhr));
        return map("FHZ_ID", v.get("FHZ_ID"), "FHZ_NAME", v.get("FHZ_NAME"));
    }

    private static void position(Map<String, String> d, Map<String, String> v, String lat, String lng, String speed) {
        if (lat == null || lng == null || lat.isEmpty() || lng.isEmpty()) {
            return;
        }
        for (Map<String, String> m : Arrays.asList(d, v)) {
            if (m != null) {
                m.put("POSITION", lat + "," + lng);
                if (speed != null) {
                    m.put("LAST_SPEED", String.valueOf((int) dbl(speed)));
                }
            }
        }
    }

    /** fahrzeug/getfhzstatus: every vehicle, and drivers without vehicle whose position is known. */
    private List<Map<String, String>> fleet() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> v : table("fahrzeug")) {
            Map<String, String> d = find("fahrer", "FHR_ID", v.get("FHR_ID"));
            l.add(map("FHZ_ID", v.get("FHZ_ID"), "FST_ID", v.get("FST_ID"), "FHR_ID", v.get("FHR_ID"), "AUF_ID", v.get("AUF_ID"),
                    "LAST_SPEED", v.get("LAST_SPEED"), "FHR_NUMMER", d == null ? "" : d.get("FHR_NUMMER"), "FHZ_NAME", v.get("FHZ_NAME"),
                    "USR_FULLNAME", fullName(d), "FHZ_AMTL_KENNZEICHEN", v.get("FHZ_AMTL_KENNZEICHEN"), "POSITION", v.get("POSITION"),
                    "FHZ_ICON", v.get("FHZ_ICON")));
        }
        for (Map<String, String> d : table("fahrer")) {
            if (d.get("FHZ_ID").isEmpty() && !d.get("POSITION").isEmpty()) {
                l.add(map("FHZ_ID", "0", "FST_ID", d.get("FST_ID"), "FHR_ID", d.get("FHR_ID"), "AUF_ID", d.get("AUF_ID"),
                        "LAST_SPEED", d.get("LAST_SPEED"), "FHR_NUMMER", d.get("FHR_NUMMER"), "FHZ_NAME", "", "USR_FULLNAME", fullName(d),
                        "FHZ_AMTL_KENNZEICHEN", "", "POSITION", d.get("POSITION"), "FHZ_ICON", ""));
            }
        }
        return l;
    }

    private String fullName(Map<String, String> d) {
        Map<String, String> u = d == null ? null : find("users", "FHR_ID", d.get("FHR_ID"));
        return u == null ? (d == null ? "" : d.get("FHR_NAME")) : u.get("USR_VORNAME") + " " + u.get("USR_NACHNAME");
    }

    /** mobil/ziel and mobil/ziel/check: stores the target (not for check) and computes zone and distances. */
    private Map<String, String> ziel(Map<String, String> r0, boolean check, int fhr) {
        String ziel = dec(r0.get("AUF_VERBRINGUNGSORT"));
        double[] ll = r0.containsKey("AUF_VERBRINGUNGSORT_LAT") ? new double[] {dbl(r0.get("AUF_VERBRINGUNGSORT_LAT")),
                dbl(r0.get("AUF_VERBRINGUNGSORT_LNG"))} : place(ziel);
        Map<String, String> o = check ? null : orderOrFail(num(r0.get("AUF_ID")));
        if (o != null) {
            o.put("AUF_VERBRINGUNGSORT", ziel);
            if (ll != null) {
                o.put("AUF_VERBRINGUNGSORT_LAT", String.valueOf(ll[0]));
                o.put("AUF_VERBRINGUNGSORT_LNG", String.valueOf(ll[1]));
            }
        }
        if (ll == null) {
            throw new IllegalStateException("Ort nicht gefunden: " + ziel);
        }
        double[] from = o != null ? coords(o.get("AUF_SCHADENSORT_LAT"), o.get("AUF_SCHADENSORT_LNG"))
                : coords(rowOrFail("fahrer", "FHR_ID", fhr).get("POSITION").split(",", -1));
        double zoneKm = dbl(setting("ZONE_KM"));
        int dFil = (int) Math.round(km(new double[] {dbl(setting("FILIALE_LAT")), dbl(setting("FILIALE_LNG"))}, ll));
        int zone = dFil <= zoneKm ? 1 : dFil <= 2 * zoneKm ? 2 : dFil <= 3 * zoneKm ? 3 : 0;
        Map<String, String> z = map("AUF_ZONE", String.valueOf(zone), "AUF_KM_ZIEL_FILIALE", String.valueOf(dFil),
                "AUF_KM_OFFZONE", String.valueOf(zone == 0 ? (int) Math.round(2 * (dFil - 3 * zoneKm)) : 0),
                "AUF_KM_TRANSPORT", String.valueOf(from == null ? 0 : (int) Math.round(km(from, ll))));
        if (o != null) {
            o.putAll(z);
        }
        return z;
    }

    /** Coordinates of a typed place: "lat,lng", or a place of the einsatzort or stellplatz tables named in it. */
    private double[] place(String text) {
        String t = text.toLowerCase().trim();
        if (t.matches("-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?")) {
            return coords(t.split(","));
        }
        for (Map<String, String> r : table("vh_einsatzort")) {
            String n = r.get("VH_NAME").toLowerCase();
            if (!t.isEmpty() && (n.contains(t) || t.contains(n))) {
                return coords(r.get("VH_GROUP").split(","));
            }
        }
        for (Map<String, String> r : table("stellplatz")) {
            String n = r.get("TEX_NAME").toLowerCase();
            if (!t.isEmpty() && (n.contains(t) || t.contains(n))) {
                return coords(r.get("TEX_GPS_LAT"), r.get("TEX_GPS_LNG"));
            }
        }
        return null;
    }

    private static double[] coords(String... latLng) {
        if (latLng.length < 2 || latLng[0].trim().isEmpty() || latLng[1].trim().isEmpty()) {
            return null;
        }
        return new double[] {dbl(latLng[0]), dbl(latLng[1])};
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** mobil/tour/<TOU>: the tour's stops, order columns with TPL_* (0 = the driver's current tour). */
    private List<Map<String, String>> tour(int touId, int fhr) {
        Map<String, String> t = null;
        for (Map<String, String> x : table("tour")) {
            boolean open = false;
            for (String id : x.get("TOU_AUF_IDS").split(",")) {
                Map<String, String> o = find("auftrag", "AUF_ID", id.trim());
                open |= o != null && num(o.get("AUF_STA_ID")) < 5;
            }
            if (touId != 0 ? num(x.get("TOU_ID")) == touId : num(x.get("TOU_FHR_ID")) == fhr && open) {
                t = x;
                break;
            }
        }
        List<Map<String, String>> l = new ArrayList<>();
        if (t == null) {
            return l;
        }
        String[] ids = t.get("TOU_AUF_IDS").split(",");
        for (int i = 0; i < ids.length; i++) {
            Map<String, String> o = orderOrFail(num(ids[i].trim()));
            Map<String, String> r = orderOut(o);
            String tpl = String.valueOf(num(t.get("TOU_ID")) * 100 + i + 1);
            Map<String, String> times = find("tourplan", "TPL_ID", tpl);
            r.putAll(map("TOU_ID", t.get("TOU_ID"), "TPL_ID", tpl, "TPL_AUF_ID", o.get("AUF_ID"), "TPL_TOU_ID", t.get("TOU_ID"),
                    "TPL_POS_LOADING", String.valueOf(i + 1), "TPL_POS_UNLOADING", String.valueOf(ids.length + i + 1),
                    "TPL_LOADING_LAT", o.get("AUF_SCHADENSORT_LAT"), "TPL_LOADING_LNG", o.get("AUF_SCHADENSORT_LNG"),
                    "TPL_UNLOADING_LAT", o.get("AUF_VERBRINGUNGSORT_LAT"), "TPL_UNLOADING_LNG", o.get("AUF_VERBRINGUNGSORT_LNG"),
                    "TPL_LOADING_TIME", times == null ? "" : times.getOrDefault("TPL_LOADING_TIME", ""),
                    "TPL_UNLOADING_TIME", times == null ? "" : times.getOrDefault("TPL_UNLOADING_TIME", ""),
                    "TPL_START_LAT", o.get("AUF_SCHADENSORT_LAT"), "TPL_START_LNG", o.get("AUF_SCHADENSORT_LNG"), "TPL_START_NAME", o.get("AUF_SCHADENSORT"),
                    "TPL_END_LAT", o.get("AUF_VERBRINGUNGSORT_LAT"), "TPL_END_LNG", o.get("AUF_VERBRINGUNGSORT_LNG"), "TPL_END_NAME", o.get("AUF_VERBRINGUNGSORT")));
            l.add(r);
        }
        return l;
    }

    // ---------------------------------------------------------------- orders

    private Map<String, String> orderOrFail(int aufId) {
        Map<String, String> o = find("auftrag", "AUF_ID", String.valueOf(aufId));
        if (o == null) {
            throw new IllegalStateException("Auftrag " + aufId + " nicht gefunden");
        }
        return o;
    }

    /** The order as the app reads it: the fixed columns of seed.json, the names computed from the ids. */
    private Map<String, String> orderOut(Map<String, String> o) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String col : orderCols) {
            r.put(col, o.getOrDefault(col, ""));
        }
        r.put("STA_NAME", staName(o));
        r.put("ATA_NAME", vhName("auftragsart", o.get("AUF_ATA_GEMELDET_ID")));
        Map<String, String> atg = find("auftraggeber", "ATG_ID", o.get("AUF_ATG_ID"));
        r.put("ATG_NAME", atg == null ? "" : atg.get("ATG_NAME"));
        r.put("ATG_PORTAL_ID", atg == null ? "" : atg.get("ATG_PORTAL_ID"));
        r.put("AUF_FAHRZEUG_MARKE", vhName("fahrzeugmarke", o.get("AUF_CAM_ID")));
        r.put("AUF_FAHRZEUG_MODELL", vhName("fahrzeugmodell", o.get("AUF_CAR_ID")));
        return r;
    }

    private Map<String, String> pushedOrder(Map<String, String> o) {
        return with(orderOut(o), "AZU_ID", o.getOrDefault("AZU_ID", "0"));
    }

    private String staName(Map<String, String> o) {
        Map<String, String> s = find("status", "STA_ID", o.get("AUF_STA_ID"));
        return s == null ? "" : s.get("STA_NAME");
    }

    private String vhName(String table, String id) {
        Map<String, String> r = find("vh_" + table, "VH_ID", id);
        return r == null ? "" : r.get("VH_NAME");
    }

    /** POST auftrag: updates an order, or makes a new one for AUF_ID empty or < 0 (the same new one again for a repeated temporary id). */
    private String saveOrder(Map<String, String> r0) {
        String id = r0.getOrDefault("AUF_ID", "");
        Map<String, String> o = null;
        if (num(id) > 0) {
            o = orderOrFail(num(id));
        } else if (tempIds.containsKey(id)) {
            o = orderOrFail(num(tempIds.get(id)));
        }
        if (o == null) {
            o = map("AUF_ID", nextId("auftrag", "AUF_ID"), "AUF_STA_ID", "2", "AUF_ANNAHME_AM", now());
            table("auftrag").add(o);
            if (num(id) < 0) {
                tempIds.put(id, o.get("AUF_ID"));
            }
        }
        for (Map.Entry<String, String> e : r0.entrySet()) {
            if (!"AUF_ID".equals(e.getKey())) {
                o.put(e.getKey(), "AUF_ANNAHME_AM".equals(e.getKey()) ? dbDate(e.getValue()) : e.getValue());
            }
        }
        return row(map("AUF_ID", o.get("AUF_ID")));
    }

    /** "dd.MM.yyyy HH:mm:ss" as the app posts it becomes "yyyy-MM-dd HH:mm:ss". */
    private static String dbDate(String v) {
        Matcher m = Pattern.compile("(\\d{2})\\.(\\d{2})\\.(\\d{4})(.*)").matcher(v);
        return m.matches() ? m.group(3) + "-" + m.group(2) + "-" + m.group(1) + m.group(4) : v;
    }

    /** auftrag/search?text=&von=&bis=&stati=(2,5)&limit= (dates yyyy-MM-dd or yyyy.MM.dd). */
    private List<Map<String, String>> search(Map<String, String> p) {
        String text = p.getOrDefault("text", "").toLowerCase();
        String von = p.getOrDefault("von", "").replace('.', '-');
        String bis = p.getOrDefault("bis", "").replace('.', '-');
        List<String> stati = Arrays.asList(p.getOrDefault("stati", "").replaceAll("[()\\s]", "").split(","));
        int limit = p.containsKey("limit") ? num(p.get("limit")) : 100;
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> o : table("auftrag")) {
            Map<String, String> r = orderOut(o);
            String day = r.get("AUF_ANNAHME_AM").length() >= 10 ? r.get("AUF_ANNAHME_AM").substring(0, 10) : "";
            boolean ok = text.isEmpty() || r.values().toString().toLowerCase().contains(text);
            ok &= von.isEmpty() || day.compareTo(von) >= 0;
            ok &= bis.isEmpty() || day.compareTo(bis) <= 0;
            ok &= p.getOrDefault("stati", "").isEmpty() || stati.contains(r.get("AUF_STA_ID"));
            if (ok && l.size() < limit) {
                l.add(r);
            }
        }
        return l;
    }

    private List<String> orderLines(Map<String, String> o) {
        Map<String, String> r = orderOut(o);
        List<String> l = new ArrayList<>(Arrays.asList("Auftrag " + r.get("AUF_ID") + " - " + r.get("ATA_NAME"), "",
                "Status: " + r.get("STA_NAME"), "Auftraggeber: " + r.get("ATG_NAME"), "Kunde: " + r.get("AUF_KUNDE"),
                "Angenommen am: " + r.get("AUF_ANNAHME_AM"), "Kennzeichen: " + r.get("AUF_AMTL_KENNZEICHEN"),
                "Fahrzeug: " + r.get("AUF_FAHRZEUG_MARKE") + " " + r.get("AUF_FAHRZEUG_MODELL"), "Schadensort: " + r.get("AUF_SCHADENSORT"),
                "Schaden: " + r.get("AUF_SCHADENBESCHREIBUNG"), "Ziel: " + r.get("AUF_VERBRINGUNGSORT")));
        Map<String, String> d = find("fahrer", "FHR_ID", o.get("AUF_FHR_ID"));
        l.add("Fahrer: " + (d == null ? "" : d.get("FHR_NAME")));
        StringBuilder tae = new StringBuilder();
        for (String t : r.get("AUF_TAETIGKEITEN").split(",")) {
            Map<String, String> x = find("taetigkeit", "TAE_ID", t.trim());
            tae.append(x == null ? "" : (tae.length() > 0 ? ", " : "") + x.get("TAE_FEHLERCODE") + " " + x.get("TAE_KURZBEZEICHNUNG"));
        }
        l.add("Tätigkeiten: " + tae);
        double sum = 0;
        for (Map<String, String> a : table("auslagen")) {
            sum += a.get("AUS_AUF_ID").equals(o.get("AUF_ID")) ? dbl(a.get("AUS_BETRAG")) : 0;
        }
        l.add(String.format("Auslagen: %.2f EUR", sum));
        if (!r.get("AUF_INKASSO").isEmpty()) {
            l.add("Inkasso: " + r.get("AUF_INKASSO") + " " + r.get("AUF_INKASSO_WAEHRUNG") + " " + r.get("AUF_INKASSO_BEMERKUNG"));
        }
        l.add("");
        for (String t : Arrays.asList("erledigt", "showform")) {
            for (Map<String, String> e : table(t)) {
                if (e.get("AUE_AUF_ID").equals(o.get("AUF_ID")) && e.containsKey("AUE_RESULT")) {
                    l.add(e.get("AUE_TEXT") + ": " + e.get("AUE_RESULT"));
                }
            }
        }
        return l;
    }

    private List<String> angebot(Map<String, String> o, String ziel) {
        double[] from = coords(o.get("AUF_SCHADENSORT_LAT"), o.get("AUF_SCHADENSORT_LNG"));
        double[] to = place(ziel);
        if (from == null || to == null) {
            throw new IllegalStateException("Ort nicht gefunden: " + ziel);
        }
        int km = (int) Math.round(km(from, to));
        double price = dbl(setting("ANGEBOT_GRUNDPREIS")) + km * dbl(setting("ANGEBOT_KMPREIS"));
        return Arrays.asList("Angebot zu Auftrag " + o.get("AUF_ID"), "", "Von: " + o.get("AUF_SCHADENSORT"), "Nach: " + ziel,
                "Strecke: " + km + " km", String.format("Grundpreis: %s EUR, je km %s EUR", setting("ANGEBOT_GRUNDPREIS"), setting("ANGEBOT_KMPREIS")),
                String.format("Gesamt: %.2f EUR", price), "", setting("FILIALE_NAME"));
    }

    // ---------------------------------------------------------------- dokument/...

    private Object dokument(String[] s, Map<String, String> r0, byte[] body, Map<String, String> u) throws IOException {
        String b = s.length > 1 ? s[1] : "";
        if ("eingang".equals(b)) {
            right(u, 101);
            List<Map<String, String>> l = new ArrayList<>();
            for (File f : sorted(file("eingang"))) {
                l.add(map("DOC_FILENAME", f.getName(), "DOC_CREATED", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(f.lastModified())),
                        "FILE_INFO", f.getName().endsWith(".tmp") ? "TMP" : ""));
            }
            return rows(l);
        } else if ("auftrag".equals(b) && s.length > 3) {
            Map<String, String> o = orderOrFail(num(s[2]));
            return row(map("DOC_FILENAME", "auftrag_" + o.get("AUF_ID") + ".pdf", "DOC_DOCUMENT", b64(pdf(orderLines(o)))));
        } else if ("auftrag".equals(b)) {
            List<Map<String, String>> l = new ArrayList<>();
            for (File f : sorted(file("mobile"))) {
                if (f.getName().startsWith("auftrag_" + num(s[2]) + "_") && f.getName().toLowerCase().endsWith(".jpg")) {
                    l.add(map("DOC_FILENAME", f.getName(), "DOC_THUMB", b64(Files.readAllBytes(f.toPath()))));
                }
            }
            return rows(l);
        } else if ("info".equals(b)) {
            List<Map<String, String>> l = new ArrayList<>();
            for (File f : sorted(file("auftrag/" + num(s[2])))) {
                l.add(map("DOC_FULLNAME", "info/" + num(s[2]) + "/" + f.getName(), "DOC_DOCUMENT", b64(Files.readAllBytes(f.toPath()))));
            }
            return rows(l);
        } else if ("download".equals(b)) {
            String[] src = s[2].split("\\|", 2);
            File f = file(src[0] + "/" + new File(src[1]).getName());
            if (!("anweisung".equals(src[0]) || "eingang".equals(src[0])) || !f.isFile()) {
                throw new IllegalStateException("Dokument nicht gefunden: " + s[2]);
            }
            return row(map("DOC_FILENAME", f.getName(), "DOC_DOCUMENT", b64(Files.readAllBytes(f.toPath()))));
        } else if ("show".equals(b)) {
            File f = file("eingang/" + new File(s[2].substring(s[2].indexOf('|') + 1)).getName());
            if (!f.isFile()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Dokument nicht gefunden");
            }
            return raw("application/pdf", Files.readAllBytes(f.toPath()));
        } else if ("report".equals(b)) {
            Map<String, String> o = orderOrFail(num(s[3]));
            List<String> l = orderLines(o);
            l.add(0, vhName("report", s.length > 4 ? s[4] : ""));
            return raw("application/pdf", pdf(l));
        } else if ("delete".equals(b)) {
            File f = file("eingang/" + new File(r0.getOrDefault("DOC_FILENAME", "")).getName());
            f.delete();
            return row(map("DOC_FILENAME", f.getName()));
        } else if ("move".equals(b) || "movecreate".equals(b)) {
            return move("movecreate".equals(b), r0, u);
        } else if ("mobile".equals(b)) {
            String fn = new File(r0.get("DOC_FILENAME")).getName();
            writeFile("mobile", fn, Base64.getMimeDecoder().decode(r0.get("DOC_DOCUMENT")));
            return row(map("DOC_FILENAME", fn));
        } else if ("stream".equals(b)) {
            String fn = new File(s[2]).getName();
            writeFile("mobile", fn, body);
            return row(map("DOC_FILENAME", fn));
        }
        throw new IllegalStateException("Unbekannter Pfad: dokument/" + b);
    }

    /** dokument/movecreate (new order from a fax, or report a similar order first) and dokument/move (fax to an order). */
    private String move(boolean create, Map<String, String> r0, Map<String, String> u) throws IOException {
        String fn = new File(r0.getOrDefault("DOC_FILENAME", "")).getName();
        File f = file("eingang/" + fn);
        if (!f.isFile()) {
            throw new IllegalStateException("Dokument nicht gefunden: " + fn);
        }
        Map<String, String> doc = find("dokument", "DOC_FILENAME", fn);
        String text = doc == null ? fn : doc.get("DOC_TEXT").replace('|', ' ');
        Map<String, String> target = num(r0.get("DOC_TARGET_AUF_ID")) > 0 ? orderOrFail(num(r0.get("DOC_TARGET_AUF_ID"))) : null;
        if (!create && target == null) {
            throw new IllegalStateException("Kein Zielauftrag angegeben");
        }
        if (create && target == null && "J".equals(r0.get("DO_DOUBLET_CHECK"))) {
            for (Map<String, String> o : table("auftrag")) {
                String plate = o.getOrDefault("AUF_AMTL_KENNZEICHEN", "");
                if (!plate.isEmpty() && text.contains(plate)) {
                    return row(map("DOC_DOUBLET_AUF_ID", o.get("AUF_ID"), "DOC_DOUBLET_INFO",
                            plate + ", " + o.get("AUF_SCHADENSORT") + ", " + staName(o), "AUF_ID", "0"));
                }
            }
        }
        if (target == null) {
            target = map("AUF_ID", nextId("auftrag", "AUF_ID"), "AUF_STA_ID", "2", "AUF_ANNAHME_AM", now(), "AUF_SCHADENBESCHREIBUNG", text);
            table("auftrag").add(target);
            if (r0.containsKey("AUF_FHR_ID")) {
                assignOrder(num(target.get("AUF_ID")), num(u.get("FHR_ID")));
            }
        }
        writeFile("auftrag/" + target.get("AUF_ID"), fn, Files.readAllBytes(f.toPath()));
        f.delete();
        return row(map("AUF_ID", target.get("AUF_ID"), "DOC_DOUBLET_AUF_ID", "0", "DOC_DOUBLET_INFO", ""));
    }

    private void writeFile(String dir, String name, byte[] b) {
        try {
            File d = file(dir);
            d.mkdirs();
            Files.write(new File(d, name).toPath(), b);
        } catch (IOException e) {
            throw new IllegalStateException("Datei nicht gespeichert: " + name);
        }
    }

    private static File[] sorted(File dir) {
        File[] f = dir.listFiles();
        f = f == null ? new File[0] : f;
        Arrays.sort(f);
        return f;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** A one-page PDF (Helvetica, WinAnsi) with the given lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
        int n = 0;
        for (String line : lines) {
            for (String part : (line.isEmpty() ? " " : line).split("(?<=\\G.{90})")) {
                if (n++ < 50) {
                    c.append('(').append(part.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
                }
            }
        }
        c.append("ET");
        byte[] content = c.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + content.length + " >>\nstream\n" + new String(content, StandardCharsets.ISO_8859_1) + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offs = new int[obj.length];
        for (int i = 0; i < obj.length; i++) {
            offs[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offs) {
            out.append(String.format("%010d 00000 n \n", off));
        }
        out.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- zeit/...

    private String zeit(String[] s, int fhr) {
        String b = s.length > 1 ? s[1] : "";
        if ("task".equals(b)) {
            return rows(table("zeittask"));
        } else if (s.length > 4 && "start".equals(s[2])) {
            rowOrFail("zeitaktion", "ZAC_ID", num(s[3]));
            Map<String, String> last = null;
            for (Map<String, String> z : table("zeit")) {
                last = num(z.get("ZER_FHR_ID")) == fhr ? z : last;
            }
            if (last == null || !last.get("ZER_ZAC_ID").equals(s[3]) || !last.get("ZER_ZTA_ID").equals(s[4])) {
                table("zeit").add(last = map("ZER_ID", nextId("zeit", "ZER_ID"), "ZER_FHR_ID", String.valueOf(fhr), "ZER_ZAC_ID", s[3],
                        "ZER_ZTA_ID", s[4], "ZER_TIME", now()));
            }
            return row(last);
        }
        // zeit/action/own: today's entries, newest first, each with its duration up to the next one
        List<Map<String, String>> own = new ArrayList<>();
        String day = now().substring(0, 10);
        for (Map<String, String> z : table("zeit")) {
            if (num(z.get("ZER_FHR_ID")) == fhr && z.get("ZER_TIME").startsWith(day)) {
                own.add(z);
            }
        }
        List<Map<String, String>> l = new ArrayList<>();
        for (int i = own.size() - 1; i >= 0; i--) {
            Map<String, String> z = own.get(i);
            int action = num(z.get("ZER_ZAC_ID"));
            String until = now();
            for (int j = i + 1; j < own.size(); j++) {
                int next = num(own.get(j).get("ZER_ZAC_ID"));
                if (action >= 100 ? next == 102 : next < 100) {
                    until = own.get(j).get("ZER_TIME");
                    break;
                }
            }
            long min = (parseDate(until).getTime() - parseDate(z.get("ZER_TIME")).getTime()) / 60000;
            Map<String, String> zac = find("zeitaktion", "ZAC_ID", z.get("ZER_ZAC_ID"));
            Map<String, String> zta = find("zeittask", "ZTA_ID", z.get("ZER_ZTA_ID"));
            String icon = !zac.get("ZTA_ICON").isEmpty() ? zac.get("ZTA_ICON") : zta != null ? zta.get("ZTA_ICON") : "zeit_arbeit";
            l.add(map("ZER_ID", z.get("ZER_ID"), "ZER_ZAC_ID", z.get("ZER_ZAC_ID"), "ZER_TIME", z.get("ZER_TIME").substring(11, 16),
                    "ZAC_CODE", zac.get("ZAC_CODE") + (zta == null ? "" : ": " + zta.get("ZTA_CODE")), "ZTA_ICON", icon,
                    "DURATION", action == 2 || action == 102 ? "" : min / 60 + ":" + String.format("%02d", min % 60)));
        }
        return rows(l);
    }

    // ---------------------------------------------------------------- questions, addresses, information

    private String fragenkatalogResponse(List<Map<String, String>> in, Map<String, String> u) {
        for (Map<String, String> r : in) {
            table("fragenkatalogresponse").removeIf(x -> x.get("FKR_AUF_ID").equals(r.get("FKR_AUF_ID")) && x.get("FKR_FKA_ID").equals(r.get("FKD_FKA_ID")));
        }
        int n = 0;
        for (Map<String, String> r : in) {
            if (!r.getOrDefault("FKR_AUF_ID", "").isEmpty()) {
                table("fragenkatalogresponse").add(map("FKR_AUF_ID", r.get("FKR_AUF_ID"), "FKR_FKA_ID", r.get("FKD_FKA_ID"), "FKR_FKD_ID", r.get("FKD_ID"),
                        "FKD_CODE", r.getOrDefault("FKD_CODE", ""), "FKD_TEXT", r.getOrDefault("FKD_TEXT", ""),
                        "FKR_RESPONSE", r.getOrDefault("FKR_RESPONSE", ""), "FKR_USR_ID", u.get("USR_ID")));
                n++;
            }
        }
        return row(map("NUM", String.valueOf(n)));
    }

    private String adressen(String[] s, boolean post, Map<String, String> r0) {
        List<Map<String, String>> t = table("adressen");
        if (s.length > 5 && "delete".equals(s[2])) {
            t.removeIf(r -> num(s[4]) > 0 ? s[4].equals(r.get("AAD_ID")) : s[3].equals(r.get("AAD_AUF_ID")) && s[5].equals(r.get("AAD_TEMP_ID")));
            return row(map("AAD_AUF_ID", s[3]));
        } else if (post) {
            Map<String, String> r = null;
            for (Map<String, String> x : t) {
                if (num(r0.get("AAD_ID")) > 0 ? Objects.equals(x.get("AAD_ID"), r0.get("AAD_ID"))
                        : Objects.equals(x.get("AAD_AUF_ID"), r0.get("AAD_AUF_ID")) && Objects.equals(x.get("AAD_TEMP_ID"), r0.get("AAD_TEMP_ID"))) {
                    r = x;
                }
            }
            if (r == null) {
                t.add(r = map("AAD_ID", nextId("adressen", "AAD_ID")));
            }
            r.putAll(r0);
            return row(map("AAD_ID", r.get("AAD_ID")));
        }
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : t) {
            if (num(r.get("AAD_AUF_ID")) == num(s[2])) {
                l.add(r);
            }
        }
        return rows(l);
    }

    private Map<String, String> information(Map<String, String> r0, Map<String, String> u) {
        for (Map<String, String> x : table("information")) {
            if (x.get("INF_AUF_ID").equals(r0.get("INF_AUF_ID")) && x.get("INF_TEXT").equals(r0.get("INF_TEXT")) && x.get("INF_USR_ID").equals(u.get("USR_ID"))) {
                return x;
            }
        }
        Map<String, String> r = map("INF_ID", nextId("information", "INF_ID"), "INF_AUF_ID", r0.getOrDefault("INF_AUF_ID", ""),
                "INF_TEXT", r0.getOrDefault("INF_TEXT", ""), "INF_USER", u.get("USR_VORNAME") + " " + u.get("USR_NACHNAME"), "INF_USR_ID", u.get("USR_ID"),
                "INF_TYPE", ("," + u.get("MODULES") + ",").contains(",101,") ? "0" : "1", "INF_TIME", now(),
                "INF_FUER_KUNDE", r0.getOrDefault("INF_FUER_KUNDE", ""), "INF_NUR_INTERN", r0.getOrDefault("INF_NUR_INTERN", ""));
        table("information").add(r);
        return r;
    }

    /** information/auftrag/<AUF>: texts (type 0 dispo, 1 driver), voice records (2), driver status changes (3, INF_ID = FST_ID). */
    private List<Map<String, String>> infoList(int aufId) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> x : table("information")) {
            if (num(x.get("INF_AUF_ID")) == aufId) {
                l.add(map("INF_ID", x.get("INF_ID"), "INF_USER", x.get("INF_USER"), "INF_TEXT", x.get("INF_TEXT"), "INF_TYPE", x.get("INF_TYPE"), "INF_TIME", x.get("INF_TIME")));
            }
        }
        for (Map<String, String> x : table("fahrerstatus")) {
            if (num(x.get("AFS_AUF_ID")) == aufId) {
                Map<String, String> d = find("fahrer", "FHR_ID", x.get("AFS_FHR_ID"));
                String name = vhName("fahrerstatus", x.get("AFS_FST_ID"));
                l.add(map("INF_ID", x.get("AFS_FST_ID"), "INF_USER", fullName(d), "INF_TEXT", (name.isEmpty() ? "Status " + x.get("AFS_FST_ID") : name),
                        "INF_TYPE", "3", "INF_TIME", x.get("AFS_TIME")));
            }
        }
        for (File f : sorted(file("mobile"))) {
            if (f.getName().startsWith("auftrag_" + aufId + "_") && f.getName().endsWith(".3gp")) {
                l.add(map("INF_ID", "0", "INF_USER", "", "INF_TEXT", f.getName(), "INF_TYPE", "2",
                        "INF_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()))));
            }
        }
        l.sort((x, y) -> x.get("INF_TIME").compareTo(y.get("INF_TIME")));
        return l;
    }

    // ---------------------------------------------------------------- ADAC

    private String adac(String[] s, Map<String, String> u, int fhr) {
        String b = s.length > 1 ? s[1] : "";
        if ("askfortan".equals(b) || "settan".equals(b)) {
            right(u, 103);
            int fil = num(s[2]);
            Map<String, String> f = rowOrFail("vh_filiale_porta", "VH_ID", fil);
            if ("askfortan".equals(b)) {
                tans.put(fil, String.format("%06d", random.nextInt(1000000)));
                push(fhr, map("MESSAGE", enc("TAN für " + f.get("VH_NAME") + ": " + tans.get(fil))));
                return row(map("FIL_ID", String.valueOf(fil)));
            }
            String tan = s.length > 3 ? s[3] : "";
            if (tans.get(fil) == null) {
                throw new IllegalStateException("Für " + f.get("VH_NAME") + " wurde keine TAN angefordert");
            } else if (!tans.get(fil).equals(tan)) {
                throw new IllegalStateException("TAN ungültig");
            }
            Map<String, String> r = find("tan", "FIL_ID", String.valueOf(fil));
            if (r == null) {
                table("tan").add(r = map("FIL_ID", String.valueOf(fil)));
            }
            r.putAll(map("TAN", tan, "TAN_GESETZT_AM", now(), "USR_ID", u.get("USR_ID")));
            return row(r);
        }
        // etadac/alarmreactionauftrag/<AUF>/yes (dispo takes it) or portal/alarmreactionauftrag/<AUF>/yes|no (a driver)
        int aufId = num(s[2]);
        Map<String, String> o = orderOrFail(aufId);
        boolean yes = "yes".equals(s[3]);
        boolean dispo = "etadac".equals(s[0]);
        if (dispo) {
            right(u, 101);
        }
        table("alarmreaktion").add(map("AUF_ID", String.valueOf(aufId), "USR_ID", u.get("USR_ID"), "ANTWORT", s[3], "ZEIT", now()));
        if (yes && num(o.get("AUF_STA_ID")) == 101) {
            for (int other : alarmed.getOrDefault(aufId, new ArrayList<>())) {
                if (dispo || other != fhr) {
                    push(other, map("ADAC_DELETE", String.valueOf(aufId), "AUF_ID", String.valueOf(aufId)));
                }
            }
            if (dispo) {
                o.put("AUF_STA_ID", "2");
            } else {
                assignOrder(aufId, fhr);
            }
        } else if (yes && !(num(o.get("AUF_FHR_ID")) == fhr && num(o.get("AUF_STA_ID")) >= 3)) {
            throw new IllegalStateException("Auftrag " + aufId + " ist bereits vergeben");
        }
        return row(map("AUF_ID", String.valueOf(aufId), "AUF_STA_ID", o.get("AUF_STA_ID")));
    }

    // ---------------------------------------------------------------- pages and files without session

    /** /html/kunde.html?id1=<AUF>&id2=<USR>: where the driver is, for the customer. */
    private String kunde(int aufId, int usrId) {
        Map<String, String> o = find("auftrag", "AUF_ID", String.valueOf(aufId));
        Map<String, String> u = find("users", "USR_ID", String.valueOf(usrId));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Ihr Auftrag</title></head><body>");
        if (o == null || u == null) {
            return h.append("<p>Auftrag nicht gefunden.</p></body></html>").toString();
        }
        Map<String, String> d = rowOrFail("fahrer", "FHR_ID", num(u.get("FHR_ID")));
        Map<String, String> v = find("fahrzeug", "FHZ_ID", d.get("FHZ_ID"));
        h.append("<h1>Auftrag ").append(aufId).append("</h1><p>Status: ").append(esc(staName(o))).append("</p><p>Ihr Fahrer: ")
                .append(esc(u.get("USR_VORNAME") + " " + u.get("USR_NACHNAME"))).append(v == null ? "" : ", Fahrzeug " + esc(v.get("FHZ_AMTL_KENNZEICHEN")))
                .append("</p>");
        double[] pos = coords(d.get("POSITION").split(",", -1));
        double[] ort = coords(o.get("AUF_SCHADENSORT_LAT"), o.get("AUF_SCHADENSORT_LNG"));
        if (pos != null) {
            h.append("<p>Position des Fahrzeugs: ").append(d.get("POSITION")).append("</p>");
        }
        if (pos != null && ort != null) {
            double km = km(pos, ort);
            h.append(String.format("<p>Entfernung zu Ihnen: %.1f km, Ankunft in etwa %d Minuten</p>", km, Math.round(km / 50 * 60)));
        }
        return h.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** /uploads/app.apk or /uploads/app_<VER_MAX_MOBILE_VERSION>.apk: the update package. */
    private NanoHTTPD.Response update(String name) throws IOException {
        String max = setting("VER_MAX_MOBILE_VERSION");
        if (!name.equals("app.apk") && !name.equals("app_" + max + ".apk")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Keine Datei " + name);
        }
        // The package served here is a zip that holds only version.txt with the version string. A
        // real Android package also needs a manifest and compiled code, so Android cannot install
        // this file.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("version.txt"));
            z.write(max.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return raw("application/vnd.android.package-archive", out.toByteArray());
    }

    // ---------------------------------------------------------------- tables

    private List<Map<String, String>> table(String name) {
        return db.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private Map<String, String> find(String table, String key, String val) {
        for (Map<String, String> r : table(table)) {
            if (val != null && val.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    private Map<String, String> rowOrFail(String table, String key, int val) {
        Map<String, String> r = find(table, key, String.valueOf(val));
        if (r == null) {
            throw new IllegalStateException(table + " " + val + " unbekannt");
        }
        return r;
    }

    private String setting(String key) {
        return find("server", "KEY", key).get("VAL");
    }

    /** fahrer, fahrzeug, auftraggeber from their tables; the others from vh_<name>. */
    private List<Map<String, String>> valueHelp(String name) {
        List<Map<String, String>> l = new ArrayList<>();
        if ("fahrer".equals(name)) {
            for (Map<String, String> d : table("fahrer")) {
                l.add(map("VH_ID", d.get("FHR_ID"), "VH_NAME", d.get("FHR_NUMMER") + " " + d.get("FHR_NAME"), "VH_GROUP", ""));
            }
        } else if ("fahrzeug".equals(name)) {
            for (Map<String, String> v : table("fahrzeug")) {
                l.add(map("VH_ID", v.get("FHZ_ID"), "VH_NAME", v.get("FHZ_AMTL_KENNZEICHEN"), "VH_GROUP", ""));
            }
        } else if ("auftraggeber".equals(name)) {
            for (Map<String, String> a : table("auftraggeber")) {
                l.add(map("VH_ID", a.get("ATG_ID"), "VH_NAME", a.get("ATG_NAME"), "VH_GROUP", ""));
            }
        } else {
            l = table("vh_" + name);
        }
        return l;
    }

    /** Adds a row unless the same row is stored already (the app replays queued POSTs), then gives it an id. */
    private Map<String, String> addUnique(String table, Map<String, String> row, String idKey) {
        for (Map<String, String> x : table(table)) {
            Map<String, String> y = new LinkedHashMap<>(x);
            y.remove(idKey);
            if (y.equals(row)) {
                return x;
            }
        }
        if (idKey != null) {
            row.put(idKey, nextId(table, idKey));
        }
        table(table).add(row);
        return row;
    }

    private String nextId(String table, String key) {
        int max = 0;
        for (Map<String, String> r : table(table)) {
            max = Math.max(max, num(r.get(key)));
        }
        return String.valueOf(max + 1);
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    private static Map<String, String> with(Map<String, String> m, String k, String v) {
        Map<String, String> r = new LinkedHashMap<>(m);
        r.put(k, v);
        return r;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (Exception e) {
            return new Date();
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String dec(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
