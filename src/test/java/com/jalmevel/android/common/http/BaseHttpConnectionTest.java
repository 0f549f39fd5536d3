/*
 * Runs BaseHttpConnection against a JDK HttpServer on the loopback address, so requests go over a
 * real socket. The "/echo" context returns the request body unchanged, which proves that a raw
 * body given to the constructor is what gets sent. The "/fail" context answers 500 with no body,
 * which checks that connect throws a JalmevelException carrying that status. A new server is
 * started before each test and stopped after it.
 */
package com.jalmevel.android.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalmevel.android.common.exception.JalmevelException;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/** Requests against a small local server: one path answers with the body it was sent, one with a 500 and no body. */
@RunWith(RobolectricTestRunner.class)
public class BaseHttpConnectionTest {

    /**
     * A new server is made per test and torn down in stopServer, so no port or handler carries
     * over between tests.
     */
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            // The whole request body is buffered first, because sendResponseHeaders needs the
            // exact length before any byte of the response is written.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        });
        server.createContext("/fail", exchange -> {
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    private URL url(String path) throws Exception {
        // The port is read from the running server because it was only chosen when the server was
        // bound.
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    @Test
    public void aRawBodyIsSent() throws Exception {
        // Both timeouts are 5000 and the charset is UTF-8. The last argument is the raw body, and
        // the five nulls before it are left unset.
        BaseHttpConnection connection = new BaseHttpConnection(5000, 5000, "UTF-8", HttpMethod.POST, url("/echo"),
                null, null, null, null, null, "[{\"amount\":5}]");

        // The echoed body comes back with a trailing "\n", so connect ends the text it reads with
        // a newline.
        assertEquals("[{\"amount\":5}]\n", connection.connect());
    }

    @Test
    public void aServerErrorWithoutABodyKeepsItsStatus() throws Exception {
        BaseHttpConnection connection = new BaseHttpConnection(5000, 5000, "UTF-8", HttpMethod.GET, url("/fail"),
                null, null, null, null, null, null);

        // Even with no response body, connect throws rather than returning an empty string.
        JalmevelException error = assertThrows(JalmevelException.class, connection::connect);
        assertEquals(500, error.getHttpCode());
    }
}
