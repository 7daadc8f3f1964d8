/*
 * Checks that Call.stop ends a core process started from Call.executor.exeFile's path, even one
 * this executor did not start, and leaves running a process of the same binary started from
 * another path.
 */
package com.mj.leapvpn.call;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallTest {
    /** A core left by an earlier run is ended by its own path; a process of another path is left alone. */
    @Test
    void stopEndsTheCoreLeftByAnEarlierRunOnly() throws Exception {
        // Makes sure the runtime directory exists before files are copied into it.
        Call.executor.createRuntimeDirectory();
        File other = new File(Call.executor.runtime, "other");
        File stubCore = new File(System.getProperty("stubs.dir"), "core");
        // The same test core is copied under both names, so the two processes differ only in their
        // path.
        Files.copy(stubCore.toPath(), Call.executor.exeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(stubCore.toPath(), other.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // "-c stdin" makes the core read its configuration from standard input.
        Process left = new ProcessBuilder(Call.executor.exeFile.getAbsolutePath(), "run", "-c", "stdin").start();
        Process unrelated = new ProcessBuilder(other.getAbsolutePath(), "run", "-c", "stdin").start();
        try {
            // A minimal configuration, then closing standard input so the core has read all of it.
            left.getOutputStream().write("{\"inbounds\":[]}".getBytes());
            left.getOutputStream().close();
            // readNBytes blocks until 12 bytes or end of stream, so the core has started before
            // stop is called.
            assertTrue(new String(left.getInputStream().readNBytes(12)).contains("core started"));
            Call.stop();
            // This would block for good if stop had missed the process.
            left.waitFor();
            assertFalse(left.isAlive());
            assertTrue(unrelated.isAlive());
        } finally {
            // Both processes are killed whatever the assertions did, so none outlives the test.
            unrelated.destroyForcibly();
            left.destroyForcibly();
        }
    }
}
