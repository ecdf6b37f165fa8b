// Stand-in for the central server and the line servers of the drivers' app. One small HTTPS
// server on 127.0.0.1:443 answers every host the app names (api.fleetdriver.example, api.example
// and each line's servidor_linea, all mapped to 127.0.0.1 by stubs/hosts). Every answer is
// computed from the request, the data file (stubs/data.json), this server's in-memory state
// (tokens, read / received / deleted messages, registered devices) and the clock.
//
// Settings (system properties): stub.keystore (PKCS12 key store, alias "stub"), stub.password
// (store and key password), stub.data (path of data.json).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {

    static final int PORT = 443;
    static final String[] PATHS = {
            "/sitio/sistemas/sgdo/peticiones/peticiones_conductoreselecon_token.php",
            "/sitio/sistemas/sgdo/peticiones/peticiones_conductores_token.php"};
    static final long MIN = 60000L;
    static final String STOP = "stubserver.stop";

    private static JSONObject data;
    private static Owner owner;

    // In-memory state, cleared by reset().
    private static final Map<String, String> tokens = new HashMap<String, String>();      // token -> rut
    private static final Set<Integer> readIds = new HashSet<Integer>();                    // CID_MD read
    private static final Set<Integer> receivedIds = new HashSet<Integer>();                // CID_MD received
    private static final Set<Integer> deletedIds = new HashSet<Integer>();                 // CID_MD deleted
    private static final Map<String, Map<String, String>> devices = new HashMap<String, Map<String, String>>(); // rut -> imei -> FCM id
    private static final List<String> requests = new ArrayList<String>();                  // tipo of each request
    private static final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ public API

    /** Starts the server on 127.0.0.1:443 once; later calls do nothing while it serves. */
    public static synchronized void start() {
        // Each Robolectric sandbox loads this class again. The running instance registers itself
        // as a handler of a JDK logger (shared by every class loader), so that the latest
        // start() takes the port over and reset()/data() of the caller act on the live server.
        Logger registry = Logger.getLogger("stubserver.owner");
        synchronized (registry) {
            if (owner != null && Arrays.asList(registry.getHandlers()).contains(owner)) return;
            boolean tookOver = false;
            for (Handler h : registry.getHandlers()) {
                registry.removeHandler(h);
                h.publish(new LogRecord(Level.INFO, STOP));   // stops the server of another class loader
                tookOver = true;
            }
            owner = null;
            reset();
            try {
                HttpsServer server = bind(tookOver ? 40 : 1);
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                });
                Owner o = new Owner(server, pool, registry);
                for (String path : PATHS) server.createContext(path, new StubServer(o));
                server.setExecutor(pool);
                server.start();
                registry.addHandler(o);
                owner = o;
            } catch (BindException e) {
                System.err.println("stubserver: port " + PORT + " already bound (" + e.getMessage()
                        + "); another instance serves");
            } catch (Exception e) {
                throw new IllegalStateException("stubserver: cannot start", e);
            }
        }
    }

    /** Reloads the data file and forgets all state. */
    public static synchronized void reset() {
        data = load();
        tokens.clear(); readIds.clear(); receivedIds.clear(); deletedIds.clear(); devices.clear();
        requests.clear();
    }

    /** The tipo of every request received since the last reset, in order. */
    public static synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** The live data that answers are computed from (tests may change it). */
    public static synchronized JSONObject data() {
        if (data == null) data = load();
        return data;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (owner == null) throw new IllegalStateException("port " + PORT + " is taken");
        System.out.println("stubserver listening on https://127.0.0.1:" + PORT + " (data "
                + System.getProperty("stub.data") + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ server plumbing

    /** Holds the running server; a STOP record stops it (sent from any class loader). */
    static final class Owner extends Handler {
        final HttpsServer server;
        final ExecutorService pool;
        final Logger registry;   // keeps the logger (and so this handler) reachable while serving

        Owner(HttpsServer server, ExecutorService pool, Logger registry) {
            this.server = server; this.pool = pool; this.registry = registry;
        }

        @Override public void publish(LogRecord record) {
            if (STOP.equals(record.getMessage())) {
                server.stop(0);
                pool.shutdownNow();
            }
        }
        @Override public void flush() { }
        @Override public void close() { }   // LogManager.reset() must not stop the server
    }

    private final Owner ownerRef;   // keeps the Owner (and through it the logger) reachable while serving

    private StubServer(Owner o) {
        ownerRef = o;
    }

    private static HttpsServer bind(int attempts) throws Exception {
        char[] pw = System.getProperty("stub.password", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int i = 1; ; i++) {
            try {
                HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                return s;
            } catch (BindException e) {
                if (i >= attempts) throw e;
                Thread.sleep(50);   // the instance just stopped may still hold the port
            }
        }
    }

    private static JSONObject load() {
        String path = System.getProperty("stub.data");
        if (path == null) throw new IllegalStateException("system property stub.data is not set");
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stubserver: cannot read " + path, e);
        }
    }

    @Override
    public void handle(HttpExchange ex) {
        int code = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(readAll(ex.getRequestBody()), p);
            JSONObject res;
            synchronized (StubServer.class) {
                requests.add(p.get("tipo"));
                res = answer(p.get("tipo") == null ? "" : p.get("tipo"), p);
            }
            if (res == null) {
                code = 400;
                res = new JSONObject().put("OK", false);
            }
            body = res.toString();
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{\"OK\":false}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try {
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void parseForm(String s, Map<String, String> into) throws Exception {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    // ------------------------------------------------------------------ answers

    /** The answer for one request, or null for an unknown tipo. */
    static JSONObject answer(String tipo, Map<String, String> p) throws JSONException {
        data();
        switch (tipo) {
            case "LOGIN": return login(p);                       // central server
            case "CHK": return chk(p);
            case "REG_VERSIONES": return regVersiones(p);
            case "UNR": return unr(p);
            case "MENSAJES": return mensajes(p);
            case "MENSAJES_RECIBIDOS": case "MENSAJES_LEIDOS": case "MENSAJES_ELIMINADOS": return marcarMensajes(tipo, p);
            case "TSS": return tss(p);                           // line servers
            case "PREPTIMENEW": return prepTime(p);
            case "PREPAGOS": return prepagos(p);
            case "SALIDAS": return salidas(p);
            case "FRECUENCIA": return frecuencia(p);
            default: return null;
        }
    }

    static JSONObject login(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN", "").put("NOM", "").put("SU", false)
                .put("MSN", "RUT o clave incorrecta");
        String rut = arg(p, "rut").trim(), clave = arg(p, "clave");
        JSONObject d = driver(rut);
        if (rut.isEmpty() || clave.isEmpty() || d == null || !clave.equals(d.optString("clave"))) return r;
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, rut);
        register(rut, arg(p, "imei"), arg(p, "FCM_ID"));
        return r.put("OK", true).put("TOKEN", token).put("NOM", d.optString("nombre"))
                .put("SU", d.optBoolean("su")).put("MSN", "");
    }

    static JSONObject chk(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("NOM", "")
                .put("LINEAS", new JSONArray());
        String who = who(p, r);
        String rut = arg(p, "rut");
        if (who == null || !may(who, rut) || driver(rut) == null) return r;
        JSONObject d = driver(rut);
        JSONArray out = new JSONArray();
        JSONArray lineas = data.getJSONArray("lineas");
        for (int i = 0; i < lineas.length(); i++) {
            JSONObject l = lineas.getJSONObject(i);
            if (!onLine(d, l.getString("linea"))) continue;
            JSONObject o = new JSONObject();
            for (String k : new String[]{"linea", "estado_cliente", "nombre_linea", "servidor_linea",
                    "basedato_linea", "estado_linea", "visible_conductores", "visible_maqadelatras",
                    "visible_conductores_salidas", "ssl_linea"}) o.put(k, l.optString(k));
            out.put(o);
        }
        return r.put("OK", true).put("NOM", d.optString("nombre")).put("LINEAS", out);
    }

    static JSONObject regVersiones(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("VERSION", "");
        String who = who(p, r);
        if (who == null || !may(who, arg(p, "rut"))) return r;
        register(arg(p, "rut"), arg(p, "imei"), arg(p, "FCM_ID"));
        return r.put("OK", true).put("VERSION", data.optString("version"));
    }

    static JSONObject unr(Map<String, String> p) throws JSONException {
        Map<String, String> devs = devices.get(arg(p, "rut"));
        if (devs != null) {
            devs.remove(arg(p, "imei"));
            devs.values().removeAll(Collections.singleton(arg(p, "REG_id")));
        }
        return new JSONObject().put("OK", true);
    }

    static JSONObject mensajes(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("VS", "0")
                .put("DATA", new JSONArray());
        String who = who(p, r);
        if (who == null) return r;
        int since = toInt(arg(p, "vsmen"), -1);
        JSONObject d = driver(who);
        JSONArray msgs = d.optJSONArray("mensajes") == null ? new JSONArray() : d.optJSONArray("mensajes");
        int vs = 0;
        JSONArray out = new JSONArray();
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            int id = m.getInt("cid_md"), version = m.optInt("version");
            vs = Math.max(vs, version);
            if (deletedIds.contains(id) || version <= since) continue;
            boolean leido = m.optBoolean("leido") || readIds.contains(id);
            long when = midnight(addDays(today(), m.optInt("dias"))) + minutes(m.optString("hora", "00:00")) * MIN;
            out.put(new JSONObject().put("CID_MD", id).put("CID_M", m.optInt("cid_m"))
                    .put("CID_D", d.optInt("cid")).put("LEIDO_M", String.valueOf(leido))
                    .put("TITULO_M", m.optString("titulo")).put("SUBTITULO_M", m.optString("subtitulo"))
                    .put("CUERPO_M", m.optString("cuerpo")).put("FECHA_M", fmt("yyyy-MM-dd HH:mm", when)));
        }
        return r.put("OK", true).put("VS", String.valueOf(vs)).put("DATA", out);
    }

    static JSONObject marcarMensajes(String tipo, Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false);
        String who = who(p, r);
        if (who == null) return r;
        Set<Integer> own = new HashSet<Integer>();
        JSONArray msgs = driver(who).optJSONArray("mensajes");
        for (int i = 0; msgs != null && i < msgs.length(); i++) own.add(msgs.getJSONObject(i).getInt("cid_md"));
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : arg(p, "idsMsn").split(",")) {
            int id = toInt(s.trim(), Integer.MIN_VALUE);
            if (id == Integer.MIN_VALUE) return r;
            ids.add(id);
        }
        if (tipo.equals("MENSAJES_RECIBIDOS")) {
            for (int id : ids) if (own.contains(id)) receivedIds.add(id);
            return r.put("OK", true);
        }
        if (!own.containsAll(ids)) return r;   // reading or deleting another driver's message
        if (tipo.equals("MENSAJES_LEIDOS")) {
            for (int id : ids) if (deletedIds.contains(id)) return r;
            readIds.addAll(ids);
        } else {
            deletedIds.addAll(ids);
        }
        return r.put("OK", true);
    }

    static JSONObject tss(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("TSS", new JSONArray());
        String who = who(p, r);
        JSONObject line = lineByBd(arg(p, "basedato_linea"));
        if (who == null || line == null || !onLine(driver(who), line.getString("linea"))) return r;
        JSONArray out = new JSONArray();
        for (Card c : cards(line, today())) {
            if (c.anulada) continue;
            out.put(new JSONObject().put("CA_TARJETASALIDA", c.id).put("HORA", hhmm(c.start))
                    .put("MAQUINA", c.maquina).put("CVARIANTE", c.cvariante).put("CRUT", c.rut)
                    .put("CONDUCTOR", c.rut + " " + c.nombre).put("CONDUCTORN", c.nombre));
        }
        return r.put("OK", true).put("TSS", out);
    }

    static JSONObject prepTime(Map<String, String> p) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject().put("OK", false).put("PREPAGO", "false").put("TIME", now)
                .put("ZONA", zona()).put("ISTS", false).put("ISNOW", false).put("PROXIMA", "")
                .put("VIS", "true").put("VISIBLE", true).put("ONLINE", "true").put("CVARIANTE", "")
                .put("INUMERO", "").put("OCONTROL", "0").put("CTARJETA", "").put("FTS_INICIO", "")
                .put("FTS_FIN", "").put("TOKEN_BAD", false).put("DETALLE", new JSONArray())
                .put("DETALLE_MA", new JSONArray());
        String who = who(p, r);
        String rut = arg(p, "rut");
        JSONObject line = lineByBd(arg(p, "basedato_linea"));
        if (who == null || line == null || !may(who, rut) || driver(rut) == null) return r;
        String linea = line.getString("linea");
        if (!onLine(driver(who), linea)) return r;
        r.put("OK", true).put("PREPAGO", String.valueOf(prepaidToday(rut, linea)))
                .put("ISTS", line.optBoolean("servicio_tiempo", true));

        String today = today();
        Card current = null, next = null;
        for (String day : new String[]{addDays(today, -1), today, addDays(today, 1)}) {
            for (Card c : cards(line, day)) {
                if (c.anulada || !c.rut.equals(rut)) continue;
                if (c.start <= now && now < c.end) current = c;
                if (c.start > now && (next == null || c.start < next.start)) next = c;
            }
        }
        if (current == null) {
            String when = next == null ? null
                    : (next.date.equals(today) ? hhmm(next.start) : fmt("dd/MM HH:mm", next.start));
            return r.put("PROXIMA", when == null ? "Sin salidas programadas" : "Proxima salida " + when);
        }
        List<Ctl> ctls = controls(current, now);
        String ocontrol = "0";
        for (Ctl k : ctls) if (k.kind == PENDING) { ocontrol = String.valueOf(k.orden); break; }
        Card ahead = ahead(current);
        return r.put("ISNOW", true).put("VIS", String.valueOf(current.visible)).put("VISIBLE", current.visible)
                .put("ONLINE", String.valueOf(current.online)).put("CVARIANTE", current.cvariante)
                .put("INUMERO", current.maquina).put("OCONTROL", ocontrol).put("CTARJETA", current.id)
                .put("FTS_INICIO", hhmm(current.start)).put("FTS_FIN", hhmm(current.end))
                .put("DETALLE", detalle(ctls))
                .put("DETALLE_MA", ahead == null ? new JSONArray() : detalle(controls(ahead, now)));
    }

    static JSONObject prepagos(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("PREPAGOS", new JSONArray());
        String who = who(p, r);
        String rut = arg(p, "rut");
        JSONObject line = lineByBd(arg(p, "basedato_linea"));
        if (who == null || line == null || !may(who, rut)) return r;
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("prepagos");
        String today = today();
        for (int i = 0; i < all.length(); i++) {
            JSONObject pp = all.getJSONObject(i);
            if (!pp.optString("rut").equals(rut) || !pp.optString("linea").equals(line.getString("linea"))) continue;
            out.put(new JSONObject().put("CPREPAGO", pp.optString("cprepago"))
                    .put("DESDE", fmt("dd/MM/yyyy", midnight(addDays(today, pp.optInt("desde_dias")))))
                    .put("HASTA", fmt("dd/MM/yyyy", midnight(addDays(today, pp.optInt("hasta_dias")))))
                    .put("VALOR", money(pp.optInt("valor"))));
        }
        return r.put("OK", true).put("PREPAGOS", out);
    }

    static JSONObject salidas(Map<String, String> p) throws JSONException {
        JSONObject r = new JSONObject().put("OK", false).put("TOKEN_BAD", false).put("SALIDAS", new JSONArray());
        String who = who(p, r);
        String rut = arg(p, "rut");
        JSONObject line = lineByBd(arg(p, "basedato_linea"));
        String date = normDate(arg(p, "fecha"), "yyyy-MM-dd");
        if (who == null || line == null || date == null || !may(who, rut)) return r;
        long now = System.currentTimeMillis();
        int multaAtraso = line.optInt("multa_atraso"), multaAb = line.optInt("multa_ab");
        JSONArray out = new JSONArray();
        for (Card c : cards(line, date)) {
            if (c.anulada || !c.rut.equals(rut) || c.start > now) continue;
            int ok = 0, bad = 0, ab = 0, sd = 0, multa = 0;
            JSONArray det = new JSONArray();
            for (Ctl k : controls(c, now)) {
                int m = k.kind == LATE ? multaAtraso : k.kind == AB ? multaAb : 0;
                multa += m;
                if (k.kind == OK) ok++;
                else if (k.kind == LATE) bad++;
                else if (k.kind == AB) ab++;
                else sd++;
                boolean marked = k.kind == OK || k.kind == LATE;
                det.put(new JSONObject().put("VORDEN", String.valueOf(k.orden)).put("NCONTROL", k.nombre)
                        .put("SENTIDO", k.sentido)
                        .put("LAT1", coord(k.lat - 0.0004)).put("LON1", coord(k.lon - 0.0004))
                        .put("LAT2", coord(k.lat + 0.0004)).put("LON2", coord(k.lon + 0.0004))
                        .put("HORAPROGRA", hhmm(k.sched))
                        .put("HORAREAL", marked ? hhmm(k.sched + k.dev * MIN) : "")
                        .put("MULTA", money(m))
                        .put("CTIPO", k.kind == OK ? "1" : k.kind == LATE ? "-1" : k.kind == AB ? "-2" : "-3")
                        .put("NTIPO", marked ? signed(k.dev) : k.kind == AB ? "AB" : "SD"));
            }
            out.put(new JSONObject().put("CA_TARJETASALIDA", c.id).put("HORA", hhmm(c.start))
                    .put("MAQUINA", c.maquina).put("CVARIANTE", c.cvariante).put("CCONTROLES", det.length())
                    .put("CCOK", ok).put("CCAB", ab).put("CCSD", sd).put("CCBAD", bad)
                    .put("MULTA", money(multa)).put("MULTAP", money(multa)).put("MULTAE", multa > 0 ? "1" : "0")
                    .put("DETALLE", det));
        }
        return r.put("OK", true).put("SALIDAS", out);
    }

    static JSONObject frecuencia(Map<String, String> p) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject().put("OK", false).put("TIME", now).put("TOKEN_BAD", false)
                .put("SALIDAS_F", new JSONArray());
        String who = who(p, r);
        JSONObject line = lineByBd(arg(p, "basedato_linea"));
        String date = normDate(arg(p, "fecha"), "dd/MM/yyyy");
        String rut = arg(p, "rut"), cvariante = arg(p, "cvariante");
        if (who == null || line == null || date == null || (!rut.isEmpty() && !may(who, rut))) return r;
        boolean anuladas = Boolean.parseBoolean(arg(p, "anuladas"));
        JSONArray out = new JSONArray();
        Card prev = null;
        for (Card c : cards(line, date)) {
            if ((c.anulada && !anuladas) || (!cvariante.isEmpty() && !cvariante.equals(c.cvariante))) continue;
            List<Ctl> ctls = controls(c, now);
            int ab = 0;
            if (!c.anulada) for (Ctl k : ctls) if (k.kind == AB) ab++;
            out.put(new JSONObject().put("CA_TARJETASALIDA", c.id).put("HORA", hhmm(c.start))
                    .put("MAQUINA", c.maquina).put("CVARIANTE", c.cvariante).put("SALIDA", hhmm(c.start))
                    .put("NOMBREVARIANTE", c.variante.optString("nombre"))
                    .put("LLEGADA", hhmm(ctls.isEmpty() ? c.end : ctls.get(ctls.size() - 1).sched))
                    .put("RETORNO", hhmm(c.end)).put("AB", String.valueOf(ab))
                    .put("COLOR", c.variante.optString("color", "#607D8B"))
                    .put("FRECUENCIA", prev == null ? "0" : String.valueOf((c.start - prev.start) / MIN))
                    .put("TIEMPO", c.start <= now ? "pasado" : "futuro")
                    .put("IESTADO", c.anulada ? "9" : "0"));
            prev = c;
        }
        return r.put("OK", true).put("SALIDAS_F", out);
    }

    // ------------------------------------------------------------------ cards and controls

    /** One card (tarjeta de salida): a departure of a machine on a line on a date. */
    static final class Card {
        String id, linea, date, rut, nombre, maquina, cvariante;
        JSONObject variante;
        long start, end;
        boolean visible, anulada, online;
    }

    static final int PENDING = 0, OK = 1, LATE = 2, AB = 3, SD = 4;

    /** One control of a card, with its outcome as known at a given time. */
    static final class Ctl {
        int orden, kind, dev;   // dev: minutes marked after (+) or before (-) the programmed time
        String nombre, sentido;
        double lat, lon;
        long sched;
    }

    /** The cards of a line on a date (yyyy-MM-dd), from the daily timetable, in departure order. */
    static List<Card> cards(JSONObject line, String date) throws JSONException {
        List<Card> out = new ArrayList<Card>();
        String linea = line.getString("linea");
        long midnight = midnight(date);
        JSONArray prog = data.getJSONArray("programacion");
        for (int i = 0; i < prog.length(); i++) {
            JSONObject e = prog.getJSONObject(i);
            if (!e.optString("linea").equals(linea)) continue;
            JSONObject v = find(line.optJSONArray("variantes"), "cvariante", e.optString("cvariante"));
            JSONObject m = find(line.optJSONArray("maquinas"), "numero", e.optString("maquina"));
            JSONObject d = driver(e.optString("rut"));
            if (v == null) continue;
            JSONArray anuladas = e.optJSONArray("anuladas");
            for (int k = 0; k < e.optInt("veces", 1); k++) {
                Card c = new Card();
                c.linea = linea; c.date = date; c.variante = v;
                c.rut = e.optString("rut"); c.nombre = d == null ? "" : d.optString("nombre");
                c.maquina = e.optString("maquina"); c.cvariante = e.optString("cvariante");
                c.start = midnight + (minutes(e.optString("primera", "00:00")) + k * e.optInt("cada")) * MIN;
                c.end = c.start + v.optInt("duracion", 60) * MIN;
                c.visible = e.optBoolean("visible", true);
                c.online = m == null || m.optBoolean("online", true);
                for (int a = 0; anuladas != null && a < anuladas.length(); a++) c.anulada |= anuladas.optInt(a) == k;
                c.id = linea + "-" + date.replace("-", "") + "-" + fmt("HHmm", c.start) + "-" + c.maquina;
                out.add(c);
            }
        }
        out.sort((a, b) -> a.start != b.start ? Long.compare(a.start, b.start) : a.maquina.compareTo(b.maquina));
        return out;
    }

    /** The card ahead: the latest earlier departure of another machine on the same variant. */
    static Card ahead(Card c) throws JSONException {
        JSONObject line = find(data.getJSONArray("lineas"), "linea", c.linea);
        Card best = null;
        for (String day : new String[]{addDays(c.date, -1), c.date}) {
            for (Card o : cards(line, day)) {
                if (o.anulada || !o.cvariante.equals(c.cvariante) || o.maquina.equals(c.maquina)
                        || o.start >= c.start) continue;
                if (best == null || o.start > best.start) best = o;
            }
        }
        return best;
    }

    /** Controls of a card; a control is known once its programmed time has come. */
    static List<Ctl> controls(Card c, long now) throws JSONException {
        List<Ctl> out = new ArrayList<Ctl>();
        JSONArray ks = c.variante.optJSONArray("controles");
        for (int i = 0; ks != null && i < ks.length(); i++) {
            JSONObject k = ks.getJSONObject(i);
            Ctl t = new Ctl();
            t.orden = i + 1; t.nombre = k.optString("nombre"); t.sentido = k.optString("sentido");
            t.lat = k.optDouble("lat"); t.lon = k.optDouble("lon");
            t.sched = c.start + k.optInt("minuto") * MIN;
            // Outcome fixed by card and control (the card id holds the date): 6 in 100 are AB,
            // 15 in 100 are late (3 to 6 minutes), the rest are on time (-2 to +2 minutes).
            int x = (c.id + "#" + t.orden).hashCode();
            x = (x ^ (x >>> 16)) * 0x85ebca6b;
            x = (x ^ (x >>> 13)) * 0xc2b2ae35;
            int h = Math.floorMod(x ^ (x >>> 16), 100);
            if (t.sched > now) t.kind = PENDING;
            else if (!c.online) t.kind = SD;
            else if (h < 6) t.kind = AB;
            else if (h >= 85) { t.kind = LATE; t.dev = 3 + h % 4; }
            else { t.kind = OK; t.dev = h % 5 - 2; }
            out.add(t);
        }
        return out;
    }

    /** DETALLE of PREPTIMENEW: an object keyed "1","2",... in orden_control order. */
    static JSONObject detalle(List<Ctl> ctls) throws JSONException {
        JSONObject o = new JSONObject();
        for (Ctl k : ctls) {
            String estado = k.kind == PENDING ? "" : k.kind == AB ? "AB" : k.kind == SD ? "SD" : signed(k.dev);
            String cestado = k.kind == PENDING ? "0" : k.kind == OK ? "3" : k.kind == LATE ? "4" : k.kind == AB ? "2" : "1";
            o.put(String.valueOf(k.orden), new JSONObject().put("nombre_control", k.nombre)
                    .put("fmarcada_programada_s", hhmm(k.sched)).put("fmarcada_programada_t", k.sched / 1000)
                    .put("estado", estado).put("cestado", cestado).put("orden_control", String.valueOf(k.orden)));
        }
        return o;
    }

    // ------------------------------------------------------------------ lookups

    static String arg(Map<String, String> p, String k) { return p.get(k) == null ? "" : p.get(k); }

    /** The rut of the request's token, or null after marking the answer TOKEN_BAD. */
    static String who(Map<String, String> p, JSONObject r) throws JSONException {
        String rut = tokens.get(arg(p, "token"));
        if (rut == null || driver(rut) == null) {
            r.put("TOKEN_BAD", true).put("OK", false);
            return null;
        }
        return rut;
    }

    /** A driver may ask about himself; the super user about anyone. */
    static boolean may(String who, String rut) {
        JSONObject d = driver(who);
        return who.equals(rut) || (d != null && d.optBoolean("su"));
    }

    static JSONObject driver(String rut) { return find(data.optJSONArray("conductores"), "rut", rut); }

    static boolean onLine(JSONObject d, String linea) {
        if (d == null) return false;
        if (d.optBoolean("su")) return true;
        JSONArray ls = d.optJSONArray("lineas");
        for (int i = 0; ls != null && i < ls.length(); i++) if (linea.equals(ls.optString(i))) return true;
        return false;
    }

    static JSONObject lineByBd(String bd) { return find(data.optJSONArray("lineas"), "basedato_linea", bd); }

    static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) return o;
        }
        return null;
    }

    static boolean prepaidToday(String rut, String linea) throws JSONException {
        JSONArray all = data.getJSONArray("prepagos");
        for (int i = 0; i < all.length(); i++) {
            JSONObject pp = all.getJSONObject(i);
            if (pp.optString("rut").equals(rut) && pp.optString("linea").equals(linea)
                    && pp.optInt("desde_dias") <= 0 && pp.optInt("hasta_dias") >= 0) return true;
        }
        return false;
    }

    static void register(String rut, String imei, String fcm) {
        if (rut.isEmpty()) return;
        Map<String, String> devs = devices.get(rut);
        if (devs == null) devices.put(rut, devs = new LinkedHashMap<String, String>());
        devs.put(imei, fcm);
    }

    // ------------------------------------------------------------------ time and text (line's zone)

    static String zona() { return data.optString("zona", "-03:00"); }

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT" + zona()));
        f.setLenient(false);
        return f;
    }

    static String fmt(String pattern, long ms) { return format(pattern).format(new Date(ms)); }

    static String hhmm(long ms) { return fmt("HH:mm", ms); }

    static String today() { return fmt("yyyy-MM-dd", System.currentTimeMillis()); }

    static long midnight(String date) {
        try {
            return format("yyyy-MM-dd").parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    static String addDays(String date, int days) {
        Calendar c = format("yyyy-MM-dd").getCalendar();
        c.setTimeInMillis(midnight(date));
        c.add(Calendar.DAY_OF_MONTH, days);
        return fmt("yyyy-MM-dd", c.getTimeInMillis());
    }

    /** A date in the given pattern as yyyy-MM-dd, or null when it does not parse. */
    static String normDate(String s, String pattern) {
        try {
            return fmt("yyyy-MM-dd", format(pattern).parse(s.trim()).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    static int minutes(String hhmm) { return toInt(hhmm.split(":")[0], 0) * 60 + toInt(hhmm.split(":")[1], 0); }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String signed(int n) { return n > 0 ? "+" + n : String.valueOf(n); }

    /** Chilean pesos: 1500 -> "$1.500". */
    static String money(int v) {
        StringBuilder s = new StringBuilder(String.valueOf(Math.abs(v)));
        for (int i = s.length() - 3; i > 0; i -= 3) s.insert(i, '.');
        return (v < 0 ? "-$" : "$") + s;
    }

    static String coord(double v) { return String.format(Locale.US, "%.6f", v); }
}
