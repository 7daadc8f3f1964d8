/*
 * Base for the platform executors: it owns the runtime directory under the working directory and
 * the path of the core binary inside it. It creates that directory, downloads and unzips the core,
 * copies the geo data files, runs the core with its config written to stdin, and stops it.
 * Subclasses supply the binary name and how the system proxy is switched on and off. process holds
 * the one child started here, while stop also kills any process running the same binary path.
 */
package com.mj.leapvpn.call;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.util.AesUtil;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.PlatformDetection;
import com.mj.leapvpn.util.Utils;
import com.mj.leapvpn.util.ZipDecompress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Executor {
    /**
     * Resolved against user.dir, so the runtime sits under whatever directory the program was
     * started from.
     */
    public String runtimePath = System.getProperty("user.dir") + File.separator + "runtime";
    public String exeFileName;

    /**
     * Field initializers run before the constructor body, so runtimePath is already set when the
     * constructor builds exeFile from it.
     */
    public File runtime = new File(runtimePath);
    public File exeFile;

    public Process process;

    public Executor(String exeFileName) {
        this.exeFileName = exeFileName;
        exeFile = new File(runtimePath + "/" + exeFileName);
    }

    public abstract void enableProxy();

    public abstract void disableProxy();

    /**
     * A plain file occupying the path is replaced by a directory; an existing directory is left as
     * it is.
     */
    public void createRuntimeDirectory() {
        if (runtime.exists()) {
            if (runtime.isFile()) {
                runtime.delete();
                runtime.mkdirs();
            }
        } else {
            runtime.mkdirs();
        }
    }

    /**
     * Only missing files are copied, so existing geo files are kept; a failed copy is printed and
     * the next file is still tried.
     */
    public void extractGeoFiles() {
        File file = new File(runtimePath + "/geoip.dat");
        if (!file.exists()) {
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geoip.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = new File(runtimePath + "/geosite.dat");
        if (!file.exists()) {
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geosite.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the old binary, downloads the platform zip to "<exeFileName>.zip" in the runtime
     * directory, extracts it to the binary's path and deletes the zip. Returns false only when
     * HttpUtils.download reports failure.
     */
    public boolean downloadExecutableFile(HttpUtils.OnDownloadProgress onDownloadProgress) {
        if (exeFile.exists()) {
            exeFile.delete();
        }
        final var detection = new PlatformDetection();
        String url = Const.serverAddr + detection.getOs() + "-" + detection.getArch() + ".zip" + "?version=" + Const.version;
        boolean downloadSuccess = HttpUtils.download(url, runtimePath + File.separator + exeFileName + ".zip", onDownloadProgress);
        if (!downloadSuccess) {
            return false;
        }
        ZipDecompress.zipDecompress(new File(runtimePath + File.separator + exeFileName + ".zip"), new File(runtimePath + File.separator + exeFileName));
        new File(runtimePath + File.separator + exeFileName + ".zip").delete();
        return true;
    }

    public void startWithUrl(String url) {
        // Clearing the previous core first keeps a single instance running.
        stop();
        try {
            List<String> executeCommand = new ArrayList<>();
            executeCommand.add(runtimePath + File.separator + exeFileName);
            executeCommand.add("run");
            executeCommand.add("-c");
            executeCommand.add("stdin");
            // The core is started as "<runtime>/<exe> run -c stdin", and redirectErrorStream
            // merges stderr into stdout, so the single reader below drains both.
            process = new ProcessBuilder(executeCommand).redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            // The config is fetched from the URL, AES-decrypted and written in one piece. Closing
            // stdin afterwards gives the core the end of its input.
            stdin.write(AesUtil.decrypt(HttpUtils.quickGet(url)).getBytes());
            stdin.flush();
            stdin.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Draining output on its own thread keeps start from blocking and keeps the pipe from
            // filling up.
            new Thread(() -> {
                try {
                    String line;
                    boolean notified = false;
                    while ((line = reader.readLine()) != null) {
                        // The notified flag limits the success message to the first "started"
                        // line. In headless mode that line also ends the JVM, leaving the core
                        // running.
                        if (line.contains("started") && !notified) {
                            System.out.println("连接成功!");
                            notified = true;
                            if (Const.headless) {
                                System.exit(0);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * First kills the child started by this executor, then any other process whose command or
     * first argument is this binary's absolute path.
     */
    public void stop() {
        if (process != null) {
            process.destroyForcibly();
            process = null;
        }
        // A core left running by an earlier run (the console's -con exits and keeps it) is found by its own path.
        String path = exeFile.getAbsolutePath();
        ProcessHandle.allProcesses().filter(p -> p.info().command().filter(path::equals).isPresent()
                || p.info().arguments().filter(a -> a.length > 0 && a[0].equals(path)).isPresent()).forEach(ProcessHandle::destroyForcibly);
    }
}
