/*
 * Small helpers for files and streams: quiet closing, existence checks, deletion, extension
 * lookup, shrinking JPEG output and MD5 hashing of a file. They are independent of each other,
 * except that getFileMd5 uses closeResource to release its stream.
 */
package com.nortetia.tennis.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Locale;

public abstract class IOUtils {
    /**
     * Accepts null and swallows errors on close, so it can be called without checks in a finally
     * block.
     */
    public static void closeResource(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean rename(File srcFile, File destFile) {
        return srcFile.renameTo(destFile);
    }

    /**
     * The result keeps the dot and uses the last one: archive.tar.gz gives .gz, and a name with no
     * dot gives an empty string.
     */
    public static String getFileExtension(String filename) {
        int index = filename.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return filename.substring(index);
    }

    public static boolean isFileExists(String path) {
        if (StringUtils.isBlank(path)) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * A path that does not exist counts as deleted and returns true.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    /**
     * maxSize is in kilobytes, so 200 means 204800 bytes. Quality starts at 100 and drops by 3
     * each pass (97, 94, ... 1). The next step, -2, ends the loop, so the quality-1 output is
     * returned even if it is still too large.
     */
    public static byte[] compressJpegImage(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        while (outputStream.toByteArray().length > maxSize * 1024) {
            quality -= 3;
            if (quality <= 0) {
                break;
            }
            outputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        }
        return outputStream.toByteArray();
    }

    /**
     * Maps the whole file read-only and digests it. %032X pads with leading zeros, so the result
     * is always 32 uppercase hex characters. Any failure, including a missing MD5 provider,
     * becomes an IOException.
     */
    public static String getFileMd5(File file) throws IOException {
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            MappedByteBuffer byteBuffer = inputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(byteBuffer);
            BigInteger bigInteger = new BigInteger(1, digest.digest());
            return String.format(Locale.getDefault(), "%032X", bigInteger);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            closeResource(inputStream);
        }
    }

}
