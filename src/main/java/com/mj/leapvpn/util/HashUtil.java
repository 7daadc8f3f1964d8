/*
 * Computes a file's SHA-256 digest by streaming the file in 8 KB chunks, so a large file is never
 * held in memory whole, and gives it as 64 lowercase hex characters.
 */
package com.mj.leapvpn.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    /**
     * 文件的 SHA-256，小写十六进制。
     */
    public static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read in this pass are fed in, since the last read
                // usually fills just part of the buffer.
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps the leading zero and prints negative bytes unsigned: byte 10 gives "0a"
            // and byte -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
