/*
 * Runs an HTTP server on a free loopback port that answers mapped paths with fixed JSON and logs
 * each request URI. newPaySDK drops the PaySDK singleton by reflection, builds a fresh one and
 * points its PayService at this server. await then pumps Robolectric's main looper while those
 * calls finish. Build the server, make the SDK, drive it, await the outcome, and stop the server
 * last.
 */
package io.github.pritavio.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import io.github.pritavio.pay.services.PayService;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;

/**
 * A billing server on 127.0.0.1 for tests: answers the given paths with the given JSON (any other
 * path with 500) and records every request. It never answers "paid".
 */
public class LocalPayServer {
    /**
     * Full URIs with query strings, appended on the server's handler thread while the test thread
     * reads them, hence the synchronized list.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalPayServer(Map<String, String> answers) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Looked up by path alone, so the query never changes the answer; an unmapped path
            // gets 500 with no body.
            String body = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of -1 tells HttpServer that no body follows, so a mapped empty string gives
            // 200 with no body.
            exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** A new PaySDK (so it loads the stored state again) whose PayService calls this server. */
    public PaySDK newPaySDK(Context context) throws Exception {
        Field instance = PaySDK.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Without clearing sInstance, getInstance would hand back the earlier SDK with its old
        // service and state.
        instance.set(null, null);
        PaySDK sdk = PaySDK.getInstance(context);
        Field retrofit = PaySDK.class.getDeclaredField("mRetrofit");
        retrofit.setAccessible(true);
        // newBuilder keeps the existing converters and client and changes only the base URL, which
        // Retrofit requires to end in a slash.
        Retrofit local = ((Retrofit) retrofit.get(sdk)).newBuilder()
                .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/").build();
        Field service = PaySDK.class.getDeclaredField("mPayService");
        service.setAccessible(true);
        service.set(sdk, local.create(PayService.class));
        return sdk;
    }

    public void stop() {
        server.stop(0);
    }

    /** Idles the main looper until the condition holds, for at most the given time. */
    public static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work posted after the final check; a timeout throws nothing, so
        // callers must assert the condition themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
