/*
 * Exercises the torrent file list screen end to end against a JDK HttpServer. Every outgoing
 * request reaches that server because the default ProxySelector is replaced. The server returns a
 * two-file list for /getinfo.php and holds every other request on a latch, so the rows can be
 * checked while they are still resolving. Once released, index 0 resolves to a url and cookie and
 * index 1 to an error. The test then opens the bottom sheet for the resolved file and follows its
 * play action into VideoPlayerActivity.
 */
package io.github.pritavio.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sun.net.httpserver.HttpServer;

import io.github.pritavio.magnetsearchpro.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BtInfoListActivityTest {
    private HttpServer server;
    private ProxySelector defaultSelector;
    /**
     * Counted down once by the test. Until then, each resolve request blocks its server thread for
     * up to ten seconds.
     */
    private final CountDownLatch resolve = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port; the proxy reads the actual address back
        // through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the blocked resolve requests wait side by side without holding up the
        // file-list request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String body;
            if (exchange.getRequestURI().getPath().equals("/getinfo.php")) {
                // Sizes are byte counts given as strings. 1536 is shown as 1KB and 3221225472 (3 ×
                // 1024³) as 3GB, as the test asserts.
                body = "{\"btinfo\":[{\"index\":0,\"name\":\"a.mp4\",\"size\":\"1536\"},"
                        + "{\"index\":1,\"name\":\"b.mkv\",\"size\":\"3221225472\"}]}";
            } else {
                try {
                    // If the wait times out the handler still answers, so a test that never counts
                    // down gets late replies instead of hanging.
                    resolve.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Only the request for index 0 gets a url and cookie. Any other index gets
                // "error", which the screen treats as a failed file.
                body = query.contains("index=0") ? "url=http://cdn/v/player.mp4,cookie=K1" : "error";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // TorrentApi's own OkHttpClient takes the default proxy selector: every request reaches the local server.
        defaultSelector = ProxySelector.getDefault();
        // Returns the local server as an HTTP proxy for every URI, so requests to any host,
        // including the unresolvable "cdn", end up here.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide default so later tests in the same JVM connect directly again.
        ProxySelector.setDefault(defaultSelector);
        server.stop(0);
    }

    /**
     * Drains queued main-looper work, then measures and lays out the list at a fixed 480 by 800.
     * Without a layout pass no view holders are bound, and findViewHolderForAdapterPosition
     * returns null.
     */
    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsFilesResolvesThemAndPlaysOne() throws Exception {
        Intent start = new Intent(Intent.ACTION_VIEW).setClassName("io.github.pritavio.magnetsearchpro",
                BtInfoListActivity.class.getName()).putExtra("hash", "HASH1");
        BtInfoListActivity activity = Robolectric.buildActivity(BtInfoListActivity.class, start).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        View first = row(list, 0), second = row(list, 1);
        assertEquals("a.mp4", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("1KB", ((TextView) first.findViewById(R.id.size)).getText().toString());
        assertEquals("3GB", ((TextView) second.findViewById(R.id.size)).getText().toString());
        // A progress indicator shows on each row while its resolve request is still blocked.
        assertEquals(View.VISIBLE, first.findViewById(R.id.checkProgress).getVisibility());
        // Clicked before its file is resolved, the row only shows the checking toast.
        first.performClick();
        assertEquals("正在检查中...", ShadowToast.getTextOfLatestToast());

        resolve.countDown();
        // Polls up to 100 times at 100 ms intervals, about ten seconds, until fileInfoMap holds an
        // outcome for both files.
        for (int i = 0; i < 100 && activity.fileInfoMap.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Rows are fetched again because rebinding after the results arrive can swap the item
        // views.
        first = row(list, 0);
        second = row(list, 1);
        assertEquals(View.GONE, first.findViewById(R.id.checkProgress).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.checkProgress).getVisibility());
        // The failed file's title is drawn in the secondary text color.
        int grey = activity.getResources().getColor(R.color.textSecond);
        assertEquals(grey, ((TextView) second.findViewById(R.id.title)).getCurrentTextColor());
        second.performClick();
        assertEquals("资源已失效", ShadowToast.getTextOfLatestToast());

        first.performClick();
        // Once its file is resolved, the first row opens a BottomSheet instead of a toast.
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        Menu menu = sheet.getMenu();
        assertEquals(4, menu.size());
        assertEquals("MXPlayer播放（需安装）", menu.findItem(R.id.action_mxplayer).getTitle().toString());
        assertEquals("ADM下载（需安装）", menu.findItem(R.id.action_adm_download).getTitle().toString());
        assertNotNull(menu.findItem(R.id.action_download));
        GridView grid = sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Play is located by scanning the sheet's grid adapter for its id. If it is missing, play
        // stays -1 and performItemClick returns false, failing the assertion.
        int play = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == R.id.action_play) {
                play = i;
            }
        }
        assertTrue(grid.performItemClick(null, play, play));

        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), played.getComponent().getClassName());
        // The resolved host and path are kept but the last segment is replaced: player.mp4 becomes
        // the file's own name, a.mp4.
        assertEquals("http://cdn/v/a.mp4", played.getStringExtra("url"));
        // The cookie value K1 from the resolve reply is passed on under the FTN5K name, with a
        // leading space.
        assertEquals(" FTN5K=K1", played.getStringExtra("cookie"));
        assertEquals("a.mp4", played.getStringExtra("title"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, played).setup().get();
        assertEquals("a.mp4", player.getTitle().toString());
    }
}
