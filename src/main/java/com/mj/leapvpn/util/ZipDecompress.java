/*
 * Extracts a zip archive into the directory that holds target, then marks target executable.
 * Entries are streamed one at a time from the ZipInputStream and written under that directory with
 * their paths kept.
 */
package com.mj.leapvpn.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    /**
     * 解压到 target 所在的目录；target 是运行库的可执行文件，解压后设为可执行。
     */
    public static void zipDecompress(File zip, File target) {
        // target must have a parent; with a bare relative name this is null, and new File(null,
        // name) then resolves entries against the working directory.
        File directory = target.getParentFile();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names may contain folders, which are recreated under the directory.
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent folders are made here as well, because an archive need not list a
                    // directory entry before the files inside it.
                    file.getParentFile().mkdirs();
                    // Files.copy reads the stream only up to the end of the current entry, and an
                    // existing file of the same name is overwritten.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // An error stops extraction partway; files already written stay and setExecutable
            // still runs.
            e.printStackTrace();
        }
        // Its boolean result is ignored; it is false when the file does not exist.
        target.setExecutable(true);
    }
}
