package ru.zalvolio.okmusic.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The network between the app and the stub music API server: relays every request, and lets a test
 * bend the audio answers as a faulty server or network would (ignore Range, fail, hold the body
 * part way, drop the connection part way, send a range from 0), or fail the play calls. The play
 * answers are rewritten to lead through it.
 */
final class AudioRelay {

    private final HttpServer http;
    private final String target;
    private final String base;
    /** The Range header of each audio request, "none" when absent. */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    volatile boolean ignoreRange;
    /** Asks the server for bytes=0- in place of the app's Range, so its 206 starts at 0. */
    volatile boolean rangeFromZero;
    volatile boolean fail;
    volatile boolean failPlay;
    /** Audio bytes sent before the connection is dropped; -1 for never. */
    volatile long breakAfter = -1;
    /** Audio bytes sent before the relay waits for release(); -1 for never. */
    volatile long holdAfter = -1;
    volatile boolean holding;
    /** Audio answers ended, sent whole or not. */
    volatile int finished;
    private volatile CountDownLatch gate = new CountDownLatch(1);

    AudioRelay(String target) throws IOException {
        this.target = target;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            try {
                relay(exchange);
            } catch (IOException | InterruptedException e) {
                // the connection is dropped on purpose or by the client
            } finally {
                exchange.close();
                if (exchange.getRequestURI().getPath().equals("/audio")) {
                    finished++;
                }
            }
        });
        http.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    String getBaseUrl() {
        return base;
    }

    /** Lets a held answer go on (and any later one that reaches holdAfter). */
    void release() {
        holdAfter = -1;
        holding = false;
        gate.countDown();
        gate = new CountDownLatch(1);
    }

    void stop() {
        release();
        http.stop(0);
    }

    private void relay(HttpExchange exchange) throws IOException, InterruptedException {
        String path = exchange.getRequestURI().toString().substring(1);
        if (failPlay && path.startsWith("play")) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        boolean audio = path.startsWith("audio");
        HttpURLConnection connection = (HttpURLConnection) new URL(target + path).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        for (String name : new String[] {"Authorization", "Content-Type", "Range"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null && !(audio && ignoreRange && name.equals("Range"))) {
                connection.setRequestProperty(name, audio && rangeFromZero && name.equals("Range") ? "bytes=0-" : value);
            }
        }
        if (audio) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "none" : range);
            if (fail) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
        }
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        if (body.length > 0) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (!audio) {
            byte[] answer = (in == null ? "" : IOUtils.toString(in, "UTF-8")).replace(target, base).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            return;
        }
        if (connection.getHeaderField("Content-Range") != null) {
            exchange.getResponseHeaders().set("Content-Range", connection.getHeaderField("Content-Range"));
        }
        exchange.sendResponseHeaders(code, connection.getContentLengthLong());
        OutputStream out = exchange.getResponseBody();
        byte[] buffer = new byte[4096];
        long sent = 0;
        while (true) {
            long stop = breakAfter >= 0 ? breakAfter : holdAfter;
            int n = in.read(buffer, 0, (int) (stop > sent ? Math.min(buffer.length, stop - sent) : buffer.length));
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            sent += n;
            if (sent == breakAfter) {
                out.flush();
                in.close();
                throw new IOException("dropped");
            }
            if (sent == holdAfter) {
                out.flush();
                CountDownLatch waitFor = gate;
                holding = true;
                waitFor.await();
            }
        }
    }
}
