/*
 * Tests NetworkClient against a JDK HttpServer on a free loopback port, which is started before
 * each test and stopped after it. The server's single handler saves the request headers in a
 * field. It then answers with the status, body and optional gzip encoding that the test stored in
 * fields before sending. Each test runs one request synchronously and checks the Response and the
 * saved headers. Two tests instead target an unresolvable host or a closed port, which give the
 * fallback statuses 999 and 400.
 */
package com.qualadex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.qualadex.android.R;
import com.qualadex.android.model.UserAsset;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private Context context;
    private HttpServer server;
    /**
     * Overwritten on every request the handler serves, so it holds the headers of the last
     * request; it stays null until a request arrives.
     */
    private Headers received;
    /**
     * The handler sends these reply settings exactly as set; JUnit builds a fresh instance per
     * test, so one test's changes never reach another.
     */
    private int replyStatus = 200;
    private byte[] replyBody = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
    private boolean gzip;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 makes the OS pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            if (gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // The declared length is the raw byte count of replyBody, so with gzip it is the
            // compressed length.
            exchange.sendResponseHeaders(replyStatus, replyBody.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(replyBody);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Built on each call because the port is only known once the server is bound.
     */
    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/users";
    }

    @Test
    public void sendsTheHeadersItBuilds() {
        UserAsset user = new UserAsset();
        user.setEmail("free@example.com");
        user.setAuthenticationToken("token-1");

        Response response = new NetworkClient.Builder(context).url(url()).userAsset(user)
                .lastUpdatedAt(1700000000L).onlyActive(true).header("X-Extra", "1")
                .buildAndRunSynchronously();

        assertTrue(response.getSuccessful());
        assertEquals(200, response.getStatus());
        assertEquals("{\"ok\":true}", response.getContent());
        // Header names come from string resources, so these checks follow whatever names the
        // resources define.
        assertEquals("free@example.com", received.getFirst(context.getString(R.string.api_header_x_user_email)));
        assertEquals("token-1", received.getFirst(context.getString(R.string.api_header_x_user_token)));
        assertEquals("1700000000", received.getFirst(context.getString(R.string.api_header_hlt_last_updated_at)));
        assertEquals("true", received.getFirst(context.getString(R.string.api_header_hlt_only_active)));
        // The app version and platform were never given to the builder, so the client must add
        // them itself.
        assertEquals("9.15.6874", received.getFirst(context.getString(R.string.api_header_app_version)));
        assertEquals("android", received.getFirst(context.getString(R.string.api_header_platform)));
        assertEquals("1", received.getFirst("X-Extra"));
        // get returns every value of a repeated header in the order sent, so the Connection header
        // must arrive twice, first keep-alive and then close.
        List<String> connection = received.get(context.getString(R.string.api_header_connection));
        assertEquals(List.of("keep-alive", "close"), connection);
    }

    @Test
    public void unzipsAGzipReply() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write("{\"total_records\":0}".getBytes(StandardCharsets.UTF_8));
        }
        replyBody = bytes.toByteArray();
        // The Content-Encoding header is what makes the client decompress, so the content equals
        // the uncompressed JSON.
        gzip = true;

        Response response = new NetworkClient.Builder(context).url(url()).buildAndRunSynchronously();

        assertEquals("{\"total_records\":0}", response.getContent());
    }

    @Test
    public void aFailingStatusIsNotSuccessfulAndHasNoContent() {
        // The server still writes replyBody with the 401, so a null content shows the client drops
        // the body of a failing status.
        replyStatus = 401;

        Response response = new NetworkClient.Builder(context).url(url()).method(NetworkClient.Method.PUT)
                .requestBody("{}").buildAndRunSynchronously();

        assertFalse(response.getSuccessful());
        assertEquals(401, response.getStatus());
        assertNull(response.getContent());
    }

    @Test
    public void anUnknownHostIsStatus999() {
        // The invalid top-level domain never resolves, which forces the unknown-host path.
        Response response = new NetworkClient.Builder(context).url("http://no-such-host.invalid/api")
                .buildAndRunSynchronously();

        assertFalse(response.getSuccessful());
        assertEquals(999, response.getStatus());
        assertEquals(context.getString(R.string.check_your_internet_connection), response.getContent());
    }

    @Test
    public void anyOtherFailureIsStatus400() throws Exception {
        int closedPort;
        // Binding to port 0 and closing at once yields a port with no listener, so the connection
        // is refused rather than the host being unknown.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        Response response = new NetworkClient.Builder(context).url("http://127.0.0.1:" + closedPort + "/api")
                .buildAndRunSynchronously();

        assertFalse(response.getSuccessful());
        assertEquals(400, response.getStatus());
        assertEquals(context.getString(R.string.api_bad_request), response.getContent());
    }
}
