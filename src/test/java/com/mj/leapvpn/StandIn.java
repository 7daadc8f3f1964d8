/*
 * Test fixture: starts one AccountServer, reading server-data.json from the stubs.dir directory,
 * on first use; adds accounts to it directly; makes empty working directories; and runs the
 * console program in a child JVM. Console writes standard input line by line, while a daemon
 * thread collects the merged output into a list guarded by its own monitor, which waitFor blocks
 * on and output reads once the child has ended. run covers the common case of starting, sending
 * all input, closing it and collecting everything printed.
 */
package com.mj.leapvpn;

import com.mj.leapvpn.call.Call;
import stubs.AccountServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server, started once for the whole run, and the console program run as a user runs it.
 */
public class StandIn {
    /**
     * Read directly by tests, so server() must have run before; ConsoleTest calls it in a field
     * initializer.
     */
    public static AccountServer server;

    /**
     * synchronized so that two callers at once still create only one server.
     */
    public static synchronized AccountServer server() throws IOException {
        if (server == null) {
            server = new AccountServer(new File(System.getProperty("stubs.dir"), "server-data.json"));
            server.start();
        }
        return server;
    }

    /** An account made on the server itself, with the given VIP expiry. */
    public static AccountServer.Account account(String name, long vip) throws IOException {
        AccountServer.Account account = new AccountServer.Account();
        // Ids start at 100 and follow the number of accounts already held, including any loaded
        // from the data file; the name is the map key, so a repeated name replaces the earlier
        // account.
        account.userId = 100 + server().accounts.size();
        account.username = name;
        // A password that passes the Utils format check; loggedIn in ConsoleTest writes the same
        // one into data.json.
        account.password = "secret1";
        // The address uses one of the domains Utils.isEmail accepts, so logging in by email works.
        account.email = name + "@qq.com";
        // Epoch milliseconds; 0 means the account has never had VIP time.
        account.vip = vip;
        server.accounts.put(name, account);
        return account;
    }

    /** A fresh, empty working directory. */
    public static File workDir(String name) throws IOException {
        // Resolved against the test JVM's working directory, so each name gets its own folder.
        File dir = new File(System.getProperty("user.dir"), name);
        // Clears anything an earlier run left there.
        Call.deleteDirectory(dir);
        Files.createDirectories(dir.toPath());
        return dir;
    }

    /** The console program in a process of its own, no display, started in dir. */
    public static class Console {
        public final Process process;
        private final Writer in;
        private final List<String> lines = new ArrayList<>();
        private final Thread reader;

        public Console(File dir, String... args) throws IOException {
            // Starts the server first so the child never starts before it.
            server();
            // The child uses the same java binary and classpath, gets the hosts file the tests set
            // so server names resolve the same way, and runs headless.
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), "com.mj.leapvpn.Main"));
            command.addAll(List.of(args));
            // Errors are merged into standard output, so the single reader sees all text in the
            // order it was printed.
            process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                            // Wakes any waitFor call so it can check the new line.
                            lines.notifyAll();
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            // A daemon thread never keeps the test JVM alive if the child hangs.
            reader.setDaemon(true);
            reader.start();
        }

        public Console send(String... input) throws IOException {
            for (String line : input) {
                // Each string is sent as one line, with a newline appended.
                in.write(line + "\n");
            }
            // Without flushing, buffered input would not reach the child.
            in.flush();
            return this;
        }

        /** Waits until a line holds text, 20 s at most. */
        public Console waitFor(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 20_000;
            synchronized (lines) {
                // The whole output so far is checked, including lines printed before this call, so
                // a text seen at an earlier step matches again at once.
                while (lines.stream().noneMatch(l -> l.contains(text))) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) throw new AssertionError("no line with " + text + " in:\n" + String.join("\n", lines));
                    // wait releases the lock so the reader can add lines, and returns at each new
                    // line or when the time left runs out.
                    lines.wait(left);
                }
            }
            return this;
        }

        /** Everything it printed once it has ended. */
        public String output() throws InterruptedException, IOException {
            // Closing standard input gives the program end of input, so a prompt still waiting for
            // an answer sees end of stream instead of hanging.
            in.close();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("still running:\n" + String.join("\n", lines));
            }
            // Waits for the reader, up to 5 seconds, so the last lines printed are in the list.
            reader.join(5000);
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }
    }

    public static String run(File dir, String input, String... args) throws Exception {
        // The -1 limit keeps trailing empty strings: "7\n2\n\n" sends the four lines "7", "2", ""
        // and ""; empty input sends nothing at all instead of one empty line.
        return new Console(dir, args).send(input.isEmpty() ? new String[0] : input.split("\n", -1)).output();
    }
}
