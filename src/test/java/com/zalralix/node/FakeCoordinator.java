package com.zalralix.node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.fail;

/** A coordinator and content host on 127.0.0.1 for tests: canned replies per route, byte ranges of
 *  files, and a log of every request as "METHOD /path X-Node-Id body". */
final class FakeCoordinator implements HttpHandler {
    /**
     * Canned replies keyed by "METHOD /path"; the query string is not part of the key.
     */
    final Map<String, String> replies = new ConcurrentHashMap<String, String>();
    /**
     * Served bytes keyed by path alone, so any method on that path gets a range of the file.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Files whose ranges are cut to half, sent without a length. */
    final List<String> shortFiles = Collections.synchronizedList(new ArrayList<String>());
    final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Routes whose next request waits for its latch before the reply is chosen; used once. */
    final Map<String, CountDownLatch> holds = new ConcurrentHashMap<String, CountDownLatch>();
    private final HttpServer server;

    FakeCoordinator() throws IOException {
        // Port 0 lets the system choose a free port, which url reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        // A pool of threads lets one request wait on its hold while other requests are still
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The body is drained before logging, so the log line holds the full body.
        for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
        log.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("X-Node-Id")
                + " " + body.toString("UTF-8"));
        // remove makes the hold one-shot: only the first matching request waits, and later ones
        // pass straight through.
        CountDownLatch hold = holds.remove(x.getRequestMethod() + " " + path);
        if (hold != null) {
            try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
        }
        byte[] file = files.get(path);
        String reply = replies.get(x.getRequestMethod() + " " + path);
        OutputStream out = x.getResponseBody();
        if (file != null) {
            // The Range header must be "bytes=from-to"; substring(6) skips "bytes=", and the end
            // is inclusive, hence the +1 below.
            String[] r = x.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[1]) + 1;
            // For example, bytes=0-9 normally sends 10 bytes, but a short file sends only the
            // first 5.
            if (shortFiles.contains(path)) to = from + (to - from) / 2;
            // A length of 0 makes the server send a chunked body without Content-Length, so the
            // client cannot tell the range was cut short.
            x.sendResponseHeaders(206, shortFiles.contains(path) ? 0 : to - from);
            out.write(file, from, to - from);
        } else {
            // Paths with neither a file nor a reply get 404 with a JSON error body.
            byte[] b = (reply != null ? reply : "{\"error\":\"no such route\"}").getBytes("UTF-8");
            x.sendResponseHeaders(reply != null ? 200 : 404, b.length);
            out.write(b);
        }
        out.close();
    }

    /** The first logged request starting with {@code prefix}, waiting up to 10 s for it. */
    String await(String prefix) throws InterruptedException {
        // 500 checks 20 ms apart give the 10 s limit.
        for (int i = 0; i < 500; i++) {
            // Iterating a synchronized list needs its lock held, or the server threads adding to
            // it could break the loop.
            synchronized (log) {
                for (String s : log) if (s.startsWith(prefix)) return s;
            }
            Thread.sleep(20);
        }
        fail("no request " + prefix + " in " + log);
        // fail throws, so this return is only there to satisfy the compiler.
        return null;
    }
}
