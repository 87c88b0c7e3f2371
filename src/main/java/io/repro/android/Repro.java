/*
 * Runs the SDK for one application. ready registers a resume callback, and setup stores the token
 * and queues a fetch of the message list on the single worker thread. The fetch parses the
 * messages, prefetches their panel images, deletes stored images no message uses and replaces the
 * pending queue. Each show request, whether from showInAppMessage or from a resume while
 * showOnActive holds, queues a worker job that takes one pending message and shows it as a dialog:
 * either a panel built on the UI thread or HTML fetched through MessageApiClient. Both kinds of
 * job share the one worker, so a show queued after setup runs only once that fetch has ended.
 */
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.repro.android.message.panel.InAppMessage;
import io.repro.android.message.panel.Panel;
import io.repro.android.message.task.MessageApiClient;
import io.repro.android.message.task.PanelImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: the session, the in-app messages and the push notification channel.
 */
public class Repro {

    /**
     * ID of the single push channel; creating a channel again with the same ID does not add a
     * second one.
     */
    private static final String PUSH_CHANNEL_ID = "io.repro.android.push";

    /** Fetches and shows the in-app messages, one job after another. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Stays null until ready or setup has run; showNext and enablePushNotification both read it.
     */
    private static Application application;
    /**
     * Written by disableInAppMessageOnActive from any thread and read in the resume callback on
     * the main thread, hence volatile.
     */
    private static volatile boolean showOnActive = true;
    /** The fetched messages not shown yet; only the worker touches it. */
    private static final LinkedList<InAppMessage> pendingMessages = new LinkedList<>();

    /**
     * Synchronized and compared by instance: a repeat call with the same application returns
     * early, so the callbacks are registered once per application and each resume queues one show,
     * not several.
     */
    static synchronized void ready(Application app) {
        if (application == app) {
            return;
        }
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume uses up one pending message, even when that message ends up not
                // shown.
                if (showOnActive) {
                    showInAppMessage(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void setup(final Application app, final String token) {
        // ready comes first so the resume callback exists, and the token is stored before the
        // fetch is queued; setup returns before any message has arrived.
        ready(app);
        ApiConfig.setToken(token);
        Logger.logDebug("Session started");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                fetchMessages(app, token);
            }
        });
    }

    /**
     * Only stops the show on resume; showInAppMessage still works, and nothing here sets the flag
     * back.
     */
    public static void disableInAppMessageOnActive() {
        showOnActive = false;
    }

    public static void enablePushNotification() {
        // Requires ready or setup to have run, since it reads application.
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(PUSH_CHANNEL_ID, "Repro", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static void fetchMessages(Application app, String token) {
        String url = Uri.parse(ApiConfig.instance.getInAppMessagesUrl()).buildUpon()
                .appendQueryParameter("token", token).build().toString();
        try (InputStream in = new URL(url).openStream()) {
            JSONArray json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("messages");
            // These are the size bits of screenLayout: normal screens (2) give false, while large
            // (3) and xlarge (4) give true and ask for the large image variants.
            int screenSize = app.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean hasLargeImage = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            List<InAppMessage> messages = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                // A message the constructor refuses, such as one with an unknown kind, throws out
                // of this loop; the catch then ends the whole fetch.
                messages.add(new InAppMessage(json.getJSONObject(i), hasLargeImage));
            }
            PanelImageLoader loader = PanelImageLoader.getInstance(app);
            for (InAppMessage message : messages) {
                for (Panel panel : message.getPanels()) {
                    loader.prefetchPanelImage(panel);
                }
            }
            loader.removeUnusedImages(messages);
            // The list is replaced, not appended to, so messages from an earlier fetch that were
            // never shown are dropped.
            pendingMessages.clear();
            pendingMessages.addAll(messages);
            Logger.logDebug("Fetched " + messages.size() + " in-app messages");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // A network, JSON or message error is only logged; pendingMessages keeps its old
            // content because clear comes after every step that can throw.
            Logger.logException("Failed to fetch the in-app messages", e);
        }
    }

    public static void showInAppMessage(final Activity activity) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                showNext(activity);
            }
        });
    }

    private static void showNext(final Activity activity) {
        // poll removes the head at once, so each call uses up one message whether or not it is
        // shown; an empty queue gives null and nothing happens.
        final InAppMessage message = pendingMessages.poll();
        if (message == null || message.getKind() == InAppMessage.MessageKind.CONTROL_GROUP) {
            return;
        }
        if (!message.hasNoPanels()) {
            // Only the first panel's image is loaded, on the worker, before allPanelsFailed reads
            // the load states.
            PanelImageLoader.getInstance(application).loadPanelImage(message.getPanels().get(0));
        }
        // A message whose panels failed is dropped, not put back.
        if (message.allPanelsFailed()) {
            Logger.logDebug("In-app message " + message.getId() + " is not shown: its panels failed to load");
            return;
        }
        if (message.getKind() == InAppMessage.MessageKind.HTML) {
            showHtml(activity, message);
            return;
        }
        // Views must be built on the UI thread, while the queue stays on the worker, so only the
        // view work is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPanel(activity, message.getPanels().get(0));
            }
        });
    }

    private static void showHtml(final Activity activity, InAppMessage message) {
        MessageApiClient.requestMessage(message, new MessageApiClient.MessageCallback() {
            @Override
            public void onSuccess(String messageResponseString) {
                final MessageApiClient.MessageResponse response;
                try {
                    response = MessageApiClient.MessageResponse.fromJson(new JSONObject(messageResponseString));
                } catch (JSONException e) {
                    Logger.logException("Message API: malformed response", e);
                    return;
                }
                // A failed response and a blank body both end here with no dialog, and the message
                // has already left the queue.
                if (!response.success || response.body.content.isBlank()) {
                    Logger.logWarn("Message API: no html to show");
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView webView = new WebView(activity);
                        webView.loadDataWithBaseURL(null, response.body.content.html, "text/html", "UTF-8", null);
                        // A window colour of 0 is fully transparent ARGB, so only the WebView
                        // shows over the activity.
                        showDialog(new Dialog(activity), webView, 0);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                Logger.logException("Message API: request failed", t);
            }
        });
    }

    private static void showPanel(Activity activity, Panel panel) {
        // Builds the panel from top to bottom: an optional image, then the header, the body and up
        // to two buttons. The android.R.id values let each view be found in the dialog.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(panel.getDialogBgColor());
        // A null pair means no image is cached for this panel, so the dialog is built without an
        // ImageView.
        Pair<String, Bitmap> image = PanelImageLoader.getInstance(application).findCachedImage(panel);
        if (image != null) {
            ImageView imageView = new ImageView(activity);
            imageView.setId(android.R.id.icon);
            imageView.setImageBitmap(image.second);
            layout.addView(imageView);
        }
        addText(layout, new TextView(activity), android.R.id.title, panel.getHeader(), panel.getHeaderTextColor());
        addText(layout, new TextView(activity), android.R.id.message, panel.getBody(), panel.getBodyTextColor());
        // Created before the buttons so their click listeners can dismiss it.
        Dialog dialog = new Dialog(activity);
        addCta(dialog, layout, android.R.id.button1, panel.getCtaPrimary(), panel.getCtaPrimaryUrl(),
                panel.getCtaPrimaryTextColor(), panel.getCtaPrimaryBgColor());
        addCta(dialog, layout, android.R.id.button2, panel.getCtaSecondary(), panel.getCtaSecondaryUrl(),
                panel.getCtaSecondaryTextColor(), panel.getCtaSecondaryBgColor());
        showDialog(dialog, layout, panel.getWindowBgColor());
    }

    private static void addText(LinearLayout layout, TextView view, int id, String text, int color) {
        view.setId(id);
        view.setText(text);
        view.setTextColor(color);
        layout.addView(view);
    }

    private static void addCta(final Dialog dialog, LinearLayout layout, int id, String text, final String url,
                               int textColor, int bgColor) {
        // An empty label means the panel has no such button, so none is added.
        if (text.isEmpty()) {
            return;
        }
        Button button = new Button(dialog.getContext());
        addText(layout, button, id, text, textColor);
        button.setBackgroundColor(bgColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty URL the button only closes the dialog; otherwise it opens the URL
                // with ACTION_VIEW first.
                if (!url.isEmpty()) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                dialog.dismiss();
            }
        });
    }

    private static void showDialog(Dialog dialog, View content, int windowBgColor) {
        // Must come before setContentView, because Android refuses window features once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The window fills the screen and is tinted with windowBgColor, while the content stays
        // centered at its own size.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(windowBgColor));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }
}
