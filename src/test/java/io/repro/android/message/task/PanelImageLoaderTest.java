/*
 * Checks the panel image loader against a stub server: which URL a loaded image is cached under,
 * and which loads fail. It also checks the TaskExecutor beneath it: merging equal jobs, running
 * HIGHEST jobs ahead by cancelling a running job, running that job once more, and carrying on
 * after a job throws.
 */
package io.repro.android.message.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import io.repro.android.message.panel.InAppMessage;
import io.repro.android.message.panel.Panel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import reproapi.ReproApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelImageLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReproApiServer server;
    private PanelImageLoader loader;

    @Before
    public void startServer() throws Exception {
        File png = new File("stubs/reproapi/sample/festival.png");
        // Three copies of one sample PNG: both.png has a "-large" variant on the server and
        // plain.png does not. broken.png holds text, not image data.
        for (String name : new String[] {"plain.png", "both.png", "both-large.png"}) {
            Files.copy(png.toPath(), new File(folder.getRoot(), name).toPath());
        }
        Files.write(new File(folder.getRoot(), "broken.png").toPath(), "not an image".getBytes("UTF-8"));
        server = new ReproApiServer(folder.getRoot());
        loader = PanelImageLoader.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a one-panel dialog message whose image URL points at name on the stub server, then
     * loads it. The state is read right after, so loading has ended when loadPanelImage returns.
     */
    private Panel load(String name, boolean hasLargeImage) throws JSONException {
        JSONObject json = new JSONObject().put("id", "m").put("variant_group_id", "g").put("kind", "dialog")
                .put("panels", new org.json.JSONArray().put(new JSONObject().put("image_url", server.getUrl() + "/" + name)));
        Panel panel = new InAppMessage(json, hasLargeImage).getPanels().get(0);
        loader.loadPanelImage(panel);
        return panel;
    }

    @Test
    public void loadedImagesAreCachedUnderTheFirstUrlThatWorks() throws JSONException {
        Panel plain = load("plain.png", false);
        assertEquals(Panel.LoadState.LOADED_OK, plain.getState());
        // The cached pair holds the URL that worked and the decoded bitmap; the sample image is 4
        // by 3 pixels.
        assertEquals(server.getUrl() + "/plain.png", loader.findCachedImage(plain).first);
        assertEquals(4, loader.findCachedImage(plain).second.getWidth());
        assertEquals(new Point(4, 3), loader.findCachedSize(plain).second);

        Panel both = load("both.png", true);
        assertEquals(Panel.LoadState.LOADED_OK, both.getState());
        // With hasLargeImage the "-large" URL is tried first, and since it is on the server, it is
        // the one cached.
        assertEquals(server.getUrl() + "/both-large.png", loader.findCachedImage(both).first);

        // plain-large.png is not on the server, so the load falls back to plain.png and still
        // succeeds.
        Panel largeMissing = load("plain.png", true);
        assertEquals(Panel.LoadState.LOADED_OK, largeMissing.getState());
        assertEquals(server.getUrl() + "/plain.png", loader.findCachedSize(largeMissing).first);
    }

    @Test
    public void bytesThatAreNotAnImageOrAFailedDownloadFail() throws JSONException {
        // Bytes that arrive but do not decode fail just as a missing file does, and nothing is
        // cached.
        Panel broken = load("broken.png", false);
        assertEquals(Panel.LoadState.LOADED_FAILED, broken.getState());
        assertNull(loader.findCachedImage(broken));
        assertEquals(Panel.LoadState.LOADED_FAILED, load("missing.png", true).getState());
    }

    /** A job that records its run and, when it has a gate, waits for it. */
    private static class RecordingJob implements TaskExecutor.Job<String> {
        final String name;
        final List<String> runs;
        /**
         * Counted down when execute begins, so the test can wait until the job is really running.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * execute blocks until this latch reaches zero; a latch of 0 lets the job return at once.
         */
        final CountDownLatch gate;

        RecordingJob(String name, List<String> runs, CountDownLatch gate) {
            this.name = name;
            this.runs = runs;
            this.gate = gate;
        }

        @Override
        public String execute() {
            // Every run is recorded, so a job that is cancelled and run again appears twice in
            // runs.
            runs.add(name);
            started.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return name;
        }

        @Override
        public boolean isMergeableWith(TaskExecutor.Job<String> other) {
            // Jobs with the same name merge, so the two "same" jobs run once and both futures get
            // that result.
            return other instanceof RecordingJob && ((RecordingJob) other).name.equals(name);
        }

        @Override
        public void cancel() {
            // Each cancel lowers the gate by one: a gate of 1 lets the running job return, while a
            // gate of 2 still holds it.
            gate.countDown();
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    @Test
    public void taskExecutorMergesJobsForTheSameUrlsAndRunsHighestFirst() throws Exception {
        TaskExecutor<String> executor = new TaskExecutor<>();
        List<String> runs = new CopyOnWriteArrayList<>();
        CountDownLatch open = new CountDownLatch(0);
        RecordingJob running = new RecordingJob("running", runs, new CountDownLatch(1));
        Future<String> runningResult = executor.enqueue(running, TaskExecutor.Priority.LOWEST);
        // Waits until the job is executing, so the HIGHEST job below has to preempt it rather than
        // simply run first.
        running.started.await(5, TimeUnit.SECONDS);

        Future<String> low = executor.enqueue(new RecordingJob("low", runs, open), TaskExecutor.Priority.LOWEST);
        Future<String> same1 = executor.enqueue(new RecordingJob("same", runs, open), TaskExecutor.Priority.LOWEST);
        Future<String> same2 = executor.enqueue(new RecordingJob("same", runs, open), TaskExecutor.Priority.LOWEST);
        Future<String> high = executor.enqueue(new RecordingJob("high", runs, open), TaskExecutor.Priority.HIGHEST);

        assertEquals("low", low.get(5, TimeUnit.SECONDS));
        assertEquals("same", same1.get(5, TimeUnit.SECONDS));
        assertEquals("same", same2.get(5, TimeUnit.SECONDS));
        assertEquals("high", high.get(5, TimeUnit.SECONDS));
        assertEquals("running", runningResult.get(5, TimeUnit.SECONDS));
        // Expected order: the blocked job starts, and the HIGHEST job cancels it and runs. The
        // cancelled job then runs again before the later LOWEST jobs, then low, then the merged
        // same.
        assertEquals(List.of("running", "high", "running", "low", "same"), runs);
    }

    @Test
    public void taskExecutorRequeuesACancelledTaskOnceAndOutlivesAFailingJob() throws Exception {
        TaskExecutor<String> executor = new TaskExecutor<>();
        List<String> runs = new CopyOnWriteArrayList<>();
        CountDownLatch open = new CountDownLatch(0);
        // one cancel leaves the running job waiting; a second one would open its gate
        RecordingJob running = new RecordingJob("running", runs, new CountDownLatch(2));
        Future<String> runningResult = executor.enqueue(running, TaskExecutor.Priority.LOWEST);
        running.started.await(5, TimeUnit.SECONDS);
        executor.enqueue(new RecordingJob("high1", runs, open), TaskExecutor.Priority.HIGHEST);
        executor.enqueue(new RecordingJob("high2", runs, open), TaskExecutor.Priority.HIGHEST);
        running.gate.countDown();
        assertEquals("running", runningResult.get(5, TimeUnit.SECONDS));
        // The two HIGHEST jobs run newest first, then the cancelled job runs once more, not once
        // per HIGHEST job.
        assertEquals(List.of("running", "high2", "high1", "running"), runs);

        Future<String> failed = executor.enqueue(new RecordingJob("failing", runs, open) {
            @Override
            public String execute() {
                throw new IllegalStateException("failed download");
            }
        }, TaskExecutor.Priority.LOWEST);
        // A job that throws gives a null result rather than an exception from get, and the next
        // job still runs.
        assertNull(failed.get(5, TimeUnit.SECONDS));
        assertEquals("next", executor.enqueue(new RecordingJob("next", runs, open), TaskExecutor.Priority.LOWEST)
                .get(5, TimeUnit.SECONDS));
    }
}
