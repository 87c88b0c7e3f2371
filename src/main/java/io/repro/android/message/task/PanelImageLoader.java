/*
 * Loads the images shown on message panels from a memory LRU cache, a disk store or the network,
 * and records the outcome in each panel's load state. loadPanelImage runs fetchPanelImage at the
 * highest priority: it waits at most the fetch timeout and keeps the decoded bitmap in memory.
 * prefetchPanelImage runs it at the lowest priority: it waits without limit and only checks the
 * image's size before saving to disk. Downloads run as ImageFetchTask jobs on a shared
 * TaskExecutor, and each job tries the panel's URLs in turn through TimedUrlRequest. Panel state
 * checks and cache writes happen under the loader's monitor, while the wait for a download happens
 * outside it.
 */
package io.repro.android.message.task;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.LruCache;
import android.util.Pair;

import io.repro.android.ErrorReporter;
import io.repro.android.Logger;
import io.repro.android.Metrics;
import io.repro.android.message.panel.InAppMessage;
import io.repro.android.message.panel.Panel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetches the image of a panel.
 * Sets the loadState field in the panel.
 */
public class PanelImageLoader {

    /**
     * A process-wide singleton created lazily by getInstance; once it exists, later contexts are
     * ignored.
     */
    private static PanelImageLoader instance;

    /**
     * Shared by every loader and task, and read and written only through the static synchronized
     * accessors.
     */
    private static long fetchTimeoutMillis = 3000L;

    /**
     * The internal outcome of one fetchPanelImage call, mapped one-to-one onto the metrics
     * outcome.
     */
    enum FetchStatus {
        FailedBeforeDownload,
        Cached,
        DownloadSuccess,
        DownloadFailure
    }

    private final ImageStore imageStore;
    private final BitmapCache memoryCache;
    /**
     * ImageFetchTask defines isMergeableWith and hashCode over its URL list so this executor can
     * compare queued jobs.
     */
    private final TaskExecutor<FetchedImage> executor = new TaskExecutor<>();

    private PanelImageLoader(Context context, String storageName) {
        this.imageStore = ImageStore.create(context, storageName);
        // 36,000,000 is the cache budget in bytes, because sizeOf counts each entry by
        // Bitmap.getByteCount.
        this.memoryCache = new BitmapCache(context, 36000000);
    }

    static synchronized long getFetchTimeoutMillis() {
        return fetchTimeoutMillis;
    }

    /**
     * Reads only the image header through inJustDecodeBounds, so no pixel memory is allocated.
     * Returns null when the bytes are not a decodable image or when decoding runs out of memory.
     */
    private static Point readBitmapSize(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String errorMessage = "Downloaded data could not be interpreted as a bitmap due to out of memory error";
        try {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Logger.logWarn(errorMessage);
            return null;
        }
        // With inJustDecodeBounds the decoder returns no bitmap, so a zero width or height is the
        // only sign that the bytes were not an image.
        if (options.outWidth == 0 || options.outHeight == 0) {
            errorMessage = "Downloaded data could not be interpreted as a bitmap";
            Logger.logWarn(errorMessage);
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    private static Metrics.FetchOutcome toMetricOutcome(FetchStatus status) {
        switch (status) {
            case FailedBeforeDownload:
                return Metrics.FetchOutcome.FailedBeforeDownload;
            case Cached:
                return Metrics.FetchOutcome.Cached;
            case DownloadSuccess:
                return Metrics.FetchOutcome.DownloadSuccess;
            case DownloadFailure:
                return Metrics.FetchOutcome.DownloadFailure;
        }
        // Unreachable while every FetchStatus constant has a case. A constant added without a case
        // would return null here.
        ErrorReporter.report("should not reach here");
        return null;
    }

    /**
     * Works in three phases. A locked pre-check handles a missing URL, an already failed panel or
     * an image that is already cached. An unlocked wait on the executor's future follows. A locked
     * post-check then accepts any final state another call set in the meantime before it inspects
     * the downloaded bytes.
     */
    private FetchStatus fetchPanelImage(Panel panel, TaskExecutor.Priority priority) {
        synchronized (this) {
            if (panel.getImageUrl() == null || panel.getImageUrl().length() == 0) {
                Logger.logDebug("fetchPanelImage: no valid image url");
                return FetchStatus.FailedBeforeDownload;
            }

            if (panel.getState() == Panel.LoadState.LOADED_FAILED) {
                Logger.logDebug("fetchPanelImage: panel image status is already LOADED_FAILED");
                return FetchStatus.FailedBeforeDownload;
            }

            // A cache hit returns Cached even if the panel was NOT_LOADED, and sets the state to
            // LOADED_OK.
            Pair<String, Bitmap> cached = findCachedImage(panel);
            if (cached != null) {
                // only keeps the bitmap in memory for the highest priority.
                if (priority == TaskExecutor.Priority.HIGHEST) {
                    memoryCache.put(cached.first, cached.second);
                }
                panel.setState(Panel.LoadState.LOADED_OK);
                return FetchStatus.Cached;
            }

            // Reached only when no cached image exists, so an OK state here is stale. Resetting it
            // keeps the post-download check from reading it as a finished download.
            if (panel.getState() == Panel.LoadState.LOADED_OK) {
                ErrorReporter.report("fetchPanelImage: panel image status is OK but panel images do not exist. reset status to NOT_LOADED");
                panel.setState(Panel.LoadState.NOT_LOADED);
            }
        }

        // The lock is released before enqueueing, so other calls can check and cache panels while
        // this thread blocks on the future.
        ImageFetchTask imageFetchTask = new ImageFetchTask(panel.getImageUrls());
        Future<FetchedImage> fetchedImage = executor.enqueue(imageFetchTask, priority);
        FetchedImage result = null;
        try {
            // the highest priority waits only up to the fetch timeout.
            if (priority == TaskExecutor.Priority.HIGHEST) {
                // On timeout result stays null. This method does not cancel the job.
                result = fetchedImage.get(getFetchTimeoutMillis(), TimeUnit.MILLISECONDS);
            } else {
                result = fetchedImage.get();
            }
        } catch (TimeoutException e) {
            Logger.logException("fetchPanelImage: timeout: ", e);
        } catch (Exception e) {
            // Any other failure, such as an ExecutionException or an interrupt, also leaves result
            // null.
            Logger.logException("fetchPanelImage: exception: ", e);
        }
        synchronized (this) {
            // Another call for the same panel, for example a prefetch that finished first, may
            // already have set a final state. That state wins over this call's own result.
            Panel.LoadState finishState = panel.getState();
            if (finishState == Panel.LoadState.LOADED_OK) {
                return FetchStatus.DownloadSuccess;
            }
            if (finishState == Panel.LoadState.LOADED_FAILED) {
                return FetchStatus.DownloadFailure;
            }
            // A failed LOWEST fetch leaves the state as it was, so a later HIGHEST load can still
            // try.
            if (result == null) {
                Logger.logDebug("fetchPanelImage: failed " + imageFetchTask);
                // Only the highest priority marks the panel as failed.
                if (priority == TaskExecutor.Priority.HIGHEST) {
                    panel.setState(Panel.LoadState.LOADED_FAILED);
                }
                return FetchStatus.DownloadFailure;
            }

            if (priority == TaskExecutor.Priority.HIGHEST) {
                // decode the bitmap and keep it in memory as well as on disk.
                Bitmap bitmap = decodeBitmap(result.data);
                // A bitmap with zero width or height is treated as a decode failure, and nothing
                // is written to disk or memory.
                if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0) {
                    Logger.logDebug("fetchPanelImage: saveBitmap " + imageFetchTask);
                    imageStore.save(result.url, result.data);
                    memoryCache.put(result.url, bitmap);
                    panel.setState(Panel.LoadState.LOADED_OK);
                    return FetchStatus.DownloadSuccess;
                } else {
                    Logger.logDebug("fetchPanelImage: failed " + imageFetchTask);
                    panel.setState(Panel.LoadState.LOADED_FAILED);
                    return FetchStatus.DownloadFailure;
                }
            } else {
                // Prefetch avoids allocating pixels. findCachedImage later loads the bitmap from
                // disk when the panel is loaded.
                Point size = readBitmapSize(result.data);
                if (size == null || size.x == 0 || size.y == 0) {
                    Logger.logDebug("fetchPanelImage: failed " + imageFetchTask);
                    // The panel state is left unchanged here.
                    return FetchStatus.DownloadFailure;
                }
                Logger.logDebug("fetchPanelImage: saveBitmap " + imageFetchTask);
                imageStore.save(result.url, result.data);
                panel.setState(Panel.LoadState.LOADED_OK);
                return FetchStatus.DownloadSuccess;
            }
        }
    }

    /**
     * Returns null for a null context without creating the singleton. The first non-null context
     * fixes the store and the cache for the process.
     */
    public static synchronized PanelImageLoader getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new PanelImageLoader(context, "Repro.Images.DecideChecker");
        }
        return instance;
    }

    public static synchronized void setFetchTimeoutMillis(long fetchTimeoutMillis) {
        // Accepts values strictly between 0 and 60000 ms. Anything else, such as 0 or 60000,
        // resets the timeout to 3000 ms rather than keeping the previous value.
        if (fetchTimeoutMillis > 0 && 60 * 1000 > fetchTimeoutMillis) {
            PanelImageLoader.fetchTimeoutMillis = fetchTimeoutMillis;
        } else {
            PanelImageLoader.fetchTimeoutMillis = 3000L;
        }
    }

    /**
     * Decodes the full pixel data. A null result and an OutOfMemoryError both end in a logged
     * warning and null; the message tells the two cases apart.
     */
    private static Bitmap decodeBitmap(byte[] data) {
        String errorMessage = "Downloaded data could not be interpreted as a bitmap due to out of memory error";
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
            if (bitmap != null) {
                return bitmap;
            }
            errorMessage = "Downloaded data could not be interpreted as a bitmap";
        } catch (OutOfMemoryError e) {
        }
        Logger.logWarn(errorMessage);
        return null;
    }

    /**
     * Checks URLs in panel order, and memory before disk for each URL, so the first URL found
     * anywhere wins. For example, with URLs a and b, where only b is in memory and a is on disk, a
     * is returned from disk. A disk hit is also put into memory.
     */
    public Pair<String, Bitmap> findCachedImage(Panel panel) {
        if (!panel.hasImage()) {
            return null;
        }
        for (String url : panel.getImageUrls()) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                return new Pair<String, Bitmap>(url, bitmap);
            }
            bitmap = imageStore.loadBitmap(url);
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
                return new Pair<String, Bitmap>(url, bitmap);
            }
        }
        Logger.logDebug("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * Deletes each stored image that no panel URL of the given messages refers to, so an empty
     * list removes every stored image. The whole scan and delete runs under imageStore's monitor.
     */
    public void removeUnusedImages(List<InAppMessage> messages) {
        synchronized (imageStore) {
            // Starts from all stored images and drops the ones still in use, leaving those to
            // delete.
            Set<ImageStore.StoredImage> imagesToRemove = imageStore.getAll();
            for (InAppMessage message : messages) {
                for (Panel panel : message.getPanels()) {
                    for (String imageUrl: panel.getImageUrls()) {
                        ImageStore.StoredImage stored = imageStore.findByUrl(imageUrl);
                        if (stored != null) imagesToRemove.remove(stored);
                    }
                }
            }
            for (ImageStore.StoredImage image: imagesToRemove) {
                imageStore.delete(image);
            }
        }
        // Recorded after the lock is released, so it reflects the store at that moment.
        Metrics.recordCacheSize(imageStore.getAll().size());
    }

    /**
     * Uses the same lookup order as findCachedImage but returns only dimensions. Sizes are read
     * from disk without keeping a bitmap in memory. A zero width or height from loadSize means
     * that URL has no usable file.
     */
    public Pair<String, Point> findCachedSize(Panel panel) {
        if (!panel.hasImage()) {
            return null;
        }
        for (String url : panel.getImageUrls()) {
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                return new Pair<String, Point>(url, new Point(bitmap.getWidth(), bitmap.getHeight()));
            }
            Point size = imageStore.loadSize(url);
            if (size.x != 0 && size.y != 0) {
                return new Pair<String, Point>(url, size);
            }
        }
        Logger.logDebug("Bitmap on disk can't be opened or was corrupt");
        return null;
    }

    /**
     * Load panel image synchronously if necessary
     */
    public void loadPanelImage(Panel panel) {
        // Uses the uptime clock so that wall-clock changes do not skew the recorded decide time.
        long start = SystemClock.uptimeMillis();
        FetchStatus status = this.fetchPanelImage(panel, TaskExecutor.Priority.HIGHEST);
        long stop = SystemClock.uptimeMillis();
        Metrics.recordDecideTime(stop - start);
        Metrics.recordOutcome(toMetricOutcome(status));
    }

    public void prefetchPanelImage(Panel panel) {
        this.fetchPanelImage(panel, TaskExecutor.Priority.LOWEST);
    }

    /**
     * Pairs the bytes with the URL that actually produced them, which becomes the key for the disk
     * store and the memory cache.
     */
    private class FetchedImage {
        String url;
        byte[] data;

        FetchedImage(String url, byte[] data) {
            this.url = url;
            this.data = data;
        }
    }

    /**
     * One download job over a panel's URL list. cancel may run on another thread, so each
     * cancellation check and each replacement of request happens under lock.
     */
    private class ImageFetchTask implements TaskExecutor.Job<FetchedImage> {

        private final List<String> urls = new ArrayList<>();
        private final Object lock = new Object();
        private TimedUrlRequest request;

        ImageFetchTask(String[] urls) {
            this.urls.addAll(Arrays.asList(urls));
            this.request = new TimedUrlRequest();
        }

        @Override
        public FetchedImage execute() {
            synchronized (lock) {
                // A cancelled TimedUrlRequest stays cancelled, so a fresh one is installed before
                // returning, and a later execute of this job is not refused.
                if (request.isCancelled()) {
                    Logger.logDebug("ImageFetchTask#execute: cancelled before loop");
                    request = new TimedUrlRequest();
                    return null;
                }
            }
            // Try each url in turn until one of them succeeds.
            int count = 0;
            // Tries the URLs in panel order. For example, if the first URL times out and the
            // second returns bytes, the second URL's bytes are returned, and a retry is recorded
            // because count is 2.
            for (String url : urls) {
                count ++;
                long start = SystemClock.uptimeMillis();
                byte[] response = null;
                boolean timedOut = false;
                try {
                    Logger.logDebug("ImageFetchTask#execute: mRequest = " + request);
                    response = request.requestWithTimeout(url, getFetchTimeoutMillis());
                } catch (TimedUrlRequest.RequestTimeoutException e) {
                    Logger.logException("ImageFetchTask#execute: exception, url = " + url, e);
                    timedOut = true;
                } catch (IOException e) {
                    Logger.logException("ImageFetchTask#execute: exception, url = " + url, e);
                } catch (IllegalStateException e) {
                    Logger.logException("ImageFetchTask#execute: exception, url = " + url, e);
                }
                synchronized (lock) {
                    // Cancellation takes precedence over any bytes that did arrive.
                    if (request.isCancelled()) {
                        Logger.logDebug("ImageFetchTask#execute: cancelled, url = " + url);
                        // The request got canceled while waiting for the response.
                        request = new TimedUrlRequest();
                        Metrics.recordEvent(Metrics.FetchEvent.Cancelled);
                        return null;
                    } else if (response == null) {
                        Logger.logDebug("ImageFetchTask#execute: zero bytes, url = " + url);
                        // Replaced because a TimedUrlRequest keeps its last error and response
                        // fields, which the next URL would otherwise see. A worker that timed out
                        // also keeps writing into the old instance.
                        request = new TimedUrlRequest();
                        Metrics.recordEvent(timedOut ? Metrics.FetchEvent.Timeout : Metrics.FetchEvent.Failed);
                        continue;
                    }
                }
                Logger.logDebug("ImageFetchTask#execute: success, url = " + url + " bytes = " + response.length);
                Metrics.recordDownloadTime(SystemClock.uptimeMillis() - start);
                if (count > 1) { // retried
                    Metrics.recordRetry();
                }
                Metrics.recordEvent(Metrics.FetchEvent.OK);
                return new FetchedImage(url, response);
            }
            // Reached when every URL failed or the list was empty.
            return null;
        }

        @Override
        public boolean isMergeableWith(TaskExecutor.Job<FetchedImage> another) {
            if (another instanceof ImageFetchTask) {
                ImageFetchTask that = (ImageFetchTask) another;
                return this.urls.equals(that.urls);
            } else {
                return false;
            }
        }

        @Override
        public void cancel() {
            synchronized (lock) {
                if (request != null) {
                    request.cancel();
                }
            }
        }

        @Override
        public int hashCode() {
            return urls.hashCode();
        }

        @Override
        public String toString() {
            return urls.toString();
        }
    }

    /**
     * An LRU cache keyed by image URL, with each entry sized in bytes.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> {

        BitmapCache(Context context, int maxSizeBytes) {
            super(maxSizeBytes);

            Object service = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (service != null) {
                ActivityManager am = (ActivityManager) service;
                // Computed only for the debug log; the cache keeps the size passed in.
                int maxHeapSize = am.getMemoryClass() * 1024 * 1024;
                Logger.logDebug("BitmapCache: max cache size = " + maxSizeBytes + ", max heap size = " + maxHeapSize);
            }
        }

        protected int sizeOfEntry(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return sizeOfEntry(key, value);
        }
    }
}
