/*
 * Fetches one in-app message's rendered content from the message API on a background thread, and
 * parses the JSON reply. requestMessage builds the query URL from the configured message URL, the
 * token and the message id. It waits at most 500 ms through TimedUrlRequest and passes the raw
 * body string to the callback. MessageResponse.fromJson then turns a parsed JSONObject into a
 * success flag and optional HTML.
 */
package io.repro.android.message.task;

import android.net.Uri;

import io.repro.android.ApiConfig;
import io.repro.android.Logger;
import io.repro.android.Metrics;
import io.repro.android.message.panel.InAppMessage;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApiClient {

    public interface MessageCallback {
        void onSuccess(String messageResponseString);

        void onFailure(Throwable t);
    }

    /**
     * Returns at once. The callback runs on the spawned thread, not on the caller's thread.
     */
    public static void requestMessage(final InAppMessage inAppMessage, final MessageCallback callback) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                TimedUrlRequest request = new TimedUrlRequest();

                Uri messageApiUri = Uri.parse(ApiConfig.instance.getMessageUrl());
                String url = messageApiUri.buildUpon()
                        .appendQueryParameter("token", ApiConfig.getToken())
                        .appendQueryParameter("encoded_id", inAppMessage.getId())
                        .build().toString();

                byte[] response;
                try {
                    response = request.requestWithTimeout(url, 500L);
                    // The bytes are decoded with the platform default charset.
                    String bodyString = new String(response);
                    callback.onSuccess(bodyString);
                } catch (TimedUrlRequest.RequestTimeoutException e) {
                    Logger.logWarn("Message API: Timeout expired. The connection has been terminated.");
                    Metrics.recordTimeout(inAppMessage.getId());
                    callback.onFailure(e);
                } catch (IOException|IllegalStateException e) {
                    callback.onFailure(e);
                }
            }

        }).start();
    }

    public static class MessageResponse implements Serializable {

        public boolean success;
        public MessageBody body = new MessageBody();

        public class MessageBody implements Serializable {

            public HtmlContent content = new HtmlContent();

            public class HtmlContent {

                public String html;

                /**
                 * Null, empty and whitespace-only HTML count the same; for example "  \n" is
                 * blank.
                 */
                public boolean isBlank() {
                    return html == null || html.trim().length() == 0;
                }
            }
        }

        /**
         * Does not throw on an unexpected shape. A missing results, message or rendered_html key
         * leaves html null, so callers check isBlank. success defaults to false when the key is
         * absent.
         */
        public static MessageResponse fromJson(JSONObject json) {
            MessageResponse response = new MessageResponse();
            response.success = json.optBoolean("success", false);
            try {
                response.body.content.html = json.getJSONObject("results").getJSONObject("message").getString("rendered_html");
            } catch (JSONException e) {
                response.body.content.html = null;
            }

            return response;
        }
    }
}
