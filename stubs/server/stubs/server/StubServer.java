/*
 * One HttpServer on a free local port sends every request to handle. handle answers /files/
 * downloads and the reader page for any host, and routes everything else on host plus path while
 * holding a lock on the single StubServer instance, so its maps change one request at a time. A
 * client must call quickLogin first: only that call adds an Account, and the user endpoints answer
 * 401 to any token without one. start reuses a running server and sets the fbrowser.server
 * property on each call. stop clears both, and a later start builds a new instance, so users,
 * accounts, counters and the search log start over.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app calls, which can't be reached here: the app backend
 * (api.example), the config server (config.example), the sync server (sync.app.example), the file
 * host (files.example), the read-mode reader page (readmode-host.example) and the hot-word, IP-city,
 * suggestion, weather and translate services.
 * A small HTTP server on 127.0.0.1 that answers from its in-memory state and from the data files
 * in stubs/server/data. It dispatches on the Host header, which the app's client keeps as the
 * original host when the system property fbrowser.server points it here. Backend replies use the
 * envelope {status (200 = ok), msg, data}.
 * Run from the repository root: java -cp gson.jar stubs/server/stubs/server/StubServer.java
 */
public class StubServer {
    private static final Comparator<JsonElement> BY_ID_DESC =
            (a, b) -> b.getAsJsonObject().get("id").getAsInt() - a.getAsJsonObject().get("id").getAsInt();
    private static HttpServer server;
    private static String url;

    private final File dir;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private final Map<String, JsonObject> usersByUmToken = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final List<String> searchLog = new ArrayList<>();

    /** A signed-in user's bookmarks and folders, keyed by server id; id 1 is the root folder. */
    private static class Account {
        final Map<Integer, JsonObject> bookmarks = new LinkedHashMap<>();
        final Map<Integer, JsonObject> folders = new LinkedHashMap<>();
        int nextId = 2;
    }

    private StubServer(File dir) {
        this.dir = dir;
    }

    /** Starts the server once (data from the repository root or app/) and points the app at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            File dir = new File("stubs/server/data");
            if (!dir.isDirectory()) dir = new File("../stubs/server/data");
            StubServer stub = new StubServer(dir);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("fbrowser.server", url);
        return url;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty("fbrowser.server");
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            // Any host: download clients that don't keep the Host header reach files here too.
            if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
                return;
            }
            // The read-mode reader page, loaded by the app's WebView (which keeps no Host header).
            if (path.equals("/readmode2/readmode.html")) {
                send(ex, 200, "text/html; charset=utf-8", read("readmode.html").getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = params(ex);
            String token = ex.getRequestHeaders().getFirst("token");
            Object reply;
            synchronized (this) {
                reply = route(host + path, p, token, ex);
            }
            if (reply == null) {
                send(ex, 404, "text/plain", ("not found: " + host + path).getBytes(StandardCharsets.UTF_8));
            } else {
                String body = reply instanceof String ? (String) reply : gson.toJson((JsonElement) reply);
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Object route(String route, Map<String, String> p, String token, HttpExchange ex) throws IOException {
        switch (route) {
            case "config.example/api/config/Browser": {
                JsonObject c = data("config.json").getAsJsonObject(), o = new JsonObject();
                o.add("bookmarks", c.get("home_quick"));
                o.add("searchpl", c.get("search_engines"));
                return ok(o);
            }
            case "config.example/api/config/update": return update(p);
            case "sync.app.example/api/bookmark/list":
                if (p.get("vc") == null || p.get("chl") == null) return error(400, "vc and chl are required");
                return ok(data("config.json").getAsJsonObject().get("home_quick"));
            case "api.example/f/home/quick/add": return forcedHomeQuick(num(p, "id", 0));
            case "api.example/f/search/engine/replace": return forcedSearchEngine(num(p, "id", 0));
            case "api.example/adhosts": {
                JsonObject v = data("versions.json").getAsJsonObject().getAsJsonObject("adhosts").deepCopy();
                v.addProperty("url", "http://files.example/files/" + v.remove("file").getAsString());
                return ok(v);
            }
            case "api.example/quicklogin": return quickLogin(p.get("um_token"));
            case "api.example/sms/send_code": {
                String phone = p.getOrDefault("phone", "");
                if (!phone.matches("\\d{11}")) return error(400, "invalid phone number");
                // Stands in for the text message: the code is printed.
                System.out.println("SMS code for " + phone + ": " + String.format(Locale.US, "%06d", random.nextInt(1000000)));
                return ok(JsonNull.INSTANCE);
            }
            case "api.example/om/search_match_url": return ok(matchUrl(p.getOrDefault("text", "")));
            case "api.example/st/search":
                searchLog.add(p.get("text") + "\t" + p.get("host"));
                return ok(gson.toJsonTree(searchLog.size()));
            case "api.example/website": return ok(data("websites.json"));
            case "api.example/om/search_websites": return ok(searchWebsites(p.getOrDefault("text", ""), num(p, "size", 20)));
            case "api.example/om/navigation/categories": return ok(data("navigation.json").getAsJsonObject().get("categories"));
            case "api.example/om/navigation/urls":
                return ok(page(filter(data("navigation.json").getAsJsonObject().getAsJsonArray("urls"), "category_id", p.get("category_id"), null),
                        num(p, "size", 18), num(p, "page", 1)));
            case "api.example/st/navigation/click": return ok(count("navigation " + p.get("id")));
            case "api.example/video/short/categories": return ok(data("short_videos.json").getAsJsonObject().get("categories"));
            case "api.example/video/shorts":
            {
                List<JsonElement> list = filter(videos(), "category_id", p.get("category_id"), p.get("max"));
                list.sort(BY_ID_DESC); // newest first; max asks for the ones after the last shown
                return ok(page(list, num(p, "size", 18), num(p, "page", 1)));
            }
            case "api.example/video/short_full":
                for (JsonElement v : videos()) if (v.getAsJsonObject().get("id").getAsString().equals(p.get("id"))) return ok(v.getAsJsonObject().get("fulls"));
                return error(404, "no such video");
            case "api.example/video/short/views": return ok(count("views " + p.get("id")));
            case "api.example/video/short/plays": return ok(count("plays " + p.get("id")));
            case "api.example/funwall/short/videos/random": return ok(randomVideosCard());
            case "api.example/v2/funwall/home": return ok(data("funwall.json"));
            case "top.baidu.com/mobile_v2/buzz/hotspot": {
                JsonArray words = new JsonArray();
                for (String w : lines("hot_words.txt")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("keyword", w);
                    words.add(o);
                }
                JsonObject result = new JsonObject(), o = new JsonObject();
                result.add("topwords", words);
                o.addProperty("success", 1);
                o.add("result", result);
                return o;
            }
            case "pv.sohu.com/cityjson": return ipCity(ex.getRemoteAddress().getAddress().getHostAddress());
            case "suggestion.baidu.com/su": {
                JsonObject o = new JsonObject();
                o.addProperty("q", p.get("wd"));
                o.addProperty("p", false);
                o.add("s", gson.toJsonTree(suggest(p.get("wd"), 10)));
                return p.getOrDefault("cb", "") + "(" + gson.toJson(o) + ");";
            }
            case "sugg.search.yahoo.net/sg/": {
                JsonArray results = new JsonArray();
                for (String w : suggest(p.get("command"), num(p, "nresults", 10))) {
                    JsonObject r = new JsonObject();
                    r.addProperty("key", w);
                    results.add(r);
                }
                JsonObject gossip = new JsonObject(), o = new JsonObject();
                gossip.addProperty("qry", p.get("command"));
                gossip.add("results", results);
                o.add("gossip", gossip);
                return o;
            }
            case "m.hchezhu.com/api/gettq.ashx": return weather(p.getOrDefault("city", ""));
            case "translate.google.cn/translate_a/single": return translate(p.getOrDefault("q", ""), p.getOrDefault("tl", "zh-CN"));
        }
        if (route.startsWith("api.example/user/")) return user(route.substring("api.example/user/".length()), p, token);
        return null;
    }

    // ---------------------------------------------------------------- backend

    private JsonElement update(Map<String, String> p) {
        JsonObject u = data("versions.json").getAsJsonObject().getAsJsonObject("update").deepCopy();
        if (u.get("version_code").getAsInt() <= num(p, "version_code", 0)) return ok(JsonNull.INSTANCE);
        String name = u.remove("apk_file").getAsString();
        u.addProperty("apk_url", "http://files.example/files/" + name);
        u.addProperty("hash", md5(fileBytes(name)));
        return ok(u);
    }

    /** Forced home links newer than the client's cursor, newest first (the client keeps the first id). */
    private JsonElement forcedHomeQuick(int after) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : data("config.json").getAsJsonObject().getAsJsonArray("forced_home_quick")) {
            if (e.getAsJsonObject().get("id").getAsInt() > after) list.add(e);
        }
        list.sort(BY_ID_DESC);
        return ok(gson.toJsonTree(list));
    }

    /** The newest forced search engine with an id above the client's cursor, or null. */
    private JsonElement forcedSearchEngine(int after) {
        JsonElement newest = JsonNull.INSTANCE;
        for (JsonElement e : data("config.json").getAsJsonObject().getAsJsonArray("forced_search_engines")) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            if (id > after && (newest.isJsonNull() || id > newest.getAsJsonObject().get("id").getAsInt())) newest = e;
        }
        return ok(newest);
    }

    /** Turns a one-click-login token into a user with its own API token; the same login token gives the same user. */
    private JsonElement quickLogin(String umToken) {
        if (umToken == null || umToken.isEmpty()) return error(400, "um_token is required");
        JsonObject user = usersByUmToken.get(umToken);
        if (user == null) {
            int id = usersByUmToken.size() + 1;
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("nickname", "User" + id);
            user.addProperty("avatar", "");
            user.addProperty("sex", 0);
            user.addProperty("phone", String.format(Locale.US, "138%08d", id));
            user.addProperty("token", UUID.randomUUID().toString());
            user.addProperty("createTime", now());
            usersByUmToken.put(umToken, user);
            accounts.put(user.get("token").getAsString(), new Account());
        }
        return ok(user);
    }

    private JsonElement user(String action, Map<String, String> p, String token) {
        Account a = token == null ? null : accounts.get(token);
        if (a == null) return error(401, "not signed in");
        int sid = num(p, "sid", 0);
        switch (action) {
            case "bookmark/add": return ok(putBookmark(a, a.nextId++, p));
            case "bookmark/update":
                return a.bookmarks.containsKey(sid) ? ok(putBookmark(a, sid, p)) : error(404, "no such bookmark");
            case "bookmark/del": a.bookmarks.remove(sid); return ok(JsonNull.INSTANCE);
            case "bookmark/dels": for (int id : ids(p.get("sids"))) a.bookmarks.remove(id); return ok(JsonNull.INSTANCE);
            case "bookmark/del_all": // what is filed directly under the folder
                a.bookmarks.values().removeIf(b -> b.get("folder_id").getAsInt() == sid);
                a.folders.values().removeIf(f -> f.get("parent_id").getAsInt() == sid);
                return ok(JsonNull.INSTANCE);
            case "bookmarks/add": return ok(addAll(a, a.bookmarks, p.get("bookmarks")));
            case "bookmarks/all": return ok(sorted(a.bookmarks));
            case "bookmark_folder/add": return ok(putFolder(a, a.nextId++, p));
            case "bookmark_folder/update":
                return a.folders.containsKey(sid) ? ok(putFolder(a, sid, p)) : error(404, "no such folder");
            case "bookmark_folder/del": // the folder and its bookmarks
                a.folders.remove(sid);
                a.bookmarks.values().removeIf(b -> b.get("folder_id").getAsInt() == sid);
                return ok(JsonNull.INSTANCE);
            case "bookmark_folders/del": for (int id : ids(p.get("sids"))) a.folders.remove(id); return ok(JsonNull.INSTANCE);
            case "bookmark_folders/add": return ok(addAll(a, a.folders, p.get("folders")));
            case "bookmark_folders/all": return ok(sorted(a.folders));
        }
        return null;
    }

    private JsonObject putBookmark(Account a, int id, Map<String, String> p) {
        JsonObject b = stored(a.bookmarks, id);
        b.addProperty("title", p.get("title"));
        b.addProperty("url", p.get("url"));
        b.addProperty("folder_id", num(p, "folder_sid", 1));
        b.addProperty("folder_name", p.get("folder_name"));
        return b;
    }

    private JsonObject putFolder(Account a, int id, Map<String, String> p) {
        JsonObject f = stored(a.folders, id);
        f.addProperty("name", p.get("name"));
        f.addProperty("parent_id", num(p, "parent_sid", 1));
        f.addProperty("parent_name", p.get("parent_name"));
        return f;
    }

    /** The stored row with this server id (new if absent), its ids and times set. */
    private JsonObject stored(Map<Integer, JsonObject> rows, int id) {
        JsonObject row = rows.computeIfAbsent(id, k -> new JsonObject());
        row.addProperty("id", id);
        row.addProperty("sid", id);
        row.addProperty("synced", true);
        if (!row.has("add_time")) row.addProperty("add_time", now());
        if (!row.has("sort")) row.addProperty("sort", 0);
        row.addProperty("update_time", System.currentTimeMillis() / 1000);
        return row;
    }

    /** Stores each uploaded row under a new server id and returns the ids in upload order. */
    private JsonElement addAll(Account a, Map<Integer, JsonObject> rows, String json) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : JsonParser.parseString(json == null ? "[]" : json).getAsJsonArray()) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            int id = a.nextId++;
            rows.put(id, row);
            stored(rows, id);
            if (e.getAsJsonObject().has("update_time")) row.add("update_time", e.getAsJsonObject().get("update_time"));
            ids.add(id);
        }
        return ids;
    }

    /** Rows oldest update first, so the last one carries the newest update_time. */
    private JsonElement sorted(Map<Integer, JsonObject> rows) {
        List<JsonObject> list = new ArrayList<>(rows.values());
        list.sort((x, y) -> Long.compare(x.get("update_time").getAsLong(), y.get("update_time").getAsLong()));
        return gson.toJsonTree(list);
    }

    /** The first navigation or website entry whose title or url contains the text, or null. */
    private JsonElement matchUrl(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return JsonNull.INSTANCE;
        for (JsonElement e : data("navigation.json").getAsJsonObject().getAsJsonArray("urls")) {
            if (contains(e, t, "title", "url")) return e;
        }
        for (JsonElement e : searchWebsites(text, 1)) {
            JsonObject w = e.getAsJsonObject(), o = new JsonObject();
            o.add("id", w.get("aid"));
            for (String k : new String[]{"icon", "title", "url", "mark", "description"}) o.add(k, w.get(k));
            return o;
        }
        return JsonNull.INSTANCE;
    }

    private JsonArray searchWebsites(String text, int size) {
        String t = text.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement g : data("websites.json").getAsJsonArray()) {
            for (JsonElement w : g.getAsJsonObject().getAsJsonArray("urls")) {
                if (found.size() < size && !t.isEmpty() && contains(w, t, "title", "url", "description")) found.add(w);
            }
        }
        return found;
    }

    private JsonArray videos() {
        return data("short_videos.json").getAsJsonObject().getAsJsonArray("videos");
    }

    /** A short-videos card (view type 2) holding four videos picked at random. */
    private JsonObject randomVideosCard() {
        List<JsonElement> all = new ArrayList<>();
        videos().forEach(all::add);
        Collections.shuffle(all, random);
        JsonArray items = new JsonArray();
        for (JsonElement e : all.subList(0, Math.min(4, all.size()))) {
            JsonObject v = e.getAsJsonObject(), item = new JsonObject();
            item.add("id", v.get("id"));
            item.add("title", v.get("title"));
            item.add("description", v.get("create_time"));
            item.add("image", v.get("cover"));
            item.add("url", v.get("url"));
            items.add(item);
        }
        JsonObject card = new JsonObject();
        card.addProperty("view_type", 2);
        card.addProperty("title", "Short videos");
        card.add("items", items);
        card.addProperty("more_text", "More");
        card.addProperty("more_url", "fbrowser://shortvideo");
        return card;
    }

    private int count(String key) {
        int n = counters.getOrDefault(key, 0) + 1;
        counters.put(key, n);
        return n;
    }

    // ---------------------------------------------------------------- outside services

    private String ipCity(String ip) {
        JsonObject table = data("weather.json").getAsJsonObject().getAsJsonObject("ip_city");
        // The city is not found by locating the address, as a real IP-city service does. It comes
        // from the ip_city table in weather.json, and any address that is not listed gets the *
        // entry.
        String city = (table.has(ip) ? table.get(ip) : table.get("*")).getAsString();
        return "var returnCitySN = {\"cip\": \"" + ip + "\", \"cid\": \"CN\", \"cname\": \"" + city + "\"};";
    }

    /** Words from the word list that start with the typed text, up to max. */
    private List<String> suggest(String prefix, int max) {
        List<String> out = new ArrayList<>();
        String t = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return out;
        for (String w : lines("words.txt")) {
            if (out.size() < max && w.toLowerCase(Locale.ROOT).startsWith(t)) out.add(w);
        }
        return out;
    }

    private JsonObject weather(String city) {
        JsonObject o = new JsonObject();
        JsonArray value = new JsonArray();
        JsonElement w = data("weather.json").getAsJsonObject().getAsJsonObject("cities").get(city.replaceFirst("市$", ""));
        if (w != null) {
            JsonObject v = new JsonObject(), weather = new JsonObject(), realtime = new JsonObject();
            weather.add("weather", w.getAsJsonObject().get("weather"));
            realtime.add("temp", w.getAsJsonObject().get("temp"));
            JsonArray weathers = new JsonArray();
            weathers.add(weather);
            v.addProperty("city", city);
            v.add("weathers", weathers);
            v.add("realtime", realtime);
            value.add(v);
        }
        o.addProperty("code", w == null ? "404" : "200");
        o.add("value", value);
        return o;
    }

    /**
     * Translates with the dictionary (English to Chinese for a zh target, else Chinese to English):
     * the whole text if listed, else word by word, unknown words kept. Reply: [[[translation, text]], null, source language].
     */
    private JsonArray translate(String q, String tl) {
        boolean toZh = tl.startsWith("zh");
        Map<String, String> dict = new HashMap<>();
        for (String line : lines("dictionary.txt")) {
            String[] pair = line.split("\t");
            dict.put(toZh ? pair[0] : pair[1], toZh ? pair[1] : pair[0]);
        }
        String text = q.trim(), result = dict.get(text.toLowerCase(Locale.ROOT));
        if (result == null) {
            StringBuilder sb = new StringBuilder();
            for (String word : text.split("\\s+")) {
                sb.append(sb.length() > 0 && !toZh ? " " : "").append(dict.getOrDefault(word.toLowerCase(Locale.ROOT), word));
            }
            result = sb.toString();
        }
        JsonArray segment = new JsonArray(), sentences = new JsonArray(), reply = new JsonArray();
        segment.add(result);
        segment.add(q);
        sentences.add(segment);
        reply.add(sentences);
        reply.add(JsonNull.INSTANCE);
        // The source language is not detected from the text but set from the target. For example,
        // tl=en with the English text hello uses the Chinese-to-English dictionary, keeps hello as
        // it is and still reports zh-CN.
        reply.add(toZh ? "en" : "zh-CN");
        return reply;
    }

    // ---------------------------------------------------------------- files

    /** A stored or generated file, with Content-Length and single Range support; 404 when unknown. */
    private void file(HttpExchange ex, String name) throws IOException {
        byte[] bytes = fileBytes(name);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0, to = bytes.length - 1, code = 200;
        // Only a single bytes=from- or bytes=from-to range matches. A suffix range such as
        // bytes=-100, or a list of ranges, fails the match and gets the whole file with 200, where
        // HTTP servers commonly send just that part.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        byte[] part = new byte[to - from + 1];
        System.arraycopy(bytes, from, part, 0, part.length);
        send(ex, code, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream", part);
    }

    /**
     * adhosts.txt from the data folder; the update's APK-like file (generated from its version);
     * sample-N.bin, N generated bytes; else null.
     */
    private byte[] fileBytes(String name) {
        if (name.equals("adhosts.txt")) return read(name).getBytes(StandardCharsets.UTF_8);
        JsonObject u = data("versions.json").getAsJsonObject().getAsJsonObject("update");
        Random r = null;
        int size = 0;
        if (name.equals(u.get("apk_file").getAsString())) {
            r = new Random(u.get("version_code").getAsInt());
            size = 64 * 1024;
        } else if (name.matches("sample-\\d{1,8}\\.bin")) {
            size = Integer.parseInt(name.replaceAll("\\D", ""));
            r = new Random(size);
        }
        if (r == null) return null;
        byte[] bytes = new byte[size];
        r.nextBytes(bytes);
        return bytes;
    }

    // ---------------------------------------------------------------- helpers

    private JsonElement ok(JsonElement data) {
        return envelope(200, "ok", data);
    }

    private JsonElement error(int status, String msg) {
        return envelope(status, msg, JsonNull.INSTANCE);
    }

    private JsonElement envelope(int status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.add("data", data);
        return o;
    }

    private JsonElement ok(int n) {
        return ok(gson.toJsonTree(n));
    }

    private JsonElement data(String name) {
        return JsonParser.parseString(read(name));
    }

    private List<String> lines(String name) {
        List<String> out = new ArrayList<>();
        for (String line : read(name).split("\n")) if (!line.trim().isEmpty() && !line.startsWith("#")) out.add(line.trim());
        return out;
    }

    private String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows whose key equals value (all when value is null), and with an id below max when max is given. */
    private List<JsonElement> filter(JsonArray rows, String key, String value, String max) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject();
            if (value != null && !o.get(key).getAsString().equals(value)) continue;
            if (max != null && o.get("id").getAsInt() >= Integer.parseInt(max)) continue;
            out.add(e);
        }
        return out;
    }

    /** Page number page (from 1) of size rows. */
    private JsonElement page(List<JsonElement> rows, int size, int page) {
        int from = Math.max(0, (page - 1) * size);
        return gson.toJsonTree(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
    }

    private static boolean contains(JsonElement e, String lowerText, String... keys) {
        for (String k : keys) {
            JsonElement v = e.getAsJsonObject().get(k);
            if (v != null && !v.isJsonNull() && v.getAsString().toLowerCase(Locale.ROOT).contains(lowerText)) return true;
        }
        return false;
    }

    private static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<>();
        for (String s : String.valueOf(csv).split(",")) if (s.trim().matches("-?\\d+")) out.add(Integer.parseInt(s.trim()));
        return out;
    }

    private static int num(Map<String, String> p, String key, int fallback) {
        String v = p.get(key);
        return v == null || !v.matches("-?\\d+") ? fallback : Integer.parseInt(v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Query parameters plus, for a form post, its fields. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) sb.append(buf, 0, n);
                parse(sb.toString(), p);
            }
        }
        return p;
    }

    private static void parse(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
