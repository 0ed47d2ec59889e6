/*
 * Runs a throwaway HTTP server on the loopback interface for tests. Each request's URI is recorded
 * in order and answered by the page function, so a test can both script a site's pages and check
 * which URLs a source asked for. repoint swaps the host part of a class's static URL fields over
 * to this server. waitUntil polls a condition while draining the Robolectric main looper, so
 * callbacks posted there can run. The server starts in the constructor and must be closed, which
 * the tests do with try-with-resources.
 */
package io.github.pritavio.magnetsearch.search;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** A site on 127.0.0.1 answering each request URI with the page the test gives (null: 500). */
public class LocalSite implements AutoCloseable {
    /**
     * Appended on the server's pool threads and read from the test thread, hence a thread-safe
     * copy-on-write list; its last element is the latest request.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalSite(Function<String, String> pages) throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            requests.add(uri);
            String page = pages.apply(uri);
            byte[] body = (page == null ? "server error" : page).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(page == null ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); // a held answer holds no other request
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points a source's static URL fields (public or not) at this site, keeping their paths. */
    public void repoint(Class<?> source, String... fields) throws Exception {
        for (String name : fields) {
            Field f = source.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, ((String) f.get(null)).replaceFirst("^https?://[^/]+/?", url()));
        }
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, and the loop fails after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle so that anything posted as the condition turned true is delivered before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
