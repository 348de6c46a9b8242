// Stand-in for the videocache library (com.danikula.videocache): a small loopback HTTP proxy that
// streams an origin URL to the player while writing it into the cache directory, reports the
// cached percent to listeners and serves a finished file straight from disk (with Range support).
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.*;
import java.net.*;
import java.util.*;

public class HttpProxyCacheServer {

    private static final String TAG = "HttpProxyCacheServer";

    // A file still being downloaded carries this suffix; it gets its final name once complete.
    private static final String PARTIAL_SUFFIX = ".download";

    private final Builder config;
    private final ServerSocket serverSocket;
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    // Downloads in progress by origin URL. This server's monitor guards it and every Fetch field.
    private final Map<String, Fetch> fetches = new HashMap<>();

    private HttpProxyCacheServer(Builder config) {
        this.config = config;
        config.cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the cache proxy", e);
        }
        startDaemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        startDaemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Proxy stopped accepting: " + e);
                }
            }
        });
    }

    // The loopback address the player opens for url; allowCachedFileUri gives a finished file's URI.
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (allowCachedFileUri && cacheFile(url).exists()) {
            return Uri.fromFile(cacheFile(url)).toString();
        }
        // The loopback address is always returned here, while the library returns the origin url
        // itself when a ping shows its proxy is not answering.
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        if (!listeners.containsKey(url)) {
            listeners.put(url, new ArrayList<CacheListener>());
        }
        if (!listeners.get(url).contains(listener)) {
            listeners.get(url).add(listener);
        }
    }

    // Removes the listener from every URL it was registered for.
    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    // Stops accepting connections, which ends the accepting thread.
    public void shutdown() {
        // Only the listening socket is closed here, so open player connections and downloads keep
        // running, whereas the library's shutdown also stops its per-URL clients.
        close(serverSocket);
    }

    private void notifyListeners(File file, String url, int percent) {
        List<CacheListener> copy;
        synchronized (this) {
            copy = listeners.containsKey(url) ? new ArrayList<>(listeners.get(url)) : new ArrayList<CacheListener>();
        }
        for (CacheListener listener : copy) {
            listener.onCacheAvailable(file, url, percent);
        }
    }

    private File cacheFile(String url) {
        return new File(config.cacheDir, config.fileNameGenerator.generate(url));
    }

    // One player connection: "GET /<encoded origin url>" with an optional "Range: bytes=a-[b]".
    private void serve(Socket socket) {
        Fetch fetch = null;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = String.valueOf(readLine(in)).split(" ");
            long start = -1;
            long end = -1;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                String header = line.toLowerCase(Locale.US).replace(" ", "");
                if (header.matches("range:bytes=\\d+-\\d*")) {
                    String[] bounds = header.substring(12).split("-", -1);
                    start = Long.parseLong(bounds[0]);
                    end = bounds[1].isEmpty() ? -1 : Long.parseLong(bounds[1]);
                }
            }
            if (request.length < 2 || request[1].length() < 2) {
                return;
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File done = cacheFile(url);
            if (done.exists()) {
                done.setLastModified(System.currentTimeMillis());
                notifyListeners(done, url, 100);
                Fetch finished = new Fetch(url);
                synchronized (this) {
                    finished.complete(done);
                }
                send(socket.getOutputStream(), finished, start, end);
            } else {
                send(socket.getOutputStream(), fetch = attach(url), start, end);
            }
        } catch (Exception e) {
            Log.d(TAG, "Proxy connection ended: " + e);
        } finally {
            synchronized (this) {
                if (fetch != null) {
                    fetch.clients--;
                }
            }
            close(socket);
        }
    }

    // Answers bytes start..end (start -1: the whole file), reading the file as the download grows.
    private void send(OutputStream out, Fetch fetch, long start, long end) throws IOException, InterruptedException {
        long total;
        synchronized (this) {
            while (!fetch.ready && !fetch.failed) {
                wait();
            }
            total = fetch.total;
        }
        boolean ranged = start >= 0 && total >= 0;
        if (fetch.failed || (ranged && start >= total)) {
            String status = fetch.failed ? "502 Bad Gateway" : "416 Range Not Satisfiable\r\nContent-Range: bytes */" + total;
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            return;
        }
        start = ranged ? start : 0;
        // stop is exclusive; an unknown length streams until the download ends.
        long stop = total < 0 ? Long.MAX_VALUE : (ranged && end >= 0 && end < total ? end + 1 : total);
        String head = (ranged ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + (stop - 1)
                + "/" + total + "\r\n" : "HTTP/1.1 200 OK\r\n")
                + (total >= 0 ? "Content-Length: " + (stop - start) + "\r\n" : "")
                + "Content-Type: " + fetch.contentType + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        RandomAccessFile file = null;
        byte[] buffer = new byte[8192];
        try {
            for (long position = start; position < stop; ) {
                long limit;
                synchronized (this) {
                    while (fetch.available <= position && !fetch.finished && !fetch.failed) {
                        wait();
                    }
                    limit = Math.min(fetch.available, stop);
                    if (limit <= position) {
                        break;
                    }
                    if (file == null) {
                        file = new RandomAccessFile(fetch.file, "r");
                    }
                }
                file.seek(position);
                int count = file.read(buffer, 0, (int) Math.min(buffer.length, limit - position));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                position += count;
            }
            out.flush();
        } finally {
            close(file);
        }
    }

    private synchronized Fetch attach(String url) {
        Fetch fetch = fetches.get(url);
        if (fetch == null) {
            fetch = new Fetch(url);
            fetches.put(url, fetch);
            startDaemon(fetch);
        }
        fetch.clients++;
        return fetch;
    }

    // Deletes the least recently used finished files while the cache is over its limits.
    private void trim(File keep) {
        File[] files = config.cacheDir.listFiles();
        final Map<File, Long> stamps = new HashMap<>();
        long size = 0;
        for (File file : files == null ? new File[0] : files) {
            stamps.put(file, file.lastModified());
            size += file.length();
        }
        List<File> oldestFirst = new ArrayList<>(stamps.keySet());
        Collections.sort(oldestFirst, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return stamps.get(a).compareTo(stamps.get(b));
            }
        });
        int count = oldestFirst.size();
        for (File file : oldestFirst) {
            if (size <= config.maxCacheSize && count <= config.maxCacheFilesCount) {
                break;
            }
            long length = file.length();
            if (!file.equals(keep) && !file.getName().endsWith(PARTIAL_SUFFIX) && file.delete()) {
                size -= length;
                count--;
            }
        }
    }

    // One origin download into "<name>.download" (resumed with Range), renamed when complete. It
    // stops once no player connection is attached; the next request resumes it.
    private class Fetch implements Runnable {
        final String url;
        File file;
        String contentType = "audio/mpeg";
        long total = -1, available;
        boolean ready, finished, failed;
        int clients;

        Fetch(String url) {
            this.url = url;
        }

        // Called under the server's monitor.
        void complete(File done) {
            file = done;
            total = available = done.length();
            ready = finished = true;
            HttpProxyCacheServer.this.notifyAll();
        }

        // Called under the server's monitor; a newer download of the same URL keeps its entry.
        void forget() {
            if (fetches.get(url) == this) {
                fetches.remove(url);
            }
        }

        @Override
        public void run() {
            File target = cacheFile(url);
            File partialFile = new File(target.getPath() + PARTIAL_SUFFIX);
            HttpURLConnection connection = null;
            OutputStream out = null;
            try {
                if (!target.exists()) {
                    long offset = partialFile.length();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (offset > 0) {
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }
                    int code = connection.getResponseCode();
                    if (code == 416) {
                        // The partial file no longer matches the origin: start over next time.
                        partialFile.delete();
                    }
                    if (code >= 400) {
                        throw new IOException("Origin answered " + code + " for " + url);
                    }
                    offset = code == 206 ? offset : 0;
                    String length = connection.getHeaderField("Content-Length");
                    out = new FileOutputStream(partialFile, offset > 0);
                    synchronized (HttpProxyCacheServer.this) {
                        file = partialFile;
                        available = offset;
                        total = length == null ? -1 : offset + Long.parseLong(length.trim());
                        contentType = connection.getContentType() == null ? contentType : connection.getContentType();
                        ready = true;
                        HttpProxyCacheServer.this.notifyAll();
                    }
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[8192];
                    int percent = -1;
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        synchronized (HttpProxyCacheServer.this) {
                            available += count;
                            HttpProxyCacheServer.this.notifyAll();
                            if (clients == 0) {
                                forget();
                                throw new IOException("No player left for " + url + ", paused");
                            }
                        }
                        // 100 is only reported once the file has its final name.
                        int now = total > 0 ? (int) Math.min(99, available * 100 / total) : percent;
                        if (now != percent) {
                            percent = now;
                            notifyListeners(partialFile, url, percent);
                        }
                    }
                    out.close();
                    if (total >= 0 && available != total) {
                        throw new IOException("Origin sent " + available + " of " + total + " bytes for " + url);
                    }
                    synchronized (HttpProxyCacheServer.this) {
                        // Renamed under the monitor, so no reader opens the vanished partial name.
                        if (!partialFile.renameTo(target)) {
                            throw new IOException("Cannot rename " + partialFile);
                        }
                        file = target;
                    }
                    trim(target);
                }
                synchronized (HttpProxyCacheServer.this) {
                    complete(target);
                    forget();
                }
                notifyListeners(target, url, 100);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Caching stopped: " + e);
                synchronized (HttpProxyCacheServer.this) {
                    failed = true;
                    forget();
                    HttpProxyCacheServer.this.notifyAll();
                }
            } finally {
                close(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public static final class Builder {
        private File cacheDir;
        /**
         * This stub has no default generator, so unless fileNameGenerator is called, cacheFile
         * fails on the null generator, whereas the library's builder defaults to an MD5-based name
         * generator.
         */
        private FileNameGenerator fileNameGenerator;
        private long maxCacheSize = 512L * 1024L * 1024L;
        /**
         * Both limits apply together in trim here, while in the library each of maxCacheSize and
         * maxCacheFilesCount replaces the disk-usage rule, so only the last one set is kept.
         */
        private int maxCacheFilesCount = Integer.MAX_VALUE;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder cacheDirectory(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder fileNameGenerator(FileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public Builder maxCacheFilesCount(int maxCacheFilesCount) {
            this.maxCacheFilesCount = maxCacheFilesCount;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(this);
        }
    }
}
