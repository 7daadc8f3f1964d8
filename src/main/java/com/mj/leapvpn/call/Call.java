/*
 * Picks the platform Executor once, when the class loads, and drives it. start compares the local
 * core binary with a SHA-256 from the server and downloads and unpacks it when it is missing or
 * differs. It then copies the geo files in PAC mode, enables the system proxy and launches the
 * core with the config URL. When a download is needed, that work runs on a new thread, so start
 * returns before the connection exists. Const.connected becomes true only after launch, and stop
 * kills the core, disables the proxy and clears it.
 */
package com.mj.leapvpn.call;

import com.mj.leapvpn.Const;
import com.mj.leapvpn.call.darwin.DarwinExecutor;
import com.mj.leapvpn.call.linux.LinuxExecutor;
import com.mj.leapvpn.call.windows.WindowsExecutor;
import com.mj.leapvpn.ui.dialog.DownloadRuntimeDialog;
import com.mj.leapvpn.ui.frame.MainFrame;
import com.mj.leapvpn.util.HashUtil;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.PlatformDetection;

import java.io.File;

import javax.swing.JOptionPane;

public class Call {
    public static Executor executor;

    static {
        var platformDetection = new PlatformDetection();
        // Any OS string other than "windows" or "darwin" gets the Linux executor.
        switch (platformDetection.getOs()) {
            case "windows" -> executor = new WindowsExecutor();
            case "darwin" -> executor = new DarwinExecutor();
            default -> executor = new LinuxExecutor();
        }
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory. When listFiles
     * returns null (not a directory, or an I/O error), the path is deleted directly, so a plain
     * file is removed too.
     */
    public static void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            directory.delete();
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
        directory.delete();
    }

    public static boolean checkRuntime() {
        // A missing runtime directory fails the check without any network request.
        if (!executor.runtime.isDirectory() || !executor.runtime.exists()) {
            return false;
        }
        final var detection = new PlatformDetection();
        String hashUrl = Const.serverAddr + detection.getOs() + "-" + detection.getArch() + ".sha256?version=" + Const.version;
        try {
            // Any exception from hashing the local binary or fetching the remote hash counts as an
            // invalid runtime, so start downloads the binary again.
            String hash = HashUtil.sha256(executor.exeFile);
            String remoteHash = HttpUtils.quickGet(hashUrl);
            // Trimming drops surrounding whitespace such as a trailing newline; the comparison
            // ignores case, so upper- and lower-case hex digits match.
            remoteHash = remoteHash.trim();
            if (remoteHash.equalsIgnoreCase(hash)) {
                return true;
            } else {
                System.out.println("运行库已失效");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("运行库已失效");
        }
        return false;
    }

    /**
     * Kills the core before the proxy is disabled; Const.connected is cleared last, whatever the
     * two calls did.
     */
    public static void stop() {
        executor.stop();
        executor.disableProxy();
        Const.connected = false;
    }

    /**
     * The proxy is turned on before the core starts: the console exits as soon as the core says it started.
     */
    public static void start(String url, boolean global) {
        // All three branches end with the same sequence: geo files only in PAC mode, then the
        // proxy, then the core, then the connected flag.
        if (!checkRuntime()) {
            // Makes sure the directory exists before the download writes its zip into it.
            executor.createRuntimeDirectory();
            if (Const.headless) {
                new Thread(() -> {
                    System.out.println("下载运行库中");
                    boolean success = executor.downloadExecutableFile(new HttpUtils.OnDownloadProgress() {
                        @Override
                        public void onProgress(long offset, long length) {
                            // Whole percent of bytes received: an offset of 512 out of a length of
                            // 2048 prints 25%.
                            System.out.println((int) ((double) offset / length * 100) + "%");
                        }
                    });
                    if (!success) {
                        System.err.println("下载失败");
                        return;
                    }
                    if (!global) {
                        executor.extractGeoFiles();
                    }
                    executor.enableProxy();
                    // The URL must already carry a query string, since PAC mode appends
                    // "&pac=true": "…?id=3" becomes "…?id=3&pac=true". Global mode passes the URL
                    // unchanged.
                    executor.startWithUrl(url + (global ? "" : "&pac=true"));
                    Const.connected = true;
                }).start();
            } else {
                // Owned by the main window: an auto-connect starts while it is being built, and disposing the login window that
                // it replaces would take the dialog with it and could leave close() below waiting forever.
                DownloadRuntimeDialog downloadRuntimeDialog = new DownloadRuntimeDialog(MainFrame.instance);
                new Thread(() -> {
                    boolean success = executor.downloadExecutableFile(new HttpUtils.OnDownloadProgress() {
                        @Override
                        public void onProgress(long offset, long length) {
                            downloadRuntimeDialog.progressBar.setValue((int) ((double) offset / length * 100));
                        }
                    });
                    // Closed before the result is checked, so the dialog also goes away when the
                    // download fails.
                    downloadRuntimeDialog.close();
                    if (!success) {
                        // A null parent centres the error message on the screen.
                        JOptionPane.showMessageDialog(null, "下载失败", "下载失败", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (!global) {
                        executor.extractGeoFiles();
                    }
                    executor.enableProxy();
                    executor.startWithUrl(url + (global ? "" : "&pac=true"));
                    Const.connected = true;
                }).start();
            }
        } else {
            if (!global) {
                executor.extractGeoFiles();
            }
            executor.enableProxy();
            executor.startWithUrl(url + (global ? "" : "&pac=true"));
            Const.connected = true;
        }
    }
}
