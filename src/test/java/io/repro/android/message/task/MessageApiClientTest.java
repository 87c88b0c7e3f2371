/*
 * Checks four outcomes of a message API request. A known message gives a rendered HTML body and an
 * unknown one a failed but well-formed response. A server that never answers gives a timeout, and
 * a closed port gives an I/O error.
 */
package io.repro.android.message.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.repro.android.ApiConfig;
import io.repro.android.message.panel.InAppMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reproapi.ReproApiServer;

@RunWith(RobolectricTestRunner.class)
public class MessageApiClientTest {

    /** Requests the message with the API at baseUrl; completes with the body or the failure. */
    private static CompletableFuture<Object> request(String baseUrl, String messageId) throws Exception {
        // The base URL reaches the client through this system property, which stays set after the
        // call.
        System.setProperty(ApiConfig.API_URL_PROPERTY, baseUrl);
        // A bare HTML message with no panels, enough to name the message to request.
        InAppMessage message = new InAppMessage(new JSONObject()
                .put("id", messageId).put("variant_group_id", "g").put("kind", "html"), false);
        // Completed with either the body string or the Throwable, so callers tell the outcomes
        // apart by the value's class.
        final CompletableFuture<Object> result = new CompletableFuture<>();
        MessageApiClient.requestMessage(message, new MessageApiClient.MessageCallback() {
            @Override
            public void onSuccess(String messageResponseString) {
                result.complete(messageResponseString);
            }

            @Override
            public void onFailure(Throwable t) {
                result.complete(t);
            }
        });
        return result;
    }

    @Test
    public void requestMessageGetsTheRenderedHtml() throws Exception {
        ReproApiServer server = new ReproApiServer(new File("stubs/reproapi/sample"));
        try {
            Object body = request(server.getUrl(), "welcome-html").get(5, TimeUnit.SECONDS);
            MessageApiClient.MessageResponse response = MessageApiClient.MessageResponse.fromJson(new JSONObject((String) body));
            assertTrue(response.success);
            assertEquals("<h1>Welcome back, Summoner!</h1>\n", response.body.content.html);

            // An unknown id still reaches onSuccess; the response parses, with success false and
            // blank content.
            body = request(server.getUrl(), "unknown").get(5, TimeUnit.SECONDS);
            response = MessageApiClient.MessageResponse.fromJson(new JSONObject((String) body));
            assertFalse(response.success);
            assertTrue(response.body.content.isBlank());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableOrSlowServerEndsInFailure() throws Exception {
        // Backlog 1 on loopback and no accept: the connection is made but no reply ever comes, so
        // the client's own timeout must fire within the 5-second wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort();
            Object slow = request(url, "welcome-html").get(5, TimeUnit.SECONDS);
            assertEquals(TimedUrlRequest.RequestTimeoutException.class, slow.getClass());
            // Once the socket is closed, connecting to the port is refused. That must surface as a
            // plain IOException, not as the timeout.
            silent.close();
            Object unreachable = request(url, "welcome-html").get(5, TimeUnit.SECONDS);
            assertTrue(unreachable instanceof IOException);
            assertFalse(unreachable instanceof TimedUrlRequest.RequestTimeoutException);
        }
    }
}
