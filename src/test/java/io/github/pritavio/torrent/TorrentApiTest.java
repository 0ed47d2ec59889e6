/*
 * Tests TorrentApi against a loopback HttpServer set as its OkHttp client's HTTP proxy, so every
 * request reaches the server whatever host TorrentApi names. Answers are scripted per case, keyed
 * by path and query. A request counter shows when a result came from TorrentApi's cache instead of
 * the network. jx8 answers key=value text, jx2 JSON and jx JSONP.
 */
package io.github.pritavio.torrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TorrentApi's rules, its client sent through a local server acting as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class TorrentApiTest {
    private HttpServer server;
    /**
     * Value format: a three-digit status, one separator character, then the body; unscripted keys
     * get 404 with body none.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>(); // "path?query" -> "code body"
    private final AtomicInteger requests = new AtomicInteger();
    private TorrentApi api;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Proxied requests carry absolute URIs, but getPath and getQuery drop the host; a
            // request without a query yields the key path?null.
            String key = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
            String answer = answers.getOrDefault(key, "404 none");
            byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        api = new TorrentApi();
        api.client = new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, server.getAddress())).build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private TorrentFile file(String hash, int index) {
        TorrentFile file = new TorrentFile();
        file.torrentHash = hash;
        file.index = index;
        file.name = "movie.mkv";
        return file;
    }

    private void answer(String script, TorrentFile file, String answer) {
        // The key TorrentApi requests for a file: /<script>.php with hash, index and type=hash in
        // that order.
        answers.put("/" + script + ".php?hash=" + file.torrentHash + "&index=" + file.index + "&type=hash", answer);
    }

    @Test
    public void threeAnswerShapesGiveUrlAndCookie() {
        // Each case uses its own hash and index, since cached results outlive one TorrentApi
        // instance (see the new TorrentApi below).
        TorrentFile json = file("shapes", 1), jsonp = file("shapes", 2);
        answer("jx2", json, "200 {\"code\":1,\"data\":[{\"url\":\"http://cdn/player.mp4\",\"cookie\":\"DEF\"},{}]}");
        answer("jx", jsonp, "200 cb({\"code\":2,\"data\":[{\"url\":\"http://cdn/player.mp4\",\"cookie\":\"GHI\"}]})");

        DownloadInfo info = api.getDownloadInfoJx2(json);
        assertTrue(info.success);
        assertEquals("http://cdn/movie.mkv", info.url);
        assertEquals(" FTN5K=DEF", info.cookie);
        info = api.getDownloadInfoJx(jsonp);
        assertTrue(info.success);
        assertEquals("http://cdn/movie.mkv", info.url);
        assertEquals(" FTN5K=GHI", info.cookie);

        // Failures: a jx8 answer with no cookie field, JSON with no code, an empty data array, and
        // text that is not JSON at all.
        TorrentFile oneField = file("shapes", 3), noCode = file("shapes", 4), noData = file("shapes", 5), plain = file("shapes", 6);
        answer("jx8", oneField, "200 url=http://cdn/player.mp4");
        answer("jx2", noCode, "200 {\"data\":[{\"url\":\"u\",\"cookie\":\"c\"}]}");
        answer("jx", noData, "200 x{\"code\":1,\"data\":[]}");
        answer("jx", plain, "200 busy");
        assertFalse(api.getDownloadInfo(oneField).success);
        assertFalse(api.getDownloadInfoJx2(noCode).success);
        assertFalse(api.getDownloadInfoJx(noData).success);
        assertFalse(api.getDownloadInfoJx(plain).success);
    }

    @Test
    public void errorAnswersFailAndAnyOkAnswerIsCachedForAllThree() {
        // cookie=Error counts as failure and leaves url null, yet this 200 answer is still cached.
        TorrentFile expired = file("cache", 0);
        answer("jx8", expired, "200 url=http://cdn/player.mp4,cookie=Error");
        DownloadInfo failed = api.getDownloadInfo(expired);
        assertFalse(failed.success);
        assertNull(failed.url);
        answer("jx2", expired, "200 {\"code\":1,\"data\":[{\"url\":\"u\",\"cookie\":\"c\"}]}");
        int before = requests.get();
        // jx2, and jx on another instance, return the cached failure without a request, though jx2
        // now has a good answer scripted.
        assertSame(failed, api.getDownloadInfoJx2(expired));
        assertSame(failed, new TorrentApi().getDownloadInfoJx(expired));
        assertEquals(before, requests.get());

        TorrentFile retried = file("cache", 1);
        // A 500 is not cached, so the jx2 call below fetches, and its success is then what jx8
        // returns.
        answer("jx8", retried, "500 url=http://cdn/player.mp4,cookie=A");
        assertFalse(api.getDownloadInfo(retried).success);
        answer("jx2", retried, "200 {\"code\":1,\"data\":[{\"url\":\"http://cdn/player.mp4\",\"cookie\":\"B\"}]}");
        DownloadInfo resolved = api.getDownloadInfoJx2(retried);
        assertTrue(resolved.success);
        assertSame(resolved, api.getDownloadInfo(retried));

        // A 500 and a 200 without btinfo both give an empty list and are not cached, since each
        // following call reaches the server again.
        answers.put("/getinfo.php?hash=gone", "500 {}");
        assertTrue(api.getFileList("gone").isEmpty());
        answers.put("/getinfo.php?hash=gone", "200 {}");
        assertTrue(api.getFileList("gone").isEmpty());
        answers.put("/getinfo.php?hash=gone", "200 {\"btinfo\":[{\"index\":3,\"name\":\"a.mp4\",\"size\":\"2048\"}]}");
        List<TorrentFile> files = api.getFileList("gone");
        assertEquals(1, files.size());
        assertEquals("gone", files.get(0).torrentHash);
        assertEquals(3, files.get(0).index);
        // size stays the raw string in sizeText; torrentHash comes from the argument, not from the
        // answer.
        assertEquals("2048", files.get(0).sizeText);
        before = requests.get();
        // A non-empty list is cached: the same list object comes back and no request is sent.
        assertSame(files, api.getFileList("gone"));
        assertEquals(before, requests.get());
    }
}
