/*
 * Gzips a byte array in memory and reverses it. gz writes through a GZIPOutputStream into a byte
 * buffer, and unGz reads a gzip stream back into plain bytes.
 */
package com.github.sollarix.boot.ready.common.util;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 压缩工具
 */
public class ArchiveUtil {

    /**
     * The output begins with Const.GZ_PREFIX.
     */
    public static byte[] gz(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The gzip stream must be closed before the buffer is read, because closing writes the
        // trailer; reading bos inside the try would give truncated output that unGz cannot decode.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(data);
        }
        return bos.toByteArray();
    }

    public static byte[] unGz(byte[] data) throws IOException {
        // The GZIPInputStream constructor throws a ZipException, an IOException, when the input
        // does not start as gzip data.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return ByteStreams.toByteArray(gis);
        }
    }
}
