/*
 * Keeps each panel image as one file in a private app directory, named by the SHA-256 hash of its
 * URL, so the same URL always maps to the same file. Callers save bytes, read back a bitmap or
 * only its size, list the stored files and delete the ones no longer needed.
 */
package io.repro.android.message.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import io.repro.android.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the panel images on disk, in the app's private storage: one file for each image URL.
 */
class ImageStore {

    /**
     * Compared by file path alone, so an entry from getAll and one from findByUrl for the same
     * file match in sets.
     */
    static class StoredImage {
        final File file;

        StoredImage(File file) {
            this.file = file;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof StoredImage && file.equals(((StoredImage) other).file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    private final File dir;

    private ImageStore(File dir) {
        this.dir = dir;
    }

    static ImageStore create(Context context, String name) {
        return new ImageStore(context.getDir(name, Context.MODE_PRIVATE));
    }

    private File fileFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the hash positive. Leading zero digits are dropped, so a name can be
            // shorter than 64 hex characters.
            return new File(dir, new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Overwrites any earlier file for the URL. A write failure is only logged, and the caller gets
     * no sign of it.
     */
    void save(String url, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(fileFor(url))) {
            out.write(data);
        } catch (IOException e) {
            Logger.logException("ImageStore: could not save " + url, e);
        }
    }

    Bitmap loadBitmap(String url) {
        File file = fileFor(url);
        // Returns null both for a missing file and for one BitmapFactory cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    Point loadSize(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileFor(url).getPath(), options);
        // Only the header is read. For a missing or undecodable file the sizes are -1, which is
        // clamped here to (0, 0).
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    Set<StoredImage> getAll() {
        Set<StoredImage> images = new HashSet<>();
        File[] files = dir.listFiles();
        // listFiles gives null when the directory cannot be listed; that yields an empty set.
        if (files != null) {
            for (File file : files) {
                images.add(new StoredImage(file));
            }
        }
        return images;
    }

    StoredImage findByUrl(String url) {
        File file = fileFor(url);
        return file.exists() ? new StoredImage(file) : null;
    }

    void delete(StoredImage image) {
        if (!image.file.delete()) {
            Logger.logWarn("ImageStore: could not delete " + image.file);
        }
    }
}
