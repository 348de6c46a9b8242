// Stand-in for the music service's API server (the real service can't be reached here): an
// in-process HTTP server on a free loopback port, serving the catalogue in /catalogue.json with
// state (tokens, the user's list, history, statuses) kept in memory per instance.
package ru.zalvolio.okmusic.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Paths, relative to getBaseUrl(); answers are JSON, failures {"error": "..."} with 400/401/403/404:
 * <ul>
 * <li>POST oauth/grant, oauth/refresh (refresh_token), oauth/revoke (token): sign-in tokens
 * {access_token, refresh_token, expires_in}. Other API paths need "Authorization: Bearer
 * access_token", else 401.</li>
 * <li>GET user/current; user/music?uid&amp;start&amp;count; user/history?start&amp;count;
 * album?id; artist?id; search/tracks|albums|artists?q&amp;start&amp;count; play?tid.</li>
 * <li>POST user/music/like?tid; user/music/dislike?tid; user/played30?tid; user/status?artistId.</li>
 * <li>GET audio?fid&amp;sig (the URL play gives; a WAV tone honouring Range), img?key&amp;size|photoType
 * (a solid PNG). These two need no token.</li>
 * </ul>
 */
public class MusicApiServer {

    private static final long ACCESS_TOKEN_LIFETIME_S = 3600;
    private static final int SAMPLE_RATE = 8000;
    private static final int WAV_HEADER = 44;

    /** Thrown by a handler to answer with an error body. */
    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An access token's sign-in (its refresh token) and its end of life. */
    private static class Access {
        final String refreshToken;
        final long expires;

        Access(String refreshToken, long expires) {
            this.refreshToken = refreshToken;
            this.expires = expires;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode user;
    private final Map<Long, JsonNode> artists = new LinkedHashMap<>();
    private final Map<Long, JsonNode> albums = new LinkedHashMap<>();
    private final Map<Long, JsonNode> tracks = new LinkedHashMap<>();
    private final List<Long> userTracks = new ArrayList<>();
    private final List<Long> history = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final List<String> refreshTokens = new ArrayList<>();
    private final Map<String, Long> playKeys = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public MusicApiServer() throws IOException {
        InputStream in = MusicApiServer.class.getResourceAsStream("/catalogue.json");
        if (in == null) {
            throw new IOException("catalogue.json is not on the class path");
        }
        JsonNode catalogue = mapper.readTree(in);
        in.close();
        user = catalogue.get("user");
        for (JsonNode n : catalogue.get("artists")) {
            artists.put(n.get("id").asLong(), n);
        }
        for (JsonNode n : catalogue.get("albums")) {
            albums.put(n.get("id").asLong(), n);
        }
        for (JsonNode n : catalogue.get("tracks")) {
            tracks.put(n.get("id").asLong(), n);
        }
        for (JsonNode n : catalogue.get("userTracks")) {
            userTracks.add(n.asLong());
        }
    }

    /** Starts on a free loopback port and returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "music-api-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        String host = server.getAddress().getAddress().getHostAddress();
        baseUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + getPort() + "/";
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://host:port/", for the app's "api_base_url" preference. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** For tests: every access token handed out so far is refused from now on; refresh still works. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** For tests: forgets every sign-in, so refreshes are refused too. */
    public synchronized void revokeAll() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    public synchronized List<Long> getUserTrackIds() {
        return new ArrayList<>(userTracks);
    }

    /** Tracks reported as played for 30 seconds, latest first. */
    public synchronized List<Long> getHistoryTrackIds() {
        return new ArrayList<>(history);
    }

    public synchronized List<String> getStatuses() {
        return new ArrayList<>(statuses);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = parseParams(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseParams(new String(readAll(exchange.getRequestBody()), "UTF-8")));
            }
            if (path.equals("audio")) {
                serveAudio(exchange, params);
            } else if (path.equals("img")) {
                serveImage(exchange, params);
            } else {
                sendJson(exchange, 200, answer(path, params, exchange.getRequestHeaders().getFirst("Authorization")));
            }
        } catch (ApiError e) {
            sendJson(exchange, e.code, obj("error", e.getMessage()));
        } catch (NumberFormatException e) {
            sendJson(exchange, 400, obj("error", "bad parameter: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private synchronized Object answer(String path, Map<String, String> p, String authorization) throws ApiError {
        if (path.startsWith("oauth/")) {
            return oauth(path, p);
        }
        Access access = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (access == null || access.expires < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid or expired access token");
        }
        switch (path) {
            case "user/current":
                return obj("uid", user.get("uid").asText(), "name", user.get("name").asText(),
                        "avatarUrl", baseUrl + "img?key=user" + user.get("uid").asText() + "&photoType=4");
            case "user/music": {
                if (!user.get("uid").asText().equals(p.get("uid"))) {
                    throw new ApiError(404, "user not found");
                }
                Map<String, Object> page = trackPage(userTracks, p);
                page.put("totalTracks", userTracks.size());
                return page;
            }
            case "user/music/like":
                if (!userTracks.contains(track(p.get("tid")))) {
                    userTracks.add(0, track(p.get("tid")));
                }
                return obj();
            case "user/music/dislike":
                userTracks.remove(track(p.get("tid")));
                return obj();
            case "user/history":
                return trackPage(history, p);
            case "user/played30":
                history.add(0, track(p.get("tid")));
                return obj();
            case "user/status": {
                JsonNode artist = find(artists, p.get("artistId"), "artist");
                statuses.add("Listening to " + artist.get("name").asText());
                return obj("id", statuses.size(), "text", statuses.get(statuses.size() - 1));
            }
            case "album":
                return obj("album", albumInfo(find(albums, p.get("id"), "album")));
            case "artist":
                return obj("artist", artistInfo(find(artists, p.get("id"), "artist")));
            case "play": {
                long id = track(p.get("tid"));
                String sig = UUID.randomUUID().toString();
                playKeys.put(sig, id);
                return obj("play", baseUrl + "audio?fid=" + id + "&sig=" + sig);
            }
            case "search/tracks":
            case "search/albums":
            case "search/artists":
                return search(path.substring("search/".length()), p);
            default:
                throw new ApiError(404, "unknown method " + path);
        }
    }

    private Object oauth(String path, Map<String, String> p) throws ApiError {
        String refresh;
        switch (path) {
            case "oauth/grant":
                refresh = UUID.randomUUID().toString();
                refreshTokens.add(refresh);
                break;
            case "oauth/refresh":
                refresh = p.get("refresh_token");
                if (!refreshTokens.contains(refresh)) {
                    throw new ApiError(400, "invalid_grant");
                }
                break;
            case "oauth/revoke": {
                String token = p.get("token");
                Access access = accessTokens.get(token);
                String grant = access != null ? access.refreshToken : token;
                refreshTokens.remove(grant);
                accessTokens.values().removeIf(a -> a.refreshToken.equals(grant));
                return obj();
            }
            default:
                throw new ApiError(404, "unknown method " + path);
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Access(refresh, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_S * 1000));
        return obj("access_token", accessToken, "refresh_token", refresh, "token_type", "bearer",
                "expires_in", ACCESS_TOKEN_LIFETIME_S);
    }

    private Object search(String kind, Map<String, String> p) {
        String q = p.containsKey("q") ? p.get("q").toLowerCase(Locale.ROOT) : "";
        List<Long> foundTracks = new ArrayList<>();
        for (JsonNode t : tracks.values()) {
            JsonNode album = albums.get(t.get("albumId").asLong());
            if (matches(q, t.get("name").asText(), album.get("name").asText(), artistOf(album).get("name").asText())) {
                foundTracks.add(t.get("id").asLong());
            }
        }
        List<Object> foundAlbums = new ArrayList<>();
        for (JsonNode a : albums.values()) {
            if (matches(q, a.get("name").asText(), artistOf(a).get("name").asText())) {
                foundAlbums.add(albumInfo(a));
            }
        }
        List<Object> foundArtists = new ArrayList<>();
        for (JsonNode a : artists.values()) {
            if (matches(q, a.get("name").asText())) {
                foundArtists.add(artistInfo(a));
            }
        }
        Map<String, Object> result;
        if (kind.equals("tracks")) {
            result = trackPage(foundTracks, p);
            result.put("searchEnabled", true);
        } else {
            List<Object> found = kind.equals("albums") ? foundAlbums : foundArtists;
            int start = clamp(p.get("start"), found.size());
            int end = Math.min(found.size(), start + count(p));
            result = obj(kind, new ArrayList<>(found.subList(start, end)), "chunk", chunk(start, end, found.size()));
        }
        result.put("relevantCounts", obj("tracks", foundTracks.size(), "albums", foundAlbums.size(),
                "artists", foundArtists.size()));
        return result;
    }

    /** One page of the given track ids, with the albums and artists of that page. */
    private Map<String, Object> trackPage(List<Long> ids, Map<String, String> p) {
        int start = clamp(p.get("start"), ids.size());
        int end = Math.min(ids.size(), start + count(p));
        List<Object> page = new ArrayList<>();
        Map<Long, Object> albumRefs = new LinkedHashMap<>();
        Map<Long, Object> artistRefs = new LinkedHashMap<>();
        for (long id : ids.subList(start, end)) {
            JsonNode t = tracks.get(id);
            JsonNode album = albums.get(t.get("albumId").asLong());
            JsonNode artist = artistOf(album);
            page.add(obj("id", id, "name", t.get("name").asText(), "artistName", artist.get("name").asText(),
                    "artistId", artist.get("id").asLong(), "albumId", album.get("id").asLong(),
                    "duration", t.get("duration").asInt(), "imageUrl", image("album", album) + "2"));
            albumRefs.put(album.get("id").asLong(), obj("id", album.get("id").asLong(), "name", album.get("name").asText()));
            artistRefs.put(artist.get("id").asLong(), obj("id", artist.get("id").asLong(), "name", artist.get("name").asText()));
        }
        return obj("tracks", page, "albums", new ArrayList<>(albumRefs.values()),
                "artists", new ArrayList<>(artistRefs.values()), "chunk", chunk(start, end, ids.size()));
    }

    private Map<String, Object> albumInfo(JsonNode album) {
        JsonNode artist = artistOf(album);
        return obj("id", album.get("id").asLong(), "name", album.get("name").asText(), "image", image("album", album) + "2",
                "artistId", artist.get("id").asLong(), "artistName", artist.get("name").asText());
    }

    private Map<String, Object> artistInfo(JsonNode artist) {
        return obj("id", artist.get("id").asLong(), "name", artist.get("name").asText(), "image", image("artist", artist) + "2");
    }

    /** An image URL without its size digit, which the caller appends. */
    private String image(String kind, JsonNode item) {
        return baseUrl + "img?key=" + kind + item.get("id").asLong() + "&size=";
    }

    private JsonNode artistOf(JsonNode album) {
        return artists.get(album.get("artistId").asLong());
    }

    private long track(String id) throws ApiError {
        return find(tracks, id, "track").get("id").asLong();
    }

    private static JsonNode find(Map<Long, JsonNode> items, String id, String what) throws ApiError {
        JsonNode item = id == null ? null : items.get(Long.parseLong(id));
        if (item == null) {
            throw new ApiError(404, what + " not found");
        }
        return item;
    }

    private static boolean matches(String query, String... texts) {
        for (String text : texts) {
            if (text.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    private static int clamp(String start, int size) {
        return Math.max(0, Math.min(size, start == null ? 0 : Integer.parseInt(start)));
    }

    private static int count(Map<String, String> p) {
        return p.containsKey("count") ? Math.max(0, Integer.parseInt(p.get("count"))) : 30;
    }

    private static Map<String, Object> chunk(int start, int end, int total) {
        return obj("start", start, "count", end - start, "more", end < total);
    }

    /** A WAV square-wave tone as long as the track, pitched by its id, computed byte by byte. */
    private void serveAudio(HttpExchange exchange, Map<String, String> p) throws IOException, ApiError {
        long id;
        synchronized (this) {
            Long signed = playKeys.get(p.get("sig"));
            if (signed == null || !String.valueOf(signed).equals(p.get("fid"))) {
                throw new ApiError(403, "bad signature");
            }
            id = signed;
        }
        // The audio is generated rather than the track's recording. There is one byte per sample
        // at 8000 samples a second, so a 180-second track has 1,440,000 data bytes and, with the
        // 44-byte header, a 1,440,044-byte file.
        int dataSize = SAMPLE_RATE * tracks.get(id).get("duration").asInt();
        long total = WAV_HEADER + dataSize;
        byte[] header = wavHeader(dataSize);
        // Pitch depends only on the id's last digit. For id 23 it is 220 + 40 * 3 = 340 Hz, and
        // 8000 / 680 truncates to a half period of 11 samples, so the tone actually heard is about
        // 8000 / 22 ≈ 364 Hz.
        int halfPeriod = SAMPLE_RATE / (2 * (220 + 40 * (int) (id % 10)));
        long from = 0;
        long to = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            if (parts[0].isEmpty()) {
                from = Math.max(0, total - Long.parseLong(parts[1]));
            } else {
                from = Long.parseLong(parts[0]);
                to = parts[1].isEmpty() ? to : Math.min(to, Long.parseLong(parts[1]));
            }
            if (from >= total || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length);
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[8192];
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buffer.length, to - pos + 1);
            for (int i = 0; i < n; i++, pos++) {
                // Bytes below position 44 come from the header, so a range that starts inside it
                // gets header bytes. Every later byte alternates between 0x50 and 0xB0, which is
                // 48 either side of 0x80, the silence level of unsigned 8-bit PCM.
                buffer[i] = pos < WAV_HEADER ? header[(int) pos]
                        : (byte) (((pos - WAV_HEADER) / halfPeriod) % 2 == 0 ? 0x50 : 0xB0);
            }
            out.write(buffer, 0, n);
        }
        out.close();
    }

    /** RIFF header of 8-bit mono PCM at SAMPLE_RATE. */
    private static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(WAV_HEADER).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(dataSize);
        return b.array();
    }

    /** A square PNG of one colour taken from the key; size digit d gives 320/d px, photoType d 32*d px. */
    private void serveImage(HttpExchange exchange, Map<String, String> p) throws IOException, ApiError {
        String key = p.get("key");
        if (key == null) {
            throw new ApiError(404, "image not found");
        }
        // Images are generated too, as a flat square. size=2, which every album and artist link
        // uses, gives 320 / 2 = 160 px. The avatar's photoType=4 gives 32 * 4 = 128 px. A size or
        // photoType below 1 counts as 1.
        int side = p.containsKey("photoType") ? 32 * Math.max(1, Integer.parseInt(p.get("photoType")))
                : 320 / Math.max(1, Integer.parseInt(p.containsKey("size") ? p.get("size") : "1"));
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        // The hue is the key's hash modulo 360, so the same key always gets the same colour, and
        // keys such as album5 and artist5 usually get different ones.
        int rgb = Color.HSBtoRGB((Math.abs(key.hashCode()) % 360) / 360f, 0.55f, 0.8f);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
    }

    private void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> parseParams(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
