/*
 * Performs one blocking HTTP GET with a hard deadline: the download runs on a worker thread while
 * the caller waits on a latch. requestWithTimeout returns the body bytes, rethrows the worker's
 * I/O or state error, throws RequestTimeoutException once the deadline passes, or returns null
 * after cancel. cancel can come from another thread. It sets a lasting flag and, while a request
 * is running, interrupts both threads, and fetchBytes and readAll check the flag so that a
 * cancelled download stops early. The flags and thread references are guarded by lock.
 */
package io.repro.android.message.task;

import io.repro.android.Logger;
import io.repro.android.util.SslFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

class TimedUrlRequest {

    /**
     * Extends IOException, so a catch of IOException also takes timeouts unless this type is
     * caught first.
     */
    public static class RequestTimeoutException extends IOException {
        public RequestTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Written by the worker thread and read by the caller after the latch. It is never reset, so
     * an instance holds the result of its last request.
     */
    private byte[] responseBytes = null;
    private IOException ioError = null;
    private IllegalStateException stateError = null;
    private final Object lock = new Object();

    private Thread callerThread;
    private Thread workerThread;
    /**
     * Never cleared once set, so every later request on this instance returns null at once.
     */
    private boolean cancelled = false;
    private boolean running = false;

    private HttpURLConnection openConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[8192];
        int bytesRead;
        // Checks the flag after each chunk of up to 8192 bytes, so a cancel stops the read within
        // one chunk and yields null rather than partial data.
        while ((bytesRead = stream.read(readBuffer, 0, readBuffer.length)) != -1) {
            if (isCancelled()) {
                return null;
            }
            buffer.write(readBuffer, 0, bytesRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    private byte[] fetchBytes(String urlStr) throws IOException {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        SSLSocketFactory sslFactory = SslFactoryProvider.getFactory();
        try {
            conn = openConnection(urlStr);
            // The provided SSL factory is applied only to HTTPS connections, and only when one is
            // configured; otherwise the platform default applies.
            if (sslFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
            }
            inputStream = conn.getInputStream();
            if (isCancelled()) {
                return null;
            }
            byte[] data = readAll(inputStream);
            inputStream.close();
            return data;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException|IllegalStateException e) {
                    Logger.logException("Problem closing input stream", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void interruptThreads() {
        synchronized (lock) {
            // Interrupts only between the start of the worker and the clearing of the references
            // in requestWithTimeout. At other times a cancel only sets the flag.
            if (running) {
                try {
                    if (callerThread != null) {
                        callerThread.interrupt();
                    }
                    if (workerThread != null) {
                        workerThread.interrupt();
                    }
                } catch (SecurityException e) {
                    Logger.logException("security exception caught during interrupt", e);
                }
            }
        }
    }

    void cancel() {
        synchronized (lock) {
            cancelled = true;
            interruptThreads();
        }
    }

    byte[] requestWithTimeout(final String urlStr, long timeoutMillis) throws IOException {
        // A new latch for each call. The worker counts it down in finally, so both success and
        // failure release the waiting caller.
        final CountDownLatch latch = new CountDownLatch(1);
        boolean latchSuccess; // whether or not CountDownLatch got hit before timeout
        synchronized (lock) {
            if (isCancelled()) {
                return null;
            }
            // The worker is started and the caller recorded under lock, so a concurrent cancel
            // sees running and both thread references together.
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        responseBytes = fetchBytes(urlStr);
                    } catch (IOException e) {
                        ioError = e;
                    } catch (IllegalStateException e) {
                        stateError = e;
                    } finally {
                        latch.countDown();
                    }
                }
            }, "io.repro.android.message.data.ResponsiveURLRequest");
            workerThread.start();
            callerThread = Thread.currentThread();
            running = true;
        }
        try {
            latchSuccess = latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt from cancel lands here and is treated like a timeout, but the cancelled
            // check below returns null first.
            latchSuccess = false;
            Logger.logException("Latch waiting for performRequestSynced has been interrupted", e);
        } finally {
            synchronized (lock) {
                // Clears any interrupt status cancel left on the caller, even one that arrived
                // after the wait ended, so later blocking calls on that thread are not cut short.
                Thread.interrupted();
                running = false;
                callerThread = null;
                workerThread = null;
            }
        }
        // Checked before the timeout, so a cancelled request returns null rather than throwing.
        if (isCancelled()) {
            return null;
        }
        // On timeout the worker is not interrupted and keeps running. Its eventual result is
        // written into this instance's fields.
        if (!latchSuccess) {
            throw new TimedUrlRequest.RequestTimeoutException("performRequestSynced has exceeded the timeout");
        }
        if (ioError != null) {
            throw ioError;
        }
        if (stateError != null) {
            throw stateError;
        }
        return responseBytes;
    }

    boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

}
