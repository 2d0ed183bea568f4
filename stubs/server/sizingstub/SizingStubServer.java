/*
 * SizingStubServer: a stand-in for the sizing server (https://sizing.example), which can't be had here.
 * Used by tests (in-process: start() / close()) and for manual runs (main()). Every answer is computed
 * from the request and the catalogue stubs/catalog.json; nothing is canned.
 *
 * System properties:
 *   stub.address            listening address on this machine (default 127.0.0.1)
 *   stub.port               listening port (default 443)
 *   stub.keystore           PKCS12 key pair for sizing.example (required)
 *   stub.keystorePassword   its password (default "changeit")
 *   stub.catalog            catalogue path (default "stubs/catalog.json", relative to the working directory)
 *
 * Routes (all POST with a JSON object body; unknown paths get 404):
 *   /api/v1/display-button, /api/v1/open-popup, /api/v1/save-recommend, /api/v1/shoe-brand, /api/v2/event/confirm
 *
 * Catalogue: "subjects" (male, female, boy) hold metric defaults and limits ([min, max, step]); imperial values
 * are computed from them. "charts" hold size rows (one per size: the size in each system, and [min, max] per
 * measure); products name a chart per sex. Brands name a shared shoe size table from "size_tables".
 */
package sizingstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SizingStubServer implements AutoCloseable {

    /** One request as the stub got it: its path and its parsed JSON body (null when the body wasn't a JSON object). */
    public static final class Received {
        public final String path;
        public final JsonObject body;
        Received(String path, JsonObject body) { this.path = path; this.body = body; }
        @Override public String toString() { return path + " " + body; }
    }

    private record Reply(int status, JsonElement body) {}

    private static final Gson GSON = new Gson();
    private static final String[] MEASURES = {"age", "chest", "height", "hips", "waist", "weight", "foot"};
    private static final double CM_PER_IN = 2.54, LB_PER_KG = 2.20462, THIRD = 1.0 / 3;

    /** The requests received so far, in order (thread-safe). */
    public final List<Received> received = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final JsonObject cat;

    private SizingStubServer(HttpsServer server, ExecutorService executor, JsonObject cat) {
        this.server = server;
        this.executor = executor;
        this.cat = cat;
    }

    /** Starts the stub as configured by the system properties above. */
    public static SizingStubServer start() throws Exception {
        int port = Integer.getInteger("stub.port", 443);
        String keystore = System.getProperty("stub.keystore");
        if (keystore == null) throw new IllegalStateException("-Dstub.keystore is not set");
        char[] pw = System.getProperty("stub.keystorePassword", "changeit").toCharArray();
        JsonObject cat;
        try (var in = Files.newBufferedReader(Paths.get(System.getProperty("stub.catalog", "stubs/catalog.json")))) {
            cat = JsonParser.parseReader(in).getAsJsonObject();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sizing-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        SizingStubServer stub = new SizingStubServer(server, executor, cat);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    /**
     * In-process under Robolectric, Conscrypt is installed as JCA provider #1 and breaks the JDK's SunJSSE on its
     * first handshake; a private (unregistered) Conscrypt provider serves TLS then. Standalone, Conscrypt isn't on
     * the class path and SunJSSE is used.
     */
    static Provider tlsProvider() throws Exception {
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ClassNotFoundException e) {
            return Security.getProvider("SunJSSE");
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Manual run: java -cp <classes>:gson-2.11.0.jar -Dstub.keystore=... -Dstub.port=8443 sizingstub.SizingStubServer */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("sizing stub on https://" + System.getProperty("stub.address", "127.0.0.1") + ":" + Integer.getInteger("stub.port", 443));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = null;
            try {
                JsonElement e = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                if (e.isJsonObject()) body = e.getAsJsonObject();
            } catch (RuntimeException ignored) { /* body stays null */ }
            received.add(new Received(path, body));
            Reply reply;
            try {
                reply = body == null ? error(400, "body is not a JSON object") : route(path, body);
            } catch (RuntimeException e) {
                reply = error(400, String.valueOf(e));
            }
            byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
    }

    private Reply route(String path, JsonObject b) {
        switch (path) {
            case "/api/v1/display-button": return displayButton(b);
            case "/api/v1/open-popup": return openPopup(b);
            case "/api/v1/save-recommend": return new Reply(200, saveRecommend(b));
            case "/api/v1/shoe-brand": return shoeBrand(b);
            case "/api/v2/event/confirm": return confirm(b);
            default: return error(404, "no such path: " + path);
        }
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o);
    }

    // ---------------------------------------------------------------- endpoints

    private Reply displayButton(JsonObject b) {
        JsonObject p = product(str(b, "product"));
        boolean show = p != null && (!p.has("button") || p.get("button").getAsBoolean());
        JsonObject o = new JsonObject();
        o.addProperty("show", show ? "show_product_app" : "hide_product_app");
        o.addProperty("sk", sessionKey(b));
        return new Reply(200, o);
    }

    private Reply openPopup(JsonObject b) {
        String id = str(b, "product");
        JsonObject p = product(id);
        if (p == null) return error(404, "unknown product " + id);
        List<String> subjects = subjectsOf(str(p, "sex"));

        // limits: per measure the union of the product's subjects, then converted for imperial
        Map<String, double[]> lim = new LinkedHashMap<>();
        for (String s : subjects) {
            JsonObject l = cat.getAsJsonObject("subjects").getAsJsonObject(s).getAsJsonObject("limits");
            for (String m : MEASURES) {
                JsonArray a = l.getAsJsonArray(m);
                double[] v = {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
                lim.merge(m, v, (x, y) -> new double[]{Math.min(x[0], y[0]), Math.max(x[1], y[1]), Math.min(x[2], y[2])});
            }
        }
        JsonObject limMetric = new JsonObject(), limImperial = new JsonObject();
        for (String m : MEASURES) {
            double[] v = lim.get(m);
            limMetric.add(m, minMaxStep(v[0], v[1], v[2]));
            switch (m) {
                case "age" -> limImperial.add(m, minMaxStep(v[0], v[1], v[2]));
                case "height" -> {
                    JsonObject h = new JsonObject();
                    h.add("min", feetInches(v[0] / CM_PER_IN));
                    h.add("max", feetInches(v[1] / CM_PER_IN));
                    limImperial.add(m, h);
                }
                case "weight" -> limImperial.add(m, minMaxStep(Math.floor(v[0] * LB_PER_KG), Math.ceil(v[1] * LB_PER_KG), 1));
                case "foot" -> limImperial.add(m, minMaxStep(Math.floor(v[0] / CM_PER_IN * 4) / 4, Math.ceil(v[1] / CM_PER_IN * 4) / 4, 0.25));
                default -> limImperial.add(m, minMaxStep(Math.floor(v[0] / CM_PER_IN), Math.ceil(v[1] / CM_PER_IN), 1));
            }
        }
        JsonObject sexLimits = new JsonObject();
        sexLimits.add("metric", limMetric);
        sexLimits.add("imperial", limImperial);

        // subject defaults: metric as in the catalogue, imperial computed
        JsonObject metric = new JsonObject(), imperial = new JsonObject();
        for (String s : subjects) {
            JsonObject d = cat.getAsJsonObject("subjects").getAsJsonObject(s).getAsJsonObject("defaults");
            metric.add(s, d.deepCopy());
            JsonObject i = new JsonObject();
            i.add("height", feetInches(d.get("height").getAsDouble() / CM_PER_IN));
            i.addProperty("weight", round2(d.get("weight").getAsDouble() * LB_PER_KG));
            i.add("age", d.get("age"));
            for (String m : new String[]{"chest", "waist", "hips"}) i.addProperty(m, round2(d.get(m).getAsDouble() / CM_PER_IN));
            i.addProperty("foot", Math.round(d.get("foot").getAsDouble() / CM_PER_IN * 4) / 4.0); // on the 0.25 in grid
            i.add("foot_type", d.get("foot_type"));
            i.add("foot_width", d.get("foot_width"));
            imperial.add(s, i);
        }
        JsonObject data = new JsonObject();
        data.add("metric", metric);
        data.add("imperial", imperial);

        JsonArray favs = new JsonArray();
        if (p.has("favs")) for (JsonElement f : p.getAsJsonArray("favs")) favs.add(brandJson(brand(f.getAsInt())));

        JsonObject o = new JsonObject();
        o.addProperty("branding", str(cat, "branding"));
        o.addProperty("ck", str(p, "ck"));
        o.add("data", data);
        o.addProperty("mass_system", strOr(p, "mass_system", "metric"));
        o.add("measurements", p.getAsJsonArray("measurements"));
        o.addProperty("metric_system", strOr(p, "metric_system", "metric"));
        o.addProperty("only_height", p.has("only_height") && p.get("only_height").getAsBoolean());
        o.addProperty("sex", str(p, "sex"));
        o.add("sex_limits", sexLimits);
        o.addProperty("uid", strOr(b, "user", "AnonymousUser"));
        o.addProperty("zone", str(p, "zone"));
        o.addProperty("sk", sessionKey(b));
        o.addProperty("image", "");
        o.addProperty("logo", "");
        o.addProperty("shoe_system", strOr(p, "shoe_system", "EU"));
        o.add("shoe_favs", favs);
        return new Reply(200, o);
    }

    private JsonObject saveRecommend(JsonObject b) {
        JsonObject p = product(str(b, "product"));
        if (p == null || !str(p, "ck").equals(str(b, "ck"))) return status("fail");
        boolean imperial = "imperial".equals(str(b, "metric_system"));
        if ("shoes".equals(str(p, "zone"))) return shoeRecommend(p, b, imperial);

        String sex = str(b, "sex");
        if (sex == null) return status("fail");
        JsonObject chart = chartOf(p, sex);
        if (chart == null || chart.getAsJsonArray("rows").isEmpty()) return result("NOT_AVAILABLE");

        // the measures to use, in cm / kg
        Map<String, Double> values = new LinkedHashMap<>();
        Double height = imperial ? imperialHeightCm(b.get("height")) : num(b.get("height"));
        if (height == null) return status("fail");
        values.put("height", height);
        if ("adv".equals(str(b, "w"))) {
            JsonArray measured = p.getAsJsonArray("measurements");
            for (String m : new String[]{"chest", "waist", "hips"}) {
                if (!measured.contains(new JsonPrimitive(m)) || !b.has(m)) continue;
                Double v = num(b.get(m));
                if (v == null) return status("fail");
                values.put(m, imperial ? v * CM_PER_IN : v);
            }
        } else if (!(p.has("only_height") && p.get("only_height").getAsBoolean())) {
            Double w = num(b.get("weight"));
            if (w == null) return status("fail");
            values.put("weight", "imperial".equals(strOr(b, "mass_system", str(b, "metric_system"))) ? w / LB_PER_KG : w);
        }

        JsonArray rows = chart.getAsJsonArray("rows");
        int index = 0;
        for (Map.Entry<String, Double> e : values.entrySet()) {
            if (!rows.get(0).getAsJsonObject().has(e.getKey())) continue; // the chart doesn't size by it
            int i = rowFor(rows, e.getKey(), e.getValue());
            if (i == -1) return result("UNDERFLOW");
            if (i == -2) return result("OVERFLOW");
            index = Math.max(index, i);
        }
        Double fit = num(b.get("fit"));
        if (fit != null && fit < 0.5) index--;       // fit 0: one size smaller
        if (fit != null && fit > 3.5) index++;       // fit 4: one size larger
        index = Math.max(0, Math.min(rows.size() - 1, index));
        return match(chart, rows.get(index).getAsJsonObject());
    }

    private JsonObject shoeRecommend(JsonObject p, JsonObject b, boolean imperial) {
        JsonObject chart = chartOf(p, str(p, "sex"));
        if (chart == null || chart.getAsJsonArray("rows").isEmpty()) return result("NOT_AVAILABLE");
        JsonArray rows = chart.getAsJsonArray("rows");
        String system = strOr(p, "shoe_system", chart.getAsJsonArray("systems").get(0).getAsString());
        int index;
        if (b.has("shoe_brand") && b.has("shoe_size")) {
            Double brandId = num(b.get("shoe_brand")), eu = num(b.get("shoe_size"));
            if (brandId == null || brand(brandId.intValue()) == null || eu == null) return status("fail");
            double first = sizeNumber(str(rows.get(0).getAsJsonObject(), system));
            double last = sizeNumber(str(rows.get(rows.size() - 1).getAsJsonObject(), system));
            if (eu < first - THIRD / 2 - 1e-9) return result("UNDERFLOW");
            if (eu > last + THIRD / 2 + 1e-9) return result("OVERFLOW");
            index = 0;
            for (int i = 1; i < rows.size(); i++) {
                double d = Math.abs(sizeNumber(str(rows.get(i).getAsJsonObject(), system)) - eu);
                if (d < Math.abs(sizeNumber(str(rows.get(index).getAsJsonObject(), system)) - eu)) index = i;
            }
        } else {
            Double foot = num(b.get("foot"));
            if (foot == null) return status("fail");
            index = rowFor(rows, "foot", imperial ? foot * CM_PER_IN : foot);
            if (index == -1) return result("UNDERFLOW");
            if (index == -2) return result("OVERFLOW");
        }
        return match(chart, rows.get(index).getAsJsonObject());
    }

    private Reply shoeBrand(JsonObject b) {
        String id = str(b, "product");
        if (product(id) == null) return error(404, "unknown product " + id);
        String q = strOr(b, "q", "").toLowerCase();
        String sex = str(b, "sex");
        Double limit = num(b.get("limit"));
        JsonArray out = new JsonArray();
        for (JsonElement e : cat.getAsJsonArray("brands")) {
            JsonObject br = e.getAsJsonObject();
            if (limit != null && out.size() >= limit) break;
            if (!str(br, "text").toLowerCase().contains(q)) continue;
            if (sex != null && !br.getAsJsonArray("sexes").contains(new JsonPrimitive(sex))) continue;
            out.add(brandJson(br));
        }
        JsonObject o = new JsonObject();
        o.add("shoe_favs", out);
        return new Reply(200, o);
    }

    private Reply confirm(JsonObject b) {
        JsonObject err = new JsonObject();
        String order = str(b, "order_id");
        if (order == null || order.isBlank()) addError(err, "order_id", "This field is required.");

        JsonArray ids = list(b, "product_ids");
        List<JsonObject> products = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            addError(err, "product_ids", "This field is required.");
            ids = null;
        } else {
            for (JsonElement e : ids) {
                String id = text(e);
                JsonObject p = product(id);
                if (p == null) addError(err, "product_ids", "unknown product " + id);
                products.add(p);
            }
        }

        JsonArray sizes = list(b, "sizes");
        if (sizes == null || sizes.isEmpty()) addError(err, "sizes", "This field is required.");
        else if (ids != null && sizes.size() != ids.size())
            addError(err, "sizes", sizes.size() + " sizes for " + ids.size() + " products");
        else if (ids != null) {
            for (int i = 0; i < sizes.size(); i++) {
                JsonElement s = sizes.get(i);
                String size = text(s);
                if (products.get(i) != null && !hasSize(products.get(i), size))
                    addError(err, "sizes", "size " + size + " is not a size of product " + text(ids.get(i)));
            }
        }

        for (String k : new String[]{"variation_ids", "sizes_system", "prices_vat", "prices_no_vat"}) {
            if (!b.has(k) || b.get(k).isJsonNull()) continue;
            JsonArray a = list(b, k);
            if (a == null) { addError(err, k, "Expected a list of items."); continue; }
            if (ids != null && a.size() != ids.size()) addError(err, k, a.size() + " values for " + ids.size() + " products");
            if (k.startsWith("prices")) for (JsonElement e : a)
                if (num(e) == null) addError(err, k, "not a number: " + text(e));
        }
        for (String k : new String[]{"total_vat", "total_no_vat", "shipping_cost"}) {
            if (b.has(k) && !b.get(k).isJsonNull() && num(b.get(k)) == null) addError(err, k, "not a number: " + text(b.get(k)));
        }
        if (b.has("currency") && !b.get("currency").isJsonNull()) {
            String c = str(b, "currency");
            if (c == null || !c.matches("[A-Za-z]{3}")) addError(err, "currency", "not a three-letter currency code: " + text(b.get("currency")));
        }
        return new Reply(err.isEmpty() ? 200 : 400, err);
    }

    // ---------------------------------------------------------------- catalogue helpers

    private JsonObject product(String id) {
        JsonObject products = cat.getAsJsonObject("products");
        return id != null && products.has(id) ? products.getAsJsonObject(id) : null;
    }

    /** The subjects (data keys) a product of this sex fits. */
    private static List<String> subjectsOf(String sex) {
        return switch (sex) {
            case "unisex" -> List.of("male", "female");
            case "human" -> List.of("male", "boy");
            default -> List.of(sex);
        };
    }

    private JsonObject chartOf(JsonObject p, String sex) {
        JsonObject charts = p.getAsJsonObject("charts");
        if (sex == null || !charts.has(sex)) return null;
        return cat.getAsJsonObject("charts").getAsJsonObject(charts.get(sex).getAsString());
    }

    private JsonObject brand(int id) {
        for (JsonElement e : cat.getAsJsonArray("brands"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** A brand as the app reads it: id, text, thumb and its size table (region -> [shown size, [EU sizes]]). */
    private JsonObject brandJson(JsonObject br) {
        JsonObject o = new JsonObject();
        o.add("id", br.get("id"));
        o.add("text", br.get("text"));
        o.add("thumb", br.get("thumb"));
        o.add("sizes", cat.getAsJsonObject("size_tables").get(str(br, "sizes")));
        return o;
    }

    /** Whether any chart of the product has this size: its label, a system's value ("40") or with its system ("EU 40"). */
    private boolean hasSize(JsonObject p, String size) {
        for (Map.Entry<String, JsonElement> c : p.getAsJsonObject("charts").entrySet()) {
            JsonObject chart = cat.getAsJsonObject("charts").getAsJsonObject(c.getValue().getAsString());
            for (JsonElement r : chart.getAsJsonArray("rows")) {
                JsonObject row = r.getAsJsonObject();
                if (size.equals(label(chart, row))) return true;
                for (JsonElement s : chart.getAsJsonArray("systems")) {
                    String v = str(row, s.getAsString());
                    if (size.equals(v) || size.equals(s.getAsString() + " " + v)) return true;
                }
            }
        }
        return false;
    }

    /**
     * The first row whose range for the measure reaches the value; -1 below the first row's min (UNDERFLOW),
     * -2 above the last row's max (OVERFLOW).
     */
    private static int rowFor(JsonArray rows, String measure, double v) {
        if (v < rows.get(0).getAsJsonObject().getAsJsonArray(measure).get(0).getAsDouble() - 1e-9) return -1;
        for (int i = 0; i < rows.size(); i++)
            if (v <= rows.get(i).getAsJsonObject().getAsJsonArray(measure).get(1).getAsDouble() + 1e-9) return i;
        return -2;
    }

    private static String label(JsonObject chart, JsonObject row) {
        return row.has("size") ? str(row, "size") : str(row, chart.getAsJsonArray("systems").get(0).getAsString());
    }

    private static JsonObject match(JsonObject chart, JsonObject row) {
        JsonArray systems = chart.getAsJsonArray("systems");
        String main = systems.get(0).getAsString();
        JsonObject extra = new JsonObject();
        for (JsonElement s : systems) extra.addProperty(s.getAsString(), s.getAsString() + " " + str(row, s.getAsString()));
        JsonObject o = result("MATCH");
        o.addProperty("evmerex_size", label(chart, row));
        o.addProperty("evmerex_size_country", main + " " + str(row, main));
        o.addProperty("evmerex_size_country_system", main);
        o.addProperty("evmerex_quicksize_text", "Your size");
        o.add("extra", extra);
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject result(String result) {
        JsonObject o = status("ok");
        o.addProperty("evmerex_size_result", result);
        return o;
    }

    private static String sessionKey(JsonObject b) {
        String sk = str(b, "sk");
        return sk != null && !sk.isEmpty() ? sk : "sk-" + UUID.randomUUID();
    }

    private static void addError(JsonObject err, String field, String message) {
        if (!err.has(field)) err.add(field, new JsonArray());
        err.getAsJsonArray(field).add(message);
    }

    /** A string (or number) member as text; null when absent or not a primitive. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** A JSON value as message text: strings and numbers bare, anything else as JSON. */
    private static String text(JsonElement e) {
        return e.isJsonPrimitive() ? e.getAsString() : String.valueOf(e);
    }

    private static String strOr(JsonObject o, String key, String fallback) {
        String s = str(o, key);
        return s != null ? s : fallback;
    }

    private static JsonArray list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** A number, or a string holding one ("172.0"); null otherwise. */
    private static Double num(JsonElement e) {
        if (e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) return null;
        try {
            double d = e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : Double.parseDouble(e.getAsString().trim());
            return Double.isFinite(d) ? d : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** An imperial height in cm: {"ft": 5.0, "in": 7.5}, or a number of inches. */
    private static Double imperialHeightCm(JsonElement e) {
        if (e != null && e.isJsonObject()) {
            Double ft = num(e.getAsJsonObject().get("ft")), in = num(e.getAsJsonObject().get("in"));
            return ft == null || in == null ? null : (ft * 12 + in) * CM_PER_IN;
        }
        Double in = num(e);
        return in == null ? null : in * CM_PER_IN;
    }

    /** "42 2/3" -> 42.667, "42" -> 42. */
    private static double sizeNumber(String size) {
        String[] w = size.trim().split("\\s+");
        double v = Double.parseDouble(w[0]);
        if (w.length > 1 && w[1].contains("/")) {
            String[] f = w[1].split("/");
            v += Double.parseDouble(f[0]) / Double.parseDouble(f[1]);
        }
        return v;
    }

    private static JsonObject feetInches(double inches) {
        double ft = Math.floor(inches / 12), in = round2(inches - ft * 12);
        if (in >= 12) { ft++; in = round2(in - 12); }
        JsonObject o = new JsonObject();
        o.addProperty("ft", ft);
        o.addProperty("in", in);
        return o;
    }

    private static JsonObject minMaxStep(double min, double max, double step) {
        JsonObject o = new JsonObject();
        o.addProperty("min", min);
        o.addProperty("max", max);
        o.addProperty("step", step);
        return o;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
