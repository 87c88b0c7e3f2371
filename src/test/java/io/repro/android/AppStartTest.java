/*
 * Checks what app start leaves behind: the token, exactly one stored image equal to the sample
 * PNG, and one notification channel. It also checks that a second setup deletes a stored file no
 * message uses.
 */
package io.repro.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import reproapi.ReproApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    static final File SAMPLE = new File("stubs/reproapi/sample");
    private static ReproApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReproApiServer(SAMPLE);
        // Set before any test so that the application's start fetches from the stub server.
        System.setProperty(ApiConfig.API_URL_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appStartFetchesMessagesKeepsTheirImagesAndEnablesPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty job on the single-thread worker ends only after every job queued before it, so
        // this waits for the start fetch.
        Repro.worker.submit(() -> { }).get();
        assertEquals("YOUR_REPRO_SDK_TOKEN", ApiConfig.getToken());
        File store = app.getDir("Repro.Images.DecideChecker", Context.MODE_PRIVATE);
        File[] stored = store.listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "festival.png").toPath()),
                Files.readAllBytes(stored[0].toPath()));
        assertEquals(1, app.getSystemService(NotificationManager.class).getNotificationChannels().size());

        // No message refers to this file, so the fetch queued by the setup below must remove it.
        File unused = new File(store, "unused");
        Files.write(unused.toPath(), new byte[] {1});
        Repro.setup(app, "YOUR_REPRO_SDK_TOKEN");
        Repro.worker.submit(() -> { }).get();
        assertFalse(unused.exists());
        // Only the sample image remains after the cleanup.
        assertEquals(1, store.listFiles().length);
    }
}
