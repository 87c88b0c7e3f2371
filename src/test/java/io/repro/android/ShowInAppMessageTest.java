/*
 * Drives the SDK the way a game would, through a game activity and its bridge. The first test
 * shows a panel dialog, follows its button, then shows an HTML message. The second serves its own
 * list: a control-group message and two messages whose images cannot load. It expects none of them
 * to produce a dialog.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import jp.fentavan.grandsummoners_android.ReproBridge;

import org.cocos2dx.cpp.AppActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import reproapi.ReproApiServer;

/** Also the README's start command: it prints what the game showed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowInAppMessageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ReproApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReproApiServer(AppStartTest.SAMPLE);
        System.setProperty(ApiConfig.API_URL_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Waits for every job queued on the worker so far, then runs whatever those jobs posted to the
     * main looper.
     */
    private static void drain() throws Exception {
        Repro.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms, for up to 5 seconds, for a dialog newer than previous. drain does not
     * cover the HTML path's request, so polling is needed; the test fails once the time is up.
     */
    private static Dialog awaitDialog(Dialog previous) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous) {
                return dialog;
            }
            assertTrue("no dialog shown", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void gameShowsTheFetchedMessages() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        drain();
        // Creating and resuming the activity must not put a dialog on screen by itself.
        assertNull(ShadowDialog.getLatestDialog());

        // Asks through the bridge for the next pending message, which is expected to be the
        // sample's panel dialog.
        ReproBridge.showInAppMessage();
        Dialog dialog = awaitDialog(null);
        TextView header = dialog.findViewById(android.R.id.title);
        TextView body = dialog.findViewById(android.R.id.message);
        TextView cta = dialog.findViewById(android.R.id.button1);
        Bitmap image = ((BitmapDrawable) ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
        assertEquals("Summoners' Festival", header.getText().toString());
        assertEquals(0xFFC02828, header.getCurrentTextColor());
        assertTrue(body.getText().toString().startsWith("The festival is on"));
        // The sample image is 4 pixels wide, and its first pixel confirms that the decoded image
        // itself is shown.
        assertEquals(4, image.getWidth());
        assertEquals(0xFFC82828, image.getPixel(0, 0));
        // The primary button opens its URL with ACTION_VIEW and closes the dialog.
        cta.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/festival", opened.getDataString());
        assertFalse(dialog.isShowing());
        System.out.println("Shown: dialog '" + header.getText() + "' / '" + body.getText() + "' with a "
                + image.getWidth() + "x" + image.getHeight() + " image; its CTA '" + cta.getText()
                + "' opened " + opened.getDataString());

        ReproBridge.showInAppMessage();
        // Passing the first dialog makes the wait skip it until the HTML dialog appears.
        Dialog html = awaitDialog(dialog);
        // The WebView is the first child of the dialog's content frame, which is where showDialog
        // put it.
        WebView webView = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
        String shown = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertEquals("<h1>Welcome back, Summoner!</h1>\n", shown);
        System.out.println("Shown: html " + shown.trim());
    }

    @Test
    public void controlGroupAndFailedPanelsShowNothing() throws Exception {
        // Saved as test-token.json to match the token given to setup below. It holds a
        // control-group message, one message whose image file holds text and one whose image file
        // does not exist.
        Files.write(new File(folder.getRoot(), "test-token.json").toPath(), ("{\"messages\":["
                + "{\"id\":\"c\",\"variant_group_id\":\"g\",\"kind\":\"control_group\",\"panels\":[{}]},"
                + "{\"id\":\"b\",\"variant_group_id\":\"g\",\"kind\":\"dialog\","
                + "\"panels\":[{\"header\":\"broken\",\"image_url\":\"{base}/broken.png\"}]},"
                + "{\"id\":\"m\",\"variant_group_id\":\"g\",\"kind\":\"dialog\","
                + "\"panels\":[{\"header\":\"missing\",\"image_url\":\"{base}/missing.png\"}]}]}").getBytes("UTF-8"));
        Files.write(new File(folder.getRoot(), "broken.png").toPath(), "not an image".getBytes("UTF-8"));
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The activity's start fetch against the sample server must finish before the API URL is
        // switched.
        drain();
        ReproApiServer other = new ReproApiServer(folder.getRoot());
        System.setProperty(ApiConfig.API_URL_PROPERTY, other.getUrl());
        try {
            Repro.setup(RuntimeEnvironment.getApplication(), "test-token");
            // One request per message; each is used up without showing anything.
            for (int i = 0; i < 3; i++) {
                Repro.showInAppMessage(activity);
            }
            drain();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // Restored even on failure so later tests reach the sample server.
            System.setProperty(ApiConfig.API_URL_PROPERTY, server.getUrl());
            other.stop();
        }
    }
}
