/*
 * Runs UploadVideo against a local HTTP server started as a separate java process from
 * stubs/ApiServer.java on port 8080, and against throwaway sockets for the failure cases. Every
 * test goes through upload(), which overrides both callbacks to release a latch, so the
 * asynchronous request can be awaited before asserting. The server process is shared by all tests
 * and keeps its links in memory until destroyed, so a link uploaded in one test is refused as a
 * repeat in any later one.
 */
package de.torbetec.threesixtystv.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private static Process server;
    /**
     * Written by the onTimeout callback and read by the test thread after the latch opens; a new
     * test instance starts it false.
     */
    private volatile boolean timedOut;
    private Socket stalled;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "8080").start();
        // Blocks until the server prints its listening line, which it does only after binding, so
        // no test connects too early.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Uploads the link, to the given local url if any, and waits */
    private UploadVideo upload(String link, String url) throws Exception {
        CountDownLatch answered = new CountDownLatch(1);
        UploadVideo upload = new UploadVideo(link) {
            @Override
            public void onResponse(String response) {
                // The inherited handling runs before the latch opens, so isSuccess and
                // getError_msg reflect this response when the caller reads them.
                super.onResponse(response);
                answered.countDown();
            }

            @Override
            public void onTimeout() {
                timedOut = true;
                answered.countDown();
            }
        };
        // With null the request keeps UploadVideo's own url.
        if (url != null) {
            upload.url = new URL(url);
        }
        upload.sendRequest();
        // Fails the test, rather than hanging it, if neither callback fires within 15 seconds.
        assertTrue(answered.await(15, TimeUnit.SECONDS));
        return upload;
    }

    @Test
    public void uploadsNewLinksAndRefusesRepeatedAndEmptyOnes() throws Exception {
        assertTrue(upload("https://videos.example/watch/1", null).isSuccess());
        assertTrue(upload("https://videos.example/watch/2", null).isSuccess());
        // The server still holds link 1 from the first call, so this repeat is answered
        // already_added.
        UploadVideo again = upload("https://videos.example/watch/1", null);
        assertFalse(again.isSuccess());
        assertEquals(UploadVideo.ERROR_ALREADY_ADDED, again.getError_msg());
        // An empty link reaches the server as videosUrl with an empty value, which fails its URL
        // pattern.
        assertEquals(UploadVideo.ERROR_INVALID_URL, upload("", null).getError_msg());
    }

    @Test
    public void serverThatStallsMidAnswerTimesOut() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket stalling = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    stalled = stalling.accept();
                    // The header promises 9 body bytes but only 2 ("{\n") are sent and the socket
                    // stays open, so the client waits for 7 more and only its timeout can end the
                    // request.
                    stalled.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n{\n".getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            upload("https://videos.example/watch/3", "http://localhost:" + stalling.getLocalPort());
            assertTrue(timedOut);
        }
    }

    @Test
    public void refusedConnectionIsAnInternalError() throws Exception {
        int port;
        // Binding and then closing leaves a port with nothing listening, so the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        UploadVideo upload = upload("https://videos.example/watch/3", "http://localhost:" + port);
        assertFalse(upload.isSuccess());
        assertEquals(UploadVideo.ERROR_INTERNAL, upload.getError_msg());
    }
}
